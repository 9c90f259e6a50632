/*
 * Tests line of sight with a block-collider ray cast from an observer's eyes that ignores fluids.
 * Whatever the ray hits, any result other than a block hit counts as visible. count reports how
 * many living threats in the actor's level can see the actor's eyes. It caches that number per mob
 * for under 10 ticks, keyed on an order-sensitive signature of threat identities and block
 * positions.
 */
package com.gartelio.npcs.ai;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Line-of-sight checks from threats, with a short per-actor cache of how many threats can see the actor.
 */
public final class Exposure {

    private Exposure() {
    }

    public static boolean visible(LivingEntity observer, Vec3 to) {
        return observer.m_9236_().m_45547_(new ClipContext(observer.m_146892_(), to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, observer)).m_6662_() != HitResult.Type.BLOCK;
    }

    public static int count(Mob actor, List<? extends LivingEntity> threats) {
        int signature = 1;
        for (LivingEntity threat : threats) {
            signature = 31 * signature + threat.m_20148_().hashCode();
            signature = 31 * signature + threat.m_20183_().hashCode();
        }
        long now = actor.m_9236_().m_46467_();
        Entry cached = CACHE.get(actor);
        // A cached count is reused only if it is under 10 ticks old, not from a later tick, and
        // the signature matches.
        if (cached != null && now >= cached.tick && now - cached.tick < 10L && cached.signature == signature) return cached.count;
        int result = 0;
        for (LivingEntity threat : threats) if (threat.m_6084_() && threat.m_9236_() == actor.m_9236_()
                && visible(threat, actor.m_146892_())) result++;
        CACHE.put(actor, new Entry(now, signature, result));
        return result;
    }

    private record Entry(long tick, int signature, int count) { }
    private static final WeakHashMap<Mob, Entry> CACHE = new WeakHashMap<>();
}
