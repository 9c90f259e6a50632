// Stand-in for Minecraft's DoorBlock: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class DoorBlock extends Block {
    public static final String OPEN = "open";

    public DoorBlock() { super(true, false, null, Map.of(OPEN, false)); }

    /** An open door lets walkers and sight lines pass. */
    @Override public boolean collides(BlockState state) { return !m_52815_(state); }

    public boolean m_52815_(BlockState state) { return Boolean.TRUE.equals(state.get(OPEN)); }

    /** Opens or shuts the door at pos, and the other half above or below when the door is two blocks tall. */
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || m_52815_(state) == open) return;
        // No sound or game event, unlike Minecraft's door.
        level.m_7731_(pos, state.with(OPEN, open), 10);
        for (BlockPos half : new BlockPos[]{pos.m_7494_(), pos.m_7495_()}) {
            BlockState other = level.m_8055_(half);
            if (other.m_60713_(this)) level.m_7731_(half, other.with(OPEN, open), 10);
        }
    }
}
