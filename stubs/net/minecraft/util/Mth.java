// Stand-in for Minecraft's Mth: only what the mod calls.
package net.minecraft.util;

public class Mth {
    public static int m_14107_(double value) { int i = (int) value; return value < i ? i - 1 : i; }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
}
