/*
 * Describes one order for an NPC within a host encounter: anchor, optional target, radius,
 * duration and priority. at builds one with no target and priority 0, and withTarget returns a
 * copy with only the target changed.
 */
package com.gartelio.npcs.api;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An order given to an NPC under a host encounter, bounded by an anchor, radius, duration and priority.
 */
public record ScenarioAssignment(
        ResourceLocation owner,
        UUID encounterId,
        ScenarioOrder order,
        GlobalPos anchor,
        @Nullable UUID target,
        int radius,
        long durationTicks,
        int priority
) {
    public static final int MAX_RADIUS = 32;
    /**
     * Seven times 24,000 ticks, which is 168,000 ticks.
     */
    public static final long MAX_DURATION = 7L * 24_000L;
    public static final int MAX_PRIORITY = 9;

    public static ScenarioAssignment at(
            ResourceLocation owner, UUID encounterId, ScenarioOrder order,
            GlobalPos anchor, int radius, long durationTicks) {
        // target starts null, so an order whose needsTarget is true still needs withTarget
        // afterwards.
        return new ScenarioAssignment(owner, encounterId, order, anchor, null, radius, durationTicks, 0);
    }

    public ScenarioAssignment withTarget(UUID newTarget) {
        return new ScenarioAssignment(
                owner, encounterId, order, anchor, newTarget, radius, durationTicks, priority);
    }

    @Nullable public UUID target() {
        return target;
    }
}
