// Stand-in for Minecraft's AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;

    protected AbstractContainerMenu(int containerId) { this.f_38840_ = containerId; }

    protected Slot m_38897_(Slot slot) { f_38839_.add(slot); return slot; }
    /** Sends slot changes to the client; client and server share these objects here, so nothing travels. */
    public void m_38946_() {}
    public void broadcastChanges() { m_38946_(); }
    /**
     * Minecraft returns the stack held on the cursor to the player, or drops it, when a menu
     * closes; this stub does nothing.
     */
    public void m_6877_(Player player) {}

    public static boolean sameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1)
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                int max = Math.min(slot.m_6641_(), stack.m_41741_());
                if (!there.m_41619_() && sameItemSameTags(stack, there) && there.m_41613_() < max) {
                    int count = Math.min(stack.m_41613_(), max - there.m_41613_());
                    there.m_41769_(count);
                    stack.m_41774_(count);
                    slot.m_6654_();
                    moved = true;
                }
            }
        if (!stack.m_41619_())
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_269060_(stack.m_41620_(slot.m_6641_()));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        return moved;
    }
}
