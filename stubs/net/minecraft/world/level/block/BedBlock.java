// Stand-in for Minecraft's BedBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    /**
     * No block entity, though Minecraft's bed carries one.
     */
    public BedBlock() { super(true, false, null); }
}
