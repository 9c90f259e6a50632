// Stand-in for Minecraft's Style: only what the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null);
    private final Integer color;
    private final Boolean bold, italic;
    private final ClickEvent clickEvent;

    private Style(Integer color, Boolean bold, Boolean italic, ClickEvent clickEvent) {
        this.color = color; this.bold = bold; this.italic = italic; this.clickEvent = clickEvent;
    }
    Integer color() { return color; }
    Boolean bold() { return bold; }
    Boolean italic() { return italic; }
    public ClickEvent m_131182_() { return clickEvent; }
    public boolean m_131179_() { return equals(f_131099_); }

    public Style m_178520_(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, clickEvent); }
    public Style m_131136_(Boolean value) { return new Style(color, value, italic, clickEvent); }
    public Style m_131155_(Boolean value) { return new Style(color, bold, value, clickEvent); }
    public Style m_131142_(ClickEvent event) { return new Style(color, bold, italic, event); }
    public Style withClickEvent(ClickEvent event) { return m_131142_(event); }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic) && Objects.equals(s.clickEvent, clickEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, clickEvent); }
}
