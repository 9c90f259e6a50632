/*
 * Tests the spawn and debug commands and the permission level they need. Spawning is checked both
 * ahead of the player and at a given position, and spawn failures are forced by editing the entity
 * registry through reflection, which is always restored in a finally block. The debug report is
 * parsed to follow the count of tracked NPCs and the timing lines, and the permission test drops
 * the player to level 1 and restores level 4 afterwards.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** The spawn and debug commands and the operator level they need (issue 10). */
class SpawnDebugTest {
    @Test
    void spawnPutsTheAliasedNpcAheadOfThePlayerOrAtTheGivenPosition() {
        ServerPlayer player = Boot.host().player;
        // The expected position is three blocks from the player's block in the direction it faces,
        // and the reply names that block position.
        BlockPos ahead = player.m_20183_().m_5484_(player.m_6350_(), 3);
        assertEquals("[chat] Spawned apocalypsenow:survivor_1 at " + ahead.m_123344_(), Boot.run("/lazarusnpcs spawn survivor").strip());
        String list = Boot.run("list");
        // The list output shows the spawned NPC at the block's centre, x and z plus .5, at y 64.0.
        assertTrue(list.matches("(?s).*apocalypsenow:survivor_1 \"[^\"]*\" at " + ahead.m_123341_() + ".5 64.0 " + ahead.m_123343_() + ".5.*"), list);
    }

    @Test
    @SuppressWarnings("unchecked")
    void spawnFailuresEachSayWhy() throws ReflectiveOperationException {
        // Tab completion lists the bare alias first, then its five numbered variants.
        assertEquals("looter looter_1 looter_2 looter_3 looter_4 looter_5", Boot.run("tab /lazarusnpcs spawn loo").strip());
        // An Apocalypse Now without the cannibal, then one whose cannibal type creates nothing.
        Field byId = ForgeRegistry.class.getDeclaredField("byId");
        byId.setAccessible(true);
        Map<ResourceLocation, EntityType<?>> types = (Map<ResourceLocation, EntityType<?>>) byId.get(ForgeRegistries.ENTITY_TYPES);
        ResourceLocation cannibal = new ResourceLocation("apocalypsenow", "cannibal");
        EntityType<?> real = types.remove(cannibal);
        try {
            assertEquals("[chat] NPC type is missing from Apocalypse Now: apocalypsenow:cannibal", Boot.run("/lazarusnpcs spawn cannibal 1 64 1").strip());
            types.put(cannibal, new EntityType<>((type, level) -> null));
            assertEquals("[chat] Could not spawn apocalypsenow:cannibal at 1, 64, 1", Boot.run("/lazarusnpcs spawn cannibal 1 64 1").strip());
        } finally {
            types.put(cannibal, real);
        }
    }

    private static int tracked() {
        // Besides returning the tracked count, the pattern requires no contracts and no guards out
        // of 12.
        Matcher m = Pattern.compile("Tracked hostile/hunter NPCs: (\\d+), contracts: 0 \\(guards 0/12\\)").matcher(Boot.run("/lazarusnpcs debug"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void debugReportsTrackedNpcsAndTimedSectionsUntilReset() {
        int before = tracked();
        Boot.run("/lazarusnpcs spawn hunter 20 64 20");
        assertEquals(before + 1, tracked());
        List<?> entities = Boot.host().level.entities;
        // Kills the last entity in the level's list, which is taken to be the hunter just spawned.
        Boot.run("hit " + ((net.minecraft.world.entity.Entity) entities.get(entities.size() - 1)).m_19879_() + " 1000");
        assertEquals(before, tracked());   // a dead NPC is no longer tracked
        Boot.run("/lazarusnpcs debug reset");
        // After a reset no routine timings remain until ticks run again.
        assertTrue(Boot.run("/lazarusnpcs debug").contains("No NPC routines have run yet."));
        Boot.run("tick 20");
        String report = Boot.run("/lazarusnpcs debug");
        // After 20 ticks each routine has a line with its run count and average and maximum in
        // microseconds, and the report ends with the AI total over those 20 ticks in milliseconds
        // with three decimals.
        assertTrue(report.matches("(?s).*\n[a-z ]+: \\d+ runs, avg \\d+\\.\\d us, max \\d+\\.\\d us\n.*"), report);
        assertTrue(report.matches("(?s).*AI instrumented total, last 20 ticks: avg \\d+\\.\\d{3} ms/tick, max \\d+\\.\\d{3} ms\\s*"), report);
        Boot.run("/lazarusnpcs debug reset");
        assertTrue(Boot.run("/lazarusnpcs debug").contains("No NPC routines have run yet."));
    }

    @Test
    void operatorCommandsNeedPermissionLevelTwo() {
        ServerPlayer player = Boot.host().player;
        int entities = Boot.host().level.entities.size();
        player.setPermissionLevel(1);
        try {
            // At level 1 every operator command, story signals included, gets the same refusal,
            // while the reputation command still works.
            for (String command : List.of("story signal clinic Player", "story note clinic", "spawn survivor", "debug", "debug reset"))
                assertTrue(Boot.run("/lazarusnpcs " + command).startsWith("[chat] This part does not fit the command here"), command);
            assertTrue(Boot.run("/lazarusnpcs reputation").startsWith("[chat] NPC reputation | "));
            // Refused commands must leave nothing behind: no new entity and no story data on the
            // player.
            assertEquals(entities, Boot.host().level.entities.size());
            assertFalse(player.getPersistentData().m_128441_("GartelioStories"));
            player.setPermissionLevel(2);
            assertTrue(Boot.run("/lazarusnpcs debug").startsWith("[chat] Tracked hostile/hunter NPCs: "));
        } finally {
            // Level 4 is restored even when an assertion fails, so later tests keep full
            // permission.
            player.setPermissionLevel(4);
        }
    }
}
