/*
 * Gives eligible mobs a movement goal that walks to the nearest unclaimed loot-table container in
 * range, waits beside it, then moves one or two of its stacks into the mob's pack. A join-event
 * handler attaches the goal once per mob. The search picks a target and records a claim in a
 * static map keyed by dimension and position, and stopping releases that claim if this mob owns
 * it. One untouched check gates the search, every continue check and the final take, so a
 * container that is emptied, flagged, near players or near infected entities is dropped at any
 * stage.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;
import com.gartelio.npcs.NpcPerf;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Scavenging runs server-side only and takes from containers that still carry
// their loot table, claiming each target so two actors don't race for it.
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class ScavengeGoal extends Goal {
    /**
     * Shared by every instance across all levels. A claim blocks other actors only until its until
     * time. An expired entry stays in the map until it is overwritten, released by its owner, or
     * cleared on server stop.
     */
    private static final Map<GlobalPos, Claim> CLAIMS = new HashMap<>();

    private final Mob actor;
    private BlockPos target;
    /**
     * Level time before which no new search runs, so a failed or finished search isn't repeated
     * every tick.
     */
    private long nextAttempt;
    /**
     * Deadline for the current visit; the goal stops continuing once level time reaches it.
     */
    private long searchUntil;
    /**
     * Ticks left before the next path request while approaching.
     */
    private int repath;

    private ScavengeGoal(Mob actor) {
        this.actor = actor;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Skips client levels and mobs NpcAiHooks rejects. Scanning the existing goals first keeps
        // repeated joins from stacking duplicate goals.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob actor)
                || !NpcAiHooks.canScavenge(actor)) return;
        for (var goal : actor.f_21345_.m_148105_())
            if (goal.m_26015_() instanceof ScavengeGoal) return;
        actor.f_21345_.m_25352_(1, new ScavengeGoal(actor));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { CLAIMS.clear(); }

    /**
     * Requires a server level, the global switch, per-actor permission, room in the pack and the
     * FULL Lod band. It is also checked on every continue, so a pack filled elsewhere ends the
     * visit.
     */
    private boolean eligible() {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !NpcAiHooks.scavengingEnabled()
                || !NpcAiHooks.canScavenge(actor) || Pack.items(actor).size() >= NpcAiHooks.packLimit())
            return false;
        return Lod.band(actor) == Lod.Band.FULL;
    }

    @Override public boolean m_8036_() {
        // Returns false until nextAttempt, then times the search into NpcPerf. A hit reschedules
        // after scavengeInterval plus 0–599 ticks; a miss retries after 200–299 ticks, e.g. a miss
        // at time 1000 with a roll of 40 retries at 1240.
        if (!eligible() || actor.m_9236_().m_46467_() < nextAttempt) return false;
        long started = System.nanoTime();
        try { target = find(); } finally { NpcPerf.record("scavenge search", System.nanoTime() - started); }
        nextAttempt = actor.m_9236_().m_46467_() + (target == null
                ? 200 + actor.m_217043_().m_188503_(100) : NpcAiHooks.scavengeInterval()
                + actor.m_217043_().m_188503_(600));
        return target != null;
    }

    @Override public boolean m_8045_() {
        // Also fails once another actor's live claim covers the target, or once the LootTable
        // entry is gone after a take.
        return target != null && eligible() && actor.m_9236_().m_46467_() < searchUntil
                && untouched((ServerLevel) actor.m_9236_(), target);
    }

    @Override public void m_8056_() {
        // Allows 500 ticks for the whole visit; the claim made in find lasts 520, so it outlives
        // the visit.
        searchUntil = actor.m_9236_().m_46467_() + 500L;
        repath = 0;
    }

    @Override public void m_8041_() {
        if (target != null) {
            // Releases the claim only when this actor holds it, so stopping never frees a target
            // that another actor has since claimed.
            GlobalPos key = GlobalPos.m_122643_(actor.m_9236_().m_46472_(), target);
            Claim claim = CLAIMS.get(key);
            if (claim != null && claim.actor().equals(actor.m_20148_())) CLAIMS.remove(key);
        }
        target = null;
        actor.m_21573_().m_26573_();
    }

    @Override public void m_8037_() {
        if (target == null || !(actor.m_9236_() instanceof ServerLevel level)) return;
        // A squared distance below 9 means within 3 blocks of the block centre. There the deadline
        // is pulled in to at most 100 ticks ahead, and the take fires 2 ticks before it, ahead of
        // the continue check timing out. For example, arriving at 1000 with searchUntil 1400 caps
        // the deadline to 1100 and takes at 1098.
        if (actor.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5) < 9.0) {
            actor.m_21573_().m_26573_();
            actor.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            if (searchUntil - level.m_46467_() > 100L)
                searchUntil = level.m_46467_() + 100L;
            if (level.m_46467_() >= searchUntil - 2L) {
                take(level, target);
                // Stopping here releases the claim and nulls target, so the next continue check
                // fails.
                m_8041_();
            }
        } else if (repath-- <= 0 && Budget.path(level)) {
            // Re-path at most once a second while approaching the container.
            repath = 20;
            actor.m_21573_().m_26519_(target.m_123341_() + 0.5,
                    target.m_123342_(), target.m_123343_() + 0.5, 0.9);
        }
    }

    /**
     * Scans each chunk overlapping the square of scavengeRadius around the mob; e.g. radius 16 at
     * x=5 covers chunk columns (5-16)>>4=-1 through 21>>4=1. Chunks for which m_7131_ gives null
     * are skipped. The cheap squared-distance tests run before untouched, so only nearer
     * candidates pay for it. A refused Budget.container gate counts as a miss.
     */
    private BlockPos find() {
        ServerLevel level = (ServerLevel) actor.m_9236_();
        if (!Budget.container(level)) return null;
        int radius = NpcAiHooks.scavengeRadius();
        BlockPos origin = actor.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int cx = (origin.m_123341_() - radius) >> 4; cx <= (origin.m_123341_() + radius) >> 4; cx++)
            for (int cz = (origin.m_123343_() - radius) >> 4; cz <= (origin.m_123343_() + radius) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity block : chunk.m_62954_().values()) {
                    if (!(block instanceof RandomizableContainerBlockEntity)) continue;
                    BlockPos pos = block.m_58899_();
                    double distance = pos.m_123331_(origin);
                    if (distance >= bestDistance || distance > radius * radius
                            || !untouched(level, pos)) continue;
                    best = pos;
                    bestDistance = distance;
                }
            }
        if (best != null)
            CLAIMS.put(GlobalPos.m_122643_(level.m_46472_(), best), new Claim(actor.m_20148_(), level.m_46467_() + 520L));
        return best;
    }

    private boolean untouched(ServerLevel level, BlockPos pos) {
        // Rejects unless the block and the one above are loaded, the block entity's m_187482_ tag
        // still holds LootTable, and the GartelioNpcNoScavenge flag is unset. Another actor's
        // claim blocks only while unexpired; this actor's own claim passes.
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_())) return false;
        BlockEntity block = level.m_7702_(pos);
        if (!(block instanceof RandomizableContainerBlockEntity container)
                || !block.m_187482_().m_128441_("LootTable")
                || block.getPersistentData().m_128471_("GartelioNpcNoScavenge")) return false;
        GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos);
        Claim claim = CLAIMS.get(key);
        if (claim != null && !claim.actor().equals(actor.m_20148_())
                && claim.until() > level.m_46467_()) return false;
        // Leave containers alone near players or their respawn points.
        if (level.m_6907_().stream().anyMatch(player ->
                player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < 16.0
                        || player.m_8961_() != null
                        && player.m_8961_().m_123331_(pos) < 256.0)) {
            return false;
        }
        // Also rejects within 16 blocks (squared 256) of the position from m_220360_, and whenever
        // an entity that NpcAiHooks.infected accepts is inside the block's box grown by 6.
        if (level.m_220360_().m_123331_(pos) < 256.0) return false;
        return level.m_6443_(LivingEntity.class, new AABB(pos).m_82400_(6.0),
                NpcAiHooks::infected).isEmpty();
    }

    private void take(ServerLevel level, BlockPos pos) {
        // Rechecks untouched because things may change during the wait. Block events with values 1
        // and 0 bracket the take.
        if (!untouched(level, pos)
                || !(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container)) return;
        level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, 1);
        level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.4F, 1.0F);
        // Reading a slot fills the container from its loot table first.
        container.m_8020_(0);
        // Takes one or two stacks, capped by the room left in the pack; a full pack makes this
        // zero or less and the loop takes nothing. Slots are walked from a random start with
        // wraparound, so with 27 slots and a start of 25 the order is 25, 26, 0, 1…, and empty
        // slots don't count.
        int remaining = Math.min(1 + actor.m_217043_().m_188503_(2), NpcAiHooks.packLimit() - Pack.items(actor).size());
        int first = actor.m_217043_().m_188503_(container.m_6643_());
        for (int n = 0; n < container.m_6643_() && remaining > 0; n++) {
            int slot = (first + n) % container.m_6643_();
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) continue;
            Pack.add(actor, stack.m_41777_());
            // The slot is emptied right after its contents go to Pack; m_6596_ then runs once
            // after the loop.
            container.m_6836_(slot, ItemStack.f_41583_);
            remaining--;
        }
        container.m_6596_();
        level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, 0);
    }

    /**
     * Owner UUID plus the level time at which the claim lapses.
     */
    private record Claim(UUID actor, long until) {}
}
