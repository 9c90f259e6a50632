/*
 * Keeps two combat facts per mob in a weak map: a burst counter that only grows and a reload
 * deadline compared against m_46467_ of the mob's level. Entries are created on first write, and
 * reads for a mob with no entry return zero or false without creating one.
 */
package com.gartelio.npcs.ai;

import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;

/** Weak per-mob combat facts: burst count and reload deadline. */
public final class AiFireState {
    private static final class State {
        int bursts;
        long reloadUntil;
    }

    private static final WeakHashMap<Mob, State> STATES = new WeakHashMap<>();

    private AiFireState() {}

    public static void burst(Mob mob) {
        STATES.computeIfAbsent(mob, ignored -> new State()).bursts++;
    }

    public static void reload(Mob mob, long until) {
        STATES.computeIfAbsent(mob, ignored -> new State()).reloadUntil = until;
    }

    public static int bursts(Mob mob) {
        State state = STATES.get(mob);
        return state == null ? 0 : state.bursts;
    }

    public static boolean reloading(Mob mob) {
        State state = STATES.get(mob);
        return state != null && mob.m_9236_().m_46467_() < state.reloadUntil;
    }
}
