// Stand-in for Forge's ServerStoppedEvent: posted once the server has stopped.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
    /**
     * The server is ignored here; Forge's event returns it from getServer().
     */
    public ServerStoppedEvent(MinecraftServer server) {
    }
}
