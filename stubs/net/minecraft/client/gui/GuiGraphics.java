// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps the text drawn so the console can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final List<String> texts = new ArrayList<>();

    /** The strings drawn so far, in drawing order. */
    public List<String> texts() { return texts; }

    /**
     * Minecraft returns one more for shadowed text; this stub does not.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(text); return x + font.m_92895_(text); }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return m_280056_(font, text.text(), x, y, color, shadow); }
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
}
