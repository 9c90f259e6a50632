// Stand-in for Minecraft's Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** The flat world has no leaves or fluids, so every type counts the highest non-air block. */
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
