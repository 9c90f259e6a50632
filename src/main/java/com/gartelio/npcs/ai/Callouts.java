/*
 * Sends a mob's line, prefixed with the bracketed m_5446_ string, to each player whose squared
 * distance is below 28*28. Each mob may speak at most once per 200 time units; the -1000 default
 * lets its first line through.
 */
package com.gartelio.npcs.ai;

import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Rate-limited chat lines sent to nearby players. */
public final class Callouts {
    private static final WeakHashMap<Mob, Long> LAST = new WeakHashMap<>();
    private Callouts() {}

    public static void say(Mob mob, String line) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        if (now - LAST.getOrDefault(mob, -1000L) < 200L) return;
        LAST.put(mob, now);
        level.m_6907_().stream().filter(player -> player.m_20280_(mob) < 28 * 28)
                .forEach(player -> player.m_213846_(Component.m_237113_(
                        "[" + mob.m_5446_().getString() + "] " + line)));
    }
}
