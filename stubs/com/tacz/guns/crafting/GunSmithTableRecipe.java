// Stand-in for TaCZ's GunSmithTableRecipe: a gun smith table recipe and its output.
package com.tacz.guns.crafting;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

public class GunSmithTableRecipe implements Recipe<Inventory> {
    private final ItemStack output;

    /**
     * Output only; TaCZ's recipes also list their inputs.
     */
    public GunSmithTableRecipe(ItemStack output) { this.output = output; }

    public ItemStack getOutput() { return output; }
}
