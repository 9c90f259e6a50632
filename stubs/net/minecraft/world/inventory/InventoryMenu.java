// Stand-in for Minecraft's InventoryMenu: only what the mod calls. Slots 0-26 main inventory, 27-35 hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(0);
        // Minecraft adds crafting and armor slots first.
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory.items, i));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory.items, i));
    }
}
