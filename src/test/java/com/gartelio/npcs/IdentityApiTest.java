/*
 * Tests NpcApi calls for identity, faction, profession and its skin, reputation grants, passage
 * and the NPC menu. All tests share one static host, one player and their reputation standings, so
 * a test reads its starting value rather than assuming 0. A static initializer registers one
 * listener that turns every ReputationChanged event into a line in CHANGES, and the grant tests
 * check those lines.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.Boot.spawn;
import static com.gartelio.npcs.api.ApiResult.Status.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.api.*;
import com.gartelio.npcs.api.event.NpcApiEvents;
import host.Host;
import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Identity, faction, profession (with its skin), reputation, passage and menu calls of NpcApi. */
class IdentityApiTest {
    static final Host host = Boot.host();
    static final ServerPlayer player = host.player;
    static final ResourceLocation REASON = new ResourceLocation("apocalypsenow", "rescue");
    static final List<String> CHANGES = new ArrayList<>();
    static {
        // Each line reads faction, before>after, reason, which is the form the assertions in the
        // grants test match against.
        MinecraftForge.EVENT_BUS.addListener((NpcApiEvents.ReputationChanged e) ->
                CHANGES.add(e.getFaction() + " " + e.getBefore() + ">" + e.getAfter() + " " + e.getReason()));
    }

    static ResourceLocation id(String path) { return new ResourceLocation("lazarusnpcs", path); }

    @Test void identityFactionAndProfessionReachTheNpcItsScreenAndItsSkin() {
        Mob npc = spawn("survivor_1", 2, 0);
        // A fresh survivor_1 is a haven survivor that can be talked to, while a looter's identity
        // reports the faction hostile.
        NpcIdentityView view = NpcApi.identity(npc).orElseThrow(), looter = NpcApi.identity(spawn("looter", 4, 4)).orElseThrow();
        assertEquals(List.of("survivor", "haven", true), List.of(view.role(), view.faction(), view.interactive()));
        assertEquals(List.of("Looter", "looter", "hostile"), List.of(looter.name(), looter.role(), looter.faction()));
        assertTrue(NpcApi.assignFaction(npc, "rovers").ok());
        assertEquals("rovers", NpcApi.identity(npc).orElseThrow().faction());
        assertEquals(Optional.of(id("trader")), NpcApi.profession(npc));
        // The default profession is trader; assigning guard with a base id also puts a helmet on
        // the NPC and selects the skin named for its faction and profession.
        assertTrue(NpcApi.assignProfession(npc, id("guard"), UUID.randomUUID()).ok());
        assertEquals(Optional.of(id("guard")), NpcApi.profession(npc));
        assertEquals("apocalypsenow:black_motorcycle_helmet_helmet", ForgeRegistries.ITEMS.getKey(npc.m_6844_(EquipmentSlot.HEAD).m_41720_()).toString());
        assertEquals("lazarusnpcs:textures/entity/profession/rovers_guard.png", ProfessionSkins.texture(npc).toString());
        // Checks that the skin's texture file actually exists on the classpath, not just that the
        // path is built.
        assertNotNull(getClass().getResource("/assets/lazarusnpcs/textures/entity/profession/rovers_guard.png"));
        Boot.run("use " + npc.m_19879_());
        assertTrue(Boot.run("screen").contains(view.name() + "\n  Rovers / guard"));
        Boot.run("close");
        // Until the armorer is assigned, repair answers with the distance message; afterwards it
        // gets as far as the held-item check.
        assertTrue(Boot.run("/lazarusnpcs service repair").contains("Move within six blocks of a survivor NPC first."));
        Mob armorer = spawn("survivor_4", 1, 2);
        assertTrue(NpcApi.assignProfession(armorer, id("armorer"), UUID.randomUUID()).ok());
        assertEquals("lazarusnpcs:textures/entity/profession/rovers_armorer.png", ProfessionSkins.texture(armorer).toString());
        assertTrue(Boot.run("/lazarusnpcs service repair").contains("Hold a damaged tool or weapon in your main hand."));
    }

    @Test void professionsAndFactionsKeepToKnownIdsAndTheirBase() {
        Mob npc = spawn("survivor_7", -10, 0), soldier = spawn("military", -14, 0);
        UUID base = UUID.randomUUID();
        // An unknown profession id is rejected outright; medic needs a base id, while
        // expedition_soldier is accepted without one.
        assertEquals(INVALID_CONTEXT, NpcApi.assignProfession(npc, id("chef"), base).status());
        assertEquals("base profession requires base id", NpcApi.assignProfession(npc, id("medic"), null).message());
        assertEquals("profession assigned", NpcApi.assignProfession(npc, id("expedition_soldier"), null).message());
        assertEquals("profession assigned", NpcApi.assignProfession(npc, id("medic"), base).message());
        // Repeating the same assignment reports unchanged, and a different base id is refused, so
        // a resident stays bound to its first base.
        assertEquals("profession unchanged", NpcApi.assignProfession(npc, id("medic"), base).message());
        assertEquals("NPC belongs to another base", NpcApi.assignProfession(npc, id("leader"), UUID.randomUUID()).message());
        // A base resident cannot join haven, but assigning wardens passes; bandits is not a known
        // faction.
        assertEquals("base resident cannot change faction", NpcApi.assignFaction(npc, "haven").message());
        assertTrue(NpcApi.assignFaction(npc, "wardens").ok());
        assertEquals(INVALID_CONTEXT, NpcApi.assignFaction(spawn("survivor_2", -12, 0), "bandits").status());
        // A military NPC takes neither professions nor faction changes.
        assertEquals(UNSUPPORTED_NPC, NpcApi.assignProfession(soldier, id("guard"), base).status());
        assertEquals(INVALID_CONTEXT, NpcApi.assignFaction(soldier, "haven").status());
    }

