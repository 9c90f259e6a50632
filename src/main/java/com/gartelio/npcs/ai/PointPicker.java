/*
 * Tracks per-level reservations of positions as a map from position to owner UUID and expiry tick.
 * standable needs empty collision at the position and the block above it, non-empty collision
 * below, and a walkable path type from NpcHazards. available also needs no unexpired reservation
 * held by another actor. reserve further needs no other living mob in the spot. It then replaces
 * any earlier reservation by the same actor. pick reserves the nearest acceptable candidate, and
 * release drops everything an actor holds.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcHazards;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;

/**
 * Short-lived per-level reservations of standable positions, so that NPCs do not pick the same spot.
 * Each actor holds at most one reservation at a time.
 */
public final class PointPicker {

    private record Reservation(UUID actor, long expires) { }
    /**
     * Levels are weak keys, so a level's map goes away once the level is no longer referenced.
     */
    private static final WeakHashMap<ServerLevel, Map<BlockPos, Reservation>> RESERVED = new WeakHashMap<>();

    private PointPicker() {
    }

    public static boolean standable(Mob actor, BlockPos pos) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !level.m_46749_(pos)) return false;
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()
                && NpcHazards.pathType(level, pos, actor, BlockPathTypes.WALKABLE) == BlockPathTypes.WALKABLE;
    }

    public static boolean available(Mob actor, BlockPos pos) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !standable(actor, pos)) return false;
        Reservation reservation = RESERVED.computeIfAbsent(level, ignored -> new HashMap<>()).get(pos);
        // A reservation expiring at or before the current tick counts as free, and the actor's own
        // reservation counts as available, so reserving it again refreshes it.
        return reservation == null || reservation.expires <= level.m_46467_()
                || reservation.actor.equals(actor.m_20148_());
    }

    public static boolean reserve(Mob actor, BlockPos pos, int ticks) {
        // Zero or negative durations are refused.
        if (!(actor.m_9236_() instanceof ServerLevel level) || ticks < 1 || !available(actor, pos)) return false;
        // The box is one block widened by 0.4 on x and z, so another living mob standing there
        // blocks the reservation even when the map has no entry for the spot.
        if (!level.m_6443_(Mob.class, new AABB(pos).m_82377_(0.4D, 0.0D, 0.4D),
                other -> other != actor && other.m_6084_()).isEmpty()) return false;
        Map<BlockPos, Reservation> reservations = RESERVED.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.m_46467_();
        // Expired entries and all of this actor's entries are pruned here, which keeps each actor
        // to one reservation.
        reservations.entrySet().removeIf(entry -> entry.getValue().expires <= now
                || entry.getValue().actor.equals(actor.m_20148_()));
        // An immutable copy is stored, so a mutable position passed in cannot change the key
        // later.
        reservations.put(pos.m_7949_(), new Reservation(actor.m_20148_(), now + ticks));
        return true;
    }

    public static Optional<BlockPos> pick(Mob actor, List<BlockPos> candidates, int ticks) {
        // Candidates are ordered by squared distance to the actor. Because the stream is lazy,
        // reserve runs only until the first success, so at most one spot is claimed.
        return candidates.stream().filter(candidate -> candidate != null && available(actor, candidate))
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_123331_(actor.m_20183_())))
                .filter(candidate -> reserve(actor, candidate, ticks)).findFirst();
    }

    public static void release(Mob actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level)) return;
        Map<BlockPos, Reservation> reservations = RESERVED.get(level);
        if (reservations != null)
            reservations.entrySet().removeIf(entry -> entry.getValue().actor.equals(actor.m_20148_()));
    }
}
