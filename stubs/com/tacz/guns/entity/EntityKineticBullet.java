// Stand-in for TaCZ's EntityKineticBullet (tacz:bullet): flies instantly along the look line and hurts the first living entity it meets.
package com.tacz.guns.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    /** Registered by the host as tacz:bullet. */
    public static final EntityType<EntityKineticBullet> TYPE = new EntityType<>(EntityKineticBullet::new);

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** Fires from the shooter's eyes at pitch/yaw (degrees); blocks stop the bullet. Returns the entity hit, or null. */
    public static LivingEntity fire(LivingEntity shooter, float pitch, float yaw, double range, float damage) {
        Level level = shooter.m_9236_();
        Vec3 from = shooter.m_146892_();
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        Vec3 to = new Vec3(from.f_82479_ + Math.sin(y) * Math.cos(p) * range, from.f_82480_ - Math.sin(p) * range,
                from.f_82481_ + Math.cos(y) * Math.cos(p) * range);
        to = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).m_82450_();
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(1.0D),
                e -> e != shooter && e.m_6084_())) {
            double t = enter(e.m_20191_(), from, to);
            if (t < best) {
                best = t;
                hit = e;
            }
        }
        if (hit == null) return null;
        // Never added to the level, unlike TaCZ's bullet entity; it only names the shooter in the
        // damage source.
        EntityKineticBullet bullet = new EntityKineticBullet(TYPE, level);
        bullet.m_5602_(shooter);
        bullet.setPos(from.f_82479_, from.f_82480_, from.f_82481_);
        hit.m_6469_(new DamageSource("bullet", bullet, shooter), damage);
        return hit;
    }

    /** Fraction of the segment from..to where it enters the box, or MAX_VALUE if it misses. */
    private static double enter(AABB box, Vec3 from, Vec3 to) {
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_}, max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double lo = 0, hi = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (o[i] < min[i] || o[i] > max[i]) return Double.MAX_VALUE;
                continue;
            }
            double a = (min[i] - o[i]) / d[i], b = (max[i] - o[i]) / d[i];
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
            if (lo > hi) return Double.MAX_VALUE;
        }
        return lo;
    }
}
