// Stand-in for Minecraft's Screen: keeps its widgets; init posts ScreenEvent.Init.Post as Forge does.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    public int f_96543_, f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;

    protected Screen(Component title) { this.f_96539_ = title; }
    public Component m_96636_() { return f_96539_; }
    public List<GuiEventListener> m_6702_() { return children; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft; f_96547_ = minecraft.f_91062_; f_96543_ = width; f_96544_ = height;
        children.clear();
        m_7856_();
        // Only ScreenEvent.Init.Post is posted here; Forge also posts ScreenEvent.Init.Pre before
        // init.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::m_142416_));
    }
    protected void m_7856_() {}
    protected void m_232761_() { children.clear(); m_7856_(); }
    protected <T extends GuiEventListener> T m_142416_(T widget) { children.add(widget); return widget; }

    /**
     * Draws nothing, unlike Minecraft, which renders the screen's widgets.
     */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public void m_280273_(GuiGraphics graphics) {}
    public boolean m_7043_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }
}
