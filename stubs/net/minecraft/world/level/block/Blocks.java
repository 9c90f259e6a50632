// Stand-in for Minecraft's Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class Blocks {
    public static final Block f_50016_ = new Block(false, false, null); // air
    public static final Block f_50069_ = new Block(true, true, null); // stone
    public static final Block f_50440_ = new Block(true, true, null); // grass_block
    public static final Block f_50493_ = new Block(true, true, null); // dirt
    public static final Block f_50546_ = new Block(true, true, null); // coarse_dirt
    public static final Block f_49992_ = new Block(true, true, null); // sand
    public static final Block f_49994_ = new Block(true, true, null); // gravel
    public static final Block f_50087_ = new Block(true, false, ChestBlockEntity::new); // chest
    public static final Block f_50154_ = new DoorBlock(); // oak_door
}
