/*
 * One line of NPC speech with its selectable options, plus constants capping option count and line
 * length.
 */
package com.gartelio.npcs.api.dialogue;

import java.util.List;

import net.minecraft.network.chat.Component;

public record DialoguePage(Component line, List<DialogueOption> options) {
    public static final int MAX_OPTIONS = 4;
    public static final int MAX_LINE = 300;
}
