// Stand-in for Minecraft's IntArrayTag and LongArrayTag in one class: only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ArrayTag implements Tag {
    final int[] ints; final long[] longs;
    ArrayTag(int[] ints) { this.ints = ints; this.longs = null; }
    ArrayTag(long[] longs) { this.ints = null; this.longs = longs; }
    @Override public byte m_7060_() { return (byte) (ints != null ? 11 : 12); }
    @Override public Tag m_6426_() { return ints != null ? new ArrayTag(ints.clone()) : new ArrayTag(longs.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && Arrays.equals(t.ints, ints) && Arrays.equals(t.longs, longs); }
    @Override public int hashCode() { return ints != null ? Arrays.hashCode(ints) : Arrays.hashCode(longs); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(ints != null ? "[I;" : "[L;");
        int n = ints != null ? ints.length : longs.length;
        for (int i = 0; i < n; i++) { if (i > 0) b.append(','); b.append(ints != null ? String.valueOf(ints[i]) : longs[i] + "L"); }
        return b.append(']').toString();
    }
}
