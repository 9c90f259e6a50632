// Stand-in for Minecraft's Font: every character is 6 pixels wide; lines wrap as Minecraft's StringSplitter does.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    /**
     * Section-sign formatting codes count as characters here; Minecraft's Font gives them no
     * width.
     */
    public int m_92895_(String text) { return text.length() * CHAR_WIDTH; }
    public String m_92834_(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)); }

    /** Splits at the last space before the line gets too wide (inside a word when it has none) and at each newline. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        boolean endedWithNewline = false;
        while (true) {
            int width = 0, lastSpace = -1, split = -1;
            boolean hadChar = false;
            for (int i = 0; i < rest.length(); i++) {
                char c = rest.charAt(i);
                if (c == '\n') { split = i; break; }
                if (c == ' ') lastSpace = i;
                width += CHAR_WIDTH;
                if (hadChar && width > maxWidth) { split = lastSpace != -1 ? lastSpace : i; break; }
                hadChar = true;
            }
            if (split < 0) break;
            char at = rest.charAt(split);
            endedWithNewline = at == '\n';
            String line = rest.substring(0, split);
            lines.add(() -> line);
            rest = rest.substring(split + (at == '\n' || at == ' ' ? 1 : 0));
        }
        if (!rest.isEmpty()) { String line = rest; lines.add(() -> line); }
        else if (endedWithNewline) lines.add(() -> "");
        return lines;
    }
}
