/*
 * Tracks NPC-offered encounter tasks for each player. Definitions live in an in-memory registry,
 * and each player's task record is a compound under one persistent-data key, with an "Open" slot
 * for the current task and a "Last" slot for the latest closed one. offer creates an OFFERED
 * record and opens the offer dialogue, and the dialogue's accept or decline options move it to
 * ACTIVE or ABANDONED. Progress calls, kill events, deliveries and a once-per-second server tick
 * all run evaluate, which expires, fails, readies or completes the task. Every state change goes
 * through transition, which rewrites the slots, saves and posts a TaskStateChanged event; init
 * must run first so the two dialogues exist.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskContext;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Encounter tasks offered by NPCs. Each player holds at most one open task,
 * stored in the player's persistent data; a task whose provider is not
 * loaded is not evaluated and stays until the player abandons it.
 */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class EncounterTasks {
    /**
     * Root key in the player's persistent data; the tick and the kill handler skip players whose
     * data lacks it.
     */
    static final String KEY = "GartelioNpcsEncounterTasks";
    static final int VERSION = 1;
    /**
     * Lifetime of an unanswered offer; at 20 ticks per second this is two minutes, after which
     * evaluate expires it.
     */
    static final long OFFER_TICKS = 2400L;
    /**
     * Maximum distance in blocks between giver and player, checked when an offer is made.
     */
    static final double OFFER_DISTANCE = 16.0D;

    /**
     * Definitions keyed by task id; each record stores that id as a string and looks it up again
     * on every use, so a missing entry means the provider is not loaded.
     */
    private static final Map<ResourceLocation, TaskDefinition> REGISTRY = new ConcurrentHashMap<>();
    private static final ResourceLocation OFFER_DIALOGUE =
            new ResourceLocation("lazarusnpcs", "task_offer");
    private static final ResourceLocation GIVER_DIALOGUE =
            new ResourceLocation("lazarusnpcs", "task_giver");

    private EncounterTasks() {
    }

    /**
     * Both dialogues use priority 100; the offer page reacts only to TASK_OFFER, and the giver
     * page reacts to plain interaction and to task progress.
     */
    static void init() {
        NpcDialogues.register(new DialogueDefinition(OFFER_DIALOGUE,
                Set.of(DialogueTrigger.TASK_OFFER), 100, EncounterTasks::offerPage));
        NpcDialogues.register(new DialogueDefinition(GIVER_DIALOGUE,
                Set.of(DialogueTrigger.INTERACT, DialogueTrigger.TASK_PROGRESS), 100,
                EncounterTasks::giverPage));
    }

    /**
     * Checks run in a fixed order (required fields, deadline, limits, faction, duplicate id), so a
     * definition that breaks several rules reports only the first.
     */
    static ApiResult register(TaskDefinition definition) {
        if (definition == null || definition.id() == null || definition.title() == null || definition.description() == null
                || definition.objective() == null || definition.onPlayerDeath() == null || definition.rewardItems() == null) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "id, title, description, objective, death policy and reward list are required");
        }
        // Deadline bounds: one minute to seven game days.
        if (definition.deadlineTicks() < 1200L || definition.deadlineTicks() > 168000L) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "deadline must be 1200-168000 ticks");
        }
        // A definition with seven reward stacks, or with reputation 11 or -1, is rejected with
        // LIMIT rather than INVALID_CONTEXT.
        if (definition.rewardItems().size() > 6 || definition.rewardReputation() < 0 || definition.rewardReputation() > 10) {
            return ApiResult.fail(ApiResult.Status.LIMIT,
                    "at most 6 reward stacks and 0-10 reputation");
        }
        // A null faction is allowed and means no reputation reward; "independent" is refused even
        // if it appears among the known factions.
        if (definition.rewardFaction() != null && ("independent".equals(definition.rewardFaction())
                || !Arrays.asList(NpcIdentity.FACTIONS).contains(definition.rewardFaction()))) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "unknown reward faction " + definition.rewardFaction());
        }
        // putIfAbsent keeps the first definition for an id; a later registration under the same id
        // leaves it in place and reports DUPLICATE.
        if (REGISTRY.putIfAbsent(definition.id(), definition) != null) {
            return ApiResult.fail(ApiResult.Status.DUPLICATE,
                    "task " + definition.id() + " is already registered");
        }
        return ApiResult.ok("task registered");
    }

    // ----- the player-side record -----

    private static CompoundTag data(ServerPlayer player) {
        // Every read stamps the current version; callers that change the returned compound write
        // it back with save.
        CompoundTag data = player.getPersistentData().m_128469_(KEY);
        data.m_128405_("Version", VERSION);
        return data;
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().m_128365_(KEY, data);
    }

    /**
     * Returns an empty compound when no task is open; every caller checks for emptiness before
     * reading fields.
     */
    static CompoundTag open(ServerPlayer player) {
        return data(player).m_128469_("Open");
    }

    private static TaskState state(CompoundTag task) {
        // The stored name must match a TaskState constant, so callers only use this on a non-empty
        // record.
        return TaskState.valueOf(task.m_128461_("State"));
    }

    private static TaskDefinition definition(CompoundTag task) {
        // Returns null when the task's provider has not registered the id.
        return REGISTRY.get(new ResourceLocation(task.m_128461_("Task")));
    }

    private static UUID uuid(CompoundTag task, String key) {
        // A missing key yields a fixed fallback UUID rather than null, so callers can compare it
        // with equals without a null check.
        return task.m_128403_(key) ? task.m_128342_(key) : new UUID(0L, 0L);
    }

    private static void transition(ServerPlayer player, CompoundTag task,
                                   TaskState to, String reason) {
        // The old state is captured before "State" is overwritten, so the posted event can carry
        // both ends of the change.
        TaskState from = state(task);
        task.m_128359_("State", to.name());
        task.m_128359_("Reason", reason);
        // The record is re-stored into a fresh read of the player's data, so the same call serves
        // both updating an open task and moving it to "Last".
        CompoundTag data = data(player);
        // A non-open result is kept as "Last" so the journal can explain
        // completion, expiry, abandonment and failure; only one is kept.
        if (to.open()) {
            data.m_128365_("Open", task);
        } else {
            data.m_128473_("Open");
            data.m_128365_("Last", task);
        }
        save(player, data);
        // The event is posted only after saving, so listeners that read the player's record see
        // the new state.
        ApiBackend.post(new NpcApiEvents.TaskStateChanged(player, task.m_128342_("Id"),
                new ResourceLocation(task.m_128461_("Task")),
                uuid(task, "Encounter"), from, to, reason));
    }

    // ----- creation -----

    static ApiResult offer(ServerPlayer player, LivingEntity giver, ResourceLocation taskId,
                           UUID encounterId, GlobalPos destination) {
        // A null id falls through to the missing-definition failure, with a message ending in
        // "null".
        TaskDefinition definition = taskId == null ? null : REGISTRY.get(taskId);
        if (definition == null) return ApiResult.fail(ApiResult.Status.MISSING_DEFINITION, "no task " + taskId);
        if (encounterId == null) return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "encounterId is required");
        // Checks go from definition, to encounter id, to NPC support, to liveness and distance;
        // the first one that fails decides the status.
        if (!NpcScenarios.supported(giver)) {
            return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC, "giver is not a Gartelio human NPC");
        }
        if (!player.m_6084_() || !giver.m_6084_() || giver.m_9236_() != player.m_9236_()
                || giver.m_20270_(player) > OFFER_DISTANCE) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "player and giver must be alive and within " + (int) OFFER_DISTANCE + " blocks");
        }
        // Game time of the player's level is the clock for both the offer window and later
        // deadlines.
        long now = player.m_284548_().m_46467_();
        CompoundTag current = open(player);
        // A non-empty Open slot can only hold an open state, so anything other than OFFERED means
        // ACTIVE or READY.
        if (!current.m_128456_()) {
            // One task per player. A pending offer is replaced; an accepted
            // task has to be abandoned from the journal first.
            if (state(current) != TaskState.OFFERED) {
                return ApiResult.fail(ApiResult.Status.BUSY, "the player already has an encounter task; "
                        + "abandon it from the journal first");
            }
        }
        // One task per giver and encounter across all players.
        for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
            CompoundTag theirs = open(other);
            if (other != player && !theirs.m_128456_()
                    && giver.m_20148_().equals(uuid(theirs, "Giver"))
                    && encounterId.equals(uuid(theirs, "Encounter"))) {
                return ApiResult.fail(ApiResult.Status.BUSY,
                        "this NPC's task is already taken by "
                                + other.m_36316_().getName());
            }
        }
        // A pending offer is closed through transition once the new offer can be made, so listeners
        // get an EXPIRED event and the old offer becomes "Last" before the new one overwrites "Open".
        if (!current.m_128456_()) transition(player, current, TaskState.EXPIRED, "replaced_offer");
        CompoundTag task = new CompoundTag();
        // A fresh instance id per offer; progress, finish and the dialogue options must all
        // present this id to act on the record.
        UUID id = UUID.randomUUID();
        task.m_128362_("Id", id);
        task.m_128359_("Task", taskId.toString());
        task.m_128362_("Encounter", encounterId);
        task.m_128362_("Giver", giver.m_20148_());
        // Falls back to "Someone" when the giver has no identity; journal and chat messages read
        // this stored name rather than the live entity.
        task.m_128359_("GiverName", NpcApi.identity(giver).map(v -> v.name()).orElse("Someone"));
        task.m_128359_("Dim", giver.m_9236_().m_46472_().m_135782_().toString());
        // The giver's block position is packed into one long; the journal unpacks it with the
        // matching BlockPos call.
        task.m_128356_("Pos", giver.m_20183_().m_121878_());
        // Destination is optional; without it the record has no "Dest" key, and both
        // Ctx.destination and the journal treat the destination as absent.
        if (destination != null) {
            task.m_128359_("DestDim", destination.m_122640_().m_135782_().toString());
            task.m_128356_("Dest", destination.m_122646_().m_121878_());
        }
        task.m_128359_("State", TaskState.OFFERED.name());
        task.m_128356_("Created", now);
        // Until starts as the offer deadline, for example 10000 + 2400 = 12400, and accept later
        // replaces it with the task deadline.
        task.m_128356_("Until", now + OFFER_TICKS);
        task.m_128365_("Counters", new CompoundTag());
        CompoundTag data = data(player);
        data.m_128365_("Open", task);
        save(player, data);
        // The first event of an instance has no previous state, so "from" is null.
        ApiBackend.post(new NpcApiEvents.TaskStateChanged(player, id, taskId, encounterId,
                null, TaskState.OFFERED, "offered"));
        // The offer dialogue opens right away.
        NpcDialogues.open(player, giver, DialogueTrigger.TASK_OFFER, id);
        // The instance id is returned so the caller can report progress or finish this task later.
        return ApiResult.ok("task offered", 0, id);
    }

    static ApiResult progress(ServerPlayer player, UUID instanceId, String key, int amount) {
        // For example, amount 0 or 1001, or a 33-character key, fails with LIMIT before the record
        // is read.
        if (key == null || key.isEmpty() || key.length() > 32 || amount < 1 || amount > 1000) {
            return ApiResult.fail(ApiResult.Status.LIMIT, "key 1-32 characters, amount 1-1000");
        }
        CompoundTag task = open(player);
        // A missing record or another instance id is reported as EXPIRED, since the task that id
        // named has already been closed or replaced.
        if (task.m_128456_() || !task.m_128342_("Id").equals(instanceId)) {
            return ApiResult.fail(ApiResult.Status.EXPIRED, "no open task with that id");
        }
        if (state(task) != TaskState.ACTIVE) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "task is " + state(task));
        }
        if (definition(task) == null) {
            return ApiResult.fail(ApiResult.Status.MISSING_DEFINITION, "task provider is not loaded");
        }
        Ctx ctx = new Ctx(player, task);
        // addCounter saves and posts a progress event, then evaluate may close the task on the
        // same call; the counter value is returned either way.
        int value = ctx.addCounter(key, amount);
        evaluate(player, task);
        // For example, a counter at 3 given amount 2 returns 5.
        return ApiResult.ok("progress recorded", value, instanceId);
    }

    static ApiResult finish(ServerPlayer player, UUID instanceId, ResourceLocation outcome) {
        CompoundTag task = open(player);
        if (task.m_128456_() || !task.m_128342_("Id").equals(instanceId)) {
            return ApiResult.fail(ApiResult.Status.EXPIRED, "no open task with that id");
        }
        // Because the Open slot only holds open states, finishing is allowed from ACTIVE or READY.
        if (state(task) == TaskState.OFFERED) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "task was not accepted");
        }
        if (NpcApi.TASK_COMPLETED.equals(outcome)) {
            // Completion needs the definition for its rewards.
            if (definition(task) == null) {
                return ApiResult.fail(ApiResult.Status.MISSING_DEFINITION,
                        "task provider is not loaded");
            }
            complete(player, task, "completed");
        } else {
            // Any outcome other than TASK_COMPLETED, null included, fails the task, with the
            // outcome's text as the reason, so null becomes "null".
            transition(player, task, TaskState.FAILED, String.valueOf(outcome));
        }
        return ApiResult.ok("task finished", 0, instanceId);
    }

    static Optional<TaskView> view(ServerPlayer player) {
        // An open task wins; otherwise the most recent result is shown so
        // the journal can keep a completed or failed mission in view.
        CompoundTag data = data(player);
        // Records without "Accepted", such as offers, report 0 for it in the view.
        CompoundTag task = data.m_128441_("Open") ? data.m_128469_("Open") : data.m_128469_("Last");
        if (task.m_128456_()) return Optional.empty();
        return Optional.of(new TaskView(task.m_128342_("Id"),
                new ResourceLocation(task.m_128461_("Task")), uuid(task, "Encounter"),
                uuid(task, "Giver"), state(task), task.m_128454_("Accepted"),
                task.m_128454_("Until"), definition(task) != null));
    }

    // ----- the player's own decisions -----

    private static void accept(ServerPlayer player, UUID id) {
        CompoundTag task = open(player);
        // Each guard makes a stale or repeated click do nothing; a missing definition also does
        // nothing, leaving the offer to expire.
        if (task.m_128456_() || !task.m_128342_("Id").equals(id) || state(task) != TaskState.OFFERED) return;
        TaskDefinition definition = definition(task);
        if (definition == null) return;
        long now = player.m_284548_().m_46467_();
        // The deadline counts from acceptance, not from the offer.
        task.m_128356_("Accepted", now);
        // For example, accepting at tick 5000 with a 24000-tick deadline sets Until to 29000.
        task.m_128356_("Until", now + definition.deadlineTicks());
        transition(player, task, TaskState.ACTIVE, "accepted");
        player.m_213846_(Component.m_237113_("Encounter task accepted: ")
                .m_7220_(definition.title()).m_7220_(Component.m_237113_(". Details in the journal.")));
    }

    private static void decline(ServerPlayer player, UUID id) {
        CompoundTag task = open(player);
        if (task.m_128456_() || !task.m_128342_("Id").equals(id) || state(task) != TaskState.OFFERED) return;
        // A declined offer is stored as ABANDONED with reason "declined", which sets it apart from
        // a task abandoned from the journal.
        transition(player, task, TaskState.ABANDONED, "declined");
    }

    /** Ends the open task at the player's request. */
    static void abandon(ServerPlayer player) {
        CompoundTag task = open(player);
        if (task.m_128456_()) return;
        transition(player, task, TaskState.ABANDONED, "abandoned");
        player.m_213846_(Component.m_237113_("Encounter task abandoned."));
    }

    private static void complete(ServerPlayer player, CompoundTag task, String reason) {
        // Callers make sure the definition is present before calling this; the state change is
        // made before any reward is handed out.
        TaskDefinition definition = definition(task);
        transition(player, task, TaskState.COMPLETED, reason);
        // Rewards that do not fit in the inventory are dropped at the player.
        for (ItemStack reward : definition.rewardItems()) {
            // Each reward is copied, so the registered stack is never given away itself; whatever
            // stays in the copy after insertion is dropped at the player.
            ItemStack give = reward.m_41777_();
            if (!player.m_150109_().m_36054_(give) && !give.m_41619_()) player.m_36176_(give, false);
        }
        player.f_36095_.m_38946_();
        // Reputation is granted only with a faction and a positive amount, matching the rule in
        // rewardText.
        if (definition.rewardFaction() != null && definition.rewardReputation() > 0) {
            NpcReputation.adjustPolitical(player, definition.rewardFaction(),
                    definition.rewardReputation(), definition.id());
        }
        player.m_213846_(Component.m_237113_("Encounter task complete: ")
                .m_7220_(definition.title())
                .m_7220_(Component.m_237113_(". Received " + rewardText(definition) + "."))
                .m_130938_(style -> style.m_178520_(0x8FCB91)));
    }

    // ----- evaluation -----

    static void evaluate(ServerPlayer player, CompoundTag task) {
        // The order matters: an offer only expires; after that an unloaded provider stops
        // evaluation, then the deadline, then giver death; READY tasks can still expire or fail,
        // and only ACTIVE ones run the objective.
        if (task.m_128456_()) return;
        TaskState state = state(task);
        long now = player.m_284548_().m_46467_();
        if (state == TaskState.OFFERED) {
            // The comparison is strict; with Until at 12400, the offer is still open at tick 12400
            // and expires at 12401.
            if (now > task.m_128454_("Until")) {
                transition(player, task, TaskState.EXPIRED, "offer_expired");
            }
            return;
        }
        TaskDefinition definition = definition(task);
        if (definition == null) return; // owned by a provider that is not loaded
        if (now > task.m_128454_("Until")) {
            transition(player, task, TaskState.EXPIRED, "expired");
            player.m_213846_(Component.m_237113_("Encounter task expired: ")
                    .m_7220_(definition.title()));
            return;
        }
        // A recorded death for the stored giver UUID fails the task only when the definition asks
        // for it.
        if (definition.failIfGiverDies()
                && NpcDeaths.death(player.m_20194_(), uuid(task, "Giver")) != null) {
            fail(player, task, definition, "giver_died");
            return;
        }
        if (state != TaskState.ACTIVE) return;
        Ctx ctx = new Ctx(player, task);
        try {
            definition.objective().tick(ctx);
            if (!definition.objective().complete(ctx)) {
                // The objective's tick may have changed the record, so an unfinished task is
                // written back before returning.
                save(player, withOpen(player, task));
                return;
            }
        } catch (RuntimeException broken) {
            // A provider exception must never tear down the player's
            // evaluation; the task simply stays active.
            GartelioNpcs.LOGGER.error("[api] objective of {} failed",
                    definition.id(), broken);
            return;
        }
        // Turn-in tasks wait in READY for a report to the giver; other tasks complete at once.
        if (definition.turnIn()) {
            transition(player, task, TaskState.READY, "objective_done");
            player.m_213846_(Component.m_237113_("Report back to "
                    + task.m_128461_("GiverName") + "."));
        } else {
            complete(player, task, "completed");
        }
    }

    /**
     * Puts the task into a fresh read of the player's data; the caller must still save the result.
     */
    private static CompoundTag withOpen(ServerPlayer player, CompoundTag task) {
        CompoundTag data = data(player);
        data.m_128365_("Open", task);
        return data;
    }

    private static void fail(ServerPlayer player, CompoundTag task,
                             TaskDefinition definition, String reason) {
        transition(player, task, TaskState.FAILED, reason);
        player.m_213846_(Component.m_237113_("Encounter task failed: ")
                .m_7220_(definition.title())
                .m_7220_(Component.m_237113_("giver_died".equals(reason)
                        ? " (" + task.m_128461_("GiverName") + " died)."
                        : "."))
                .m_130938_(style -> style.m_178520_(0xD46868)));
    }

    // ----- wiring -----

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per second, at the end of ticks whose count leaves remainder 13 by 20; for
        // example, tick 33 runs and tick 40 does not.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 13) return;
        long start = System.nanoTime();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Players who never had a task are skipped without reading their data; evaluate
            // returns at once on an empty Open slot.
            if (player.getPersistentData().m_128441_(KEY)) evaluate(player, open(player));
        }
        NpcPerf.record("encounter tasks", System.nanoTime() - start);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Only server-side deaths count, since task records live on the server player.
        if (victim.m_9236_().m_5776_()) return;
        // The killer of any entity may have been working on a kill
        // objective; attribute each death to at most one open task.
        Entity killer = event.getSource().m_7639_();
        // With no direct attacker, a projectile's owner counts as the killer.
        if (killer == null && event.getSource().m_7640_() instanceof Projectile projectile) {
            killer = projectile.m_19749_();
        }
        if (killer instanceof ServerPlayer killerPlayer && killerPlayer.getPersistentData().m_128441_(KEY)) {
            CompoundTag task = open(killerPlayer);
            TaskDefinition definition = task.m_128456_() ? null : definition(task);
            // Kills feed only ACTIVE tasks with a loaded definition; evaluate then runs at once so
            // a finishing kill completes without waiting for the tick.
            if (definition != null && state(task) == TaskState.ACTIVE) {
                definition.objective().killed(new Ctx(killerPlayer, task), victim);
                evaluate(killerPlayer, task);
            }
        }
        // The second half handles the victim as a giver, so it runs only for supported NPCs.
        if (!NpcScenarios.supported(victim)) return;
        for (ServerPlayer player : victim.m_20194_().m_6846_().m_11314_()) {
            CompoundTag task = open(player);
            if (task.m_128456_() || !victim.m_20148_().equals(uuid(task, "Giver"))
                    || !state(task).open()) continue;
            TaskDefinition definition = definition(task);
            // An offered task expires when its giver dies, whatever the definition says; ACTIVE
            // and READY tasks fail only when the definition sets failIfGiverDies, and otherwise
            // stay open.
            if (state(task) == TaskState.OFFERED) {
                transition(player, task, TaskState.EXPIRED, "giver_died");
            } else if (definition != null && definition.failIfGiverDies()) {
                fail(player, task, definition, "giver_died");
            }
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Persistent data does not carry over to the new player on its own, after a death or on
        // the way back from the End, so it is copied from the original entity.
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_(KEY);
        if (old.m_128456_()) return;
        // A copy is stored so the new player and the original entity do not share one compound.
        player.getPersistentData().m_128365_(KEY, old.m_6426_());
        CompoundTag task = open(player);
        // Only a death clone goes on to the death rules; any other clone keeps the task as it is.
        if (task.m_128456_() || !event.isWasDeath()) return;
        TaskDefinition definition = definition(task);
        // Offers always expire on death; accepted tasks follow the definition's policy, and an
        // unloaded definition leaves the task open.
        if (state(task) == TaskState.OFFERED) {
            transition(player, task, TaskState.EXPIRED, "player_died");
        } else if (definition != null
                && definition.onPlayerDeath() == TaskDefinition.DeathPolicy.FAIL) {
            fail(player, task, definition, "player_died");
        }
        // Any other death policy leaves the task open.
    }

    // ----- dialogues -----

    private static Optional<DialoguePage> offerPage(DialogueContext context) {
        CompoundTag task = open(context.player());
        // The page appears only for this very offer: OFFERED, the same instance id the dialogue
        // was opened with, and the same NPC as the stored giver.
        if (task.m_128456_() || state(task) != TaskState.OFFERED
                || !task.m_128342_("Id").equals(context.taskId())
                || !context.npc().m_20148_().equals(uuid(task, "Giver"))) {
            return Optional.empty();
        }
        // A missing definition gives no page instead of failing.
        return Optional.ofNullable(definition(task)).map(definition -> offer(context, task, definition));
    }

    private static DialoguePage offer(DialogueContext context, CompoundTag task, TaskDefinition definition) {
        // The options capture only the instance id; accept and decline re-read the record when
        // clicked, so an outdated page has no effect.
        UUID id = task.m_128342_("Id");
        Component line = definition.title().m_6881_().m_7220_(Component.m_237113_(": ")).m_7220_(definition.description())
                .m_7220_(Component.m_237113_(" Reward: " + rewardText(definition) + "."));
        return new DialoguePage(line, List.of(
                new DialogueOption("accept", Component.m_237113_("Accept"),
                        ctx -> accept(ctx.player(), id)),
                new DialogueOption("decline", Component.m_237113_("Decline"),
                        ctx -> decline(ctx.player(), id))));
    }

    private static Optional<DialoguePage> giverPage(DialogueContext context) {
        CompoundTag task = open(context.player());
        // A missing record, an NPC that may not act as giver, or an unloaded definition all yield
        // no page, leaving other dialogues to answer.
        if (task.m_128456_() || !authorizedGiver(context.npc(), task)) return Optional.empty();
        TaskDefinition definition = definition(task);
        if (definition == null) return Optional.empty();
        UUID id = task.m_128342_("Id");
        return switch (state(task)) {
            case OFFERED -> Optional.of(offer(context, task, definition));
            case READY -> Optional.of(new DialoguePage(
                    Component.m_237113_("You made it back. Tell me everything."),
                    List.of(new DialogueOption("report", Component.m_237113_("Report"), ctx -> {
                        // The record is read again at click time because the task may have changed
                        // since the page was shown.
                        CompoundTag current = open(ctx.player());
                        if (!current.m_128456_() && current.m_128342_("Id").equals(id)
                                && state(current) == TaskState.READY && authorizedGiver(ctx.npc(), current)) {
                            // The objective decides whether the turn-in succeeds; on failure the
                            // task stays READY and the player is told what is missing.
                            if (definition.objective().turnIn(new Ctx(ctx.player(), current))) {
                                complete(ctx.player(), current, "completed");
                            } else {
                                ctx.player().m_213846_(
                                        Component.m_237113_("You do not have the required mission item."));
                            }
                        }
                    }),
                    new DialogueOption("later", Component.m_237113_("Later"), ctx -> {
                    }))));
            // In ACTIVE the giver offers a hand-over page only when the objective reports that
            // something can be delivered.
            case ACTIVE -> definition.objective().canDeliver(new Ctx(context.player(), task))
                    ? Optional.of(new DialoguePage(Component.m_237113_("Did you bring what I asked for?"),
                    List.of(new DialogueOption("deliver", Component.m_237113_("Hand it over"), ctx -> {
                        CompoundTag current = open(ctx.player());
                        if (current.m_128456_() || !current.m_128342_("Id").equals(id)
                                || state(current) != TaskState.ACTIVE || !authorizedGiver(ctx.npc(), current)) return;
                        // A successful delivery is followed by evaluate, which can move the task
                        // to READY or complete it right away.
                        if (definition.objective().deliver(new Ctx(ctx.player(), current))) {
                            ctx.player().f_36095_.m_38946_();
                            evaluate(ctx.player(), current);
                        }
                    }),
                    new DialogueOption("not_yet", Component.m_237113_("Not yet"), ctx -> {
                    }))))
                    : Optional.empty();
            // No giver page exists for the other states.
            default -> Optional.empty();
        };
    }

    private static boolean authorizedGiver(LivingEntity npc, CompoundTag task) {
        // The stored giver always qualifies, checked by UUID.
        if (npc.m_20148_().equals(uuid(task, "Giver"))) return true;
        // The leader of the encounter's base may stand in for the giver on
        // lazarusevents tasks.
        UUID base = NpcProfessions.base(npc);
        return base != null
                && base.equals(uuid(task, "Encounter"))
                && "leader".equals(NpcProfessions.get(npc))
                && "lazarusevents".equals(definition(task) == null
                ? "" : definition(task).id().m_135827_());
    }

    /** Journal text for the open task, or else the last finished one; empty
     *  when there is none. */
    static String journal(ServerPlayer player) {
        CompoundTag data = data(player);
        // The same choice as view: the open task first, else the last closed one.
        CompoundTag task = data.m_128441_("Open") ? data.m_128469_("Open") : data.m_128469_("Last");
        if (task.m_128456_()) return "";
        TaskDefinition definition = definition(task);
        TaskState state = state(task);
        StringBuilder text = new StringBuilder();
        // Without a definition, the raw task id stands in for the title, and the description,
        // progress and reward are left out.
        text.append(definition == null ? task.m_128461_("Task") : definition.title().getString())
                .append(" (").append(label(state, task)).append(")\n");
        if (definition == null) {
            text.append("Unavailable: the mod that added this task is not loaded. You can abandon it.\n");
        } else {
            text.append(definition.description().getString()).append('\n');
            if (state == TaskState.ACTIVE) {
                text.append(definition.objective().progress(new Ctx(player, task)).getString()).append('\n');
            }
        }
        BlockPos giver = BlockPos.m_122022_(task.m_128454_("Pos"));
        text.append(task.m_128461_("GiverName")).append(": ")
                .append(giver.m_123341_()).append(", ").append(giver.m_123342_()).append(", ")
                .append(giver.m_123343_());
        if (task.m_128441_("Dest")) {
            BlockPos dest = BlockPos.m_122022_(task.m_128454_("Dest"));
            text.append(" | Destination: ").append(dest.m_123341_()).append(", ").append(dest.m_123342_())
                    .append(", ").append(dest.m_123343_());
        }
        text.append('\n');
        if (state.open() && state != TaskState.OFFERED) {
            // Minutes are rounded up; 1 or 1200 ticks left show 1, 1201 show 2, and a passed
            // deadline shows 0 instead of a negative number.
            text.append(Math.max(0L,
                            (task.m_128454_("Until") - player.m_284548_().m_46467_() + 1199L) / 1200L))
                    .append(" min left. ");
        }
        if (definition != null) text.append("Reward: ").append(rewardText(definition)).append('.');
        // Capped at 900 characters.
        String result = text.toString();
        // Longer text is cut to 897 characters plus "...", exactly 900 in all.
        return result.length() > 900 ? result.substring(0, 897) + "..." : result;
    }

    static boolean hasOpen(ServerPlayer player) {
        // True for any open state, including an offer not yet answered.
        return !open(player).m_128456_();
    }

    private static String label(TaskState state, CompoundTag task) {
        return switch (state) {
            case OFFERED -> "offered";
            case ACTIVE -> "active";
            case READY -> "report back";
            case COMPLETED -> "completed";
            // Only failures caused by the giver's death name the giver in the label.
            case FAILED -> "giver_died".equals(task.m_128461_("Reason"))
                    ? "failed: " + task.m_128461_("GiverName") + " died" : "failed";
            case EXPIRED -> "expired";
            case ABANDONED -> "abandoned";
        };
    }

    /**
     * Stacks are listed as count and name, for example "3x A, 1x B", then "+2" and the faction
     * label; a definition with neither gives "nothing".
     */
    static String rewardText(TaskDefinition definition) {
        StringBuilder text = new StringBuilder();
        for (ItemStack stack : definition.rewardItems()) {
            if (text.length() > 0) text.append(", ");
            text.append(stack.m_41613_()).append("x ").append(stack.m_41786_().getString());
        }
        if (definition.rewardFaction() != null && definition.rewardReputation() > 0) {
            if (text.length() > 0) text.append(", ");
            text.append('+').append(definition.rewardReputation()).append(' ')
                    .append(NpcIdentity.label(definition.rewardFaction()));
        }
        return text.length() == 0 ? "nothing" : text.toString();
    }

    /**
     * Wraps one live record for a definition's objective; it holds the same compound the caller
     * holds, so counter writes are seen at once by later checks in the same call.
     */
    private static final class Ctx implements TaskContext {
        private final ServerPlayer player;
        private final CompoundTag task;

        Ctx(ServerPlayer player, CompoundTag task) {
            this.player = player;
            this.task = task;
        }

        @Override public ServerPlayer player() { return player; }
        @Override public UUID instanceId() { return task.m_128342_("Id"); }
        @Override public UUID encounterId() { return uuid(task, "Encounter"); }

        @Override
        public Optional<LivingEntity> giver() {
            // The giver is looked up only in the player's current level and must be alive, so a
            // giver elsewhere or dead gives an empty result.
            Entity entity = player.m_284548_().m_8791_(uuid(task, "Giver"));
            return entity instanceof LivingEntity living && living.m_6084_()
                    ? Optional.of(living) : Optional.empty();
        }

        @Override
        public Optional<GlobalPos> destination() {
            if (!task.m_128441_("Dest")) return Optional.empty();
            // The destination's dimension key is rebuilt from the stored string.
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(task.m_128461_("DestDim")));
            return Optional.of(GlobalPos.m_122643_(dim, BlockPos.m_122022_(task.m_128454_("Dest"))));
        }

        @Override
        public long elapsedTicks() {
            // Counts from acceptance; a record without "Accepted" counts from tick 0.
            return player.m_284548_().m_46467_() - task.m_128454_("Accepted");
        }

        @Override
        public int counter(String key) {
            // A counter never written reads as 0.
            return task.m_128469_("Counters").m_128451_(key);
        }

        @Override
        public int addCounter(String key, int amount) {
            CompoundTag counters = task.m_128469_("Counters");
            // For example, a counter at 4 plus amount 3 is stored and returned as 7.
            int value = counters.m_128451_(key) + amount;
            counters.m_128405_(key, value);
            // Putting the counters back attaches them to the record even when they were created
            // empty on read.
            task.m_128365_("Counters", counters);
            // Each increment is saved at once and then announced with the new total.
            save(player, withOpen(player, task));
            ApiBackend.post(new NpcApiEvents.TaskProgress(player, instanceId(),
                    new ResourceLocation(task.m_128461_("Task")), encounterId(), key, value));
            return value;
        }
    }
}
