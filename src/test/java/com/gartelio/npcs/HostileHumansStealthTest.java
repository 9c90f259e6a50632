/*
 * Runs one scripted encounter with the Stealth mod loaded, driving the game through text commands
 * sent to Boot.run. Two looters, a survivor_7 and a cannibal are spawned around the player at x 0,
 * z 256. The test then checks who becomes aware, which callouts are voiced, how a wardens standing
 * of -40 draws a spoken line from survivor_7, and what StealthBridge says about hostility and
 * allies before and after a passage granted through the API.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.api.NpcApi;
import host.Host;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** With Gartelio Stealth loaded (its own JVM: Stealth caches whether the mod is there). */
class HostileHumansStealthTest {
    static String run(String line) { return Boot.run(line); }

    @Test
    void stealthRulesDecideWhoHuntsAndPerceptionIsVoiced() {
        // The extra argument pair loads the Stealth mod, so Stealth.aware reports real perception
        // here instead of the always-aware answer it gives in HostileHumansTest.
        Host h = Boot.host("--with", "lazarusstealth");
        ServerPlayer p = h.player;
        run("tp 0 64 256");
        run("time 1000");
        Mob a = spawn(h, "looter", 6, 0), b = spawn(h, "looter_2", 6, 13), warden = spawn(h, "survivor_7", -6, 0),
                cannibal = spawn(h, "cannibal", 0, -8);
        String out = run("hit " + a.m_19879_() + " 1"); // the mod reveals a; Stealth calls out to its ally b
        assertTrue(Stealth.aware(a, p) && Stealth.aware(b, p));
        assertFalse(Stealth.aware(warden, p));
        assertFalse(out.contains(": \""), out);
        out = run("tick 20");
        assertTrue(out.contains("[actionbar] Looters: \"There! Over there!\""), out);
        assertFalse(out.contains("Cannibal: \""), out);
        run("tp -20 64 262"); // out of sight, within earshot
        out = run("tick 100");
        // With limit -1 the piece count is the number of occurrences plus one, so this asserts
        // that exactly one looter voiced the search line.
        assertEquals(1, out.split("Lost them. Spread out, check the corners!", -1).length - 1, out); // b spoke < 160 ticks ago
        out = run("/lazarusnpcs reputation set wardens -40");
        run("tp 0 64 256");
        out += run("tick 60");
        assertTrue(out.contains("[actionbar] " + NpcIdentity.name(warden) + ": \"Hm? Something moved over there.\""), out);
        // Granting b 1200 ticks of passage under a foreign reason turns this true result into
        // false on the next check.
        assertTrue(StealthBridge.mayBeHostile(b, p));
        assertTrue(NpcApi.grantPassage(p, b, 1200, new ResourceLocation("othermod", "bribe")).ok());
        assertFalse(StealthBridge.mayBeHostile(b, p)); // paid passage
        assertTrue(StealthBridge.allies(a, b));
        assertFalse(StealthBridge.allies(a, warden));
    }

    /**
     * Spawns at an offset from x 0, z 256 and returns the last entity in the level list, so the
     * spawn command must append the new mob last.
     */
    static Mob spawn(Host h, String type, int dx, int dz) {
        assertTrue(run("/lazarusnpcs spawn " + type + " " + dx + " 64 " + (256 + dz)).contains("Spawned"));
        return (Mob) h.level.entities.get(h.level.entities.size() - 1);
    }
}
