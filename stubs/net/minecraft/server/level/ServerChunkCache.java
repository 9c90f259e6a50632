// Stand-in for Minecraft's ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk if it is loaded, else null; never loads one. */
    public LevelChunk m_7131_(int x, int z) {
        // A fresh chunk each call.
        return level.m_46805_(new BlockPos(x << 4, 0, z << 4)) ? level.m_6325_(x, z) : null;
    }
    public LevelChunk getChunkNow(int x, int z) { return m_7131_(x, z); }
}
