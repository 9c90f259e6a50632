// Stand-in for TaCZ's ModItems: its items (the host registers them as tacz:modern_kinetic_gun, tacz:attachment, tacz:ammo).
package com.tacz.guns.init;

import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.world.item.Item;

public class ModItems {
    /**
     * Plain fields here; TaCZ holds RegistryObjects.
     */
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = new ModernKineticGunItem();
    public static final AttachmentItem ATTACHMENT = new AttachmentItem();
    /** One ammo item; its AmmoId tag names the calibre. */
    public static final Item AMMO = new Item();
}
