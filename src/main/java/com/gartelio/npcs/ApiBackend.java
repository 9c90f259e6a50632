/*
 * Routes external API calls into this package's identity, faction, scenario, reputation, dialogue
 * and task systems. Apart from areRivals and the two register methods, each method first checks
 * serverThread on its player or NPC. Off that thread it returns wrongThread(), an empty Optional,
 * false or 0 instead of delegating. Several methods add their own checks before delegating and
 * report failures as ApiResult statuses: routine points, scenario ownership, reputation bounds,
 * passage length and menu reach. Reputation grants tied to an encounter are deduplicated through a
 * tag in the player's persistent data, and post caps nested event posting through a shared depth
 * counter.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.ai.RoutineGoal;
import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.NpcIdentityView;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ai.Routine;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskView;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Implementation of {@link NpcApi.Backend}: the calls into the faction,
 * identity and reputation systems, guarded to the logical server thread.
 */
final class ApiBackend implements NpcApi.Backend {

    /** A grant may move standing at most this far in one call. */
    static final int MAX_REPUTATION_PER_CALL = 10;

    /**
     * Key under the player's persistent data for a compound that maps "reason|encounterId" to the
     * game time the grant was recorded.
     */
    private static final String GRANTS = "GartelioNpcsApiGrants";

    /**
     * Count of posts currently in progress on the call stack; post raises it before posting and
     * lowers it afterwards.
     */
    private static int depth;

