/*
 * Tests dialogues that another mod registers and opens through NpcApi. One definition, registered
 * once for the whole class, answers only NPCs whose profession path is leader, and shows a Back
 * entry plus one option that sends a chat line. The tests open it directly, through a plain use
 * and through a sneaking use of an NPC. They also check when opening is refused, reading screens
 * and pressing options through Boot's console.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.EncounterTaskTest.player;
import static com.gartelio.npcs.EncounterTaskTest.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.ApiResult.Status;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dialogues another mod registers and opens through NpcApi; the player answers from the console. */
class DialogueApiTest {
    /** The calling mod's dialogue: base leaders only, one option that tells the news. */
    static DialogueDefinition news(String line) {
        // Priority 10 and two triggers. The page function gives an empty result for any NPC that
        // is not a leader, which is why FAREWELL and openings on a guard are refused.
        return new DialogueDefinition(new ResourceLocation("lazarusevents", "news"), Set.of(DialogueTrigger.INTERACT, DialogueTrigger.GREETING),
                10, c -> NpcApi.profession(c.npc()).filter(p -> p.m_135815_().equals("leader")).map(p -> new DialoguePage(Component.literal(line),
                        List.of(new DialogueOption("news", Component.literal("Any news?"),
                                x -> x.player().sendSystemMessage(Component.literal("The bridge is out.")))))));
    }

    /**
     * Each call gives a fresh random encounter id, so every NPC gets its own profession
     * assignment.
     */
    static Mob npc(String profession, int x) {
        Mob npc = spawn("survivor", x);
        NpcApi.assignProfession(npc, new ResourceLocation("lazarusnpcs", profession), UUID.randomUUID());
        return npc;
    }

    @BeforeAll
    static void register() {
        Boot.host();
        // This registration runs once before all tests. A later definition with the same id comes
        // back as DUPLICATE.
        assertTrue(NpcApi.registerDialogue(news("Raiders came by at dawn.")).ok());
    }

    @Test
    void aRegisteredDialogueOpensAnswersAndGoesBackToTheNpcScreen() {
        List<String> choices = new ArrayList<>();
        // Records "dialogueId optionId" for each choice event, so the test can check that exactly
        // one choice was posted.
        MinecraftForge.EVENT_BUS.addListener((NpcApiEvents.DialogueChoice e) -> choices.add(e.getDialogueId() + " " + e.getOptionId()));
        assertEquals(Status.DUPLICATE, NpcApi.registerDialogue(news("Second definition")).status());
        Mob npc = npc("leader", 3);
        assertTrue(NpcApi.openDialogue(player(), npc, DialogueTrigger.GREETING).ok());
        String page = Boot.run("screen");
        // Back is option 1, placed before the definition's own option, so "Any news?" is option 2.
        assertTrue(page.contains("Raiders came by at dawn.") && page.contains("[1] Back") && page.contains("[2] Any news?"), page);
        assertTrue(Boot.run("press 2").contains("[chat] The bridge is out."));
        assertEquals(List.of("lazarusevents:news news"), choices);
        // Choosing the option runs its action and leaves no screen open.
        assertTrue(Boot.run("screen").contains("No screen is open"));

        // A plain use of the same leader also opens the registered page. Back from there goes to
        // the NPC Interaction screen and posts no choice event.
        Boot.run("use " + npc.m_19879_());
        assertTrue(Boot.run("screen").contains("Raiders came by at dawn."));
        Boot.run("press 1");
        assertTrue(Boot.run("screen").contains("[screen] NPC Interaction"));
        assertEquals(1, choices.size());
    }

    @Test
    void aBaseLeadersSneakUseGoesToTheDialogueAndAMembersToTheLeader() {
        Boot.run("sneak on");
        // A sneaking use of a non-leader only points the player to the base leader, while the same
        // use of a leader opens the dialogue.
        assertTrue(Boot.run("use " + npc("guard", 3).m_19879_()).contains("[actionbar] Ask the base leader about faction tasks."));
        Boot.run("use " + npc("leader", -3).m_19879_());
        Boot.run("sneak off");
        assertTrue(Boot.run("screen").contains("Raiders came by at dawn."));
    }

    @Test
    void openingNeedsTheNpcWithinEightBlocksInSightAndAnAnsweringDefinitionAndAnswersExpire() {
        // FAREWELL is not among the triggers, and a guard's page is empty, so both are refused.
        assertEquals(Status.MISSING_DEFINITION, NpcApi.openDialogue(player(), npc("leader", 3), DialogueTrigger.FAREWELL).status());
        assertEquals(Status.MISSING_DEFINITION, NpcApi.openDialogue(player(), npc("guard", 3), DialogueTrigger.GREETING).status());
        // An NPC at x 9 is beyond eight blocks and refused, while one at x 8 is still accepted.
        assertEquals(Status.MISSING_DEFINITION, NpcApi.openDialogue(player(), npc("leader", 9), DialogueTrigger.GREETING).status());
        assertTrue(NpcApi.openDialogue(player(), npc("leader", 8), DialogueTrigger.GREETING).ok());
        // Two stacked stone blocks at x 2 stand between the player and the NPC at x 4 and block
        // the line of sight until they are cleared.
        Boot.run("block 2 64 0 minecraft:stone");
        Boot.run("block 2 65 0 minecraft:stone");
        assertEquals(Status.MISSING_DEFINITION, NpcApi.openDialogue(player(), npc("leader", 4), DialogueTrigger.GREETING).status());
        Boot.run("block 2 64 0 minecraft:air");
        Boot.run("block 2 65 0 minecraft:air");
        assertTrue(NpcApi.openDialogue(player(), npc("leader", 3), DialogueTrigger.GREETING).ok());
        // After 1201 ticks the open page's answer has lapsed, so pressing the option only reports
        // that the conversation is over.
        Boot.run("tick 1201");
        assertTrue(Boot.run("press 2").contains("[actionbar] That conversation is over."));
    }
}
