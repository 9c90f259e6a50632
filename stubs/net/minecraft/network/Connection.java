// Stand-in for Minecraft's Connection: no wire; it names the player at the other end (the console's client).
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    public final ServerPlayer player;

    public Connection(ServerPlayer player) { this.player = player; }
}
