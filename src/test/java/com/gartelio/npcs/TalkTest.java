/*
 * Checks talking to NPCs by spawning them, using them with an empty or full hand, and reading the
 * printed chat, sound, actionbar and screen lines. Helpers rewrite and reload the config file and
 * capture System.out while a sound plays. After each test, any screen is closed, the hand is
 * emptied and every faction's standing is set to 0. Config edits are undone in finally blocks so
 * that a failed assertion still leaves the default values.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.Boot.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Greeting, NPC screen, refusals, journal and villager voices (issue 4, jobs 1, 2, 5, 6). */
class TalkTest {
    /**
     * Returns everything printed while the entity is used by its numeric id.
     */
    static String use(Entity npc) { return Boot.run("use " + npc.m_19879_()); }

    /** Rewrites one setting of the mod's config file and reloads it, as Forge does when the file changes. */
    static void config(String from, String to) throws Exception {
        Path file = Path.of("config/gartelio-npcs.toml");
        // A plain text replace: if from is not in the file, nothing changes and the reload keeps
        // the old value.
        Files.writeString(file, Files.readString(file).replace(from, to));
        // Loading the spec directly applies the new value from the rewritten file.
        NpcConfig.SPEC.load(file);
    }

    static String out(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush on makes each println reach the buffer at once.
        System.setOut(new PrintStream(bytes, true));
        // System.out is restored in finally even if the action throws, so output after it is not
        // lost.
        try { action.run(); } finally { System.setOut(old); }
        return bytes.toString();
    }

    @AfterEach
    void leave() {
        // Leaves no open screen, held item or faction standing behind for the next test.
        Boot.run("close");
        Boot.run("hold minecraft:air");
        for (String faction : NpcIdentity.FACTIONS) Boot.run("/lazarusnpcs reputation set " + faction + " 0");
    }

    @Test
    void emptyHandGreetsAndOpensTheNpcScreen() {
        LivingEntity npc = spawn("survivor", 2, 0);
        assertTrue(npc.getPersistentData().m_128469_("GartelioNpcsIdentity").m_128441_("Name"));
        String said = use(npc);
        assertTrue(said.startsWith("[chat] " + NpcIdentity.name(npc) + ": "), said);
        // 0.55 is the default voiceVolume, and the sound plays at the NPC's spot 2.5 64.5 0.5.
        assertTrue(said.contains("[sound] lazarusnpcs:survivor_greeting at 2.5 64.5 0.5 volume 0.55"), said);
        String screen = Boot.run("screen");
        // The screen shows the NPC's name, then its faction label and role.
        assertTrue(screen.contains("[screen] NPC Interaction\n  " + NpcIdentity.name(npc) + "\n  "
                + NpcIdentity.label(NpcIdentity.faction(npc)) + " / trader\n"), screen);
        assertTrue(screen.contains("Standing: 0/100") && screen.contains("[6] Open trade offers"), screen);
        // Buttons 3 and 4 switch to the services and tasks pages; each press output is joined with
        // the screen dump.
        String services = Boot.run("press 3") + Boot.run("screen");
        assertTrue(services.contains("Repair 25% durability") && services.contains("[6] Request repair"), services);
        String tasks = Boot.run("press 4") + Boot.run("screen");
        assertTrue(tasks.contains("TASK / REWARD") && tasks.contains("[6] Accept / turn in task"), tasks);
    }

    @Test
    void greetingRules() throws Exception {
        LivingEntity medic = spawn("medic", 3, 2);
        Boot.run("hold minecraft:iron_ingot");
        // With an item in hand there is no greeting, no output and no open screen.
        assertEquals("", use(medic));
        assertEquals(null, Minecraft.m_91087_().f_91080_);
        Boot.run("hold minecraft:air");
        assertTrue(use(medic).contains("[sound] lazarusnpcs:military_greeting"));
        // Within greetingCooldownTicks: no line, no sound, but the screen opens again.
        Boot.run("close");
        assertEquals("", use(medic));
        assertTrue(Boot.run("screen").contains("NPC Interaction"));
        config("voiceVolume = 0.55", "voiceVolume = 0.0");
        try {
            String said = use(spawn("survivor", 3, -2));
            // At volume 0.0 the greeting line still appears, but no sound line is printed.
            assertTrue(said.startsWith("[chat] ") && !said.contains("[sound]"), said);
        } finally {
            config("voiceVolume = 0.0", "voiceVolume = 0.55");
        }
    }

