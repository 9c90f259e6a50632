// Stand-in for Minecraft's NearestAttackableTargetGoal: pick the nearest attackable entity of a class within
// follow range (seen, if required) and keep it as the mob's target while it stays valid.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    private final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;
    private LivingEntity target, targetMob;
    private int unseenTicks;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    private double followDistance() { return mob.getAttributeValue(Attributes.f_22277_); }

    /**
     * Minecraft shrinks this range for invisible or sneaking candidates, never below 2 blocks;
     * this stub does not.
     */
    private boolean valid(LivingEntity candidate) {
        return candidate != mob && candidate.m_6084_() && candidate.canBeSeenAsEnemy()
                && (selector == null || selector.test(candidate))
                && mob.m_20280_(candidate) <= followDistance() * followDistance()
                && (!mustSee || mob.m_21574_().m_148306_(candidate));
    }

    @Override public boolean m_8036_() {
        // Minecraft halves the interval first, so 10 becomes 5; this stub rolls on the full value.
        if (randomInterval > 0 && mob.m_217043_().m_188503_(randomInterval) != 0) return false;
        double range = followDistance();
        target = mob.m_9236_().m_6443_(targetType, mob.m_20191_().m_82377_(range, 4.0D, range), this::valid).stream()
                .min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return target != null;
    }

    @Override public boolean m_8045_() {
        LivingEntity current = mob.m_5448_() != null ? mob.m_5448_() : targetMob;
        if (current == null || !current.m_6084_() || !current.canBeSeenAsEnemy()) return false;
        if (mob.m_20280_(current) > followDistance() * followDistance()) return false;
        // Minecraft gives up after 30 unseen ticks; this stub gives up after 60.
        if (mustSee) {
            if (mob.m_21574_().m_148306_(current)) unseenTicks = 0;
            else if (++unseenTicks > 60) return false;
        }
        mob.m_6710_(current);
        return true;
    }

    @Override public void m_8056_() { mob.m_6710_(target); targetMob = target; unseenTicks = 0; }
    @Override public void m_8041_() { mob.m_6710_(null); targetMob = null; }
}
