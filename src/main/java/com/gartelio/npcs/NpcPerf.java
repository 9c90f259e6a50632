/*
 * Collects timing statistics for named NPC routines and a rolling per-tick sum of the time they
 * take. Callers pass a duration to record, which updates that routine's totals and adds to the
 * current tick's sum. At the end of every server tick, the sum is stored in a ring buffer of the
 * last 1200 ticks and cleared. report formats both sets of figures, and a server stop clears
 * everything through reset.
 */
package com.gartelio.npcs;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Timing statistics for NPC routines and per-tick AI totals. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class NpcPerf {
    /**
     * Per routine: [0] run count, [1] total nanoseconds, [2] largest single run. LinkedHashMap
     * keeps report lines in first-seen order.
     */
    private static final Map<String, long[]> TOTALS = new LinkedHashMap<>();
    /**
     * Ring buffer of per-tick totals; cursor is the next slot to write and count is how many slots
     * are filled, capped at 1200.
     */
    private static final long[] TICKS = new long[1200];
    private static int cursor, count;
    private static long thisTick;

    private NpcPerf() {
    }

    public static void record(String routine, long nanos) {
        long[] totals = TOTALS.computeIfAbsent(routine, key -> new long[3]);
        totals[0]++;
        totals[1] += nanos;
        totals[2] = Math.max(totals[2], nanos);
        // Routines whose name starts with "AI budget denied" still get totals but are left out of
        // the per-tick sum.
        if (!routine.startsWith("AI budget denied")) thisTick += nanos;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase closes a tick, so each tick is stored once.
        if (event.phase != TickEvent.Phase.END) return;
        TICKS[cursor] = thisTick;
        cursor = (cursor + 1) % TICKS.length;
        count = Math.min(count + 1, TICKS.length);
        thisTick = 0;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        reset();
    }

    static String report() {
        if (TOTALS.isEmpty()) return "No NPC routines have run yet.";
        StringBuilder text = new StringBuilder();
        // The average is total / runs in microseconds; for example 3 runs totalling 4500 ns print
        // "avg 1.5 us".
        TOTALS.forEach((routine, totals) -> text.append(routine).append(": ").append(totals[0])
                .append(" runs, avg ").append(String.format(Locale.ROOT, "%.1f",
                        totals[1] / 1000.0 / totals[0])).append(" us, max ")
                .append(String.format(Locale.ROOT, "%.1f", totals[2] / 1000.0)).append(" us\n"));
        if (count > 0) {
            long sum = 0, max = 0;
            // Reading slots 0 to count-1 covers exactly the written ones, because writes start at
            // slot 0 and fill upward until the buffer wraps, after which count stays at 1200.
            for (int i = 0; i < count; i++) { sum += TICKS[i]; max = Math.max(max, TICKS[i]); }
            text.append("AI instrumented total, last ").append(count).append(" ticks: avg ")
                    .append(String.format(Locale.ROOT, "%.3f", sum / 1_000_000.0 / count))
                    .append(" ms/tick, max ").append(String.format(Locale.ROOT, "%.3f", max / 1_000_000.0)).append(" ms");
        }
        return text.toString().trim();
    }

    /**
     * Routines never recorded report zero runs.
     */
    static long runs(String routine) {
        long[] totals = TOTALS.get(routine); return totals == null ? 0 : totals[0];
    }

    static void reset() {
        TOTALS.clear(); Arrays.fill(TICKS, 0); count = 0; cursor = 0; thisTick = 0;
    }
}
