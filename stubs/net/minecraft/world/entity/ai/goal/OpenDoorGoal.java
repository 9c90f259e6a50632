// Stand-in for Minecraft's OpenDoorGoal: a mob walking its path into a door opens it, and closes it once through.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    protected BlockPos f_25190_ = new BlockPos(0, 0, 0);
    private final boolean closeDoor;
    private boolean passed;
    private float doorOpenDirX, doorOpenDirZ;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; this.closeDoor = closeDoor; }

    @Override public boolean m_8036_() {
        if (!(mob.m_21573_() instanceof GroundPathNavigation nav) || !nav.canOpenDoors() || nav.m_26571_()) return false;
        Vec3 to = nav.targetPos().m_82546_(mob.m_20182_());
        double length = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        if (length < 1.0E-4) return false;
        // Minecraft searches only after the mob bumps into something, scans the path's nodes and
        // takes only wooden doors; this stub probes 0 to 1.5 blocks straight ahead for any
        // DoorBlock.
        for (double ahead = 0.0; ahead <= 1.5; ahead += 0.5) {
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + to.f_82479_ / length * ahead, mob.m_20186_(), mob.m_20189_() + to.f_82481_ / length * ahead);
            if (mob.m_9236_().m_8055_(pos).m_60734_() instanceof DoorBlock) {
                f_25190_ = mob.m_9236_().m_8055_(pos.m_7918_(0, -1, 0)).m_60734_() instanceof DoorBlock ? pos.m_7918_(0, -1, 0) : pos;
                return true;
            }
        }
        return false;
    }
    @Override public boolean m_8045_() { return closeDoor && forgetTime > 0 && !passed; }
    @Override public void m_8056_() {
        passed = false;
        doorOpenDirX = (float) (f_25190_.m_123341_() + 0.5 - mob.m_20185_());
        doorOpenDirZ = (float) (f_25190_.m_123343_() + 0.5 - mob.m_20189_());
        forgetTime = 20;
        setOpen(true);
    }
    @Override public void m_8041_() { setOpen(false); }
    @Override public void m_8037_() {
        forgetTime--;
        double dot = (f_25190_.m_123341_() + 0.5 - mob.m_20185_()) * doorOpenDirX + (f_25190_.m_123343_() + 0.5 - mob.m_20189_()) * doorOpenDirZ;
        if (dot < 0.0) passed = true;
    }

    private void setOpen(boolean open) {
        BlockState state = mob.m_9236_().m_8055_(f_25190_);
        if (state.m_60734_() instanceof DoorBlock door) door.m_153165_(mob, mob.m_9236_(), state, f_25190_, open);
    }
}
