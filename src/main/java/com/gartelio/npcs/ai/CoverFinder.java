/*
 * Picks a cover spot for a mob by sampling points around it, keeping standable, unreserved points
 * hidden from at least one threat, scoring them and reserving the lowest-scoring one through
 * PointPicker. Each result, null included, is cached per mob for under 60 ticks while the threat
 * and doctrine signature is unchanged and the mob stays near where it searched. A cache hit must
 * still win a fresh reservation. A new search only runs in the FULL Lod band when the level's
 * cover budget allows, and its time is recorded in NpcPerf.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcPerf;
import com.gartelio.npcs.api.ai.Doctrine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses standable ground that is hidden from at least one threat while staying close to the doctrine's
 * preferred range.  Returns null when no such spot can be reserved.
 */
public final class CoverFinder {

    private CoverFinder() {
    }

    public static Vec3 find(Mob actor, List<? extends LivingEntity> threats, List<? extends LivingEntity> allies,
            Doctrine doctrine) {
        if (threats == null || threats.isEmpty() || doctrine == null || Lod.band(actor) != Lod.Band.FULL) return null;
        long now = actor.m_9236_().m_46467_();
        int signature = signature(threats, doctrine);
        Entry cached = CACHE.get(actor);
        // Besides matching the signature, the entry must be younger than 60 ticks and not from a
        // later tick. The squared-distance limit of 16 lets the mob move up to 4 blocks from where
        // it searched.
        if (cached != null && now >= cached.tick && now - cached.tick < 60L && cached.signature == signature
                && cached.position.m_123331_(actor.m_20183_()) <= 16.0D) {
            // A cached null means the last search found nothing, so no new search runs until the
            // entry expires.
            if (cached.destination == null) return null;
            BlockPos cachedPos = BlockPos.m_274446_(cached.destination);
            // If the cached spot can no longer be reserved, control falls through to a full
            // search.
            if (PointPicker.reserve(actor, cachedPos, 70)) return cached.destination;
        }
        // A refused budget returns without touching the cache, so the next call tries again.
        if (!Budget.cover((ServerLevel) actor.m_9236_())) return null;
        long started = System.nanoTime();
        List<Candidate> candidates = new ArrayList<>();
        // Radii 3, 5, 7 and 9 with 16 angles 22.5 degrees apart give 64 samples.
        for (int radius = 3; radius <= 9; radius += 2) for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8.0D;
            BlockPos raw = BlockPos.m_274561_(actor.m_20185_() + Math.cos(angle) * radius, actor.m_20186_(), actor.m_20189_() + Math.sin(angle) * radius);
            BlockPos pos = standableNearby(actor, raw);
            if (pos == null || !PointPicker.available(actor, pos)) continue;
            Vec3 point = Vec3.m_82539_(pos);
            // Visibility is tested at the height of the actor's eyes, not its feet.
            Vec3 eye = point.m_82520_(0.0D, actor.m_20192_(), 0.0D);
            int exposed = 0; int hidden = 0; double range = 0.0D;
            // Dead threats and threats in another level count as neither exposed nor hidden and
            // add nothing to the range term.
            for (LivingEntity threat : threats) if (threat != null && threat.m_6084_() && threat.m_9236_() == actor.m_9236_()) {
                if (Exposure.visible(threat, eye)) exposed++; else hidden++;
                range += Math.abs(point.m_82554_(threat.m_20182_()) - doctrine.preferredRange());
            }
            // Points that every counted threat can see are dropped.
            if (hidden == 0) continue;
            double crowding = 0.0D;
            // Each living ally other than the actor within 3 blocks (squared distance under 9)
            // adds 20.
            if (allies != null) for (LivingEntity ally : allies) if (ally != actor && ally.m_6084_() && ally.m_20238_(point) < 9.0D) crowding += 20.0D;
            // Lower is better. For one exposed threat, a total range deviation of 3, a point 5
            // blocks away and one close ally, the score is 100 + 6 + 2.5 + 20 = 128.5, so exposure
            // outweighs the other terms.
            candidates.add(new Candidate(pos, exposed * 100.0D + range * 2.0D + point.m_82554_(actor.m_20182_()) * 0.5D + crowding));
        }
        candidates.sort(Comparator.comparingDouble(Candidate::score));
        Vec3 result = null;
        // Candidates are tried in score order, and the first that can be reserved for 70 ticks
        // wins.
        for (Candidate candidate : candidates) if (PointPicker.reserve(actor, candidate.pos(), 70)) {
            result = Vec3.m_82539_(candidate.pos());
            break;
        }
        CACHE.put(actor, new Entry(now, actor.m_20183_(), signature, result));
        NpcPerf.record("AI cover search", System.nanoTime() - started);
        return result;
    }

    /**
     * Tries the sampled height first, then one block up, then one block down.
     */
    private static BlockPos standableNearby(Mob actor, BlockPos base) {
        for (int vertical : new int[]{0, 1, -1}) { BlockPos pos = base.m_6630_(vertical); if (PointPicker.standable(actor, pos)) return pos; }
        return null;
    }

    /**
     * The value changes when the doctrine, the identity or order of the threats, or any threat's
     * block position changes. Null threats are skipped.
     */
    private static int signature(List<? extends LivingEntity> threats, Doctrine doctrine) {
        int value = doctrine.hashCode();
        for (LivingEntity threat : threats) if (threat != null) {
            value = 31 * value + threat.m_20148_().hashCode();
            value = 31 * value + threat.m_20183_().hashCode();
        }
        return value;
    }

    private record Candidate(BlockPos pos, double score) { }
    private record Entry(long tick, BlockPos position, int signature, Vec3 destination) { }
    private static final WeakHashMap<Mob, Entry> CACHE = new WeakHashMap<>();
}
