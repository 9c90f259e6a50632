// Stand-in for Minecraft's BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockState {
    private final Block block;
    private final Map<String, Object> properties;

    public BlockState(Block block, Map<String, Object> properties) {
        this.block = block;
        this.properties = Map.copyOf(properties);
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    /**
     * Only plain air counts here; the game's air check is also true for cave air and void air.
     */
    public boolean m_60795_() { return block == Blocks.f_50016_; }
    public boolean m_155947_() { return block.hasEntity(); }
    /**
     * The shape is only full or empty, chosen by the block's collides check, where the game gives
     * each block its real shape.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return new VoxelShape(!block.collides(this)); }
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return block.fullCube(); }
    public boolean m_204336_(TagKey<Block> tag) { return TagFiles.contains(tag, block); }

    public Object get(String property) { return properties.get(property); }

    public BlockState with(String property, Object value) {
        Map<String, Object> copy = new HashMap<>(properties);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.properties.equals(properties);
    }
    @Override public int hashCode() { return block.hashCode() * 31 + properties.hashCode(); }
    @Override public String toString() { return block + (properties.isEmpty() ? "" : properties.toString()); }

    /** Block tags as the game loads them: data/<ns>/tags/blocks/<path>.json on the classpath, "values" of block ids. */
    private static final class TagFiles {
        private static final Map<ResourceLocation, Set<String>> LOADED = new HashMap<>();

        static boolean contains(TagKey<Block> tag, Block block) {
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
            return key != null && LOADED.computeIfAbsent(tag.f_203868_(), TagFiles::load).contains(key.toString());
        }

        private static Set<String> load(ResourceLocation id) {
            Set<String> ids = new HashSet<>();
            String path = "data/" + id.m_135827_() + "/tags/blocks/" + id.m_135815_() + ".json";
            try {
                Enumeration<URL> files = BlockState.class.getClassLoader().getResources(path);
                while (files.hasMoreElements()) try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // Each value is taken as a plain block id, so a '#' tag reference, which the
                    // game expands, never matches here.
                    for (JsonElement value : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values"))
                        ids.add(value.getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return ids;
        }
    }
}
