package com.gartelio.npcs.api.task;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Immutable read-only view of a player's encounter task. */
public record TaskView(UUID instanceId, ResourceLocation taskId, UUID encounterId, UUID giverId,
                       TaskState state, long acceptedAt, long until, boolean definitionLoaded) {
}
