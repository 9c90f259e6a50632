// Stand-in for Minecraft's number tags (ByteTag .. DoubleTag) in one class: only what the mod calls.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    final byte id; final Number value;
    NumericTag(int id, Number value) { this.id = (byte) id; this.value = value; }
    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
    @Override public String toString() {
        switch (id) {
            case 1: return value + "b"; case 2: return value + "s"; case 4: return value + "L";
            case 5: return value + "f"; case 6: return value + "d"; default: return value.toString();
        }
    }
}
