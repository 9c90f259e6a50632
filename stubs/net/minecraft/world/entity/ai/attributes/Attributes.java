// Stand-in for Minecraft's Attributes: only what the mod calls, plus those every living entity carries.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D);
    /**
     * Minecraft's default follow range is 32.
     */
    public static final Attribute f_22277_ = new Attribute("generic.follow_range", 16.0D);
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.25D);
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage", 2.0D);
}