    /** Posts a public event, refusing to recurse past four levels deep. */
    static void post(Event event) {
        // Depths 0 to 3 proceed, so a chain of four nested posts completes and a fifth nested post
        // is dropped with a warning.
        if (depth >= 4) {
            GartelioNpcs.LOGGER.warn("[api] dropped nested {} (event handlers are re-triggering each other)",
                    event.getClass().getSimpleName());
            return;
        }
        depth++;
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } finally {
            // Decrementing in finally keeps the counter balanced when a handler throws; otherwise
            // later top-level posts would be refused.
            depth--;
        }
    }

    /**
     * A null entity yields false, so every guarded method also rejects a null player or NPC
     * through this check and never reaches its delegate.
     */
    static boolean serverThread(Entity entity) {
        return entity != null && !entity.m_9236_().m_5776_()
                && entity.m_20194_() != null && entity.m_20194_().m_18695_();
    }

    static ApiResult wrongThread() {
        return ApiResult.fail(ApiResult.Status.WRONG_THREAD, "call this on the logical server thread");
    }

    @Override
    public Optional<NpcIdentityView> identity(LivingEntity npc) {
        // Off-thread callers get an empty Optional, which looks the same as an NPC with no
        // identity.
        if (!serverThread(npc)) {
            return Optional.empty();
        }
        // NPCs with a role take the first branch; only those without one fall through to the
        // encounter-kind lookup. The final flag needs the NPC alive and not surrendered.
        String role = NpcIdentity.role(npc);
        if (role != null) {
            return Optional.of(new NpcIdentityView(npc.m_19879_(), npc.m_20148_(), NpcIdentity.name(npc),
                    role, NpcIdentity.faction(npc), npc.m_6084_() && !HumanSurrender.surrendered(npc)));
        }
        String kind = HumanEncounters.kind(npc);
        if (kind == null) {
            return Optional.empty();
        }
        // Encounter humans report their kind as role and the fixed faction "hostile". The label
        // loses one trailing "s", so "Looters" becomes "Looter". The final flag is false for every
        // "cannibal".
        return Optional.of(new NpcIdentityView(npc.m_19879_(), npc.m_20148_(),
                HumanEncounters.label(kind).replaceAll("s$", ""), kind, "hostile",
                npc.m_6084_() && !"cannibal".equals(kind)));
    }

    @Override
    public ApiResult assignFaction(Mob npc, String faction) {
        return serverThread(npc) ? NpcIdentity.assignFaction(npc, faction) : wrongThread();
    }

    @Override
    public Optional<ResourceLocation> profession(LivingEntity npc) {
        if (!serverThread(npc)) {
            return Optional.empty();
        }
        String id = NpcProfessions.get(npc);
        // An empty profession id maps to an empty Optional; any other id is wrapped under a fixed
        // namespace.
        return id.isEmpty() ? Optional.empty() : Optional.of(new ResourceLocation("lazarusnpcs", id));
    }

    @Override
    public ApiResult assignProfession(Mob npc, ResourceLocation profession, UUID baseId) {
        return serverThread(npc) ? NpcProfessions.assign(npc, profession, baseId) : wrongThread();
    }

    @Override
    public ApiResult setPatrolRoute(Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints) {
        return serverThread(npc)
                ? NpcScenarios.setPatrolRoute(npc, owner, encounterId, waypoints) : wrongThread();
    }

    @Override
    public ApiResult setTravelRoute(Mob npc, ResourceLocation owner, UUID encounterId, List<BlockPos> waypoints) {
        return serverThread(npc)
                ? NpcScenarios.setTravelRoute(npc, owner, encounterId, waypoints) : wrongThread();
    }

    @Override
    public ApiResult setRoutine(Mob npc, Routine routine) {
        if (!serverThread(npc)) {
            return wrongThread();
        }
        // The human-NPC check runs before the routine is examined, so an unsupported NPC is
        // refused even when the routine is null.
        if (!NpcScenarios.supported(npc)) {
            return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC, "human NPC required");
        }
        // Each activity point must be in a loaded area, and its distance measure to the NPC's
        // position must not exceed 4096, i.e. 64 times 64. One failing activity rejects the whole
        // routine.
        if (routine == null || routine.activities().stream().anyMatch(activity ->
                !npc.m_9236_().m_46749_(activity.at()) || activity.at().m_123331_(npc.m_20183_()) > 64.0D * 64.0D)) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "routine points must be loaded and nearby");
        }
        RoutineGoal.assign(npc, routine);
        return ApiResult.ok("routine assigned");
    }

    @Override
    public ApiResult assign(Mob npc, ScenarioAssignment assignment) {
        return serverThread(npc) ? NpcScenarios.assign(npc, assignment) : wrongThread();
    }

    /**
     * Returns false both off-thread and when NpcScenarios.clear reports nothing cleared; callers
     * cannot tell these apart.
     */
    @Override
    public boolean clearAssignment(Mob npc, ResourceLocation owner, UUID encounterId) {
        return serverThread(npc) && NpcScenarios.clear(npc, owner, encounterId);
    }

    @Override
    public Optional<ScenarioAssignment> assignment(LivingEntity npc) {
        return serverThread(npc) ? NpcScenarios.current(npc) : Optional.empty();
    }

    @Override
    public ApiResult armScenarioActor(Mob npc, ResourceLocation owner, UUID encounterId) {
        if (!serverThread(npc)) {
            return wrongThread();
        }
        // The NPC's current assignment must match both owner and encounterId, so an actor assigned
        // by another owner or to another encounter is refused.
        if (owner == null || encounterId == null || NpcScenarios.current(npc)
                .filter(assignment -> owner.equals(assignment.owner())
                        && encounterId.equals(assignment.encounterId()))
                .isEmpty()) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "actor is not assigned to this scenario");
        }
        String faction = NpcIdentity.faction(npc);
        String kind = HumanEncounters.kind(npc);
        // Looters and soldiers qualify on kind alone. Anyone else needs a faction known to
        // NpcFactions whose professions() is true.
        boolean hostile = "looter".equals(kind) || "soldier".equals(kind);
        if (!hostile && (NpcFactions.get(faction) == null || !NpcFactions.get(faction).professions())) {
            return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC,
                    "professional faction survivor or armed hostile required");
        }
        return NpcGuns.armScenario(npc) ? ApiResult.ok("scenario actor armed")
                : ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "no compatible faction weapon is loaded");
    }

    @Override
    public int reputation(ServerPlayer player, String faction) {
        // Off-thread reads return 0, which is indistinguishable from a neutral standing.
        return serverThread(player) ? NpcReputation.get(player, faction) : 0;
    }

    @Override
    public ApiResult adjustReputation(ServerPlayer player, String faction, int delta,
            ResourceLocation reason, UUID encounterId) {
        return adjustReputation(player, faction, delta, reason, encounterId, false);
    }

    @Override
    public ApiResult adjustPoliticalReputation(ServerPlayer player, String faction, int delta,
            ResourceLocation reason, UUID actionId) {
        return adjustReputation(player, faction, delta, reason, actionId, true);
    }

    /**
     * No thread check: this answers from the faction rivalry table alone.
     */
    @Override
    public boolean areRivals(String first, String second) {
        return FactionRelations.rivals(first, second);
    }

    private ApiResult adjustReputation(ServerPlayer player, String faction, int delta,
            ResourceLocation reason, UUID encounterId, boolean political) {
        if (!serverThread(player)) {
            return wrongThread();
        }
        // "independent" is refused even if it appears in NpcIdentity.FACTIONS.
        if ("independent".equals(faction)
                || !Arrays.asList(NpcIdentity.FACTIONS).contains(faction)) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "unknown faction " + faction);
        }
        if (reason == null) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "a reason id is required");
        }
        // The bound is inclusive on both sides: a delta of -10 or 10 passes, and 11 or -11 fails.
        // This runs before any grant is recorded, so a refused delta leaves no dedupe entry.
        if (Math.abs(delta) > MAX_REPUTATION_PER_CALL) {
            return ApiResult.fail(ApiResult.Status.LIMIT,
                    "at most " + MAX_REPUTATION_PER_CALL + " points per call");
        }
        // With a null encounterId no grant is recorded, so the same reason can be applied any
        // number of times.
        if (encounterId != null) {
            // One grant per (reason, encounter). Entries age out after seven
            // in-game days so the save can't grow without bound.
            CompoundTag grants = player.getPersistentData().m_128469_(GRANTS);
            String key = reason + "|" + encounterId;
            if (grants.m_128441_(key)) {
                return ApiResult.fail(ApiResult.Status.DUPLICATE, "already granted for this encounter");
            }
            // The grant is recorded before the reputation change is applied. The new entry has age
            // 0 at pruning time, so it always survives the prune.
            grants.m_128356_(key, player.m_284548_().m_46467_());
            pruneGrants(grants, player.m_284548_().m_46467_());
            // Writing the compound back stores the updated grants whether or not the lookup above
            // returned the instance held in the persistent data.
            player.getPersistentData().m_128365_(GRANTS, grants);
        }
        int updated = political
                ? NpcReputation.adjustPolitical(player, faction, delta, reason)
                : NpcReputation.adjust(player, faction, delta, reason);
        GartelioNpcs.LOGGER.info("[api] reputation {} {} {} by {} (encounter {}) -> {}",
                player.m_36316_().getName(), faction, delta, reason, encounterId, updated);
        return ApiResult.ok("reputation changed", updated, null);
    }

    private static void pruneGrants(CompoundTag grants, long now) {
        // 168000 ticks is seven 24000-tick days. An entry stamped at tick 1000 is removed by the
        // first prune after tick 169000, and only when another grant for this player runs.
        grants.m_128431_().removeIf(key -> now - grants.m_128454_(key) > 168_000L);
    }

    @Override
    public ApiResult grantPassage(ServerPlayer player, LivingEntity hostile, long ticks, ResourceLocation reason) {
        if (!serverThread(player)) {
            return wrongThread();
        }
        String kind = HumanEncounters.kind(hostile);
        // The kind check comes before the null and liveness checks below, so any NPC without one
        // of these two kinds fails as UNSUPPORTED_NPC.
        if (!"looter".equals(kind) && !"soldier".equals(kind)) {
            return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC, "only looters and rogue soldiers grant passage");
        }
        if (!hostile.m_6084_() || hostile.m_9236_() != player.m_9236_() || reason == null) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "living NPC in the player's dimension and a reason are required");
        }
        // Both ends are inclusive: 20 and 6000 are accepted, while 19 or 6001 fail with LIMIT.
        if (ticks < 20 || ticks > 6000L) {
            return ApiResult.fail(ApiResult.Status.LIMIT, "passage lasts 20-6000 ticks");
        }
        HumanEncounters.grantPassage(player, hostile, kind, ticks);
        GartelioNpcs.LOGGER.info("[api] passage {} for {} ticks by {}",
                player.m_36316_().getName(), ticks, reason);
        return ApiResult.ok("passage granted");
    }

    /**
     * Registration is not thread-guarded and forwards the registry's own result.
     */
    @Override
    public ApiResult registerDialogue(DialogueDefinition definition) {
        return NpcDialogues.register(definition);
    }

    @Override
    public ApiResult registerTask(TaskDefinition definition) {
        return EncounterTasks.register(definition);
    }

    @Override
    public ApiResult openDialogue(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger) {
        if (!serverThread(player)) {
            return wrongThread();
        }
        // The trailing null is passed straight to NpcDialogues.open. A false return is reported as
        // a missing definition, whatever the cause.
        return NpcDialogues.open(player, npc, trigger, null)
                ? ApiResult.ok("dialogue opened")
                : ApiResult.fail(ApiResult.Status.MISSING_DEFINITION, "no dialogue answers this trigger here");
    }

    @Override
    public ApiResult openNpcMenu(ServerPlayer player, LivingEntity npc) {
        if (!serverThread(player)) {
            return wrongThread();
        }
        // Refused if the NPC is null, has no role, is dead, is in another level, has a distance
        // measure over 64, or its faction standing with the player is -20 or lower. For example,
        // -20 is refused while -19 opens.
        if (npc == null || NpcIdentity.role(npc) == null || !npc.m_6084_()
                || npc.m_9236_() != player.m_9236_() || npc.m_20280_(player) > 64.0D
                || NpcReputation.get(player, NpcIdentity.faction(npc)) <= -20) {
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "NPC menu is unavailable");
        }
        NpcNetwork.openNpc(player, npc);
        return ApiResult.ok("NPC menu opened");
    }

    @Override
    public ApiResult offerTask(ServerPlayer player, LivingEntity giver, ResourceLocation taskId,
            UUID encounterId, GlobalPos destination) {
        // The task methods only add the thread guard; every other check is left to EncounterTasks.
        return serverThread(player) ? EncounterTasks.offer(player, giver, taskId, encounterId, destination) : wrongThread();
    }

    @Override
    public ApiResult progressTask(ServerPlayer player, UUID instanceId, String key, int amount) {
        return serverThread(player) ? EncounterTasks.progress(player, instanceId, key, amount) : wrongThread();
    }

    @Override
    public ApiResult finishTask(ServerPlayer player, UUID instanceId, ResourceLocation outcome) {
        return serverThread(player) ? EncounterTasks.finish(player, instanceId, outcome) : wrongThread();
    }

    @Override
    public Optional<TaskView> encounterTask(ServerPlayer player) {
        return serverThread(player) ? EncounterTasks.view(player) : Optional.empty();
    }
}
