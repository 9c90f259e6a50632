// Stand-in for Minecraft's Block: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    final boolean collides, fullCube;
    final BiFunction<BlockPos, BlockState, BlockEntity> entity;
    private final BlockState defaultState;

    /** collides: non-empty collision shape; fullCube: a full solid cube; entity: the block entity it carries, or null. */
    public Block(boolean collides, boolean fullCube, BiFunction<BlockPos, BlockState, BlockEntity> entity) {
        this(collides, fullCube, entity, Map.of());
    }

    protected Block(boolean collides, boolean fullCube, BiFunction<BlockPos, BlockState, BlockEntity> entity, Map<String, Object> properties) {
        this.collides = collides;
        this.fullCube = fullCube;
        this.entity = entity;
        this.defaultState = new BlockState(this, properties);
    }

    public BlockState m_49966_() { return defaultState; }

    /** Whether a state of this block has a collision shape. */
    public boolean collides(BlockState state) { return collides; }

    public boolean fullCube() { return fullCube; }

    public boolean hasEntity() { return entity != null; }

    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        // Prints the bare id; Minecraft's Block prints Block{id}.
        return id == null ? super.toString() : id.toString();
    }

    /** The block entity for a newly placed state, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity == null ? null : entity.apply(pos, state); }
}
