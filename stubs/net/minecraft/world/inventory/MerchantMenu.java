// Stand-in for Minecraft's MerchantMenu: only what the mod calls, plus the trade selection the console uses.
// Slots 0-1 payment, 2 result, 3-29 main inventory, 30-38 hotbar.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    /** The stacks behind slots 0-2: first payment, second payment, result. */
    private final List<ItemStack> trade = new ArrayList<>(Collections.nCopies(3, ItemStack.f_41583_));
    private MerchantOffers shownOffers = new MerchantOffers();
    /** The offer chosen on the trade screen, as an index into the trader's offers; -1 before any. */
    private int chosen = -1;

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(containerId);
        this.trader = trader;
        m_38897_(new Slot(trade, 0));
        m_38897_(new Slot(trade, 1));
        m_38897_(new Slot(trade, 2) {
            /** Taking the result pays for the chosen offer and tells the trader. */
            @Override public void m_142406_(Player player, ItemStack stack) {
                MerchantOffer offer = paidOffer();
                if (offer == null || !offer.take(trade.get(0), trade.get(1))) return;
                trader.m_6996_(offer);
                showResult();
            }
        });
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory.items, i));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory.items, i));
    }

    /** The chosen offer while it is in stock and the payment slots cover it; otherwise null. */
    private MerchantOffer paidOffer() {
        MerchantOffers offers = trader.m_6616_();
        if (chosen < 0 || chosen >= offers.size()) return null;
        MerchantOffer offer = offers.get(chosen);
        return !offer.isOutOfStock() && offer.satisfiedBy(trade.get(0), trade.get(1)) ? offer : null;
    }

    /** The result slot shows a copy of what the paid offer gives, or nothing. */
    private void showResult() {
        MerchantOffer offer = paidOffer();
        trade.set(2, offer == null ? ItemStack.f_41583_ : offer.m_45368_().m_41777_());
    }

    /** What the client shows: the offers the server last sent. */
    public MerchantOffers getOffers() { return shownOffers; }
    public void setOffers(MerchantOffers offers) { shownOffers = offers; }

    /** Choosing offer n on the trade screen, as the select-trade packet does: choose it, then fill the payment slots. */
    public void setSelectionHint(int index) { chosen = index; showResult(); }
    public void tryMoveItems(int index) {
        MerchantOffers offers = trader.m_6616_();
        if (index < 0 || index >= offers.size()) return;
        // What lies in the payment slots goes back to the inventory first; a slot that cannot be emptied stays as it is.
        for (int slot = 0; slot < 2; slot++) {
            m_38903_(trade.get(slot), 3, 39, true);
            if (trade.get(slot).m_41619_()) trade.set(slot, ItemStack.f_41583_);
        }
        if (trade.get(0).m_41619_() && trade.get(1).m_41619_()) {
            fillPayment(0, offers.get(index).m_45358_());
            fillPayment(1, offers.get(index).m_45364_());
        }
        showResult();
    }

    /** Gathers the cost's item (same tag) from the inventory into a payment slot, up to one full stack. */
    private void fillPayment(int slot, ItemStack cost) {
        if (cost.m_41619_()) return;
        ItemStack payment = ItemStack.f_41583_;
        for (int i = 3; i < 39 && payment.m_41613_() < cost.m_41741_(); i++) {
            ItemStack there = f_38839_.get(i).m_7993_();
            if (there.m_41619_() || !sameItemSameTags(cost, there)) continue;
            ItemStack taken = there.m_41620_(cost.m_41741_() - payment.m_41613_());
            if (payment.m_41619_()) payment = taken; else payment.m_41769_(taken.m_41613_());
        }
        trade.set(slot, payment);
    }

    /** Shift-click: a payment slot's stack goes back to the inventory; other slots are left as they are. */
    public ItemStack m_7648_(Player player, int index) {
        ItemStack stack = f_38839_.get(index).m_7993_();
        // Minecraft also moves the result, trading as often as the payment allows, and shifts
        // stacks between main inventory and hotbar; here those give empty.
        if (index > 1 || stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack moved = stack.m_41777_();
        m_38903_(stack, 3, 39, true);
        if (stack.m_41613_() == moved.m_41613_()) return ItemStack.f_41583_;
        if (stack.m_41619_()) trade.set(index, ItemStack.f_41583_);
        showResult();
        return moved;
    }

    /** Closing: the trader is free again and the payment goes back to the player (dropped when the player is dead). */
    @Override public void m_6877_(Player player) {
        trader.m_7189_(null);
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = trade.get(slot);
            trade.set(slot, ItemStack.f_41583_);
            if (paid.m_41619_()) continue;
            if (player.m_6084_()) player.m_150109_().m_150079_(paid); else player.m_36176_(paid, false);
        }
        trade.set(2, ItemStack.f_41583_);
    }
}
