/*
 * Boots the host and drives it with console lines, checking the chat and list output of the mod's
 * spawn command. The second test deletes the mod's TOML config and reloads configs so that
 * defaults are written. It then edits two values on disk, reloads, and checks the values read
 * back, including an out-of-range one that is clamped and rewritten. The finally block deletes the
 * file and reloads, so later tests in the same JVM start from defaults.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The console start: the mod loads as Forge loads it, commands run, and its config file (issue 3). */
class StartTest {
    @Test
    void modLoadsAndConsoleLinesRunItsCommands() {
        // Called first so the host exists before any console line runs; its return value is not
        // needed here.
        Boot.host();
        assertFalse(Stealth.loaded(), "Gartelio Stealth was not given with --with");
        assertTrue(Boot.run("/lazarusnpcs spawn survivor 2 64 0").contains("[chat] Spawned apocalypsenow:survivor_1 at 2, 64, 0"));
        // A spawn at block 2, 64, 0 is listed at 2.5 64.0 0.5, the block centre, with full health
        // 20.0/20.0.
        assertTrue(Boot.run("list").lines().anyMatch(l -> l.contains(" apocalypsenow:survivor_1 ") && l.contains(" at 2.5 64.0 0.5 health 20.0/20.0")));
        assertTrue(Boot.run("/lazarusnpcs spawn nobody").contains("[chat] Unknown NPC type: nobody."));
    }

    @Test
    void configIsWrittenWithDefaultsAndEditedValuesAreReadBack() throws Exception {
        Boot.host();
        Path file = Path.of("config/gartelio-npcs.toml");
        try {
            // Deleting first makes loadConfigs create the file from defaults instead of reading a
            // copy left by an earlier run.
            Files.deleteIfExists(file);
            Host.loadConfigs();
            String written = Files.readString(file);
            for (String part : new String[] {"[npc_audio]", "# Positional NPC voice volume, from silent to full volume.",
                    "# Range: 0.0 ~ 1.0", "voiceVolume = 0.55", "greetingCooldownTicks = 200", "[scavenging]", "radius = 28",
                    "[factions]", "rivalReputationPercent = 25"})
                assertTrue(written.contains(part), part);
            Files.writeString(file, written.replace("voiceVolume = 0.55", "voiceVolume = 0.2")
                    .replace("greetingCooldownTicks = 200", "greetingCooldownTicks = 5"));
            Host.loadConfigs();
            assertEquals(0.2, NpcConfig.VOICE_VOLUME.get());
            assertEquals(40, NpcConfig.DIALOGUE_COOLDOWN.get(), "out of range: clamped into 40 ~ 2400 as Forge corrects it");
            // The corrected value 40 is written back to the file in place of the 5 that was put
            // there.
            assertTrue(Files.readString(file).contains("greetingCooldownTicks = 40"));
        } finally {
            Files.deleteIfExists(file);
            Host.loadConfigs();
        }
    }
}
