// Stand-in for Minecraft's InteractionHand: only what the mod calls.
package net.minecraft.world;

/**
 * Minecraft also has OFF_HAND; this stub has only MAIN_HAND.
 */
public enum InteractionHand { MAIN_HAND }
