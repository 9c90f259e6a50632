/*
 * Movement goal, added once per mob at priority -2 and claiming only MOVE. It runs while the
 * target is live in the same server level, the mob is not busy, it has an identity and its Lod
 * band is not FAR. Each tick it counts unseen ticks and swings when close; every tenth tick it
 * picks a State, and every twelfth tick it repaths if the path Budget allows. Candidate points
 * pass an assignment leash and optional exposure check, then are reserved through PointPicker,
 * which is released when the goal stops.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.ai.Doctrine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

/** Combat movement steering for NPCs with a live target. */
public final class CombatMoveGoal extends Goal {
    /**
     * After more than 200 consecutive ticks without the target passing m_148306_, the goal clears
     * the mob's target, which ends the goal on its next check.
     */
    private static final int GIVE_UP_UNSEEN = 200;
    public enum State { TAKE_COVER, ENGAGE, REPOSITION, BOUND, FLANK, SUPPRESS, RELOAD, FALL_BACK, MELEE_RUSH }

    private final Mob actor;
    private State state = State.ENGAGE;
    private Vec3 destination;
    private int nextDecision, nextPath, observedBursts, lastRepositionBurst, flankSign = 1, meleeCooldown;
    private int unseen;

    private CombatMoveGoal(Mob actor) {
        this.actor = actor;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Adds the goal once; repeated calls do nothing. */
    public static void attach(Mob mob) {
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_())
            if (wrapped.m_26015_() instanceof CombatMoveGoal) return;
        mob.f_21345_.m_25352_(-2, new CombatMoveGoal(mob));
    }

    public State state() { return state; }
    private boolean active() {
        var target = actor.m_5448_();
        return actor.m_9236_() instanceof ServerLevel && target != null && target.m_6084_()
                && target.m_9236_() == actor.m_9236_() && !NpcAiHooks.busy(actor)
                && NpcApi.identity(actor).isPresent() && Lod.band(actor) != Lod.Band.FAR;
    }
    @Override public boolean m_8036_() { return active(); }
    @Override public boolean m_8045_() { return active(); }
    @Override public void m_8056_() { nextDecision = 10; unseen = 0; }
    @Override public void m_8041_() {
        destination = null; unseen = 0; PointPicker.release(actor); actor.m_21573_().m_26573_();
    }
    @Override public boolean m_183429_() { return true; }

