// Stand-in for Minecraft's CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;

    /** A source at the entity (or, with no entity, the server console at the position) with the given permission level. */
    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity; this.position = position; this.level = level; this.permission = permission; this.server = server;
    }

    public boolean m_6761_(int level) { return permission >= level; }
    public Entity m_81373_() { return entity; }
    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    /**
     * Minecraft throws with a translated message here.
     */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("Only a player can run this command");
    }

    /** Tells the source it worked; the text goes to the player's chat, or to the console for the server. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { tell(message.get()); }
    /**
     * Minecraft shows failures in red; here the text stays unstyled.
     */
    public void m_81352_(Component message) { tell(message); }
    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) System.out.println("[server] " + message.getString());
    }
}
