// Stand-in for Minecraft's Mob: only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation;
    private final LookControl lookControl = new LookControl(this);
    private final Sensing sensing = new Sensing(this);
    private final RandomSource random = RandomSource.m_216327_();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new GroundPathNavigation(this, level);
        registerGoals();
    }

    protected void registerGoals() {}

    @Override public void tick() {
        if (m_9236_() != null && !m_9236_().m_5776_()) checkDespawn();
        if (!m_213877_()) super.tick();
    }

    /** Vanilla's rule: gone beyond 128 blocks from every player, or now and then beyond 32 after 600 idle ticks. */
    private void checkDespawn() {
        if (persistenceRequired) { noActionTime = 0; return; }
        MobSpawnEvent.AllowDespawn event = new MobSpawnEvent.AllowDespawn(this);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) { noActionTime = 0; return; }
        if (event.getResult() == Event.Result.ALLOW) { m_146870_(); return; }
        Player player = m_9236_().m_45930_(this, -1.0D);
        if (player == null) return;
        double distance = player.m_20280_(this);
        // Distances are fixed at 128 and 32 blocks and there is no removeWhenFarAway or peaceful
        // check, unlike Minecraft, where the distances come from the mob's category.
        if (distance > 128 * 128) m_146870_();
        else if (noActionTime > 600 && random.m_188503_(800) == 0 && distance > 32 * 32) m_146870_();
        else if (distance < 32 * 32) noActionTime = 0;
    }

    @Override protected void aiStep() {
        noActionTime++;
        if (noAi) return;
        // Sensing is never ticked and there is no move or jump control, unlike Minecraft's server
        // AI step.
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        lookControl.tick();
    }

    public PathNavigation m_21573_() { return navigation; }
    public LookControl m_21563_() { return lookControl; }
    public Sensing m_21574_() { return sensing; }
    public RandomSource m_217043_() { return random; }
    public int m_8132_() { return 40; }
    public boolean m_21525_() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void m_21530_() { persistenceRequired = true; }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (!MinecraftForge.EVENT_BUS.post(event)) target = event.getNewTarget();
    }

    public boolean m_7327_(Entity victim) {
        // Deals damage only, with no knockback, enchantment bonus or fire aspect as in Minecraft's
        // doHurtTarget.
        return victim.m_6469_(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.f_22281_));
    }

    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override protected void dropEquipment(List<ItemEntity> drops, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // There is no looting bonus, curse check or random durability for low-chance drops,
            // unlike Minecraft.
            if (!stack.m_41619_() && (recentlyHit || chance > 1.0F) && random.m_188501_() < chance) {
                drops.add(drop(stack));
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
}
