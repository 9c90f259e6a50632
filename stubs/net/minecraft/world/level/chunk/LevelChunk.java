// Stand-in for Minecraft's LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A 16x16 column of the level; it holds nothing itself and reads the level's blocks. */
public class LevelChunk {
    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /**
     * A fresh copy each call, unlike the game's live map.
     */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        level.blockEntities().forEach((pos, entity) -> {
            if (pos.m_123341_() >> 4 == x && pos.m_123343_() >> 4 == z) inChunk.put(pos, entity);
        });
        return inChunk;
    }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return m_62954_(); }
}
