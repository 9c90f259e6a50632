// Stand-in for Minecraft's MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    final String text;
    final String key;
    final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }
    static MutableComponent literalOf(String text) { return new MutableComponent(text, null, null); }
    static MutableComponent translatableOf(String key, Object[] args) { return new MutableComponent(null, key, args); }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_6270_(change.apply(style)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return m_130938_(change); }

    /** The literal text, or the translation of the key with its arguments filled in (the key itself when no lang file has it). */
    @Override public String contentsText() {
        if (key == null) return text;
        String pattern = Language.get(key);
        if (pattern == null) return key;
        // "%s" takes the next argument, "%2$s" the second; any other text is kept as it is.
        StringBuilder out = new StringBuilder();
        // "%%" stays as two percent signs here, unlike Minecraft, which prints one.
        int at = 0, next = 0;
        while (at < pattern.length()) {
            if (pattern.charAt(at) != '%') { out.append(pattern.charAt(at++)); continue; }
            int end = at + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (end == at + 1 && pattern.startsWith("s", end)) {
                out.append(argument(next++));
                at = end + 1;
            } else if (end > at + 1 && pattern.startsWith("$s", end)) {
                out.append(argument(Integer.parseInt(pattern.substring(at + 1, end)) - 1));
                at = end + 2;
            } else out.append(pattern.charAt(at++));
        }
        return out.toString();
    }

    /** Argument i as text; nothing when the lang text asks for more arguments than were given. */
    private String argument(int i) {
        if (i < 0 || i >= args.length) return "";
        return args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
    }

    /**
     * Plain text here, while Minecraft's toString gives a debug form with contents, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }
}
