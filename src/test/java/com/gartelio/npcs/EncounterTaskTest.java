/*
 * Drives encounter tasks the way another mod would: it registers definitions through NpcApi with a
 * shared Goal objective, offers them from NPCs, and moves them on by console lines and direct API
 * calls. Two bus listeners write each state change and progress event into EVENTS, and most tests
 * end by comparing that list with the expected chain of "from>to reason" and "key=value" entries.
 * fresh() respawns the player, empties the inventory, abandons any task, zeroes reputation in each
 * faction and clears EVENTS, so each test starts with no task and an empty log. Helpers here are
 * also used by DialogueApiTest and ApiGuardTest.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.api.task.TaskDefinition.DeathPolicy.FAIL;
import static com.gartelio.npcs.api.task.TaskDefinition.DeathPolicy.KEEP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.ApiResult.Status;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskContext;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskDefinition.DeathPolicy;
import com.gartelio.npcs.api.task.TaskState;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Encounter tasks as another mod (lazarusevents) registers, offers and drives them through NpcApi. */
class EncounterTaskTest {
    /**
     * Shared by all tests and filled only by the listeners below. fresh() clears it before each
     * test.
     */
    static final List<String> EVENTS = new ArrayList<>();

    static {
        // A static block runs once per class load, so each listener is added once even though
        // JUnit makes a new test instance per method.
        MinecraftForge.EVENT_BUS.addListener((NpcApiEvents.TaskStateChanged e) -> EVENTS.add(e.getFrom() + ">" + e.getTo() + " " + e.getReason()));
        MinecraftForge.EVENT_BUS.addListener((NpcApiEvents.TaskProgress e) -> EVENTS.add(e.getKey() + "=" + e.getValue()));
    }

    /** The calling mod's objective: done at goal 2; a hostile's kill adds 1, a "scouted" tag 2, a handed-over bandage 2. */
    static final class Goal implements TaskDefinition.Objective {
        /**
         * The "scouted" tag is removed on the next task tick and adds 2, so it meets the goal in
         * one step.
         */
        public void tick(TaskContext c) { if (c.player().m_19880_().remove("scouted")) c.addCounter("goal", 2); }
        public boolean complete(TaskContext c) { return c.counter("goal") >= 2; }
        public void killed(TaskContext c, LivingEntity victim) {
            // Only kills of NPCs whose identity faction is "hostile" add 1. Other victims, and
            // entities without an identity, add nothing.
            if (NpcApi.identity(victim).filter(npc -> npc.faction().equals("hostile")).isPresent()) c.addCounter("goal", 1);
        }
        public Component progress(TaskContext c) { return Component.literal("Goal " + c.counter("goal") + "/2"); }
        /**
         * The task allows delivery whenever bandage() finds a bandage in one of the first 36
         * slots.
         */
        public boolean canDeliver(TaskContext c) { return bandage(c.player()) >= 0; }
        public boolean deliver(TaskContext c) {
            // Empties the bandage's slot before adding 2. The result is true whenever the new
            // counter is above zero, which always holds after adding 2 to a count that only grows.
            c.player().m_150109_().m_6836_(bandage(c.player()), ItemStack.f_41583_);
            return c.addCounter("goal", 2) > 0;
        }
        public boolean turnIn(TaskContext c) { return true; }
    }

