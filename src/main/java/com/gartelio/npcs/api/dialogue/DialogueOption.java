package com.gartelio.npcs.api.dialogue;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** One selectable response on a page. */
public record DialogueOption(String id, Component label, Consumer<DialogueContext> action) {
}
