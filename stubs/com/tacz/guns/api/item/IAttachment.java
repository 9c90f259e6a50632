// Stand-in for TaCZ's IAttachment: an attachment item; its id lives in the stack's NBT.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    static IAttachment getIAttachmentOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IAttachment a ? a : null;
    }

    default ResourceLocation getAttachmentId(ItemStack attachment) {
        return ResourceLocation.m_135820_(attachment.m_41784_().m_128461_("AttachmentId"));
    }
}
