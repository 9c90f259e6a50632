package com.gartelio.npcs.api;

/** Orders a scenario assignment can give. */
public enum ScenarioOrder {
    GUARD_AREA,
    DEFEND_ALLY,
    FOLLOW_PLAYER,
    WAIT,
    RETREAT,
    TRAVEL;

    /**
     * Only DEFEND_ALLY and FOLLOW_PLAYER act on a target entity.
     */
    public boolean needsTarget() {
        return this == DEFEND_ALLY || this == FOLLOW_PLAYER;
    }
}
