/*
 * One weighted NPC activity at a block position; the constructor rejects a null kind or position
 * and any weight outside 1 to 100.
 */
package com.gartelio.npcs.api.ai;

import net.minecraft.core.BlockPos;

public record Activity(Kind kind, BlockPos at, int weight) {
    public enum Kind { WORK, IDLE, SOCIAL, LOOKOUT, PATROL, EAT }

    public Activity {
        if (kind == null || at == null || weight < 1 || weight > 100) {
            throw new IllegalArgumentException("Invalid NPC activity");
        }
    }
}