    @Test void grantsMoveStandingPostTheChangeAndCarryPoliticsToRivals() {
        assertEquals(0, NpcApi.reputation(player, "rovers"));
        // +5 then a political +10 gives 15 with rovers; the rival wardens receives 25% of -10,
        // -2.5, so -2 in whole points.
        assertEquals(5, NpcApi.adjustReputation(player, "rovers", 5, REASON, UUID.randomUUID()).value());
        assertEquals(15, NpcApi.adjustPoliticalReputation(player, "rovers", 10, REASON, UUID.randomUUID()).value());
        assertEquals(-2, NpcApi.reputation(player, "wardens"));
        assertTrue(CHANGES.containsAll(List.of("rovers 0>5 " + REASON, "rovers 5>15 " + REASON, "wardens 0>-2 " + REASON)));
        assertTrue(NpcApi.areRivals("rovers", "wardens"));
        assertFalse(NpcApi.areRivals("haven", "rovers"));
    }

    @Test void grantsAreCappedCheckedAndGivenOncePerReasonAndEncounter() {
        UUID e = UUID.randomUUID();
        ResourceLocation other = new ResourceLocation("apocalypsenow", "escort");
        // 11 is over the per-call cap, while 10 passes below; independent and bandits cannot be
        // adjusted.
        assertEquals(LIMIT, NpcApi.adjustReputation(player, "haven", 11, REASON, e).status());
        for (String faction : new String[]{"independent", "bandits"})
            assertEquals(INVALID_CONTEXT, NpcApi.adjustReputation(player, faction, 1, REASON, e).status());
        assertEquals(INVALID_CONTEXT, NpcApi.adjustReputation(player, "haven", 1, null, e).status());
        int start = NpcApi.reputation(player, "haven");
        assertTrue(NpcApi.adjustReputation(player, "haven", 10, REASON, e).ok());
        // The same reason within the same encounter id is a duplicate, even through the political
        // call; a different reason in that encounter is accepted.
        assertEquals(DUPLICATE, NpcApi.adjustReputation(player, "haven", 10, REASON, e).status());
        assertEquals(DUPLICATE, NpcApi.adjustPoliticalReputation(player, "haven", 1, REASON, e).status());
        assertTrue(NpcApi.adjustReputation(player, "haven", -1, other, e).ok());
        assertTrue(NpcApi.adjustReputation(player, "haven", 1, REASON, null).ok());
        // A null encounter is never treated as a duplicate: start + 10 - 1 + 1 + 1 = start + 11.
        assertEquals(start + 11, NpcApi.adjustReputation(player, "haven", 1, REASON, null).value());
        // Every other entity is removed before the long wait.
        for (Entity entity : List.copyOf(host.level.entities)) if (entity != player) entity.m_146870_();
        // 168001 ticks is seven days of 24000 plus one, so the record of the REASON grant in
        // encounter e has aged out and the same pair is accepted again.
        host.tick(168_001);
        assertTrue(NpcApi.adjustReputation(player, "haven", 1, other, UUID.randomUUID()).ok());
        assertTrue(NpcApi.adjustReputation(player, "haven", 1, REASON, e).ok(), "aged out after seven days");
    }

    @Test void passageIsGrantedOnlyByLootersAndSoldiersWithinItsBounds() {
        Mob looter = spawn("looter", 20, 20);
        // Passage must be from 20 to 6000 ticks, and it needs a reason; a refused call writes no
        // PeaceUntil to the looter.
        assertEquals(LIMIT, NpcApi.grantPassage(player, looter, 19, REASON).status());
        assertEquals(LIMIT, NpcApi.grantPassage(player, looter, 6001, REASON).status());
        assertEquals(INVALID_CONTEXT, NpcApi.grantPassage(player, looter, 200, null).status());
        assertFalse(Boot.run("nbt " + looter.m_19879_()).contains("PeaceUntil"));
        assertTrue(NpcApi.grantPassage(player, looter, 20, REASON).ok());
        assertTrue(Boot.run("nbt " + looter.m_19879_()).contains("PeaceUntil"));
    }

    @Test void theNpcMenuOpensUnderTheRightClickChecks() {
        Mob npc = spawn("military", 3, 3);
        assertTrue(NpcApi.openNpcMenu(player, npc).ok());
        assertTrue(Boot.run("screen").contains("[screen] NPC Interaction"));
        Boot.run("close");
        // Looters get no menu, and neither does a military NPC spawned 12 blocks out, too far for
        // the right-click checks.
        assertEquals(INVALID_CONTEXT, NpcApi.openNpcMenu(player, spawn("looter", 2, 2)).status());
        assertEquals(INVALID_CONTEXT, NpcApi.openNpcMenu(player, spawn("military", 12, 0)).status());
        // Two -10 calls because one call of -20 would exceed the cap; at -20 the military refuse
        // to talk.
        NpcApi.adjustReputation(player, "military", -10, REASON, null);
        NpcApi.adjustReputation(player, "military", -10, REASON, null);
        assertEquals(INVALID_CONTEXT, NpcApi.openNpcMenu(player, npc).status());
        assertTrue(Boot.run("use " + npc.m_19879_()).contains("[actionbar] They won't talk to you."));
    }
}
