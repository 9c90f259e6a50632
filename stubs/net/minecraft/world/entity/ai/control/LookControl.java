// Stand-in for Minecraft's LookControl: the mob turns its head (its facing here) toward the wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private boolean looking;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_24960_(Entity entity, float maxYRot, float maxXRot) { m_24946_(entity.m_20185_(), entity.m_146892_().f_82480_, entity.m_20189_()); }
    public void m_24946_(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; looking = true; }

    public void tick() {
        if (!looking) return;
        looking = false;
        double dx = wantedX - mob.m_20185_(), dy = wantedY - mob.m_146892_().f_82480_, dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Turns at once, ignoring the speed limits, and sets the body's yaw where Minecraft turns
        // only the head.
        mob.setRot((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F, (float) -(Math.atan2(dy, horizontal) * 180.0D / Math.PI));
    }
}
