// Stand-in for Minecraft's FormattedCharSequence: one line of text as Font splits it.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
