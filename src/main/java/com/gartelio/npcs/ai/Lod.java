/*
 * Classes a mob by squared distance to the nearest player in its server level, and any other level
 * gives FAR. For example, 64 blocks is 4096, which is FULL. At 100 blocks, 10000 is at most 16384,
 * so it is BASIC. With no players the distance is infinite, giving FAR.
 */
package com.gartelio.npcs.ai;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Distance bands by squared distance to the nearest player. */
public final class Lod {

    public enum Band { FULL, BASIC, FAR }

    private Lod() {
    }

    public static Band band(Mob npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return Band.FAR;
        double nearest = level.m_6907_().stream()
                .mapToDouble(player -> player.m_20280_(npc)).min().orElse(Double.POSITIVE_INFINITY);
        return nearest <= 64.0D * 64.0D ? Band.FULL : nearest <= 128.0D * 128.0D ? Band.BASIC : Band.FAR;
    }
}
