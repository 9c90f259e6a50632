/*
 * Merchant menu that overrides only shift-clicks on slot 2, the trade result, and sends the bought
 * stack only to slots 3 to 38. Every other index goes to the inherited handler.
 */
package com.gartelio.npcs;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class SafeMerchantMenu extends MerchantMenu {
    private final NpcMerchant merchant;

    SafeMerchantMenu(int containerId, Inventory inventory, NpcMerchant merchant) {
        super(containerId, inventory, merchant);
        this.merchant = merchant;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index != 2) return super.m_7648_(player, index);

        Slot resultSlot = this.f_38839_.get(2);
        if (!resultSlot.m_6657_()) return ItemStack.f_41583_;

        ItemStack result = resultSlot.m_7993_();
        // The untouched copy keeps the count from before the move, and the final comparison uses
        // it to tell whether anything moved.
        ItemStack original = result.m_41777_();

        // Move the result only into the player inventory slots, never into the payment slots.
        if (!this.m_38903_(result, 3, 39, true)) return ItemStack.f_41583_;

        resultSlot.m_40234_(result, original);
        this.merchant.playTradeSound();

        if (result.m_41619_()) resultSlot.m_269060_(ItemStack.f_41583_);
        else resultSlot.m_6654_();

        // Returns empty when the count did not change, and otherwise returns the copy taken before
        // the move.
        if (result.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        resultSlot.m_142406_(player, result);
        return original;
    }
}
