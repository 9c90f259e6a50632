// Stand-in for Minecraft's VoxelShape: a block's collision shape reduced to empty or full.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;
    public VoxelShape(boolean empty) { this.empty = empty; }
    public boolean m_83281_() { return empty; }
}
