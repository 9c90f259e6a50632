/*
 * Stores, validates and carries out externally assigned scenario orders for NPC mobs, keeping each
 * order as a compound under KEY in the entity's persistent data with an absolute game-time expiry.
 * assign checks and writes an order, then attaches ScenarioGoal; the join handler re-attaches the
 * goal after loading, and a once-per-second tick handler revalidates expiry and owner, then drops
 * or picks targets around the order's focus. The target-change, hurt, death and level-leave
 * handlers filter aggro, rally defenders and end orders. end is the shared exit that removes both
 * the order and its patrol route and posts ScenarioEnded, while ScenarioGoal walks the NPC to the
 * focus, cycling an optional guard-area patrol route stored under PATROL.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.ai.Budget;
import com.gartelio.npcs.ai.TravelGoal;
import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.event.NpcApiEvents;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * A scenario order: an externally-assigned combat/movement directive that expires on the game
 * clock. Persisted in the NPC's persistent tag.
 *
 * <p>The hold loop uses {@link HumanTactics#walk} for physical approach.
 */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcScenarios {

    /**
     * Persistent-data key for the serialized order; the handlers check for its presence before
     * doing any further work.
     */
    static final String KEY = "GartelioNpcsScenario";
    /**
     * Key for a guard-area patrol route, stored with its own Owner and Encounter so patrol can
     * ignore a route that belongs to a different order.
     */
    private static final String PATROL = "GartelioNpcsPatrol";

    private NpcScenarios() {}

    /** Only generated Gartelio human NPCs take scenario orders. */
    static boolean supported(LivingEntity npc) {
        // Either lookup returning non-null is enough; hurt repeats this check to decide whether a
        // non-player victim can call in defenders.
        return NpcIdentity.role(npc) != null || HumanEncounters.kind(npc) != null;
    }

    /**
     * The anchor is split into a dimension id string and a packed block position; Target is
     * written only when present, so read can tell null apart from a value.
     */
    private static CompoundTag write(ScenarioAssignment assignment, long until) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Owner", assignment.owner().toString());
        tag.m_128362_("Encounter", assignment.encounterId());
        tag.m_128359_("Order", assignment.order().name());
        tag.m_128359_("Dim", assignment.anchor().m_122640_().m_135782_().toString());
        tag.m_128356_("Anchor", assignment.anchor().m_122646_().m_121878_());
        if (assignment.target() != null) tag.m_128362_("Target", assignment.target());
        tag.m_128405_("Radius", assignment.radius());
        tag.m_128356_("Duration", assignment.durationTicks());
        tag.m_128405_("Priority", assignment.priority());
        tag.m_128356_("Until", until);
        return tag;
    }

    /**
     * Inverse of write; a bad dimension or owner id or an unknown order name throws, and callers
     * catch that as RuntimeException and treat it as no order.
     */
    private static ScenarioAssignment read(CompoundTag tag) {
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(tag.m_128461_("Dim")));
        return new ScenarioAssignment(new ResourceLocation(tag.m_128461_("Owner")),
                tag.m_128342_("Encounter"),
                ScenarioOrder.valueOf(tag.m_128461_("Order")),
                GlobalPos.m_122643_(dim, BlockPos.m_122022_(tag.m_128454_("Anchor"))),
                tag.m_128403_("Target") ? tag.m_128342_("Target") : null,
                tag.m_128451_("Radius"), tag.m_128454_("Duration"),
                tag.m_128451_("Priority"));
    }

    /**
     * Read-only view of the order: empty when the tag is absent, expired or unreadable, but
     * nothing is removed here, so cleanup is left to revalidate and end.
     */
    static Optional<ScenarioAssignment> current(LivingEntity npc) {
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        if (tag.m_128456_()) return Optional.empty();
        // Expiry is inclusive: with Until 1200 the order is already gone at game time 1200.
        if (tag.m_128454_("Until") <= npc.m_9236_().m_46467_()) return Optional.empty();
        try { return Optional.of(read(tag)); } catch (RuntimeException broken) { return Optional.empty(); }
    }

    /** Validates before mutating, returns a coded result, replaces by priority, announces it. */
    static ApiResult assign(Mob npc, ScenarioAssignment assignment) {
        if (!supported(npc))
            return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC, "not a Gartelio human NPC");
        if (!npc.m_6084_())
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "NPC is dead");
        // Field validation runs before the surrender and contract checks, so a malformed request
        // reports INVALID_CONTEXT even when the NPC is also busy.
        String invalid = validate(npc, assignment);
        if (invalid != null)
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, invalid);
        if (HumanSurrender.surrendered(npc))
            return ApiResult.fail(ApiResult.Status.BUSY, "NPC has surrendered");
        if (NpcContracts.contract(npc) != null)
            return ApiResult.fail(ApiResult.Status.BUSY, "NPC is under a player's contract");

        // An order with the same owner and encounter counts as a renewal and passes regardless of
        // priority.
        Optional<ScenarioAssignment> existing = current(npc);
        boolean same = existing.filter(e -> e.owner().equals(assignment.owner())
                && e.encounterId().equals(assignment.encounterId())).isPresent();
        // A different order replaces the current one only with strictly higher priority: an
        // existing 5 blocks a new 5 but yields to a 6.
        if (existing.isPresent() && !same && existing.get().priority() >= assignment.priority())
            return ApiResult.fail(ApiResult.Status.BUSY, "NPC already has an order from "
                    + existing.get().owner());
        if (existing.isPresent() && !same) {
            // Clear an old route only when a different order replaces it; renewing the same
            // order keeps the patrol cursor.
            npc.getPersistentData().m_128473_(PATROL);
            TravelGoal.clear(npc);
            ApiBackend.post(new NpcApiEvents.ScenarioEnded(
                    npc, existing.get(), NpcApiEvents.ScenarioEnded.Reason.REPLACED));
        }
        // Expiry is now plus duration: at game time 10000 with 600 ticks the order lasts until
        // 10600, and a renewal overwrites this, extending it.
        npc.getPersistentData().m_128365_(KEY, write(assignment, npc.m_9236_().m_46467_() + assignment.durationTicks()));
        // Safe on renewal, because attach adds ScenarioGoal at most once.
        attach(npc);
        // Stopping navigation makes the NPC re-path for the new order instead of finishing its old
        // path.
        npc.m_21573_().m_26573_();
        ApiBackend.post(new NpcApiEvents.ScenarioStarted(npc, assignment));
        return ApiResult.ok("order " + assignment.order() + " assigned");
    }

    /**
     * Checks an assignment: required fields present, owner namespace a loaded mod, anchor in the
     * NPC's dimension, target present where the order needs one, bounds within limits.
     * Returns the problem, or null when valid.
     */
    static String validate(Mob npc, ScenarioAssignment assignment) {
        // Checks run in order and return only the first problem found.
        if (assignment == null || assignment.owner() == null || assignment.encounterId() == null
                || assignment.order() == null || assignment.anchor() == null)
            return "owner, encounterId, order and anchor are required";
        // revalidate repeats this namespace check every second and ends the order if the mod is no
        // longer loaded.
        if (!ModList.get().isLoaded(assignment.owner().m_135827_()))
            return "owner namespace is not a loaded mod";
        if (assignment.anchor().m_122640_() != npc.m_9236_().m_46472_())
            return "anchor is in another dimension";
        if (assignment.order().needsTarget() && assignment.target() == null)
            return assignment.order() + " needs a target";
        if (assignment.radius() < 1 || assignment.radius() > ScenarioAssignment.MAX_RADIUS) return "radius must be 1-32";
        // Durations below 20 ticks are rejected.
        if (assignment.durationTicks() < 20 || assignment.durationTicks() > ScenarioAssignment.MAX_DURATION) return "duration out of range";
        if (assignment.priority() < 0 || assignment.priority() > ScenarioAssignment.MAX_PRIORITY) return "priority must be 0-9";
        return null;
    }

    /**
     * Ends the order only when the stored Owner string and Encounter UUID both match, so one owner
     * cannot cancel another's order; it reads the raw tag, so an expired but unremoved order can
     * still be cleared. Returns false when nothing matched.
     */
    static boolean clear(Mob npc, ResourceLocation owner, UUID encounterId) {
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        if (tag.m_128456_() || !tag.m_128461_("Owner").equals(String.valueOf(owner))
                || !tag.m_128403_("Encounter") || !tag.m_128342_("Encounter").equals(encounterId))
            return false;
        end(npc, NpcApiEvents.ScenarioEnded.Reason.CLEARED);
        return true;
    }

    /**
     * Accepts a patrol only for the caller's own active GUARD_AREA order.
     */
    static ApiResult setPatrolRoute(Mob npc, ResourceLocation owner, UUID encounterId,
                                    List<BlockPos> points) {
        Optional<ScenarioAssignment> active = current(npc);
        if (active.isEmpty() || !active.get().owner().equals(owner)
                || !active.get().encounterId().equals(encounterId)
                || active.get().order() != ScenarioOrder.GUARD_AREA)
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "matching guard-area order required");
        // Points are checked by squared distance from the anchor: radius 10 allows up to 100, so a
        // point 11 blocks out fails.
        if (points == null || points.size() < 2 || points.size() > 8
                || points.stream().anyMatch(p -> p == null
                || p.m_123331_(active.get().anchor().m_122646_()) > active.get().radius() * active.get().radius()))
            return ApiResult.fail(ApiResult.Status.LIMIT, "2-8 points inside the guard radius required");
        // Storing a new route resets Index to 0, restarting the cycle at the first point.
        CompoundTag route = new CompoundTag();
        route.m_128359_("Owner", owner.toString());
        route.m_128362_("Encounter", encounterId);
        route.m_128388_("Points", points.stream().mapToLong(BlockPos::m_121878_).toArray());
        route.m_128405_("Index", 0);
        npc.getPersistentData().m_128365_(PATROL, route);
        return ApiResult.ok("patrol route assigned");
    }

    static ApiResult setTravelRoute(Mob npc, ResourceLocation owner, UUID encounterId,
                                    List<BlockPos> points) {
        Optional<ScenarioAssignment> active = current(npc);
        if (active.isEmpty() || !active.get().owner().equals(owner)
                || !active.get().encounterId().equals(encounterId)
                || active.get().order() != ScenarioOrder.TRAVEL)
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "matching travel order required");
        // Each of the 4-8 points must be loaded and within 16 blocks vertically of the NPC's
        // current height; TravelGoal then owns the route.
        if (points == null || points.size() < 4 || points.size() > 8
                || points.stream().anyMatch(p -> p == null || !npc.m_9236_().m_46749_(p)
                || Math.abs(p.m_123342_() - npc.m_146904_()) > 16))
            return ApiResult.fail(ApiResult.Status.LIMIT, "4-8 loaded route points at reachable height required");
        TravelGoal.route(npc, owner, encounterId, points);
        return ApiResult.ok("travel route assigned");
    }

    /**
     * Returns the stored route only when it belongs to the given order; otherwise an empty tag,
     * whose missing Points array reads as length zero, so the tick skips patrolling.
     */
    private static CompoundTag patrol(Mob npc, ScenarioAssignment order) {
        CompoundTag route = npc.getPersistentData().m_128469_(PATROL);
        return route.m_128461_("Owner").equals(order.owner().toString())
                && route.m_128403_("Encounter")
                && route.m_128342_("Encounter").equals(order.encounterId())
                ? route : new CompoundTag();
    }

    /**
     * Shifts a patrol point by the route's OffsetX and OffsetZ (each -1, 0 or 1), keeping the
     * shift only when the block and the one above have empty collision, the block below passes the
     * support check and pathType rates it WALKABLE; otherwise it returns the exact point. Absent
     * offsets read as 0, so the first lap uses exact points.
     */
    private static BlockPos patrolPoint(Mob mob, CompoundTag route, long packed) {
        BlockPos point = BlockPos.m_122022_(packed);
        BlockPos varied = point.m_7918_(route.m_128451_("OffsetX"), 0, route.m_128451_("OffsetZ"));
        if (!varied.equals(point)
                && mob.m_9236_().m_8055_(varied).m_60812_(mob.m_9236_(), varied).m_83281_()
                && mob.m_9236_().m_8055_(varied.m_7494_()).m_60812_(mob.m_9236_(), varied.m_7494_()).m_83281_()
                && mob.m_9236_().m_8055_(varied.m_7495_()).m_60838_(mob.m_9236_(), varied.m_7495_())
                && NpcHazards.pathType(mob.m_9236_(), varied, mob, BlockPathTypes.WALKABLE)
                        == BlockPathTypes.WALKABLE)
            return varied;
        return point;
    }

    private static void end(LivingEntity npc, NpcApiEvents.ScenarioEnded.Reason reason) {
        // The tag is read before removal so the ended event can carry the old order.
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        npc.getPersistentData().m_128473_(KEY);
        npc.getPersistentData().m_128473_(PATROL);
        if (npc instanceof Mob mob) {
            TravelGoal.clear(mob);
            mob.m_21573_().m_26573_();
        }
        // An unreadable order is still removed, but only a warning is logged and no ScenarioEnded
        // event is posted.
        try { ApiBackend.post(new NpcApiEvents.ScenarioEnded(npc, read(tag), reason)); }
        catch (RuntimeException broken) {
            GartelioNpcs.LOGGER.warn("[api] dropped unreadable scenario order on {}", npc.m_20148_());
        }
    }

    /** Drop when the owner namespace vanished or the order expired. */
    private static Optional<ScenarioAssignment> revalidate(LivingEntity npc) {
        // Unlike current, this removes state when the order is no longer valid.
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        if (tag.m_128456_()) return Optional.empty();
        if (tag.m_128454_("Until") <= npc.m_9236_().m_46467_()) {
            end(npc, NpcApiEvents.ScenarioEnded.Reason.EXPIRED);
            return Optional.empty();
        }
        String owner = tag.m_128461_("Owner");
        // The namespace is the text before the first colon, so "somemod:raid" checks "somemod";
        // without a colon the whole string is checked.
        if (!ModList.get().isLoaded(owner.contains(":") ? owner.substring(0, owner.indexOf(':')) : owner)) {
            end(npc, NpcApiEvents.ScenarioEnded.Reason.OWNER_MISSING);
            return Optional.empty();
        }
        // May still be empty when the tag is unreadable, in which case the tag stays in place.
        return current(npc);
    }

    private static void attach(Mob mob) {
        // ScenarioGoal goes into slot 0 only if the selector holds none yet, so repeated assigns
        // and rejoins never stack it.
        TravelGoal.attach(mob);
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_())
            if (wrapped.m_26015_() instanceof ScenarioGoal) return;
        mob.f_21345_.m_25352_(0, new ScenarioGoal(mob));
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Orders loaded with an entity regain their goal here; expired or orphaned ones are ended
        // instead of being re-attached.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().m_128441_(KEY)) return;
        if (revalidate(mob).isPresent()) attach(mob);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Only server-side mobs with an order tag whose tick count leaves remainder 11 modulo 20,
        // so about once per second; the time spent is recorded under "scenario orders".
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()
                || mob.f_19797_ % 20 != 11 || !mob.getPersistentData().m_128441_(KEY)) return;
        long start = System.nanoTime();
        // Revalidate first so expiry/ownership ends the order; a still-valid order engages
        // a target but never overrides contracts or surrender.
        revalidate(mob).ifPresent(assignment -> {
            if (NpcContracts.contract(mob) == null && !HumanSurrender.surrendered(mob))
                engage(mob, assignment);
        });
        NpcPerf.record("scenario orders", System.nanoTime() - start);
    }

    /** Drops a target that died or strayed past the leash, or picks the nearest threat near the
     *  order's focus. */
    private static void engage(Mob mob, ScenarioAssignment assignment) {
        // A null focus means a followed or defended target is gone, so nothing is picked or
        // dropped.
        Vec3 center = center(mob, assignment);
        if (center == null) return;
        LivingEntity current = mob.m_5448_();
        // Leash is radius plus 8: a guard radius of 10 drops a target more than 18 blocks from the
        // focus.
        double leash = assignment.radius() + 8;
        // With a target already set, this pass only decides whether to drop it and never picks a
        // replacement.
        if (current != null) {
            // Past the leash the order, not momentum, decides: withdraw and let the hold walk it back.
            if (!current.m_6084_() || current.m_20182_().m_82554_(center) > leash)
                mob.m_6710_(null);
            return;
        }
        if (assignment.order() == ScenarioOrder.WAIT || assignment.order() == ScenarioOrder.RETREAT
                || assignment.order() == ScenarioOrder.FOLLOW_PLAYER) return; // these never engage
        if (assignment.order() == ScenarioOrder.TRAVEL) return; // transit never substitutes a fight
        // GUARD_AREA searches radius plus 2 around the focus and other engaging orders 6 blocks;
        // the box is reach wide and 6 high, then filtered by true distance, so radius 10 considers
        // threats within 12 blocks and takes the nearest by squared distance.
        double reach = assignment.order() == ScenarioOrder.GUARD_AREA ? assignment.radius() + 2 : 6;
        mob.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(center, center).m_82377_(reach, 6, reach),
                        e -> e.m_6084_() && e != mob && NpcContracts.isThreat(e)
                                && !NpcGuns.sameSide(mob, e)
                                && e.m_20182_().m_82554_(center) <= reach)
                .stream().min(Comparator.comparingDouble(e -> e.m_20238_(center)))
                .ifPresent(mob::m_6710_);
    }

    /** The spatial focus of an order: the current travel waypoint, the live target of follow and
     *  defend orders (null when it is gone), otherwise the fixed anchor. */
    static Vec3 center(Mob mob, ScenarioAssignment assignment) {
        if (assignment.order() == ScenarioOrder.TRAVEL) {
            BlockPos waypoint = TravelGoal.waypoint(mob);
            // Without a waypoint the NPC's own position is the focus, so a TRAVEL order never
            // yields null.
            return waypoint == null ? mob.m_20182_() : Vec3.m_82539_(waypoint);
        }
        if (assignment.target() != null && (assignment.order() == ScenarioOrder.DEFEND_ALLY
                || assignment.order() == ScenarioOrder.FOLLOW_PLAYER)) {
            // The entity is looked up by UUID in this level only; when it is absent or dead the
            // focus is null, which callers treat as nothing to walk to or guard.
            Entity followed = ((ServerLevel) mob.m_9236_()).m_8791_(assignment.target());
            return followed != null && followed.m_6084_() ? followed.m_20182_() : null;
        }
        return Vec3.m_82539_(assignment.anchor().m_122646_());
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Player targets are never filtered here, and contracts bypass this filter entirely.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()
                || event.getNewTarget() == null || event.getNewTarget() instanceof Player
                || !mob.getPersistentData().m_128441_(KEY)) return;
        Optional<ScenarioAssignment> order = current(mob);
        if (order.isEmpty() || NpcContracts.contract(mob) != null) return;
        // Never acquire a teammate through third-party aggro.
        if (NpcGuns.sameSide(mob, event.getNewTarget())) { event.setNewTarget(null); return; }
        // Keep fighting a live rival instead of switching to a distant non-rival that did not attack.
        LivingEntity current = mob.m_5448_();
        // A new target counts as far only beyond 16 blocks; m_20280_ returns squared distance, so
        // it is compared with 16 * 16.
        if (current != null && current.m_6084_() && rival(mob, current)
                && !rival(mob, event.getNewTarget())
                && event.getNewTarget() != mob.m_21188_()
                && event.getNewTarget().m_20280_(mob) > 16 * 16)
            { event.setCanceled(true); return; }
        // The NPC's own attacker is always allowed.
        if (event.getNewTarget() == mob.m_21188_()) return;
        // Other targets must lie within an order-dependent reach of the focus: guard radius plus
        // 8, 8 for WAIT and RETREAT, 16 otherwise. A guard radius of 5 rejects a newcomer 14
        // blocks out; rejection clears the target rather than cancelling, which would keep the old
        // one.
        Vec3 center = center(mob, order.get());
        double reach = switch (order.get().order()) {
            case GUARD_AREA -> order.get().radius() + 8;
            case WAIT, RETREAT -> 8;
            default -> 16;
        };
        // A lost focus rejects every non-attacker target.
        if (center == null || event.getNewTarget().m_20182_().m_82554_(center) > reach)
            event.setNewTarget(null);
    }

    /** Faction rivalry between two entities, or none when either end has no faction. */
    static boolean rival(LivingEntity mob, LivingEntity other) {
        String a = NpcIdentity.faction(mob);
        String b = NpcIdentity.faction(other);
        // No faction on either side means no rivalry.
        return a != null && b != null && NpcFactions.rivals(a, b);
    }

    /**
     * Reports hurt scenario actors, and sends idle defenders whose order targets the victim after
     * a non-player attacker.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Any hurt actor with a live order is reported, whoever the attacker is.
        if (victim.getPersistentData().m_128441_(KEY))
            current(victim).ifPresent(order -> ApiBackend.post(new NpcApiEvents.ScenarioActorHurt(
                    victim, order, event.getSource(), event.getAmount())));
        // Calling defenders needs a living, non-player attacker other than the victim, and the
        // victim must be a player or a supported NPC.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        if (attacker instanceof Player || attacker == victim) return;
        if (!(victim instanceof Player) && !supported(victim)) return;
        // Scans mobs with an order tag within 24 blocks of the victim's bounding box, excluding
        // the attacker; only idle, uncontracted defenders whose order targets this victim and who
        // are not on the attacker's side take it as their target.
        for (Mob defender : victim.m_9236_().m_6443_(Mob.class,
                victim.m_20191_().m_82400_(24), m -> m != attacker
                        && m.getPersistentData().m_128441_(KEY))) {
            Optional<ScenarioAssignment> assignment = current(defender);
            if (assignment.isEmpty() || !victim.m_20148_().equals(assignment.get().target())
                    || defender.m_5448_() != null || NpcContracts.contract(defender) != null
                    || NpcGuns.sameSide(defender, attacker)) continue;
            defender.m_6710_(attacker);
        }
    }

    /** The order dies with its NPC: reports the actor's death, then ends as DIED. */
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        LivingEntity npc = event.getEntity();
        if (npc.m_9236_().m_5776_() || !npc.getPersistentData().m_128441_(KEY)) return;
        // When the order is already expired or unreadable, only KEY is removed and no events are
        // posted.
        Optional<ScenarioAssignment> assignment = current(npc);
        assignment.ifPresent(order -> ApiBackend.post(new NpcApiEvents.ScenarioActorDied(
                npc, order, event.getSource())));
        if (assignment.isPresent()) end(npc, NpcApiEvents.ScenarioEnded.Reason.DIED);
        else npc.getPersistentData().m_128473_(KEY);
    }

    /**
     * An order ends as REMOVED when its NPC is discarded or changes dimension. Other removals,
     * such as unloading, keep the order in the persistent tag.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_() || !(entity instanceof LivingEntity npc)
                || !npc.getPersistentData().m_128441_(KEY)) return;
        // Death is handled by died; unloading keeps the tag, so join can restore the order later.
        Entity.RemovalReason reason = entity.m_146911_();
        if (reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.CHANGED_DIMENSION)
            end(npc, NpcApiEvents.ScenarioEnded.Reason.REMOVED);
    }

    /** Moves the NPC to its order's focus while no fight, contract or surrender takes over. */
    static final class ScenarioGoal extends Goal {
        private final Mob mob;
        /**
         * Countdown of goal ticks until the next path request; start sets it to 0 so the first
         * tick paths at once.
         */
        private int repath;

        ScenarioGoal(Mob mob) {
            this.mob = mob;
            // Claims only MOVE, so looking and targeting goals keep running alongside it.
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        private Optional<ScenarioAssignment> active() {
            // Checked on every start and continue test, so the goal gives way as soon as a fight,
            // contract, surrender or tactics ordering appears.
            if (mob.m_5448_() != null || NpcContracts.contract(mob) != null
                    || HumanSurrender.surrendered(mob) || HumanTactics.ordering(mob))
                return Optional.empty(); // fights/contracts outrank at execution time
            return NpcScenarios.current(mob);
        }

        @Override
        public boolean m_8036_() {
            // Follow and defend start only beyond 5 blocks from the focus but continue until
            // within 3, so an NPC 4 blocks out does not start yet keeps walking if already moving.
            return active().filter(assignment -> switch (assignment.order()) {
                case FOLLOW_PLAYER, DEFEND_ALLY -> {
                    Vec3 center = center(mob, assignment);
                    yield center != null && mob.m_20182_().m_82554_(center) > 5;
                }
                // TRAVEL never runs here.
                case TRAVEL -> false; // TravelGoal drives travel orders
                default -> true; // the hold works even idle, after a fight ends
            }).isPresent();
        }

        @Override
        public boolean m_8045_() {
            return active().filter(assignment -> switch (assignment.order()) {
                case FOLLOW_PLAYER, DEFEND_ALLY -> {
                    Vec3 center = center(mob, assignment);
                    yield center != null && mob.m_20182_().m_82554_(center) > 3;
                }
                case TRAVEL -> false;
                default -> true;
            }).isPresent();
        }

        @Override
        public void m_8056_() { repath = 0; }

        /**
         * Stopping navigation on exit keeps a fight or contract from inheriting this goal's path.
         */
        @Override
        public void m_8041_() { mob.m_21573_().m_26573_(); }

        @Override
        public void m_8037_() {
            // The order is re-read every tick, so an order that expires mid-walk stops movement on
            // the next tick.
            Optional<ScenarioAssignment> order = current(mob);
            if (order.isEmpty()) return;
            ScenarioAssignment assignment = order.get();
            Vec3 center = center(mob, assignment);
            CompoundTag route = assignment.order() == ScenarioOrder.GUARD_AREA
                    ? patrol(mob, assignment) : new CompoundTag();
            long[] points = route.m_128467_("Points");
            // Fewer than two points, including an absent route, means holding at the normal focus.
            if (points.length >= 2) {
                // floorMod keeps a stored index in range even if it is negative or too large for
                // the current array.
                int i = Math.floorMod(route.m_128451_("Index"), points.length);
                center = Vec3.m_82539_(patrolPoint(mob, route, points[i]));
                // Squared distance 9 means within 3 blocks of the patrol point.
                if (mob.m_20182_().m_82557_(center) <= 9) {
                    long now = mob.m_9236_().m_46467_();
                    // The first arrival starts a 40-tick dwell; once it passes, the index advances
                    // (index 3 of 4 wraps to 0), the wait clears and fresh offsets from -1 to 1
                    // are rolled for the next point.
                    if (route.m_128454_("WaitUntil") == 0) {
                        route.m_128356_("WaitUntil", now + 40);
                    } else if (now >= route.m_128454_("WaitUntil")) {
                        route.m_128405_("Index", (i + 1) % points.length);
                        route.m_128356_("WaitUntil", 0L);
                        route.m_128405_("OffsetX", mob.m_217043_().m_188503_(3) - 1);
                        route.m_128405_("OffsetZ", mob.m_217043_().m_188503_(3) - 1);
                        repath = 0; // path to the next point right away after the dwell
                        center = Vec3.m_82539_(patrolPoint(mob, route, points[(i + 1) % points.length]));
                    }
                    // Writing the route back keeps the dwell and index in persistent data across
                    // ticks and reloads.
                    mob.getPersistentData().m_128365_(PATROL, route);
                } else if (route.m_128454_("WaitUntil") != 0) {
                    // Leaving the point resets the dwell, so it starts over on return.
                    route.m_128356_("WaitUntil", 0L);
                    mob.getPersistentData().m_128365_(PATROL, route);
                }
            }
            // A gone follow or defend target stops the NPC in place.
            if (center == null) {
                mob.m_21573_().m_26573_();
                return;
            }
            // Arrival distance: 1.5 blocks for WAIT and RETREAT, 3 for everything else.
            double stay = switch (assignment.order()) {
                case GUARD_AREA -> 3;
                case WAIT, RETREAT -> 1.5;
                default -> 3;
            };
            if (mob.m_20182_().m_82554_(center) <= stay) {
                mob.m_21573_().m_26573_();
                return;
            }
            // After a granted path the next 15 ticks are skipped, so requests come at most every
            // 16th tick; a denied budget sets 1, retrying two ticks later.
            if (repath-- > 0) return;
            if (!Budget.path((ServerLevel) mob.m_9236_())) { repath = 1; return; }
            repath = 15;
            // RETREAT moves at 1.25; other orders speed up to 1.15 beyond 12 blocks and use 1.0
            // closer in.
            double speed = assignment.order() == ScenarioOrder.RETREAT ? 1.25
                    : mob.m_20182_().m_82554_(center) > 12 ? 1.15 : 1.0;
            HumanTactics.walk(mob, center, speed);
        }
    }
}
