/*
 * Exposes the mod's NPC operations as static methods that each forward their arguments unchanged
 * to a single Backend instance. install has to run before any other call, and both a second
 * install and any call made before it throw IllegalStateException. Results come back as ApiResult,
 * Optional, int or boolean depending on the call, and TASK_COMPLETED and TASK_FAILED name outcome
 * ids meant for finishTask.
 */
package com.gartelio.npcs.api;

import com.gartelio.npcs.api.ai.Routine;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Public facade of Gartelio NPCs; every call delegates to the installed backend.
 */
public final class NpcApi {
    /** Version of this public API. */
    public static final int API_VERSION = 7;
    /** Outcome id for a completed task. */
    public static final ResourceLocation TASK_COMPLETED =
            new ResourceLocation("lazarusnpcs", "completed");
    /** Outcome id for a failed task. */
    public static final ResourceLocation TASK_FAILED =
            new ResourceLocation("lazarusnpcs", "failed");

    /**
     * Stays null until install sets it, and every facade method reads it through backend() rather
     * than directly so the not-loaded check is never skipped.
     */
    private static Backend backend;

    private NpcApi() {
    }

    public static Optional<NpcIdentityView> identity(LivingEntity npc) {
        return backend().identity(npc);
    }

    /** Assigns a faction to the NPC. */
    public static ApiResult assignFaction(Mob npc, String faction) {
        return backend().assignFaction(npc, faction);
    }

    /** The NPC's profession, when it has one. */
    public static Optional<ResourceLocation> profession(LivingEntity npc) {
        return backend().profession(npc);
    }

    /** Assigns a profession, optionally tied to a host base id. */
    public static ApiResult assignProfession(Mob npc, ResourceLocation profession, @Nullable UUID baseId) {
        return backend().assignProfession(npc, profession, baseId);
    }

    /**
     * Takes the same owner and encounterId pair that ScenarioAssignment, clearAssignment and
     * armScenarioActor use; the waypoint list is handed over as given, with no check on emptiness
     * here.
     */
    public static ApiResult setPatrolRoute(
            Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints) {
        return backend().setPatrolRoute(npc, owner, encounterId, waypoints);
    }

    /** Assigns a non-patrol travel route to the NPC. */
    public static ApiResult setTravelRoute(
            Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints) {
        return backend().setTravelRoute(npc, owner, encounterId, waypoints);
    }

    /** Replaces this NPC's routine. */
    public static ApiResult setRoutine(Mob npc, Routine routine) {
        return backend().setRoutine(npc, routine);
    }

    /**
     * The assignment arrives already built, for example through ScenarioAssignment.at and
     * withTarget; the facade does not compare its radius, duration or priority with the MAX
     * limits.
     */
    public static ApiResult assign(Mob npc, ScenarioAssignment assignment) {
        return backend().assign(npc, assignment);
    }

    /**
     * Returns a plain boolean rather than an ApiResult, so the caller learns only whether the
     * backend reported a clear, not why it did not.
     */
    public static boolean clearAssignment(Mob npc, ResourceLocation owner, UUID encounterId) {
        return backend().clearAssignment(npc, owner, encounterId);
    }

    /**
     * Reads back for any LivingEntity, while assign and clearAssignment need a Mob.
     */
    public static Optional<ScenarioAssignment> assignment(LivingEntity npc) {
        return backend().assignment(npc);
    }

    /** Arms an NPC acting in a host encounter. */
    public static ApiResult armScenarioActor(Mob npc, ResourceLocation owner, UUID encounterId) {
        return backend().armScenarioActor(npc, owner, encounterId);
    }

    /**
     * Returns a bare int, so unlike the adjust calls there is no status to carry a failure; only
     * an exception from the backend can signal one.
     */
    public static int reputation(ServerPlayer player, String faction) {
        return backend().reputation(player, faction);
    }

    /** Adjusts reputation for a reason; encounterId may be null. */
    public static ApiResult adjustReputation(
            ServerPlayer player, String faction, int delta, ResourceLocation reason, @Nullable UUID encounterId) {
        return backend().adjustReputation(player, faction, delta, reason, encounterId);
    }

    /** Adjusts political reputation for a reason; actionId may be null. */
    public static ApiResult adjustPoliticalReputation(
            ServerPlayer player, String faction, int delta, ResourceLocation reason, @Nullable UUID actionId) {
        return backend().adjustPoliticalReputation(player, faction, delta, reason, actionId);
    }

    /**
     * Answers through the backend rather than NpcFactions.rivals, so the result depends on the
     * installed implementation.
     */
    public static boolean areRivals(String first, String second) {
        return backend().areRivals(first, second);
    }

    /** Grants the player passage past a hostile NPC's faction for the given ticks. */
    public static ApiResult grantPassage(ServerPlayer player, LivingEntity hostile, long ticks, ResourceLocation reason) {
        // ticks is forwarded as given; the facade rejects neither zero nor negative durations.
        return backend().grantPassage(player, hostile, ticks, reason);
    }

