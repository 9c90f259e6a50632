// Stand-in for Minecraft's BuiltInRegistries: only what the mod calls. ITEM reads Forge's item registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = ForgeRegistries.ITEMS::getValue;
}
