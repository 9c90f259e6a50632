/*
 * Bundles what a dialogue provider sees: the server player, the NPC, the trigger of the beat, and
 * an encounter and task id that may be null.
 */
package com.gartelio.npcs.api.dialogue;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public record DialogueContext(ServerPlayer player,
                              LivingEntity npc,
                              DialogueTrigger trigger,
                              @Nullable UUID encounterId,
                              @Nullable UUID taskId) {
}
