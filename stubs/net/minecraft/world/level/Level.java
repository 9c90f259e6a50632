// Stand-in for Minecraft's Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A flat world: the blocks that were set, else stone below y 63, grass at 63 and air above. Chunks within
 * {@link #VIEW_DISTANCE} chunks of a player are loaded.
 */
public class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final int GROUND = 63, MIN_Y = -64, MAX_Y = 320, VIEW_DISTANCE = 10;

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final RecipeManager recipes = new RecipeManager();
    /** The entities in the level, players included, in the order they joined. */
    public final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime, dayTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public boolean m_5776_() { return f_46443_; }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return dayTime; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public RecipeManager m_7465_() { return recipes; }

    /** One tick of the level's clocks. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    // Blocks

    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        // Below MIN_Y this still reads stone and at or above MAX_Y it reads air, where the game
        // returns void air outside the build height.
        int y = pos.m_123342_();
        return (y < GROUND ? Blocks.f_50069_ : y == GROUND ? Blocks.f_50440_ : Blocks.f_50016_).m_49966_();
    }

    /**
     * The flags are ignored, so no neighbour or shape updates and no client sync follow, unlike
     * the game, which acts on them.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        blocks.put(pos, state);
        columnTops.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        if (old.m_60734_() != state.m_60734_()) blockEntities.remove(pos);
        if (!blockEntities.containsKey(pos)) {
            BlockEntity entity = state.m_60734_().newBlockEntity(pos, state);
            if (entity != null) {
                entity.m_142339_(this);
                blockEntities.put(pos, entity);
            }
        }
        return true;
    }

    /**
     * moving is ignored and the block always becomes air, where the game leaves the block of the
     * fluid that was there.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> blockEntities() { return Collections.unmodifiableMap(blockEntities); }

    /** Block events only animate blocks (a chest lid) on clients; the stand-in draws nothing. */
    public void m_7696_(BlockPos pos, Block block, int type, int data) { }

    /**
     * The heightmap type is ignored: every kind gives the Y just above the top non-air block.
     */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), height(pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** The Y just above the highest non-air block of the column. */
    private int height(int x, int z) {
        int top = Math.max(GROUND, columnTops.getOrDefault(column(x, z), MIN_Y));
        for (int y = top; y >= MIN_Y; y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        return MIN_Y;
    }

    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    /**
     * Any non-air block above pos hides the sky here, where the game compares the sky light at pos
     * with the maximum light level.
     */
    public boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= height(pos.m_123341_(), pos.m_123343_()); }

    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y && m_46805_(pos);
    }

    public boolean m_46805_(BlockPos pos) { return chunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    protected boolean chunkLoaded(int chunkX, int chunkZ) {
        for (Player player : m_6907_()) {
            BlockPos at = player.m_20183_();
            if (Math.abs((at.m_123341_() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((at.m_123343_() >> 4) - chunkZ) <= VIEW_DISTANCE)
                return true;
        }
        return false;
    }

    /** Walks the line in steps of 0.05 blocks and stops in the first block with a collision shape. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from, to = context.to;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        // The face comes from the ray's main axis, not the side it entered, and the hit point is
        // the sampled point, where the game traces collision shapes exactly.
        Direction face = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = new Vec3(from.f_82479_ + dx * i / steps, from.f_82480_ + dy * i / steps, from.f_82481_ + dz * i / steps);
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (pos.equals(last)) continue;
            last = pos;
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) return new BlockHitResult(at, face, pos, i == 0);
        }
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    // Entities

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0 ? Double.POSITIVE_INFINITY : distance * distance;
        for (Player player : m_6907_()) {
            if (player.m_5833_()) continue;
            double d = player.m_20280_(entity);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities))
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && predicate.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_6443_(type, box, predicate);
    }

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        // The players of a server level track every entity in it (see PacketDistributor.TRACKING_ENTITY).
        if (!f_46443_) for (Player player : m_6907_()) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        return true;
    }

    /** Called by the entity when it is removed: it leaves the level. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    // Sound

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The player argument is ignored, where the game leaves that player out, and the sound is
        // printed rather than sent.
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.m_205709_(sound), source, volume, pitch);
        if (!MinecraftForge.EVENT_BUS.post(event) && event.getSound() != null) printSound(event, x, y, z);
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_5594_(player, pos, sound, source, volume, pitch);
    }

    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtEntity event = new PlayLevelSoundEvent.AtEntity(entity, Holder.m_205709_(sound), source, volume, pitch);
        if (!MinecraftForge.EVENT_BUS.post(event) && event.getSound() != null)
            printSound(event, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    private static void printSound(PlayLevelSoundEvent event, double x, double y, double z) {
        System.out.println(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f volume %.2f",
                event.getSound().value().m_11660_(), x, y, z, event.getNewVolume()));
    }
}
