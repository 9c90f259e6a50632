// Stand-in for Minecraft's CompoundTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override public byte m_7060_() { return 10; }
    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public void m_128473_(String key) { tags.remove(key); }

    public void m_128405_(String key, int v) { tags.put(key, new NumericTag(3, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new NumericTag(4, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new NumericTag(6, v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new NumericTag(1, (byte) (v ? 1 : 0))); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128385_(String key, int[] v) { tags.put(key, new ArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new ArrayTag(v)); }
    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        m_128385_(key, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }
    /**
     * A double or float tag read as an int is truncated toward zero here, unlike Minecraft, which
     * floors it, so -1.5 gives -1 rather than -2.
     */
    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public double m_128459_(String key) { return number(key).doubleValue(); }
    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof ArrayTag a && a.ints != null ? a.ints : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof ArrayTag a && a.longs != null ? a.longs : new long[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.type == type)) return list;
        return new ListTag();
    }
    public boolean m_128403_(String key) { return tags.get(key) instanceof ArrayTag a && a.ints != null && a.ints.length == 4; }
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof ArrayTag a) || a.ints == null || a.ints.length != 4)
            throw new IllegalArgumentException("'" + key + "' is not a UUID (four ints): " + tags.get(key));
        int[] i = a.ints;
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }
    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag(); tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_())); return copy;
    }

    // Official names, called by NpcTasks and NpcServices.
    public boolean contains(String key) { return m_128441_(key); }
    public boolean isEmpty() { return m_128456_(); }
    public Tag put(String key, Tag tag) { return m_128365_(key, tag); }
    public void remove(String key) { m_128473_(key); }
    public void putInt(String key, int v) { m_128405_(key, v); }
    public void putLong(String key, long v) { m_128356_(key, v); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public void putString(String key, String v) { m_128359_(key, v); }
    public int getInt(String key) { return m_128451_(key); }
    public long getLong(String key) { return m_128454_(key); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public String getString(String key) { return m_128461_(key); }
    public CompoundTag getCompound(String key) { return m_128469_(key); }
    public boolean hasUUID(String key) { return m_128403_(key); }
    public UUID getUUID(String key) { return m_128342_(key); }
    public void putUUID(String key, UUID id) { m_128362_(key, id); }
    public CompoundTag copy() { return m_6426_(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : new TreeMap<>(tags).entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