    /**
     * Makes a stack of two of the named item. It serves both the bandage lookups and the
     * canned-food rewards.
     */
    static ItemStack stack(String path) { return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("apocalypsenow", path)), 2); }

    static int bandage(ServerPlayer player) {
        // Compares only the item, not the count, and returns the first matching slot, or -1 if
        // there is none.
        for (int i = 0; i < 36; i++) if (player.m_150109_().m_8020_(i).m_41720_() == stack("bandage").m_41720_()) return i;
        return -1;
    }

    static ServerPlayer player() { return Boot.host().player; }

    static Mob spawn(String type, int x) {
        return Boot.spawn(type, x, 0);
    }

    /**
     * Builds a definition with the given deadline, turn-in flag, giver-death flag, death policy,
     * faction and reputation. Its rewards are `stacks` copies of two canned food, and the caller
     * gets back only the registration status.
     */
    static Status register(String id, long ticks, boolean turnIn, boolean failIfGiverDies, DeathPolicy death, int stacks,
                           String faction, int reputation) {
        return NpcApi.registerTask(new TaskDefinition(new ResourceLocation("lazarusevents", id), Component.literal("Supply run"),
                Component.literal("Find bandages."), new Goal(), ticks, turnIn, failIfGiverDies, death,
                Collections.nCopies(stacks, stack("canned_food")), faction, reputation)).status();
    }

    static ApiResult offer(String id, LivingEntity giver) {
        // Each offer uses a fresh random encounter id and a null final argument, so repeated
        // offers never share an encounter.
        return NpcApi.offerTask(player(), giver, new ResourceLocation("lazarusevents", id), UUID.randomUUID(), null);
    }

    /**
     * Throws when the player has no task view, so a test calls this only while a task exists.
     */
    static TaskState state() { return NpcApi.encounterTask(player()).orElseThrow().state(); }

    @BeforeEach
    void fresh() {
        // Respawning first also clears any death left over from the previous test before the task
        // is abandoned.
        Boot.run("respawn");
        Collections.fill(player().m_150109_().items, ItemStack.f_41583_);
        EncounterTasks.abandon(player());
        for (String faction : NpcIdentity.FACTIONS) NpcReputation.set(player(), faction, 0);
        EVENTS.clear();
    }

    @Test
    void offerAcceptProgressAndFinishWithRewards() {
        // Deadline of 2400 ticks, no turn-in, one reward stack, and 3 reputation with haven.
        assertEquals(Status.OK, register("supply", 2400, false, false, KEEP, 1, "haven", 3));
        ApiResult offered = offer("supply", spawn("survivor", 3));
        String page = Boot.run("screen");
        // On the offer page, [2] accepts and [3] declines.
        assertTrue(page.contains("Supply run: Find bandages. Reward:") && page.contains("[2] Accept") && page.contains("[3] Decline"), page);
        assertTrue(Boot.run("press 2").contains("Encounter task accepted: Supply run."));
        var view = NpcApi.encounterTask(player()).orElseThrow();
        // The view's instance id is the id offerTask returned, and until equals acceptedAt plus
        // the 2400-tick deadline.
        assertEquals(List.of(offered.id(), TaskState.ACTIVE, view.acceptedAt() + 2400), List.of(view.instanceId(), view.state(), view.until()));
        // progressTask answers with the counter's new value, so one step from zero gives 1.
        assertEquals(1, NpcApi.progressTask(player(), offered.id(), "goal", 1).value());
        PrintStream real = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // finishTask is called directly rather than through Boot.run, so its chat is captured by
        // hand.
        System.setOut(new PrintStream(chat, true));
        NpcApi.finishTask(player(), offered.id(), NpcApi.TASK_COMPLETED);
        System.setOut(real);
        // The reward is one stack of two canned food, which shows up as "2x" in chat and as 2 in
        // the inventory.
        assertTrue(chat.toString().contains("Encounter task complete: Supply run. Received 2x "), chat.toString());
        assertTrue(Boot.run("inv").contains("2 apocalypsenow:canned_food"));
        assertEquals(3, NpcApi.reputation(player(), "haven"));
        assertEquals(List.of("null>OFFERED offered", "OFFERED>ACTIVE accepted", "goal=1", "ACTIVE>COMPLETED completed"), EVENTS);
    }

    @Test
    void ticksKillsAndDeliveryMoveItOnAndATurnInIsReportedToTheGiverOrItsBaseLeader() {
        // "scout" completes by itself, while "bring" needs a turn-in. Neither has a reward or
        // reputation.
        register("scout", 2400, false, false, KEEP, 0, null, 0);
        register("bring", 2400, true, false, KEEP, 0, null, 0);
        Mob giver = spawn("survivor", 3);
        offer("scout", giver);
        Boot.run("press 2");
        // Goal.tick uses up this tag within the next 20 ticks and adds 2, so the task completes
        // with no turn-in.
        Boot.run("tag scouted");
        Boot.run("tick 20");
        assertEquals(TaskState.COMPLETED, state());

        UUID base = UUID.randomUUID();
        // Offered under encounter id `base`, which the leader below is assigned to.
        NpcApi.offerTask(player(), giver, new ResourceLocation("lazarusevents", "bring"), base, null);
        Boot.run("press 2");
        // A 100-damage hit kills the looter, and EVENTS shows the kill adding 1 (goal=1).
        Boot.run("hit " + spawn("looter", 6).m_19879_() + " 100");
        // A bandage in slot 8 makes canDeliver true when the giver is used.
        player().m_150109_().m_6836_(8, stack("bandage"));
        Boot.run("use " + giver.m_19879_());
        assertTrue(Boot.run("screen").contains("Did you bring what I asked for?"));
        // Delivery adds 2, so the counter goes from 1 to 3 and meets the goal. A turn-in task then
        // goes READY instead of COMPLETED and waits to be reported.
        assertTrue(Boot.run("press 2").contains("Report back to "));
        assertEquals(-1, bandage(player()));

        Mob leader = spawn("survivor", -3);
        // Giving this NPC the leader profession under the task's encounter id lets a sneaking use
        // report the task to it instead of the giver.
        NpcApi.assignProfession(leader, new ResourceLocation("lazarusnpcs", "leader"), base);
        Boot.run("sneak on");
        Boot.run("use " + leader.m_19879_());
        Boot.run("sneak off");
        assertTrue(Boot.run("screen").contains("You made it back."));
        assertTrue(Boot.run("press 2").contains("Encounter task complete: Supply run."));
        assertEquals(List.of("null>OFFERED offered", "OFFERED>ACTIVE accepted", "goal=2", "ACTIVE>COMPLETED completed",
                "null>OFFERED offered", "OFFERED>ACTIVE accepted", "goal=1", "goal=3", "ACTIVE>READY objective_done",
                "READY>COMPLETED completed"), EVENTS);
    }

    @Test
    void registrationChecksItsDefinitionAndKeepsTheFirstOfAnId() {
        // Deadlines of 1199 and 168001 ticks are refused, while 1200 and 168000 pass. Six reward
        // stacks pass and seven are LIMIT. Haven reputation 10 passes, while 11 and -1 are LIMIT.
        // The factions "independent" and "nobody" are refused. A second "c" is DUPLICATE.
        assertEquals(List.of(Status.INVALID_CONTEXT, Status.INVALID_CONTEXT, Status.OK, Status.OK, Status.LIMIT, Status.LIMIT,
                        Status.LIMIT, Status.INVALID_CONTEXT, Status.INVALID_CONTEXT, Status.DUPLICATE),
                List.of(register("a", 1199, false, false, KEEP, 0, null, 0), register("b", 168001, false, false, KEEP, 0, null, 0),
                        register("c", 1200, false, false, KEEP, 1, null, 0), register("d", 168000, false, false, KEEP, 6, "haven", 10),
                        register("e", 1200, false, false, KEEP, 7, null, 0), register("f", 1200, false, false, KEEP, 0, "haven", 11),
                        register("g", 1200, false, false, KEEP, 0, "haven", -1), register("h", 1200, false, false, KEEP, 0, "independent", 1),
                        register("i", 1200, false, false, KEEP, 0, "nobody", 1), register("c", 1200, false, false, KEEP, 0, null, 0)));
        // The first "c" was kept, so its one reward stack shows as "2x" on the offer page.
        offer("c", spawn("survivor", 3));
        assertTrue(Boot.run("screen").contains("2x "));
    }

    @Test
    void offersNeedASupportedLivingGiverNearbyAndOneTaskAtATime() {
        register("near", 2400, false, false, KEEP, 0, null, 0);
        Mob giver = spawn("survivor", 3);
        assertEquals(Status.MISSING_DEFINITION, offer("unknown", giver).status());
        // A null encounter id is refused.
        assertEquals(Status.INVALID_CONTEXT, NpcApi.offerTask(player(), giver, new ResourceLocation("lazarusevents", "near"), null, null).status());
        // The player is not a supported giver.
        assertEquals(Status.UNSUPPORTED_NPC, offer("near", player()).status());
        // A giver at x 17 is too far from the player.
        assertEquals(Status.INVALID_CONTEXT, offer("near", spawn("survivor", 17)).status());
        // Offering again while an offer is pending replaces it, which shows as OFFERED>EXPIRED
        // replaced_offer.
        assertTrue(offer("near", giver).ok() && offer("near", giver).ok());
        Boot.run("press 3");
        offer("near", giver);
        Boot.run("press 2");
        // Once a task is active, any new offer is BUSY.
        assertEquals(Status.BUSY, offer("near", giver).status());
        assertEquals(List.of("null>OFFERED offered", "OFFERED>EXPIRED replaced_offer", "null>OFFERED offered",
                "OFFERED>ABANDONED declined", "null>OFFERED offered", "OFFERED>ACTIVE accepted"), EVENTS);
    }

    @Test
    void offersAndDeadlinesExpireAndAnotherOutcomeFails() {
        register("late", 2400, false, false, KEEP, 0, null, 0);
        offer("late", spawn("survivor", 3));
        // Closing the screen leaves the offer pending, and 2420 ticks later it has expired
        // (offer_expired).
        Boot.run("close");
        Boot.run("tick 2420");
        UUID id = offer("late", spawn("survivor", 3)).id();
        Boot.run("press 2");
        // The deadline is 2400 ticks after acceptance: at 2380 ticks the task is still active, and
        // 40 more ticks pass the deadline.
        Boot.run("tick 2380");
        assertEquals(TaskState.ACTIVE, state());
        assertTrue(Boot.run("tick 40").contains("Encounter task expired: Supply run"));
        // Progress sent to an expired instance reports EXPIRED.
        assertEquals(Status.EXPIRED, NpcApi.progressTask(player(), id, "goal", 1).status());
        id = offer("late", spawn("survivor", 3)).id();
        // Finishing is refused while the task is only OFFERED.
        assertEquals(Status.INVALID_CONTEXT, NpcApi.finishTask(player(), id, NpcApi.TASK_COMPLETED).status());
        Boot.run("press 2");
        // Progress by 0 is refused as LIMIT.
        assertEquals(Status.LIMIT, NpcApi.progressTask(player(), id, "goal", 0).status());
        // TASK_FAILED ends the task as FAILED, with lazarusnpcs:failed as the reason.
        NpcApi.finishTask(player(), id, NpcApi.TASK_FAILED);
        assertEquals(List.of("null>OFFERED offered", "OFFERED>EXPIRED offer_expired", "null>OFFERED offered",
                "OFFERED>ACTIVE accepted", "ACTIVE>EXPIRED expired", "null>OFFERED offered", "OFFERED>ACTIVE accepted",
                "ACTIVE>FAILED lazarusnpcs:failed"), EVENTS);
    }

    @Test
    void deathsFollowTheDefinitionAndTheJournalAbandons() {
        register("sturdy", 2400, false, false, KEEP, 0, null, 0);
        register("fragile", 2400, false, true, FAIL, 0, null, 0);
        Mob giver = spawn("survivor", 3);
        offer("sturdy", giver);
        // Even under KEEP, the player's death expires a task that was only offered (player_died).
        Boot.run("hit " + player().m_19879_() + " 100");
        Boot.run("respawn");
        offer("sturdy", giver);
        Boot.run("press 2");
        // Under KEEP an accepted task survives the player's death. Without failIfGiverDies, it
        // also survives the giver's death.
        Boot.run("hit " + player().m_19879_() + " 100");
        Boot.run("respawn");
        Boot.run("hit " + giver.m_19879_() + " 100");
        Boot.run("inventory");
        Boot.run("press 1");
        for (int i = 0; i < 3; i++) Boot.run("press 2");
        String journal = Boot.run("screen");
        assertTrue(journal.contains("Supply run (active)") && journal.contains("Goal 0/2"), journal);
        // Option 3 on the journal's task page abandons the task.
        assertTrue(Boot.run("press 3").contains("Encounter task abandoned."));

        offer("fragile", giver = spawn("survivor", 3));
        Boot.run("press 2");
        // Under FAIL the player's death fails the accepted task, and the failure is reported at
        // respawn.
        Boot.run("hit " + player().m_19879_() + " 100");
        assertTrue(Boot.run("respawn").contains("Encounter task failed: Supply run."));
        offer("fragile", giver);
        Boot.run("press 2");
        // With failIfGiverDies, the giver's death fails an active task and expires a pending
        // offer.
        assertTrue(Boot.run("hit " + giver.m_19879_() + " 100").contains(" died)."));
        offer("fragile", giver = spawn("survivor", 3));
        Boot.run("hit " + giver.m_19879_() + " 100");
        offer("fragile", giver = spawn("survivor", 3));
        Boot.run("press 2");
        // Leaving the End makes a new player without a death, so even a FAIL task stays ACTIVE.
        Boot.leaveTheEnd();
        assertEquals(TaskState.ACTIVE, state());
        assertEquals(List.of("null>OFFERED offered", "OFFERED>EXPIRED player_died", "null>OFFERED offered",
                "OFFERED>ACTIVE accepted", "ACTIVE>ABANDONED abandoned", "null>OFFERED offered", "OFFERED>ACTIVE accepted",
                "ACTIVE>FAILED player_died", "null>OFFERED offered", "OFFERED>ACTIVE accepted", "ACTIVE>FAILED giver_died",
                "null>OFFERED offered", "OFFERED>EXPIRED giver_died", "null>OFFERED offered", "OFFERED>ACTIVE accepted"), EVENTS);
    }
}
