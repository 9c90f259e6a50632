// Stand-in for Minecraft's TagParser (SNBT reader): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final StringReader reader;

    private TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.compound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.reader.error("Nothing may follow the closing brace");
        return tag;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw reader.error("'" + c + "' is missing here");
        reader.skip();
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw reader.error("A value is missing here");
        char c = reader.peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw reader.error("A value is missing here");
        return typed(s);
    }

    /** A number when the text is digits, signs, points and exponents with at most a type letter (b, s, l, f, d) at its end; otherwise text. */
    private static Tag typed(String s) {
        char last = Character.toLowerCase(s.charAt(s.length() - 1));
        boolean lettered = "bslfd".indexOf(last) >= 0;
        String n = lettered ? s.substring(0, s.length() - 1) : s;
        if (!n.isEmpty() && n.chars().allMatch(c -> c >= '0' && c <= '9' || "+-.eE".indexOf(c) >= 0)) {
            try {
                // Minecraft needs a point in an unsuffixed double and no leading zeros in an int,
                // so it keeps 1e5 and 007 as strings; this stub reads them as the double 100000
                // and the int 7.
                if (!lettered) last = n.matches("[-+]?[0-9]+") ? 'i' : 'd';
                switch (last) {
                    case 'b': return new NumericTag(1, Byte.parseByte(n));
                    case 's': return new NumericTag(2, Short.parseShort(n));
                    case 'i': return new NumericTag(3, Integer.parseInt(n));
                    case 'l': return new NumericTag(4, Long.parseLong(n));
                    case 'f': return new NumericTag(5, Float.parseFloat(n));
                    default: return new NumericTag(6, Double.parseDouble(n));
                }
            } catch (NumberFormatException notANumber) {
            }
        }
        if (s.equalsIgnoreCase("true")) return new NumericTag(1, (byte) 1);
        if (s.equalsIgnoreCase("false")) return new NumericTag(1, (byte) 0);
        return StringTag.m_129297_(s);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.canRead() && StringReader.isQuotedStringStart(reader.peek()) ? reader.readQuotedString() : reader.readUnquotedString();
            if (key.isEmpty()) throw reader.error("A key is missing here");
            expect(':');
            tag.m_128365_(key, value());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
        return false;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read(); reader.skip();
            List<Long> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                Tag t = value();
                // Minecraft also needs each element to match the array's kind, such as 1L in [L;
                // and 1b in [B;, while this stub takes any whole number.
                if (!(t instanceof NumericTag n) || n.id > 4) throw reader.error("An array takes only whole numbers");
                values.add(n.value.longValue());
                if (!separator()) break;
            }
            expect(']');
            if (kind == 'L') return new ArrayTag(values.stream().mapToLong(Long::longValue).toArray());
            if (kind == 'I') return new ArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            // [B; gives a list of byte tags here, where Minecraft builds a byte array tag.
            ListTag bytes = new ListTag(); for (long v : values) bytes.add(new NumericTag(1, (byte) v));
            return bytes;
        }
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            Tag t = value();
            try { list.add(t); } catch (UnsupportedOperationException mixed) { throw reader.error("A list takes values of one type only"); }
            if (!separator()) break;
        }
        expect(']');
        return list;
    }
}
