// Stand-in for Minecraft's Inventory: only what the mod calls. Slots 0-35 items (0-8 hotbar), 36-39 armor, 40 offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public final Player player;
    public int selected;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    private List<ItemStack> listFor(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int indexIn(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int m_6643_() { return 41; }
    public ItemStack m_8020_(int slot) { return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : listFor(slot).get(indexIn(slot)); }
    public ItemStack getItem(int slot) { return m_8020_(slot); }
    public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) listFor(slot).set(indexIn(slot), stack); }
    public ItemStack m_36056_() { return items.get(selected); }
    public void m_6596_() { timesChanged++; }
    public void setChanged() { m_6596_(); }

    /** Moves as much of the stack as fits into the main slots (the stack shrinks); true if anything moved. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            // Minecraft tops up the selected hotbar slot and the offhand before scanning; this
            // stub scans slots 0 to 35 only.
            for (int slot = 0; slot < 36 && !stack.m_41619_(); slot++) {
                ItemStack existing = items.get(slot);
                if (pass == 0 && !existing.m_41619_() && AbstractContainerMenu.sameItemSameTags(existing, stack) && existing.m_41613_() < existing.m_41741_()) {
                    int moved = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                } else if (pass == 1 && existing.m_41619_()) {
                    items.set(slot, stack.m_41620_(stack.m_41741_()));
                }
            }
        }
        if (stack.m_41613_() != before) m_6596_();
        // Minecraft empties the rest of the stack for a creative player and reports true; this
        // stub does not.
        return stack.m_41613_() < before;
    }

    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }
}
