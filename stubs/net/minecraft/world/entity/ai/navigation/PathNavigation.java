// Stand-in for Minecraft's PathNavigation: the path is a straight line to the target; each tick the mob
// walks speed x 0.2 blocks toward it on the ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; }

    /**
     * Always true here; Minecraft returns false when no path to the point can be built.
     */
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

    /** On foot: it steps up a one-block rise and falls down a drop; a higher block in the way ends the walk, as does
     *  standing under a target in the air. */
    public void tick() {
        if (target == null) { mob.setDeltaMovement(new Vec3(0, 0, 0)); return; }
        Vec3 from = mob.m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz), step = speed * 0.2D, part = distance <= step ? 1.0D : step / distance;
        double x = from.f_82479_ + dx * part, y = Math.floor(from.f_82480_), z = from.f_82481_ + dz * part;
        if (solid(x, y + 1, z)) { target = null; mob.setDeltaMovement(new Vec3(0, 0, 0)); return; }
        if (solid(x, y, z)) y++;
        else while (y > Level.MIN_Y && !solid(x, y - 1, z)) y--;
        if (dx != 0 || dz != 0) mob.setRot((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F, 0.0F);
        mob.setPos(x, y, z);
        mob.setDeltaMovement(new Vec3(x - from.f_82479_, y - from.f_82480_, z - from.f_82481_));
        if (distance <= step) target = null;
    }

    private boolean solid(double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        return !mob.m_9236_().m_8055_(pos).m_60812_(mob.m_9236_(), pos).m_83281_();
    }
}
