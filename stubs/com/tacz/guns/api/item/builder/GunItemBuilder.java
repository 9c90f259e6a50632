// Stand-in for TaCZ's GunItemBuilder: makes a gun stack with its id, ammo and the pack's default fire mode.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GunItemBuilder {
    private ResourceLocation id;
    private int ammoCount;
    private boolean ammoInBarrel;

    public static GunItemBuilder create() { return new GunItemBuilder(); }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        this.ammoCount = count;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModItems.MODERN_KINETIC_GUN);
        ModItems.MODERN_KINETIC_GUN.setGunId(stack, id);
        ModItems.MODERN_KINETIC_GUN.setFireMode(stack, TimelessAPI.getCommonGunIndex(id)
                .map(i -> i.getGunData().getFireMode()).orElse(FireMode.UNKNOWN));
        ModItems.MODERN_KINETIC_GUN.setCurrentAmmoCount(stack, ammoCount);
        ModItems.MODERN_KINETIC_GUN.setBulletInBarrel(stack, ammoInBarrel);
        return stack;
    }
}
