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
    private final List<ItemStack> tradeContainer = new ArrayList<>(Collections.nCopies(3, ItemStack.f_41583_));
    private MerchantOffer activeOffer;
    private MerchantOffers shownOffers = new MerchantOffers();
    private int selectionHint;

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(containerId);
        this.trader = trader;
        m_38897_(new TradeSlot(0));
        m_38897_(new TradeSlot(1));
        m_38897_(new ResultSlot());
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory.items, i));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory.items, i));
    }

    private class TradeSlot extends Slot {
        TradeSlot(int slot) { super(tradeContainer, slot); }
        @Override public void m_6654_() { updateSellItem(); }
    }

    private class ResultSlot extends Slot {
        ResultSlot() { super(tradeContainer, 2); }
        @Override public boolean m_5857_(ItemStack stack) { return false; }
        @Override public void m_6654_() { updateSellItem(); }
        @Override public void m_142406_(Player player, ItemStack stack) {
            MerchantOffer offer = activeOffer;
            if (offer == null) return;
            ItemStack a = tradeContainer.get(0), b = tradeContainer.get(1);
            if (offer.take(a, b) || offer.take(b, a)) {
                trader.m_6996_(offer);
                tradeContainer.set(0, a.m_41619_() ? ItemStack.f_41583_ : a);
                tradeContainer.set(1, b.m_41619_() ? ItemStack.f_41583_ : b);
                updateSellItem();
            }
            trader.m_6621_(trader.m_7809_() + offer.getXp());
        }
    }

    private void updateSellItem() {
        ItemStack a = tradeContainer.get(0).m_41619_() ? tradeContainer.get(1) : tradeContainer.get(0);
        ItemStack b = tradeContainer.get(0).m_41619_() ? ItemStack.f_41583_ : tradeContainer.get(1);
        if (a.m_41619_()) { tradeContainer.set(2, ItemStack.f_41583_); return; }
        MerchantOffers offers = trader.m_6616_();
        if (!offers.isEmpty()) {
            MerchantOffer offer = offers.getRecipeFor(a, b, selectionHint);
            if (offer == null || offer.isOutOfStock()) { activeOffer = offer; offer = offers.getRecipeFor(b, a, selectionHint); }
            if (offer != null && !offer.isOutOfStock()) { activeOffer = offer; tradeContainer.set(2, offer.m_45368_().m_41777_()); }
            else tradeContainer.set(2, ItemStack.f_41583_);
        }
        trader.m_7713_(tradeContainer.get(2));
    }

    /** What the client shows: the offers the server last sent. */
    public MerchantOffers getOffers() { return shownOffers; }
    public void setOffers(MerchantOffers offers) { shownOffers = offers; }

    /** Choosing offer n on the trade screen, as the select-trade packet does: hint, then fill the payment slots. */
    public void setSelectionHint(int hint) { selectionHint = hint; updateSellItem(); }
    public void tryMoveItems(int index) {
        MerchantOffers offers = trader.m_6616_();
        if (index < 0 || offers.size() <= index) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = tradeContainer.get(slot);
            if (!paid.m_41619_()) {
                if (!m_38903_(paid, 3, 39, true)) return;
                tradeContainer.set(slot, paid.m_41619_() ? ItemStack.f_41583_ : paid);
            }
        }
        if (tradeContainer.get(0).m_41619_() && tradeContainer.get(1).m_41619_()) {
            moveFromInventoryToPaymentSlot(0, offers.get(index).m_45358_());
            moveFromInventoryToPaymentSlot(1, offers.get(index).m_45364_());
        }
        updateSellItem();
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemStack cost) {
        if (cost.m_41619_()) return;
        for (int i = 3; i < 39; i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            if (stack.m_41619_() || !sameItemSameTags(cost, stack)) continue;
            ItemStack current = tradeContainer.get(paymentSlot);
            int have = current.m_41619_() ? 0 : current.m_41613_();
            int count = Math.min(cost.m_41741_() - have, stack.m_41613_());
            ItemStack payment = stack.m_41620_(count);
            payment.m_41769_(have);
            tradeContainer.set(paymentSlot, payment);
            if (have + count >= cost.m_41741_()) break;
        }
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
        if (index == 2) {
            if (!m_38903_(stack, 3, 39, true)) return ItemStack.f_41583_;
            slot.m_40234_(stack, original);
        } else if (index >= 3 && index < 30) {
            if (!m_38903_(stack, 30, 39, false)) return ItemStack.f_41583_;
        } else if (index >= 30) {
            if (!m_38903_(stack, 3, 30, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 3, 39, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return original;
    }

    @Override public void m_6877_(Player player) {
        trader.m_7189_(null);
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = tradeContainer.get(slot);
            tradeContainer.set(slot, ItemStack.f_41583_);
            if (paid.m_41619_()) continue;
            if (player.m_6084_()) player.m_150109_().m_150079_(paid); else player.m_36176_(paid, false);
        }
        tradeContainer.set(2, ItemStack.f_41583_);
    }
}
