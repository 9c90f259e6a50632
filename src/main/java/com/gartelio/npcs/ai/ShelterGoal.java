/*
 * Gives peaceful scavengers a priority-0 movement goal that finds a nearby sheltered standing spot
 * during the night window and walks to it. The join handler attaches the goal once per mob, and
 * start and continue share one check. Each tick, while no shelter is held, the goal runs a
 * throttled, budgeted grid search and then paths toward the result. The chosen spot is kept until
 * the goal stops, so each new activation searches afresh.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Sends peaceful scavengers to a nearby roofed spot at night.
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class ShelterGoal extends Goal {
    private final Mob actor;
    private BlockPos shelter;
    private long searchAt;
    private int repath;

    private ShelterGoal(Mob actor) {
        this.actor = actor;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Attached only to mobs that peacefulScavenger accepts, though running also needs
        // canScavenge.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob actor)
                || !NpcAiHooks.peacefulScavenger(actor)) return;
        for (var goal : actor.f_21345_.m_148105_())
            if (goal.m_26015_() instanceof ShelterGoal) return;
        actor.f_21345_.m_25352_(0, new ShelterGoal(actor));
    }

    private boolean night() {
        // Takes the m_46468_ value modulo 24000; 13000 up to, but not including, 23000 counts as
        // night, so 37500 gives 13500 and is night.
        long time = actor.m_9236_().m_46468_() % 24_000L;
        return time >= 13_000L && time < 23_000L;
    }

    @Override public boolean m_8036_() {
        return actor.m_9236_() instanceof ServerLevel && night() && NpcAiHooks.canScavenge(actor)
                && Lod.band(actor) == Lod.Band.FULL;
    }

    /**
     * Continues on the same terms it started on, so dawn, lost scavenge permission or leaving the
     * FULL band ends it.
     */
    @Override public boolean m_8045_() { return m_8036_(); }

    @Override public void m_8041_() { actor.m_21573_().m_26573_(); shelter = null; }

    @Override public void m_8037_() {
        ServerLevel level = (ServerLevel) actor.m_9236_();
        long now = level.m_46467_();
        if (shelter == null && now >= searchAt && Budget.container(level)) {
            // Advances even when nothing is found, so a failed scan waits 100 ticks; no scan runs
            // while a shelter is held.
            searchAt = now + 100L;
            // Scans a 13x13 grid at 4-block spacing, at most once every 100 ticks.
            BlockPos home = actor.m_20183_();
            double best = Double.POSITIVE_INFINITY;
            for (int dx = -24; dx <= 24; dx += 4) for (int dz = -24; dz <= 24; dz += 4) {
                BlockPos pos = home.m_7918_(dx, 0, dz);
                // A spot qualifies when it is loaded, fails m_45527_, has empty collision at it
                // and above, and has a block below passing m_60838_. Offsets keep dy at 0, so only
                // the mob's current height is tried.
                if (!level.m_46749_(pos) || level.m_45527_(pos)
                        || !level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                        || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                        || !level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) continue;
                double distance = pos.m_123331_(home);
                if (distance >= best) continue;
                best = distance;
                shelter = pos;
            }
        }
        // A held shelter that becomes unloaded or passes m_45527_ idles the tick but isn't
        // dropped, so no new search runs until stop.
        if (shelter == null || !level.m_46749_(shelter) || level.m_45527_(shelter)) return;
        // A squared distance under 4 means within 2 blocks; otherwise a path request goes out at
        // most every 20 ticks, and only when Budget.path allows.
        if (actor.m_20275_(shelter.m_123341_() + 0.5, shelter.m_123342_(), shelter.m_123343_() + 0.5) < 4.0) {
            actor.m_21573_().m_26573_();
        } else if (repath-- <= 0 && Budget.path(level)) {
            repath = 20;
            actor.m_21573_().m_26519_(shelter.m_123341_() + 0.5, shelter.m_123342_(), shelter.m_123343_() + 0.5, 0.85);
        }
    }
}
