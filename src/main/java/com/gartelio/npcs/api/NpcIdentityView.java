package com.gartelio.npcs.api;

import java.util.UUID;

/** Immutable read-only view of an NPC's identity. */
public record NpcIdentityView(int entityId, UUID uuid, String name, String role,
                              String faction, boolean interactive) {
}
