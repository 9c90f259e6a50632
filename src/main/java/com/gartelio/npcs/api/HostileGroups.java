/*
 * Maps each 512 by 512 square of a world to one of eight fixed gang names through a pure hash of
 * the world seed and the square's indices, and also names one cult.
 */
package com.gartelio.npcs.api;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Fixed public organised-conflict namespace. */
public final class HostileGroups {
    public static final List<String> GANGS = List.of(
            "Rust Dogs", "Lantern Boys", "Crowbar Saints", "Red Tape",
            "Gutter Kings", "Static", "Tin Men", "Black Pine");
    public static final String CULT = "The Hollow";
    public static final int TERRITORY = 512;

    private HostileGroups() {
    }

    /** Stateless hash: identical world seed and coordinate always identify one territorial owner. */
    public static String gang(long worldSeed, int x, int z) {
        // floorDiv rounds toward negative infinity, so x from 0 to 511 gives tile 0 while x = -1
        // gives tile -1 rather than 0, keeping every tile the same width.
        long tx = Math.floorDiv(x, TERRITORY);
        long tz = Math.floorDiv(z, TERRITORY);
        long hash = worldSeed ^ (tx * -7046029254386353131L) ^ (tz * -4417276706812531889L);
        hash ^= hash >>> 31;
        hash *= -4658895280553007687L;
        hash ^= hash >>> 29;
        // floorMod keeps the index between 0 and 7 even when the mixed hash is negative, which a
        // plain % would not.
        return GANGS.get((int) Math.floorMod(hash, (long) GANGS.size()));
    }

    public static String gang(ServerLevel level, BlockPos pos) {
        // Passes the level's m_7328_ value as the seed and the position's m_123341_ and m_123343_
        // values as x and z.
        return gang(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
    }
}
