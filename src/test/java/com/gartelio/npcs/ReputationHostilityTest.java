package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.api.NpcApi;
import host.Host;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Faction standings: the reputation command, hit and kill penalties, grudges, the enemy threshold and rival carry. */
class ReputationHostilityTest {
    static int x;
    Host h;
    ServerPlayer p;

    @BeforeEach
    void fresh() {
        h = Boot.host();
        p = h.player;
        x += 400;
        run("tp " + x + " 64 256");
        p.setHealth(20);
        for (String faction : NpcIdentity.FACTIONS) run("/lazarusnpcs reputation set " + faction + " 0");
    }

    static String run(String line) { return Boot.run(line); }

    Mob spawn(String type, int dx, int dz) {
        assertTrue(run("/lazarusnpcs spawn " + type + " " + (x + dx) + " 64 " + (256 + dz)).contains("Spawned"));
        return (Mob) h.level.entities.get(h.level.entities.size() - 1);
    }

    @Test
    void reputationCommandShowsSetsAndKeepsStandingsThroughDeath() {
        assertTrue(run("/lazarusnpcs reputation").contains("NPC reputation | Haven: 0/100 | Rovers: 0/100 | Wardens: 0/100 | Military: 0/100"));
        assertTrue(run("/lazarusnpcs reputation set rovers 30").contains("Rovers: 30/100"));
        assertTrue(run("/lazarusnpcs reputation set bandits 5").contains("Unknown faction: bandits"));
        p.setPermissionLevel(0);
        try {
            run("/lazarusnpcs reputation set rovers 0");
            assertEquals(30, NpcReputation.get(p, "rovers"));
        } finally {
            p.setPermissionLevel(4);
        }
        run("/lazarusnpcs reputation set wardens -20");
        run("tick 24000");
        assertTrue(run("/lazarusnpcs reputation").contains("Wardens: -15/100")); // losses recover 5 a day
        ServerPlayer respawned = new ServerPlayer(h.server, h.level, p.m_36316_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, p, true));
        assertEquals(30, NpcReputation.get(respawned, "rovers"));
        assertEquals(-15, NpcReputation.get(respawned, "wardens"));
    }

    @Test
    void hitsCostFiveOncePerTwelveHundredTicksKillsTwentyAndAlliesHoldAGrudge() {
        Mob warden = spawn("survivor_7", 4, 0), ally = spawn("survivor_8", 6, 3), rover = spawn("survivor_4", -5, 0);
        run("hit " + warden.m_19879_() + " 1");
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        assertSame(p, warden.m_5448_());
        assertSame(p, ally.m_5448_());
        assertTrue(NpcHostility.aggroUntil(ally, p) > h.level.m_46467_());
        assertNull(rover.m_5448_());
        assertEquals(0, NpcReputation.get(p, "rovers"));
        run("tick 1199");
        run("hit " + warden.m_19879_() + " 1");
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        run("tick 1");
        run("hit " + warden.m_19879_() + " 1");
        assertEquals(-10, NpcReputation.get(p, "wardens"));
        run("hit " + warden.m_19879_() + " 100");
        assertEquals(-30, NpcReputation.get(p, "wardens"));
    }

    @Test
    void atMinusFortyAFactionTurnsHostileAndAboveItStops() {
        Mob warden = spawn("survivor_7", 5, 0);
        run("/lazarusnpcs reputation set wardens -39");
        run("tick 100");
        assertNull(warden.m_5448_());
        assertTrue(run("/lazarusnpcs reputation set wardens -40").contains("Wardens now treat you as an enemy and will attack on sight."));
        for (int i = 0; i < 40 && warden.m_5448_() != p; i++) run("tick 5"); // checked early: armed wardens shoot fast
        assertSame(p, warden.m_5448_());
        assertTrue(run("/lazarusnpcs reputation set wardens -39").contains("Wardens no longer shoot on sight, but they still will not deal with you."));
        run("tick 40");
        assertNull(warden.m_5448_());
    }

    @Test
    void politicalChangesCarryToRivalsInWholeHundredths() {
        ResourceLocation reason = new ResourceLocation("othermod", "deed");
        assertTrue(NpcApi.areRivals("rovers", "wardens"));
        assertFalse(NpcApi.areRivals("haven", "rovers"));
        NpcApi.adjustPoliticalReputation(p, "rovers", 10, reason, null); // 25% of +10: 250 hundredths
        assertEquals(-2, NpcReputation.get(p, "wardens"));
        NpcApi.adjustPoliticalReputation(p, "rovers", 10, reason, null); // 50 kept + 250
        assertEquals(20, NpcReputation.get(p, "rovers"));
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        NpcApi.adjustReputation(p, "rovers", 10, reason, null); // not political: no carry
        NpcApi.adjustPoliticalReputation(p, "haven", 10, reason, null); // no rivals
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        assertEquals(0, NpcReputation.get(p, "military"));
    }
}
