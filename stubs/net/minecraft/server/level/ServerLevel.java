// Stand-in for Minecraft's ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos spawn = new BlockPos(0, GROUND + 1, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
    }

    public MinecraftServer m_7654_() { return server; }
    public MinecraftServer getServer() { return m_7654_(); }
    @Override public RecipeManager m_7465_() { return server.m_129894_(); }
    public long m_7328_() { return seed; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public BlockPos m_220360_() { return spawn; }
    public void m_8615_(long time) { dayTime = time; }

    public ServerChunkCache m_7726_() { return chunkSource; }
    public ServerChunkCache getChunkSource() { return m_7726_(); }
    /**
     * Makes a new LevelChunk object on every call, so nothing kept on one is seen through the
     * next; Minecraft's ServerLevel returns the chunk it already holds.
     */
    public LevelChunk m_6325_(int x, int z) { return new LevelChunk(this, x, z); }

    /** The spawn chunks stay loaded too. */
    @Override protected boolean chunkLoaded(int chunkX, int chunkZ) {
        return super.chunkLoaded(chunkX, chunkZ) || Math.abs((spawn.m_123341_() >> 4) - chunkX) <= VIEW_DISTANCE
                && Math.abs((spawn.m_123343_() >> 4) - chunkZ) <= VIEW_DISTANCE;
    }

    /**
     * Builds a new list on each call, so adding to or removing from it changes nothing;
     * Minecraft's ServerLevel hands back its own live player list.
     */
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity m_8791_(UUID id) {
        if (id == null) return null;
        for (Entity entity : entities) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    /** A player entering the level: it joins like any entity; the join event cannot turn a player away. */
    public void m_8834_(ServerPlayer player) {
        player.setLevel(this);
        entities.add(player);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
    }
}