    @Test
    void lowStandingAndFightsRefuseTalk() {
        LivingEntity soldier = spawn("military", -2, 4);
        Boot.run("/lazarusnpcs reputation set military -50");
        // Ticks up to 200 times until the soldier targets the player after standing drops to -50;
        // only then is talk refused.
        for (int i = 0; i < 200 && ((Mob) soldier).m_5448_() != Boot.host().player; i++) Boot.run("tick");
        assertEquals("[actionbar] They are fighting you, not talking.\n", use(soldier));
        assertEquals(null, Minecraft.m_91087_().f_91080_);
        // 1000 damage kills the soldier, so no hostile NPC is left behind.
        Boot.run("hit " + soldier.m_19879_() + " 1000");
    }

    @Test
    void journalShowsTheFivePagesTheServerSent() {
        Boot.run("/lazarusnpcs reputation set rovers 7");
        Boot.run("inventory");
        // The journal button is the first widget of the inventory screen.
        Button journal = (Button) Minecraft.m_91087_().f_91080_.m_6702_().get(0);
        assertEquals("Survivor journal", journal.m_278622_().message().getString());
        String pages = Boot.run("press 1") + Boot.run("screen");
        // Four more presses of 2 step through the other four pages; all outputs are joined so that
        // all five pages can be searched at once.
        for (int tab = 0; tab < 4; tab++) pages += Boot.run("press 2") + Boot.run("screen");
        for (String shown : List.of("CURRENT TASK\n  No active task", "ESCORTS AND GUARDS\n  No active escorts or guards.",
                "DISCOVERED STORIES\n  No stories discovered.", "ENCOUNTER TASK\n  No encounter task.", "FACTION REPUTATION\n  Haven\n  0/100\n  Rovers\n  7/100"))
            assertTrue(pages.contains(shown), shown + " in " + pages);
    }

    /** A sound played at the NPC, or (npc null) at x 6.5, z. */
    static String sound(LivingEntity npc, double z, SoundEvent sound) {
        Level level = Boot.host().level;
        // Only output printed during the call is returned: the sound plays at the NPC, or at x
        // 6.5, y 65 and the given z when npc is null.
        return out(() -> { if (npc != null) level.m_6269_(null, npc, sound, SoundSource.NEUTRAL, 1f, 1f);
            else level.m_6263_(null, 6.5, 65, z, sound, SoundSource.NEUTRAL, 1f, 1f); });
    }

    @Test
    void villagerVoicesAtRoleNpcsAreMuted() throws Exception {
        LivingEntity npc = spawn("survivor", 6, 6);
        // Villager sounds are muted at the NPC and at 6.5, 65, 6.5, its own spot, but 3 blocks
        // away at z 9.5 the sound plays.
        assertEquals("", sound(npc, 0, SoundEvents.f_12507_));
        assertEquals("", sound(null, 6.5, SoundEvents.f_12507_));
        assertTrue(sound(null, 9.5, SoundEvents.f_12507_).startsWith("[sound] minecraft:entity.villager.no at 6.5 65.0 9.5"));
        // Sounds other than villager voices still play at the NPC.
        assertTrue(sound(npc, 0, SoundEvents.f_12019_).startsWith("[sound] minecraft:entity.item.pickup"));
        config("muteVillagerVoices = true", "muteVillagerVoices = false");
        try {
            // With muting off, the villager sound at the NPC is printed again.
            assertTrue(sound(npc, 0, SoundEvents.f_12507_).startsWith("[sound] minecraft:entity.villager.no"));
        } finally {
            config("muteVillagerVoices = false", "muteVillagerVoices = true");
        }
    }
}
