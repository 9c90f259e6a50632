/*
 * Drives an NPC with an assigned routine when it has no target and is not busy or in the FAR band.
 * WATCH routines only run at night or while BaseAlert reports the base alerted. Under an alarm or
 * at night the goal heads for shelter, bed or defense post. By day it picks a weighted random
 * activity every 260 to 519 ticks. target reserves a free spot near the chosen position through
 * PointPicker. Movement is repathed every 20 ticks when the path budget allows, and stopping wakes
 * the mob, releases its reservation and halts navigation.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;
import com.gartelio.npcs.api.ai.Activity;
import com.gartelio.npcs.api.ai.NightDuty;
import com.gartelio.npcs.api.ai.Routine;

import java.util.EnumSet;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Moves an untargeted NPC through its routine: weighted activities by day, and bed, shelter or defense post
 * at night or while the base is alerted.
 */
public final class RoutineGoal extends Goal {

    /**
     * Weak keys drop a mob's routine once the mob is no longer referenced.
     */
    private static final WeakHashMap<Mob, Routine> ROUTINES = new WeakHashMap<>();
    private final Mob actor;
    /**
     * The reserved point being walked to. It may sit up to two blocks from wanted.
     */
    private Vec3 destination;
    /**
     * The routine position most recently asked for, compared so the same target is not searched
     * again.
     */
    private BlockPos wanted;
    /**
     * The tick after which a daytime activity is picked again.
     */
    private long changeAt;
    /**
     * Counts ticks toward the next path request.
     */
    private int repath;
    private boolean sleeping;

    private RoutineGoal(Mob actor) {
        this.actor = actor;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    public static Routine routine(Mob actor) {
        return ROUTINES.get(actor);
    }

    public static boolean sameBase(Mob actor, LivingEntity other) {
        Routine mine = routine(actor);
        // True only if both mobs have routines and their base ids are equal.
        return mine != null && other instanceof Mob mob && routine(mob) != null
                && mine.baseId().equals(routine(mob).baseId());
    }

    public static void assign(Mob actor, Routine routine) {
        ROUTINES.put(actor, routine);
        // Reassigning replaces the routine without adding a second goal.
        for (WrappedGoal goal : actor.f_21345_.m_148105_())
            if (goal.m_26015_() instanceof RoutineGoal) return;
        // Priority -1 places it ahead of goals with any non-negative priority.
        actor.f_21345_.m_25352_(-1, new RoutineGoal(actor));
    }

    private boolean night() {
        long time = actor.m_9236_().m_46468_() % 24000L;
        // Night covers day-time ticks 13000 through 22999 of each 24000-tick day.
        return time >= 13000L && time < 23000L;
    }

    @Override public boolean m_8036_() {
        Routine routine = routine(actor);
        return routine != null && actor.m_9236_() instanceof ServerLevel && actor.m_5448_() == null
                && !NpcAiHooks.busy(actor) && Lod.band(actor) != Lod.Band.FAR
                && (routine.night() != NightDuty.WATCH || BaseAlert.active(actor) || night());
    }

    /**
     * Continuing uses the same test, so gaining a target, getting busy or drifting into the FAR
     * band stops the goal.
     */
    @Override public boolean m_8045_() { return m_8036_(); }

    @Override public void m_8041_() {
        // A sleeping mob is woken, and otherwise its pose is just reset to standing.
        if (actor.m_5803_()) actor.m_5796_(); else actor.m_20124_(Pose.STANDING);
        sleeping = false; destination = null; wanted = null; PointPicker.release(actor); actor.m_21573_().m_26573_();
    }

    @Override public void m_8037_() {
        Routine routine = routine(actor);
        if (routine == null) return;
        BaseAlert.watch(actor);
        long now = actor.m_9236_().m_46467_();
        boolean alarm = BaseAlert.active(actor);
        // The bed counts only while a bed block still stands at that position.
        boolean hasBed = routine.bed() != null && actor.m_9236_().m_8055_(routine.bed()).m_60734_() instanceof BedBlock;
        // Sleep ends on alarm, at daybreak or when the bed is gone, and the destination is cleared
        // so a new one is chosen.
        if (sleeping && (alarm || !night() || !hasBed)) {
            if (actor.m_5803_()) actor.m_5796_(); else actor.m_20124_(Pose.STANDING); sleeping = false; destination = null; wanted = null;
        }
        if (alarm || night()) {
            // An alarm sends non-WATCH routines to shelter. A SLEEP routine with a bed and no
            // alarm goes to bed. Any other case at night sends WATCH to the defense post and
            // everything else, such as SLEEP with no bed, to shelter.
            if (alarm && routine.night() != NightDuty.WATCH) target(routine.shelter(), now);
            else if (routine.night() == NightDuty.SLEEP && !alarm && hasBed) {
                target(routine.bed(), now);
                // Within 2 blocks (squared distance under 4) of the reserved spot, the mob stops
                // and sleeps. Returning skips the repath step.
                if (destination != null && actor.m_20238_(destination) < 4.0D) {
                    actor.m_21573_().m_26573_();
                    actor.m_5802_(routine.bed());
                    sleeping = true;
                    return;
                }
            } else target(routine.night() == NightDuty.WATCH ? routine.defensePost() : routine.shelter(), now);
        } else {
            if (destination == null || now >= changeAt) {
                actor.m_20124_(Pose.STANDING);
                List<Activity> activities = routine.activities();
                int total = activities.stream().mapToInt(Activity::weight).sum();
                // The roll falls in 0 to total minus 1. With weights 3 and 1, rolls 0 to 2 pick
                // the first activity and a roll of 3 picks the second.
                int roll = actor.m_217043_().m_188503_(total);
                Activity selected = activities.get(0);
                for (Activity activity : activities) { roll -= activity.weight(); if (roll < 0) { selected = activity; break; } }
                target(selected.at(), now); changeAt = now + 260L + actor.m_217043_().m_188503_(260);
            }
        }
        // A repath happens only when the mob is farther than the square root of 2.5, about 1.58
        // blocks, away. target sets the counter to 20, so the first tick after a new destination
        // paths at once.
        if (destination != null && actor.m_20238_(destination) > 2.5D && ++repath >= 20) {
            repath = 0; if (Budget.path((ServerLevel) actor.m_9236_())) actor.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.8D);
        }
    }

    private void target(BlockPos base, long now) {
        // While a destination is held for the same position, the existing reservation is kept.
        if (destination != null && base.equals(wanted)) return;
        wanted = base; PointPicker.release(actor);
        // Rings 0, 1 and 2 scan overlapping squares of 1, 9 and 25 offsets at the base's height,
        // so up to 35 reservation attempts of 120 ticks each.
        for (int ring = 0; ring <= 2; ring++) for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
            BlockPos pos = base.m_7918_(x, 0, z);
            if (PointPicker.reserve(actor, pos, 120)) { destination = Vec3.m_82539_(pos); repath = 20; return; }
        }
        // With nothing free the destination is cleared, which makes the next tick try again, since
        // the early return needs a destination.
        destination = null;
    }
}
