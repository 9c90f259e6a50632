// Stand-in for Minecraft's TagParser (SNBT reader): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[d]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern SUFFIXED = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bslBSL]");
    private final StringReader reader;

    private TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.compound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + reader.getCursor() + ": " + reader.getString());
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw error("Expected '" + c + "'");
        reader.skip();
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        char c = reader.peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw error("Expected value");
        return typed(s);
    }

    private static Tag typed(String s) {
        try {
            if (SUFFIXED.matcher(s).matches()) {
                String n = s.substring(0, s.length() - 1);
                switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
                    case 'b': return new NumericTag(1, Byte.parseByte(n));
                    case 's': return new NumericTag(2, Short.parseShort(n));
                    default: return new NumericTag(4, Long.parseLong(n));
                }
            }
            if (INT.matcher(s).matches()) return new NumericTag(3, Integer.parseInt(s));
            if (FLOAT.matcher(s).matches()) return new NumericTag(5, Float.parseFloat(s.substring(0, s.length() - 1)));
            if (DOUBLE.matcher(s).matches()) return new NumericTag(6, Double.parseDouble(s.replaceAll("[dD]$", "")));
        } catch (NumberFormatException ignored) {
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
            if (key.isEmpty()) throw error("Expected key");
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
                if (!(t instanceof NumericTag n) || n.id > 4) throw error("Invalid array element");
                values.add(n.value.longValue());
                if (!separator()) break;
            }
            expect(']');
            if (kind == 'L') return new ArrayTag(values.stream().mapToLong(Long::longValue).toArray());
            if (kind == 'I') return new ArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            ListTag bytes = new ListTag(); for (long v : values) bytes.add(new NumericTag(1, (byte) v));
            return bytes;
        }
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            Tag t = value();
            try { list.add(t); } catch (UnsupportedOperationException mixed) { throw error("Can't insert mixed types into list"); }
            if (!separator()) break;
        }
        expect(']');
        return list;
    }
}