    @Override public void m_8037_() {
        var target = actor.m_5448_(); if (target == null) return;
        unseen = actor.m_21574_().m_148306_(target) ? 0 : unseen + 1;
        if (unseen > GIVE_UP_UNSEEN) { actor.m_6710_(null); return; }
        if (meleeCooldown > 0) meleeCooldown--;
        // Reach is squared: 2.5 blocks while rushing, 2.2 otherwise. A hit also needs the target
        // seen this tick, a zero cooldown and the attribute present, and it resets the cooldown to
        // 20 ticks.
        double reach = state == State.MELEE_RUSH ? 2.5D * 2.5D : 2.2D * 2.2D;
        if (meleeCooldown == 0 && actor.m_20280_(target) < reach && unseen == 0
                && actor.m_21051_(Attributes.f_22281_) != null) {
            actor.m_6674_(InteractionHand.MAIN_HAND);
            actor.m_7327_(target); meleeCooldown = 20;
        }
        if (++nextDecision >= 10) { nextDecision = 0; decide(target); }
        if (destination != null && ++nextPath >= 12) {
            nextPath = 0;
            // Within squared distance 3 the goal stops navigating. Otherwise each repath spends
            // one path permit, and a failed navigation call drops the destination.
            if (actor.m_20238_(destination) < 3) { destination = null; actor.m_21573_().m_26573_(); }
            else if (Budget.path((ServerLevel) actor.m_9236_())) {
                boolean retreat = state == State.FALL_BACK || state == State.MELEE_RUSH;
                if (!actor.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                        retreat ? 1.15D : 1.0D)) destination = null;
            }
        }
    }

    private void decide(LivingEntity target) {
        Doctrine doctrine = CombatProfiles.doctrine(actor);
        double distance = actor.m_20270_(target);
        double gunRange = NpcAiHooks.gunRange(actor);
        if (gunRange <= 0) { state = State.MELEE_RUSH; go(target.m_20182_()); return; }
        // Preferred range sits 2 below gun range, capped by the doctrine and floored at 4. For
        // example, doctrine 20 with gun range 14 gives 12, while gun range 5 gives 4.
        double preferred = Math.max(4, Math.min(doctrine.preferredRange(), gunRange - 2));
        boolean visible = actor.m_21574_().m_148306_(target);
        List<Mob> squad = squad();
        Squads.Role role = Squads.role(actor, squad, doctrine, actor.m_9236_().m_46467_());
        // Order matters: reloading beats low health, which beats lost sight, distance under 3 and
        // being out of range. Squad role only chooses among FLANK, BOUND and SUPPRESS once the
        // target is seen inside preferred range.
        if (AiFireState.reloading(actor)) state = State.RELOAD;
        else if (actor.m_21223_() / actor.m_21233_() < doctrine.retreatHealth()) state = State.FALL_BACK;
        else if (!visible) state = State.REPOSITION;
        else if (distance < 3) state = State.REPOSITION;
        else if (distance > preferred) state = State.BOUND;
        else if (role == Squads.Role.FLANK) state = State.FLANK;
        else if (role == Squads.Role.ADVANCE) state = State.BOUND;
        else if (role == Squads.Role.SUPPRESS) state = State.SUPPRESS;
        else state = State.ENGAGE;

        // away is the horizontal unit direction from target to actor, and strafe is that direction
        // turned a quarter, with flankSign picking the side.
        Vec3 away = flat(actor.m_20182_().m_82546_(target.m_20182_()));
        Vec3 strafe = new Vec3(-away.f_82481_ * flankSign, 0, away.f_82479_ * flankSign);
        switch (state) {
            // This case prefers a cover point. Otherwise it tries a spot 7 blocks (falling back)
            // or 4 blocks (reloading) away without a sight check, and holds if none can be
            // reserved.
            case RELOAD, FALL_BACK -> {
                Vec3 cover = CoverFinder.find(actor, List.of(target), squad, doctrine);
                if (cover != null) { go(cover); return; }
                Vec3 raw = actor.m_20182_().m_82549_(away.m_82490_(state == State.FALL_BACK ? 7 : 4));
                if (moveCandidate(raw, null)) {
                    if (state == State.FALL_BACK) Callouts.say(actor, "Falling back!"); return;
                }
                hold();
            }
            case REPOSITION -> {
                if (visible) {
                    Vec3 raw = actor.m_20182_().m_82549_(away.m_82490_(4));
                    if (!moveCandidate(raw, target)) hold();
                    return;
                }
                // Without sight, the mob tries a spot 5 sideways and 3 toward the target. If none
                // is visible and reservable, the side flips and the mob heads straight at the
                // target.
                Vec3 lateral = actor.m_20182_().m_82549_(strafe.m_82490_(5)).m_82546_(away.m_82490_(3));
                if (!moveCandidate(lateral, target)) { flankSign = -flankSign; go(target.m_20182_()); }
            }
            case BOUND -> {
                // Beyond preferred range the mob aims for 80% of it from the target; inside it,
                // 60% but never under 4. A sighted spot is tried before any reservable one.
                double desired = distance > preferred ? preferred * 0.8 : Math.max(4, preferred * 0.6);
                Vec3 closer = target.m_20182_().m_82549_(away.m_82490_(desired));
                if (!moveCandidate(closer, target) && !moveCandidate(closer, null)) {
                    if (distance > preferred) go(target.m_20182_()); else hold();
                } else if (distance <= preferred) Callouts.say(actor, "Moving up!");
            }
            case FLANK -> {
                Vec3 raw = actor.m_20182_().m_82549_(strafe.m_82490_(7)).m_82546_(away.m_82490_(3));
                if (moveCandidate(raw, target)) Callouts.say(actor, "Flanking!");
                else { flankSign = -flankSign; hold(); }
            }
            // This covers SUPPRESS and ENGAGE. Once repositionAfterBursts new bursts have
            // accumulated, the mob picks a random side and tries a sighted spot 4 blocks across;
            // otherwise it holds when there is no destination or it has been reached.
            default -> {
                int bursts = AiFireState.bursts(actor);
                if (bursts != observedBursts) {
                    observedBursts = bursts;
                    if (bursts - lastRepositionBurst >= doctrine.repositionAfterBursts()) {
                        lastRepositionBurst = bursts;
                        flankSign = actor.m_217043_().m_188499_() ? 1 : -1;
                        strafe = new Vec3(-away.f_82481_ * flankSign, 0, away.f_82479_ * flankSign);
                        if (moveCandidate(actor.m_20182_().m_82549_(strafe.m_82490_(4)), target)) return;
                    }
                }
                if (destination == null || actor.m_20238_(destination) < 3) hold();
            }
        }
    }

    private List<Mob> squad() {
        var members = Squads.scenario(actor);
        // With no scenario squad, the fallback is mobs within 16 whose identity shares both
        // faction and role with the actor's.
        if (members.isEmpty()) members = actor.m_9236_().m_6443_(Mob.class, actor.m_20191_().m_82400_(16),
                other -> other != actor && other.m_6084_() && NpcApi.identity(other).map(id ->
                NpcApi.identity(actor).map(self -> self.faction().equals(id.faction()) && self.role().equals(id.role())).orElse(false)).orElse(false));
        // When the actor is absent, it is added and the list is re-sorted by UUID into an
        // immutable copy.
        if (members.contains(actor)) return members;
        ArrayList<Mob> union = new ArrayList<>(members);
        union.add(actor);
        union.sort(Comparator.comparing(Entity::m_20148_));
        return List.copyOf(union);
    }
    private static Vec3 flat(Vec3 vector) {
        Vec3 flat = new Vec3(vector.f_82479_, 0, vector.f_82481_);
        return flat.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
    }
    private void go(Vec3 point) {
        // A repath is forced on the next tick when there was no destination or the point moved
        // more than 2 blocks (squared 4). Smaller shifts keep the current timer.
        if (destination == null || destination.m_82557_(point) > 4) nextPath = 12;
        destination = point;
    }
    private void hold() {
        if (destination != null || !actor.m_21573_().m_26571_()) actor.m_21573_().m_26573_();
        destination = null;
    }
    private boolean moveCandidate(Vec3 raw, LivingEntity visibleTarget) {
        var assignment = NpcApi.assignment(actor);
        // Except while travelling, points farther than max(8, radius)+8 from the anchor are
        // rejected; for example, radius 12 gives a 20-block leash.
        if (assignment.isPresent() && assignment.get().order() != ScenarioOrder.TRAVEL) {
            var anchor = Vec3.m_82512_(assignment.get().anchor().m_122646_());
            double leash = Math.max(8, assignment.get().radius()) + 8;
            if (raw.m_82557_(anchor) > leash * leash) return false;
        }
        BlockPos center = BlockPos.m_274446_(raw);
        // Scans a 5x5 area at heights 0, +1, -1. With a target, each spot must be standable and
        // pass Exposure.visible at m_20192_ above it. The first spot reserved for 60 becomes the
        // destination.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            for (int y : new int[]{0, 1, -1}) {
                BlockPos pos = center.m_7918_(dx, y, dz);
                if (visibleTarget != null && (!PointPicker.standable(actor, pos) || !Exposure.visible(visibleTarget,
                        Vec3.m_82539_(pos).m_82520_(0, actor.m_20192_(), 0)))) continue;
                if (PointPicker.reserve(actor, pos, 60)) { go(Vec3.m_82539_(pos)); return true; }
            }
        return false;
    }
}
