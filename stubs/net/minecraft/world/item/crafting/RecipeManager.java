// Stand-in for Minecraft's RecipeManager: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    /** The recipes by id; the host adds the ones its mods bring. */
    public final Map<ResourceLocation, Recipe<?>> recipes = new HashMap<>();

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }
}
