// Stand-in for Minecraft's SoundSource: only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Minecraft's ordinals differ.
     */
    BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
