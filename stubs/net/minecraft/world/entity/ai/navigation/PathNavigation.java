// Stand-in for Minecraft's PathNavigation: the path is a straight line to the target; each tick the mob
// walks speed x 0.2 blocks toward it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; }

    public boolean m_26519_(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }
    public boolean m_5624_(Entity entity, double speed) { return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); }
    public boolean m_26571_() { return target == null; }
    public void m_26573_() { target = null; }
    /** Where the current straight path ends, or null when idle. */
    public Vec3 targetPos() { return target; }

    public void tick() {
        if (target == null) { mob.setDeltaMovement(new Vec3(0, 0, 0)); return; }
        Vec3 from = mob.m_20182_(), delta = target.m_82546_(from);
        double distance = Math.sqrt(delta.m_82556_()), step = speed * 0.2D;
        Vec3 move = distance <= step ? delta : delta.m_82490_(step / distance);
        if (move.f_82479_ != 0 || move.f_82481_ != 0)
            mob.setRot((float) (Math.atan2(move.f_82481_, move.f_82479_) * 180.0D / Math.PI) - 90.0F, 0.0F);
        mob.setPos(from.f_82479_ + move.f_82479_, from.f_82480_ + move.f_82480_, from.f_82481_ + move.f_82481_);
        mob.setDeltaMovement(move);
        if (distance <= step) target = null;
    }
}
