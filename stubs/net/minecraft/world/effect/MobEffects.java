// Stand-in for Minecraft's MobEffects: only what the mod calls.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect("speed");
    public static final MobEffect POISON = new MobEffect("poison");
    public static final MobEffect WEAKNESS = new MobEffect("weakness");
}
