/*
 * Exercises the NPC task system through console commands, reading task state from the player's
 * GartelioNpcsTasks data. Before each test it releases contracts, removes every non-player entity,
 * clears the player's persistent data and 36 inventory slots, and restores health and position.
 * Helpers find entities by id, count held items and press screen buttons by label. The ask helper
 * sneak-uses an NPC until it hands out the wanted task kind, abandoning any other. The tests cover
 * kill and delivery tasks, abandoning, death, reset and the death of the task giver.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskTest {
    /** No NPCs, contracts or player data; an empty inventory, the hand on the last hotbar slot. */
    @BeforeEach
    void fresh() {
        Boot.run("/lazarusnpcs contracts release");
        // Iterates over a copy because removing entities changes the live list.
        for (Entity e : List.copyOf(Boot.host().level.entities)) if (!(e instanceof ServerPlayer)) e.m_146870_();
        ServerPlayer p = player();
        // Removes every key, iterating over a copy of the key set, which leaves the persistent
        // data empty.
        List.copyOf(p.getPersistentData().m_128431_()).forEach(p.getPersistentData()::m_128473_);
        // Clears slots 0 to 35 only; slots past 35 are left as they are.
        for (int slot = 0; slot < 36; slot++) p.getInventory().m_6836_(slot, ItemStack.f_41583_);
        p.getInventory().selected = 8;
        p.setHealth(20);
        Boot.run("tp 0.5 64 0.5");
        // ask leaves sneaking on, so it is switched off here.
        Boot.run("sneak off");
    }

    static ServerPlayer player() { return Boot.host().player; }

    static void says(String line, String text) {
        String out = Boot.run(line);
        assertTrue(out.contains(text), out);
    }

    /** Spawns through the mod's command; the new entity's id. */
    static int spawn(String type, int x, int z) {
        return Boot.spawn(type, x, z).m_19879_();
    }

    /** An infected as the world spawns one (the spawn command names none). */
    static int infected(int x, int z) {
        // Created straight from the entity type at y 64 with MobSpawnType.COMMAND, bypassing the
        // mod's spawn command.
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("apocalypsenow", "walker_1"))
                .m_262496_(Boot.host().level, new BlockPos(x, 64, z), MobSpawnType.COMMAND).m_19879_();
    }

    /**
     * Throws NoSuchElementException if no entity has that id.
     */
    static Entity entity(int id) { return Boot.host().level.entities.stream().filter(e -> e.m_19879_() == id).findFirst().orElseThrow(); }

    /** Steps next to the NPC, which may have walked off while time passed. */
    static void near(int id) { Boot.run("tp " + (entity(id).getX() + 1) + " 64 " + entity(id).getZ()); }

    static int count(String... items) {
        // Sums the counts of every non-empty stack whose registry id is among items; 2 canned food
        // plus 1 bandage gives 3.
        return player().getInventory().items.stream().filter(s -> !s.m_41619_()
                && List.of(items).contains(ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString())).mapToInt(ItemStack::getCount).sum();
    }

    /** Presses the open screen's button with this label. */
    static String press(String label) {
        // Matches a '[n] label' line in the screen dump; the trailing \R requires the label to end
        // the line, so a longer label does not match.
        Matcher m = Pattern.compile("\\[(\\d+)] " + Pattern.quote(label) + "\\R").matcher(Boot.run("screen"));
        assertTrue(m.find(), "no button " + label);
        return Boot.run("press " + m.group(1));
    }

    static CompoundTag tasks() { return player().getPersistentData().getCompound("GartelioNpcsTasks"); }

    /** Sneak-uses the NPC until it gives a task of this kind (each new task moves to the next kind). */
    static String ask(int npc, String kind) {
        Boot.run("sneak on");
        // At most four uses; after each wrong kind, the task is abandoned so that the next use
        // hands out a new one.
        for (int i = 0; i < 4; i++) {
            String out = Boot.run("use " + npc);
            // With no active task, getCompound and getString give an empty tag and "", so the
            // comparison is false.
            if (tasks().getCompound("Active").getString("Kind").equals(kind)) return out;
            Boot.run("/lazarusnpcs task abandon");
        }
        throw new AssertionError("no " + kind + " task");
    }

    @Test
    void killTaskCountsInfectedNearTheGiverThenTurnsInAndCoolsDown() {
        int giver = spawn("survivor", 2, 0);
        assertTrue(ask(giver, "watch").contains("New encounter: Objective: Kill infected near NPC: 0/3 Within 64 blocks of 2, 64, 0."));
        says("/lazarusnpcs task", "Kill infected near NPC: 0/3");
        says("use " + giver, "Use /lazarusnpcs task for progress.");
        // An infected 80 blocks away is outside the 64-block radius around the giver at 2, 0, so
        // its kill prints nothing.
        assertEquals("", Boot.run("hit " + infected(80, 0) + " 100"), "a kill beyond 64 blocks");
        // At 5, 5 each infected is about 5.8 blocks from the giver, inside the radius.
        for (int i = 1; i <= 3; i++) says("hit " + infected(5, 5) + " 100", "[actionbar] Infected cleared: " + i + "/3");
        assertEquals("", Boot.run("hit " + infected(5, 5) + " 100"), "a kill past the goal");
        says("use " + giver, "Task complete. Received 2 canned food + 1 bandage. Reputation +4 (now 4).");
        assertEquals(3, count("apocalypsenow:canned_food", "apocalypsenow:bandage"));
        says("/lazarusnpcs reputation", "Haven: 4/100");
        // About 5 minutes is 6000 ticks at 20 per second, the wait used below.
        says("use " + giver, "This group has no new task for you yet. Try again in about 5 minutes.");
        Boot.run("tick 6000");
        says("use " + giver, "New encounter");
    }

    @Test
    void deliveryTakesNothingUntilAllIsThereAndOnlyAtTheSameRole() {
        int giver = spawn("survivor", 2, 0), hunter = spawn("hunter", -2, 0);
        ask(giver, "food");
        Boot.run("give apocalypsenow:canned_food 2");
        // Two cans are not enough, so the turn-in fails and both stay in the inventory.
        says("use " + giver, "You need the requested supplies in your inventory.");
        assertEquals(2, count("apocalypsenow:canned_food"));
        // A hunter refuses a task given by a survivor.
        says("use " + hunter, "You have an active task for a survivor. Use /lazarusnpcs task.");
        Boot.run("give apocalypsenow:canned_food 2");
        says("use " + giver, "Task complete. Received 2 bandages. Reputation +3 (now 3).");
        // With 4 cans, the turn-in takes 3 and leaves 1.
        assertEquals(1, count("apocalypsenow:canned_food"));
        assertEquals(2, count("apocalypsenow:bandage"));
    }

    @Test
    void npcScreenJournalAbandonDeathAndReset() {
        int giver = spawn("survivor", 2, 0);
        Boot.run("use " + giver);
        press("Tasks");
        assertTrue(press("Accept / turn in task").contains("New encounter"));
        Boot.run("inventory");
        Boot.run("press 1");
        says("screen", "CURRENT TASK");
        assertTrue(press("Abandon").contains("NPC task abandoned."));
        says("/lazarusnpcs task abandon", "No active NPC task.");
        Boot.run("close");

        ask(giver, "food");
        // The Assigned_haven record is read before death so it can be compared afterwards.
        int assigned = tasks().getInt("Assigned_haven");
        // Haven is set to 30 so that the End return can be seen to keep standing as well as the
        // task.
        NpcReputation.set(player(), "haven", 30);
        Boot.leaveTheEnd();
        assertTrue(tasks().contains("Active"), "the way back from the End keeps the task");
        says("/lazarusnpcs reputation", "Haven: 30/100");
        // 100 damage kills the player.
        Boot.run("hit " + player().m_19879_() + " 100");
        Boot.run("respawn");
        assertFalse(tasks().contains("Active"), "dying drops the active task");
        assertEquals(assigned, tasks().getInt("Assigned_haven"), "and keeps the record");
        says("/lazarusnpcs task reset", "NPC tasks and their cooldowns reset for testing.");
        assertTrue(tasks().isEmpty());
    }

    @Test
    void giverDeathIsRecordedAndToldWithTheTurnInHint() {
        int giver = spawn("survivor", 2, 0);
        ask(giver, "watch");
        // The name and UUID are read before the kill, while the entity still exists.
        String name = NpcIdentity.name((LivingEntity) entity(giver)), id = entity(giver).m_20148_().toString();
        says("hit " + giver + " 100", "[chat] " + name + ", who gave you your task, was killed by Player."
                + " The task can still be turned in to any other Haven survivor.");
        // The store is written into a fresh tag, and deaths are read there keyed by the giver's
        // UUID string.
        CompoundTag saved = NpcDeaths.store(Boot.host().server).m_7176_(new CompoundTag()).getCompound("Deaths").getCompound(id);
        assertEquals("killed by Player", saved.getString("Cause"));
        // The task view lists the giver's faction, the block 2, 64, 0 and the cause of death.
        says("/lazarusnpcs task", name + " (Haven): 2, 64, 0, Killed by Player.");

        Boot.run("/lazarusnpcs task abandon");
        // A second hunter is there to take the turn-in after the first dies.
        int hunter = spawn("hunter", -2, 0), other = spawn("hunter", -4, 0);
        ask(hunter, "provisions");
        says("hit " + hunter + " 100", " The task can still be turned in to any other hunter.");
        // Three cooked beef are given before the turn-in at the remaining hunter.
        Boot.run("give minecraft:cooked_beef 3");
        says("use " + other, "Task complete.");
    }
}