    /**
     * Which ApiResult.Status comes back, such as DUPLICATE for a repeated definition, is decided
     * entirely by the backend.
     */
    public static ApiResult registerDialogue(DialogueDefinition definition) {
        return backend().registerDialogue(definition);
    }

    public static ApiResult registerTask(TaskDefinition definition) {
        return backend().registerTask(definition);
    }

    /**
     * Needs a DialogueTrigger in addition to the player and NPC; openNpcMenu is the trigger-free
     * entry point.
     */
    public static ApiResult openDialogue(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger) {
        return backend().openDialogue(player, npc, trigger);
    }

    /** Opens the NPC's interaction menu for the player. */
    public static ApiResult openNpcMenu(ServerPlayer player, LivingEntity npc) {
        return backend().openNpcMenu(player, npc);
    }

    /**
     * Offers a task under a host encounter. Destination may be null.
     */
    public static ApiResult offerTask(
            ServerPlayer player, LivingEntity giver, ResourceLocation taskId,
            UUID encounterId, @Nullable GlobalPos destination) {
        // No argument is checked in the facade, so a null destination and an unknown taskId both
        // reach the backend.
        return backend().offerTask(player, giver, taskId, encounterId, destination);
    }

    /** Advances a task condition by the given amount. */
    public static ApiResult progressTask(ServerPlayer player, UUID instanceId, String conditionKey, int amount) {
        // amount is forwarded without a range check, so zero or negative values reach the backend
        // as given.
        return backend().progressTask(player, instanceId, conditionKey, amount);
    }

    /**
     * outcome is expected to be an id such as TASK_COMPLETED or TASK_FAILED, but the facade passes
     * any other ResourceLocation through unchecked.
     */
    public static ApiResult finishTask(ServerPlayer player, UUID instanceId, ResourceLocation outcome) {
        return backend().finishTask(player, instanceId, outcome);
    }

    /**
     * Looks the task up by player alone, with no encounter or instance id.
     */
    public static Optional<TaskView> encounterTask(ServerPlayer player) {
        return backend().encounterTask(player);
    }

    /** Installs the backend; it may be installed only once. */
    public static void install(Backend implementation) {
        // A second install throws instead of replacing the first backend, and nothing here clears
        // the field, so the first implementation stays for the life of the class.
        if (backend != null) {
            throw new IllegalStateException("Gartelio NPCs API backend already installed");
        }
        backend = implementation;
    }

    private static Backend backend() {
        // Any facade call made before install reaches this check and throws rather than returning
        // a failed ApiResult.
        if (backend == null) {
            throw new IllegalStateException("Gartelio NPCs is not loaded");
        }
        return backend;
    }

    /** Implementation boundary supplied by the mod. */
    public interface Backend {
        Optional<NpcIdentityView> identity(LivingEntity npc);
        ApiResult assignFaction(Mob npc, String faction);
        Optional<ResourceLocation> profession(LivingEntity npc);
        ApiResult assignProfession(Mob npc, ResourceLocation profession, @Nullable UUID baseId);
        ApiResult setPatrolRoute(Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints);
        ApiResult setTravelRoute(Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints);
        ApiResult setRoutine(Mob npc, Routine routine);
        ApiResult assign(Mob npc, ScenarioAssignment assignment);
        boolean clearAssignment(Mob npc, ResourceLocation owner, UUID encounterId);
        Optional<ScenarioAssignment> assignment(LivingEntity npc);
        ApiResult armScenarioActor(Mob npc, ResourceLocation owner, UUID encounterId);
        int reputation(ServerPlayer player, String faction);
        ApiResult adjustReputation(
                ServerPlayer player, String faction, int delta, ResourceLocation reason, @Nullable UUID encounterId);
        ApiResult adjustPoliticalReputation(
                ServerPlayer player, String faction, int delta, ResourceLocation reason, @Nullable UUID actionId);
        boolean areRivals(String first, String second);
        ApiResult grantPassage(ServerPlayer player, LivingEntity hostile, long ticks, ResourceLocation reason);
        ApiResult registerDialogue(DialogueDefinition definition);
        ApiResult registerTask(TaskDefinition definition);
        ApiResult openDialogue(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger);
        ApiResult openNpcMenu(ServerPlayer player, LivingEntity npc);
        ApiResult offerTask(
                ServerPlayer player, LivingEntity giver, ResourceLocation taskId,
                UUID encounterId, @Nullable GlobalPos destination);
        ApiResult progressTask(ServerPlayer player, UUID instanceId, String conditionKey, int amount);
        ApiResult finishTask(ServerPlayer player, UUID instanceId, ResourceLocation outcome);
        Optional<TaskView> encounterTask(ServerPlayer player);
    }
}
