// Stand-in for Minecraft's GuiEventListener: the common type of a screen's widgets.
package net.minecraft.client.gui.components.events;

/**
 * Minecraft's interface also declares mouse and key handlers; this one declares none.
 */
public interface GuiEventListener {
}
