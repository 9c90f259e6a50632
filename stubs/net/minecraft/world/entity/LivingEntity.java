// Stand-in for Minecraft's LivingEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    /**
     * Never cleared in this stub, while Minecraft forgets the last hurting player when a 100-tick
     * timer runs out, which ends recentlyHit and its kill credit.
     */
    protected Player lastHurtByPlayer;
    private BlockPos sleepingPos;
    protected int xpReward, noActionTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22277_, Attributes.f_22279_, Attributes.f_22281_))
            attributes.put(attribute, new AttributeInstance(attribute));
        health = m_21233_();
    }

    @Override public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTime > 100)) lastHurtByMob = null;
        tickEffects();
        if (m_6084_()) aiStep();
    }

    protected void aiStep() {}

    private void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(effects.values())) {
            int period = 25 >> effect.m_19564_();
            if (effect.m_19544_() == MobEffects.POISON && (period == 0 || effect.m_19557_() % period == 0) && health > 1.0F)
                m_6469_(damageSources().magic(), 1.0F);
            if (!effect.tick()) effects.remove(effect.m_19544_(), effect);
        }
    }

    // Attributes and health
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }
    /**
     * An attribute the entity lacks reads as 0 here, while Minecraft's attribute map throws
     * IllegalArgumentException.
     */
    public double getAttributeValue(Attribute attribute) { AttributeInstance a = attributes.get(attribute); return a == null ? 0 : a.m_22135_(); }
    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public float m_21233_() { return (float) getAttributeValue(Attributes.f_22276_); }
    public float getMaxHealth() { return m_21233_(); }
    public void setHealth(float value) { health = Math.max(0F, Math.min(value, m_21233_())); }
    /**
     * Posts no LivingHealEvent, unlike Forge's heal.
     */
    public void m_5634_(float amount) { if (health > 0) setHealth(health + amount); }
    public void heal(float amount) { m_5634_(amount); }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }
    public boolean canBeSeenAsEnemy() { return true; }

    // Effects
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        // The new instance replaces the old one whole, with no Forge applicable or added events
        // and no weaker hidden effect kept, unlike Minecraft's update merge.
        if (old == null || effect.m_19564_() > old.m_19564_() || effect.m_19564_() == old.m_19564_() && effect.m_19557_() > old.m_19557_()) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return false;
    }
    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }
    public boolean removeEffect(MobEffect effect) { return effects.remove(effect) != null; }

    // Equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    /** Swinging is an animation only. */
    public void m_6674_(InteractionHand hand) {}

    // Sight and sleep
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || other.m_146892_().m_82554_(m_146892_()) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }
    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5802_(BlockPos bed) {
        sleepingPos = bed;
        setPos(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6875, bed.m_123343_() + 0.5);
        m_20124_(Pose.SLEEPING);
    }
    public void m_5796_() { sleepingPos = null; m_20124_(Pose.STANDING); }

    // Damage and death
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    /**
     * There is no LivingAttackEvent, invulnerability cooldown, armor or absorption here, so the
     * amount goes through the hurt and damage events straight into health.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().m_5776_() || !m_6084_()) return false;
        noActionTime = 0;
        if (m_5803_()) m_5796_();
        if (source.m_7639_() instanceof LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTime = f_19797_; }
        if (source.m_7639_() instanceof Player player) lastHurtByPlayer = player;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return true;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return true;
        setHealth(health - damage.getAmount());
        if (health <= 0) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        boolean recentlyHit = lastHurtByPlayer != null;
        List<ItemEntity> drops = new ArrayList<>();
        dropEquipment(drops, recentlyHit);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)))
            for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
        if (recentlyHit) MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, xpReward));
        // The entity is removed at once, while Minecraft waits out a 20-tick death animation, and
        // no loot-table drops or experience orbs are made.
        onDeathRemoval();
    }

    protected void onDeathRemoval() { m_142687_(RemovalReason.KILLED); }

    protected void dropEquipment(List<ItemEntity> drops, boolean recentlyHit) {}

    protected ItemEntity drop(ItemStack stack) {
        return new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 0.5, m_20189_(), stack);
    }
}
