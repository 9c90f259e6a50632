// Stand-in for Minecraft's DefaultRandomPos: a random standable spot within range, away from or toward a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        return pick(mob, horizontal, vertical, mob.m_20185_() - awayFrom.f_82479_, mob.m_20189_() - awayFrom.f_82481_, Math.PI / 2);
    }

    public static Vec3 m_148412_(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double maxAngle) {
        return pick(mob, horizontal, vertical, towards.f_82479_ - mob.m_20185_(), towards.f_82481_ - mob.m_20189_(), maxAngle);
    }

    private static Vec3 pick(PathfinderMob mob, int horizontal, int vertical, double dx, double dz, double maxAngle) {
        RandomSource random = mob.m_217043_();
        double base = Math.atan2(dz, dx);
        // Minecraft scores all 10 tries by walk-target value and keeps the best; this stub returns
        // the first air-above-non-air spot it finds.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = base + (2 * random.m_188500_() - 1) * maxAngle;
            double distance = Math.sqrt(random.m_188500_()) * horizontal;
            int x = (int) Math.floor(mob.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(mob.m_20189_() + Math.sin(angle) * distance);
            for (int y = mob.m_146904_() + vertical; y >= mob.m_146904_() - vertical; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (mob.m_9236_().m_8055_(pos).m_60795_() && !mob.m_9236_().m_8055_(pos.m_7918_(0, -1, 0)).m_60795_())
                    return Vec3.m_82539_(pos);
            }
        }
        return null;
    }
}
