/*
 * Tests the player services of repair, stabilization and scouting, reached through the chat
 * commands and once through the NPC screen. Each test starts from TaskTest's fresh setup and uses
 * its helpers to spawn NPCs, check chat replies and count inventory items. The services are
 * checked in the order their rules apply: an NPC within six blocks, the item or condition needed,
 * the cost, then the cooldown after use.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.TaskTest.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceTest {
    @BeforeEach
    void fresh() { new TaskTest().fresh(); }

    @Test
    void servicesListsTheOptionsOfNpcsNearOrSaysNoneIsNear() {
        // A hunter 10 blocks away is outside the six-block range, so no service is offered.
        spawn("hunter", 10, 0);
        says("/lazarusnpcs services", "No survivor, hunter, medic, or military NPC is within six blocks.");
        // A known service with no matching NPC nearby gets a different reply from an unknown
        // service name.
        says("/lazarusnpcs service scout", "Move within six blocks of a hunter NPC first.");
        says("/lazarusnpcs service rest", "Unknown service. Use /lazarusnpcs services to see nearby options.");
        spawn("survivor", 3, 0);
        spawn("hunter", 0, 3);
        String out = Boot.run("/lazarusnpcs services");
        assertTrue(out.contains("[chat] [Survivor repair: 3 iron ingots; restore 25% durability of held item.]"));
        assertTrue(out.contains("[chat] [Hunter scouting: 1 canned food; nearby infected and untouched supply caches.]"));
        // No medic is nearby, so medic options are missing from the list.
        assertFalse(out.contains("Medic") || out.contains("escort"));
    }

    @Test
    void repairTakesThreeIronAndRestoresAQuarterThenWaitsFiveMinutes() {
        int survivor = spawn("survivor", 3, 0);
        says("/lazarusnpcs service repair", "Hold a damaged tool or weapon in your main hand.");
        Boot.run("hold apocalypsenow:bushcraft_knife 1 {Damage:200}");
        Boot.run("give minecraft:iron_ingot 2");
        // Two ingots fall short of the three needed; the next two bring the total to four.
        says("/lazarusnpcs service repair", "Repair costs 3 iron ingots.");
        Boot.run("give minecraft:iron_ingot 2");
        says("/lazarusnpcs service repair", "Item repaired by up to 25% of its maximum durability.");
        // 63 points of damage are removed from the 200, and one of the four ingots is left.
        assertEquals(200 - 63, player().getMainHandItem().getDamageValue());
        assertEquals(1, count("minecraft:iron_ingot"));
        says("/lazarusnpcs service repair", "This service will be available again in about 5 minutes.");
        // 6000 ticks is five minutes at 20 ticks a second, so the cooldown has passed and the
        // service asks for payment again.
        Boot.run("tick 6000");
        near(survivor);
        says("/lazarusnpcs service repair", "Repair costs 3 iron ingots.");
    }

    @Test
    void stabilizeHealsEightAndClearsPoisonAndWeakness() {
        spawn("medic", 3, 0);
        says("/lazarusnpcs service stabilize", "You do not need stabilization right now.");
        // From 6 health, 8 points restore the 4 hearts named in the reply, for 14.
        player().setHealth(6);
        player().m_7292_(new MobEffectInstance(MobEffects.POISON, 600, 0));
        player().m_7292_(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0));
        Boot.run("give apocalypsenow:bandage 2");
        says("/lazarusnpcs service stabilize", "Stabilization costs 2 bandages and 1 canned water.");
        Boot.run("give apocalypsenow:canned_water 1");
        says("/lazarusnpcs service stabilize", "The medic stabilized you: 4 hearts restored, poison and weakness cleared.");
        assertEquals(14, player().getHealth());
        assertFalse(player().hasEffect(MobEffects.POISON) || player().hasEffect(MobEffects.WEAKNESS));
        assertEquals(0, count("apocalypsenow:bandage", "apocalypsenow:canned_water"));
        // The stabilize cooldown is shorter than repair's, about two minutes.
        says("/lazarusnpcs service stabilize", "available again in about 2 minutes.");
    }

    @Test
    void scoutReportsInfectedAndTheNearestUnopenedCacheAlsoFromTheNpcScreen() {
        int hunter = spawn("hunter", 3, 0);
        // Four infected at x 32 to 35 give the "several around" wording and the 32-block distance.
        for (int i = 0; i < 4; i++) infected(32 + i, 0);
        Boot.run("block 20 64 3 minecraft:chest {LootTable:\"minecraft:chests/simple_dungeon\"}");
        // This chest has no LootTable, so it is passed over even though it is nearer than the
        // chest at x 20.
        Boot.run("block 8 64 3 minecraft:chest {}");
        says("/lazarusnpcs service scout", "Scouting costs 1 canned food.");
        Boot.run("give apocalypsenow:canned_food 1");
        String out = Boot.run("/lazarusnpcs service scout");
        assertTrue(out.contains("The hunter spotted infected signs about 32 blocks east (several around)."));
        assertTrue(out.contains("Untouched supplies about 24 blocks east, and it looks quiet."));
        assertEquals(0, count("apocalypsenow:canned_food"));
        Boot.run("use " + hunter);
        press("Services");
        // Requesting scouting from the hunter's screen hits the cooldown left by the chat command.
        assertTrue(press("Request scout").contains("This service will be available again in about 3 minutes."));
    }
}
