package com.gartelio.npcs.api.ai;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A resident's day: up to eight activities plus a night duty. If {@link #night()}
 * is SLEEP, {@link #bed()} must be set. The activity list is copied immutably.
 */
public record Routine(UUID baseId,
                      List<Activity> activities,
                      NightDuty night,
                      @Nullable BlockPos bed,
                      BlockPos shelter,
                      BlockPos defensePost) {
    /**
     * Rejects an empty or over-eight activity list and any missing required position, so consumers
     * need no null checks beyond the bed.
     */
    public Routine {
        if (baseId == null || activities == null || activities.isEmpty()
                || activities.size() > 8 || night == null || shelter == null || defensePost == null
                || (night == NightDuty.SLEEP && bed == null)) {
            throw new IllegalArgumentException("Invalid NPC routine");
        }
        // Copying here keeps later changes to the caller's list from reaching the routine;
        // List.copyOf also rejects null elements.
        activities = List.copyOf(activities);
    }
}
