package com.gartelio.npcs.api.dialogue;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * A scripted beat. The provider sees the full context and may return a page or
 * nothing.
 */
public record DialogueDefinition(ResourceLocation id,
                                 Set<DialogueTrigger> triggers,
                                 int priority,
                                 Function<DialogueContext, Optional<DialoguePage>> provider) {
}
