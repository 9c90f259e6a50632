// Stand-in for Minecraft's Player: only what the mod calls. Hands and armor live in the Inventory.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu f_36095_;
    private boolean creative, spectator;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
        inventoryMenu = new InventoryMenu(inventory, this);
        f_36095_ = inventoryMenu;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        m_21051_(Attributes.f_22281_).m_22100_(1.0D);
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public float m_20192_() { return 1.62F; }

    public boolean m_7500_() { return creative; }
    public boolean m_5833_() { return spectator; }
    public void setGameMode(boolean creative, boolean spectator) { this.creative = creative; this.spectator = spectator; }
    @Override public boolean canBeSeenAsEnemy() { return !creative && !spectator; }
    /**
     * Minecraft still lets damage that bypasses invulnerability, like the void, hurt these
     * players; this stub blocks all of it.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return !creative && !spectator && super.m_6469_(source, amount); }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    public boolean addItem(ItemStack stack) { return inventory.m_36054_(stack); }

    /** Throws the stack out in front of the player as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean throwRandomly) {
        if (stack.m_41619_()) return null;
        // Minecraft adds a 40-tick pickup delay and a throw velocity chosen by the flag; this stub
        // ignores the flag.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_146892_().f_82480_ - 0.3, m_20189_(), stack.m_41777_());
        stack.m_41774_(stack.m_41613_());
        m_9236_().m_7967_(item);
        return item;
    }
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return m_36176_(stack, throwRandomly); }

    public abstract void m_5661_(Component message, boolean actionBar);
    public abstract void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch);

    @Override protected void dropEquipment(List<ItemEntity> drops, boolean recentlyHit) {
        // Minecraft skips this under keepInventory and first destroys vanishing-cursed items; this
        // stub drops every stack.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) drops.add(drop(stack));
            inventory.m_6836_(slot, ItemStack.f_41583_);
        }
    }
    /** A dead player stays in the level until it respawns. */
    @Override protected void onDeathRemoval() {}
}
