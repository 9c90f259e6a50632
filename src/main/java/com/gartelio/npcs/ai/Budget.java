/*
 * Caps the cover, path and container operations granted per level within one m_46467_ time value,
 * at 4, 6 and 2. The counters reset whenever that value changes, and each denial is recorded
 * through NpcPerf under its kind's name.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcPerf;

import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Per-level, per-tick counters for expensive AI work. */
public final class Budget {
    private static final int COVER = 4, PATH = 6, CONTAINER = 2;
    private static final class State { long tick = Long.MIN_VALUE; int cover, path, container; }
    private static final WeakHashMap<ServerLevel, State> STATES = new WeakHashMap<>();

    private Budget() {}

    private static boolean permit(ServerLevel level, int kind, int cap) {
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        long tick = level.m_46467_();
        if (state.tick != tick) {
            state.tick = tick; state.cover = state.path = state.container = 0;
        }
        // Denied requests still increment their counter. For example, the seventh path request in
        // one time value makes path 7, which is above 6, so it fails, and so does every later one
        // until the time changes.
        int used = switch (kind) {
            case 0 -> ++state.cover; case 1 -> ++state.path; default -> ++state.container;
        };
        if (used <= cap) return true;
        String metric = kind == 0 ? "cover" : kind == 1 ? "path" : "container";
        NpcPerf.record("AI budget denied " + metric, 0L);
        return false;
    }

    public static boolean cover(ServerLevel level) { return permit(level, 0, COVER); }
    public static boolean path(ServerLevel level) { return permit(level, 1, PATH); }
    public static boolean container(ServerLevel level) { return permit(level, 2, CONTAINER); }
}
