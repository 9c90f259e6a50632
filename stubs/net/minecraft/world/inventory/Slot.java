// Stand-in for Minecraft's Slot: only what the mod calls. A slot is one index of a list of stacks.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final List<ItemStack> container;
    private final int slot;

    public Slot(List<ItemStack> container, int slot) { this.container = container; this.slot = slot; }

    public ItemStack m_7993_() { return container.get(slot); }
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    /**
     * Marking the slot changed does nothing here; Minecraft's Slot tells its container.
     */
    public void m_5852_(ItemStack stack) { container.set(slot, stack); m_6654_(); }
    public void m_269060_(ItemStack stack) { m_5852_(stack); }
    /** Tells the owning container that this slot changed. */
    public void m_6654_() {}
    public boolean m_5857_(ItemStack stack) { return true; }
    public int m_6641_() { return 64; }
    /** Shift-click crafting counts the moved items only for advancements, which are not kept here. */
    public void m_40234_(ItemStack moved, ItemStack original) {}
    public void m_142406_(Player player, ItemStack stack) { m_6654_(); }
}
