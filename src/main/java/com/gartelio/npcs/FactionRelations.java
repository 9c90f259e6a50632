package com.gartelio.npcs;

import com.gartelio.npcs.api.NpcFactions;

/** Package bridge to the faction rivalry check. */
final class FactionRelations {
    private FactionRelations() {
    }

    /**
     * Exists so that package code can ask whether two factions are rivals through one local entry
     * point.
     */
    static boolean rivals(String first, String second) {
        return NpcFactions.rivals(first, second);
    }
}
