// Stand-in for Minecraft's MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipes = new RecipeManager();
    private final Thread thread = Thread.currentThread();
    private int tickCount;

    /** A server with one level, the overworld, made on the calling thread, which becomes the server thread. */
    public MinecraftServer(long seed) {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, seed));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public PlayerList m_6846_() { return playerList; }
    public int m_129921_() { return tickCount; }
    public boolean m_18695_() { return Thread.currentThread() == thread; }
    public RecipeManager m_129894_() { return recipes; }

    /**
     * One tick: ServerTickEvent START; each entity ticks (a living one posts LivingTickEvent, then runs its target and
     * goal selectors and its navigation); PlayerTickEvent START and END for each player; ServerTickEvent END; then the
     * level clocks and the server tick count go up by one.
     */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        // No LevelTickEvent is posted, unlike Forge.
        for (ServerLevel level : m_129785_())
            for (Entity entity : List.copyOf(level.entities)) if (!entity.m_213877_()) entity.tick();
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (ServerLevel level : m_129785_()) level.tickTime();
        // Raised last, unlike Minecraft, which raises it before the levels tick, so mid-tick this
        // reads one lower.
        tickCount++;
    }
}
