// Stand-in for Minecraft's InteractionResult: only what the mod calls.
package net.minecraft.world;

/**
 * Minecraft also has CONSUME and FAIL, among others.
 */
public enum InteractionResult { SUCCESS, PASS }
