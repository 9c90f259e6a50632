// Stand-in for Forge's SimpleChannel: each message is encoded into a FriendlyByteBuf and decoded on the other side before its handler runs.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server-side player of the console's own client (set by the host start); null when no client is connected. */
    public static Supplier<ServerPlayer> localPlayer = () -> null;

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index) || byType.containsKey(type))
            throw new IllegalArgumentException("Channel " + name + ": duplicate message " + index + " / " + type.getName());
        Message<M> m = new Message<>(index, encoder, decoder, handler, direction);
        byIndex.put(index, m);
        byType.put(type, m);
    }

    /** Client to server, sent by the console's client as its player. */
    public <M> void sendToServer(M message) {
        // With no client connected the message is dropped silently; only the console's own player
        // ever sends.
        ServerPlayer sender = localPlayer.get();
        if (sender != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer client = localPlayer.get();
        // Only the console's own client can receive; other players the target covers get nothing.
        if (client != null && target.reaches().test(client)) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        ServerPlayer client = localPlayer.get();
        if (direction == NetworkDirection.PLAY_TO_CLIENT && client != null && connection.player == client)
            deliver(message, direction, null);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> out = (Message<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Channel " + name + ": unregistered message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(out.index());
        out.encoder().accept(message, buf);
        // The receiving side.
        Message<Object> in = (Message<Object>) byIndex.get(buf.m_130242_());
        if (in.direction().isPresent() && in.direction().get() != direction) {
            System.err.println("[network] " + name + ": message " + in.index() + " received in the wrong direction " + direction + ", dropped");
            return;
        }
        Object decoded;
        try {
            decoded = in.decoder().apply(buf);
        } catch (RuntimeException e) {
            System.err.println("[network] " + name + ": could not decode message " + in.index() + ": " + e);
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        // The handler runs at once on the sending thread, whereas Forge hands received packets to
        // a network thread.
        in.handler().accept(decoded, () -> context);
    }
}
