// Stand-in for Minecraft's SoundEvents: only what the mod calls. The ids are the vanilla sounds these fields hold.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11749_ = of("block.chest.open");
    public static final SoundEvent f_11992_ = of("block.grass.step");
    public static final SoundEvent f_12019_ = of("entity.item.pickup");
    public static final Holder.Reference<SoundEvent> f_12212_ = new Holder.Reference<>(of("block.note_block.bell"));
    public static final SoundEvent f_12507_ = of("entity.villager.no");
    public static final SoundEvent f_12630_ = of("block.wood.break");

    private static SoundEvent of(String id) { return SoundEvent.m_262824_(new ResourceLocation(id)); }
}
