// Stand-in for TaCZ's ModernKineticGunItem: the one item all guns are, told apart by NBT (tacz:modern_kinetic_gun).
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;

import net.minecraft.world.item.Item;

public class ModernKineticGunItem extends Item implements IGun {
    public ModernKineticGunItem() { super(1, 0); }
}
