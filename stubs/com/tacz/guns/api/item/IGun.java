// Stand-in for TaCZ's IGun: a gun item; the gun's id, ammo and fire mode live in the stack's NBT.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    default ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41784_();
        // Without GunId this gives null; TaCZ gives its empty gun id instead.
        return tag.m_128441_("GunId") ? ResourceLocation.m_135820_(tag.m_128461_("GunId")) : null;
    }

    default void setGunId(ItemStack gun, ResourceLocation id) { gun.m_41784_().m_128359_("GunId", id.toString()); }

    default int getCurrentAmmoCount(ItemStack gun) { return gun.m_41784_().m_128451_("GunCurrentAmmoCount"); }

    default void setCurrentAmmoCount(ItemStack gun, int count) { gun.m_41784_().m_128405_("GunCurrentAmmoCount", Math.max(0, count)); }

    default boolean hasBulletInBarrel(ItemStack gun) { return gun.m_41784_().m_128471_("HasBulletInBarrel"); }

    default void setBulletInBarrel(ItemStack gun, boolean bullet) { gun.m_41784_().m_128379_("HasBulletInBarrel", bullet); }

    default FireMode getFireMode(ItemStack gun) {
        CompoundTag tag = gun.m_41784_();
        return tag.m_128441_("GunFireMode") ? FireMode.valueOf(tag.m_128461_("GunFireMode")) : FireMode.UNKNOWN;
    }

    default void setFireMode(ItemStack gun, FireMode mode) { gun.m_41784_().m_128359_("GunFireMode", mode.name()); }
}
