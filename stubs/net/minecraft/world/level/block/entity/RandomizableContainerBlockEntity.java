// Stand-in for Minecraft's RandomizableContainerBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    private final ItemStack[] items;
    protected ResourceLocation lootTable;
    private Component name;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    public int m_6643_() { return items.length; }

    /** Reading or writing a slot first fills the container from its loot table, as in the game. */
    public ItemStack m_8020_(int slot) {
        unpackLootTable();
        return items[slot];
    }

    public void m_6836_(int slot, ItemStack stack) {
        unpackLootTable();
        // The game cuts a stack larger than the slot's limit down to that limit before storing it;
        // this stub stores the stack as given.
        items[slot] = stack;
        m_6596_();
    }

    public void m_58638_(Component name) { this.name = name; }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("CustomName")) name = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        java.util.Arrays.fill(items, ItemStack.f_41583_);
        lootTable = tag.m_128441_("LootTable") ? new ResourceLocation(tag.m_128461_("LootTable")) : null;
        if (lootTable != null) return;
        for (Tag entry : tag.m_128437_("Items", 10)) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.m_41712_(item);
        }
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (name != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(name));
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            return;
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag item = items[slot].m_41739_(new CompoundTag());
            item.m_128405_("Slot", slot);
            list.add(item);
        }
        tag.m_128365_("Items", list);
    }

    /**
     * Fills empty slots from the loot table file data/<ns>/loot_tables/<path>.json on the classpath (item entries,
     * constant or uniform rolls and set_count). Without such a file the table gives nothing, as an unknown table does.
     */
    private void unpackLootTable() {
        if (lootTable == null) return;
        ResourceLocation id = lootTable;
        lootTable = null;
        // Unlike the game, which unpacks only when the level has a server and seeds the draw from
        // the stored loot-table seed, this stub also unpacks with no level, using a fresh random
        // source.
        RandomSource random = level != null ? level.f_46441_ : RandomSource.m_216327_();
        String path = "data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json";
        List<ItemStack> loot = new ArrayList<>();
        try (InputStream in = RandomizableContainerBlockEntity.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return;
            JsonObject table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (table.has("pools")) for (JsonElement p : table.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<JsonObject> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) entries.add(e.getAsJsonObject());
                int totalWeight = entries.stream().mapToInt(e -> e.has("weight") ? e.get("weight").getAsInt() : 1).sum();
                for (int roll = number(pool.get("rolls"), random); roll > 0 && totalWeight > 0; roll--) {
                    int pick = random.m_188503_(totalWeight);
                    for (JsonObject entry : entries) {
                        pick -= entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                        if (pick >= 0) continue;
                        if ("minecraft:item".equals(entry.get("type").getAsString())) {
                            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString()));
                            int count = 1;
                            if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions"))
                                if ("minecraft:set_count".equals(f.getAsJsonObject().get("function").getAsString()))
                                    count = number(f.getAsJsonObject().get("count"), random);
                            ItemStack stack = new ItemStack(item, count);
                            if (!stack.m_41619_()) loot.add(stack);
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Integer> free = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) if (items[slot].m_41619_()) free.add(slot);
        for (int i = free.size() - 1; i > 0; i--) Collections.swap(free, i, random.m_188503_(i + 1));
        // Each loot stack goes whole into one shuffled free slot, and stacks beyond the free slots
        // are lost; the game's fill also splits stacks across spare empty slots.
        for (int i = 0; i < loot.size() && i < free.size(); i++) items[free.get(i)] = loot.get(i);
    }

    private static int number(JsonElement value, RandomSource random) {
        if (value == null) return 1;
        if (value.isJsonPrimitive()) return value.getAsInt();
        JsonObject range = value.getAsJsonObject();
        int min = range.get("min").getAsInt(), max = range.get("max").getAsInt();
        return min + random.m_188503_(max - min + 1);
    }
}
