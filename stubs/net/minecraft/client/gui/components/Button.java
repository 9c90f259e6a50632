// Stand-in for Minecraft's Button: only what the mod calls; pressing runs its OnPress.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress { void m_93750_(Button button); }

    private final OnPress onPress;

    protected Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public void m_5691_() { onPress.m_93750_(this); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        /** Position and size: nothing is drawn here, so they are not kept. */
        public Builder m_252987_(int x, int y, int width, int height) { return this; }
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Button m_253136_() {
            Button button = new Button(message, onPress);
            button.m_257544_(tooltip);
            return button;
        }
    }
}
