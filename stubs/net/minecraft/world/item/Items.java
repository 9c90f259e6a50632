// Stand-in for Minecraft's Items: only what the mod calls.
package net.minecraft.world.item;

public class Items {
    public static final Item f_41852_ = new Item(); // air
    public static final Item f_42614_ = new Item(1, 0); // writable_book
    public static final Item f_42615_ = new Item(16, 0); // written_book
    public static final Item f_151059_ = new Item(1, 0); // spyglass
}
