/*
 * Defines the mod's network channel and the five packet records that carry NPC interactions
 * between client and server. Client code calls send and choose to post Action and DialogueChoice
 * packets. Their handlers queue work on the server thread, check the sender and the target NPC,
 * and dispatch to the task, contract, encounter, surrender and dialogue classes, usually answering
 * with a fresh View. Server code builds View, DialogueView and Skin packets through sendView,
 * sendDialogue, closeDialogue and sendSkin, and the client-side handlers pass them on to NpcClient
 * or ProfessionSkins.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Simple-channel packets for NPC actions, UI views, dialogue and skins. */
final class NpcNetwork {
    /**
     * The protocol version is "9", and both the client and server predicates accept only "9", so a
     * peer with any other version string is refused by the channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("lazarusnpcs", "ui"), () -> "9", "9"::equals, "9"::equals);
    /** Largest JSON component string written or read in dialogue packets. */
    static final int MAX_COMPONENT_JSON = 2048;

    private NpcNetwork() {
    }

    /**
     * Each record gets a fixed id from 0 to 4 and a single allowed direction; both sides must
     * register the same ids for the same classes or packets decode as the wrong type.
     */
    static void register() {
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode, Action::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, View.class, View::encode, View::decode, View::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, DialogueView.class, DialogueView::encode, DialogueView::decode,
                DialogueView::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, DialogueChoice.class, DialogueChoice::encode, DialogueChoice::decode,
                DialogueChoice::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(4, Skin.class,
                Skin::encode, Skin::decode, Skin::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Sends an NPC's skin key to one player, or to everyone tracking the NPC when no
     * recipient is given.
     */
    static void sendSkin(LivingEntity npc, String key, ServerPlayer recipient) {
        // The entity is identified by its int id from m_19879_, not its UUID, and the client side
        // resolves that id.
        Skin packet = new Skin(npc.m_19879_(), key);
        if (recipient != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
        } else {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> npc), packet);
        }
    }

    /**
     * Client-side entry point: action must be one of the kind strings Action.handle checks; any
     * other kind ends without effect once it reaches the empty default branch.
     */
    static void send(String action, UUID npc) {
        CHANNEL.sendToServer(new Action(action, npc));
    }

    /**
     * index may be -1 as well as a real option index; DialogueChoice shifts it by one for the
     * wire.
     */
    static void choose(UUID npc, long token, int index) {
        CHANNEL.sendToServer(new DialogueChoice(npc, token, index));
    }

    static void sendDialogue(ServerPlayer player, LivingEntity npc, String line,
            List<String> choices, long token) {
        // The display name is picked in order: a role from NpcIdentity gives its stored name, else
        // an encounter kind gives that kind's label, else the entity's own m_7755_ text.
        String name = NpcIdentity.role(npc) != null ? NpcIdentity.name(npc)
                : HumanEncounters.kind(npc) != null ? HumanEncounters.label(HumanEncounters.kind(npc))
                : npc.m_7755_().getString();
        // Any NPC without an identity role is shown as "hostile", including encounter humans.
        String faction = NpcIdentity.role(npc) != null ? NpcIdentity.faction(npc) : "hostile";
        CHANNEL.sendTo(new DialogueView(npc.m_20148_(), name, faction, line, choices, token, false),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    static void closeDialogue(ServerPlayer player) {
        // Only the close flag carries meaning here; the line, name, faction and choice list are
        // sent empty and the token is zero.
        CHANNEL.sendTo(new DialogueView(new UUID(0, 0), "", "", "", List.of(), 0, true),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    static void journal(ServerPlayer player) {
        sendView(player, "journal", null);
    }

    static void openNpc(ServerPlayer player, LivingEntity npc) {
        sendView(player, "npc", npc);
    }

    static void openEncounter(ServerPlayer player, LivingEntity npc) {
        sendView(player, "encounter", npc);
    }

    static void openSurrender(ServerPlayer player, LivingEntity npc) {
        sendView(player, "surrender", npc);
    }

    private static void sendView(ServerPlayer player, String page, LivingEntity npc) {
        // One score per entry of NpcIdentity.FACTIONS, in that order, because View.decode reads
        // exactly that many values with no length prefix.
        int[] reputation = new int[NpcIdentity.FACTIONS.length];
        for (int i = 0; i < reputation.length; i++) {
            reputation[i] = NpcReputation.get(player, NpcIdentity.FACTIONS[i]);
        }
        // Both encounter and surrender pages use the encounter layout: title, kind and demand come
        // from HumanEncounters instead of NpcIdentity.
        boolean encounter = "encounter".equals(page) || "surrender".equals(page);
        String encounterKind = encounter ? HumanEncounters.kind(npc) : "";
        // With no NPC (the journal) the player's overall contract summary is sent; encounter pages
        // and NPCs that cannot guard get an empty contract field.
        String contract = npc == null ? NpcContracts.playerSummary(player)
                : encounter || !NpcContracts.canGuard(npc) ? "" : NpcContracts.npcStatus(player, npc);
        // Each argument follows the same three-way split: a null npc fills player-wide journal
        // data, an encounter page fills HumanEncounters data with faction "independent", and an
        // ordinary NPC fills identity, profession, task preview and services. The service slot on
        // a surrender page with a Mob carries the comma-joined HumanSurrender choices instead.
        CHANNEL.sendTo(new View(page, npc == null ? new UUID(0, 0) : npc.m_20148_(),
                npc == null ? "" : encounter ? HumanEncounters.title(npc, encounterKind) : NpcIdentity.name(npc),
                npc == null ? "" : encounter ? encounterKind : NpcIdentity.role(npc),
                npc == null || encounter ? "" : NpcProfessions.get(npc),
                npc != null && NpcProfessions.base(npc) != null,
                npc == null ? "" : encounter ? "independent" : NpcIdentity.faction(npc),
                npc == null ? NpcTasks.summary(player) : encounter ? "" : NpcTasks.preview(player, npc),
                npc == null ? NpcTasks.location(player) : "",
                npc == null ? "" : "surrender".equals(page) && npc instanceof Mob mob
                        ? String.join(",", HumanSurrender.choices(player, mob))
                        : encounter ? HumanEncounters.demand(encounterKind) : NpcServices.summary(player, npc),
                contract, NpcStories.summary(player),
                npc == null ? EncounterTasks.journal(player) : "", reputation),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Client-to-server request naming an action kind and the target NPC's UUID.
     */
    private record Action(String kind, UUID npc) {
        static void encode(Action action, FriendlyByteBuf buffer) {
            // The kind is written and read with the same limit of 24; a longer kind cannot be
            // sent.
            buffer.m_130072_(action.kind, 24);
            buffer.m_130077_(action.npc);
        }

        static Action decode(FriendlyByteBuf buffer) {
            return new Action(buffer.m_130136_(24), buffer.m_130259_());
        }

        static void handle(Action action, Supplier<NetworkEvent.Context> context) {
            // All handling is queued onto the main thread, so world and entity access below happen
            // there, not on the network thread.
            context.get().enqueueWork(() -> {
                ServerPlayer player = context.get().getSender();
                if (player == null) return;
                // Kinds that act on the player alone are handled before the entity lookup, so they
                // work with any npc UUID and each reopens the journal.
                if ("journal".equals(action.kind)) { journal(player); return; }
                if ("abandon".equals(action.kind)) { NpcTasks.abandon(player); journal(player); return; }
                if ("releaseall".equals(action.kind)) {
                    NpcContracts.releaseAll(player);
                    journal(player);
                    return;
                }
                if ("encabandon".equals(action.kind)) {
                    EncounterTasks.abandon(player);
                    journal(player);
                    return;
                }
                // The UUID is resolved through the sender's m_284548_ level; the packet is dropped
                // silently unless it names a LivingEntity that passes m_6084_, the m_20280_ limit
                // of 64.0 and m_142582_ against the player.
                Entity entity = player.m_284548_().m_8791_(action.npc);
                if (!(entity instanceof LivingEntity npc) || !npc.m_6084_() || npc.m_20280_(player) > 64.0
                        || !player.m_142582_(npc)) {
                    return;
                }
                // Tribute is handled before the role and reputation checks, so it also reaches
                // encounter humans that have no identity role.
                if ("tribute".equals(action.kind)) {
                    HumanEncounters.pay(player, npc);
                    return;
                }
                // The four captive kinds apply only to Mob targets; "refuge" is the kind that
                // falls to the default branch and calls sendAway. None of them reopen a view.
                if (npc instanceof Mob captive && Set.of("strip", "letgo", "interrogate", "refuge").contains(action.kind)) {
                    switch (action.kind) {
                        case "strip" -> HumanSurrender.strip(player, captive);
                        case "letgo" -> HumanSurrender.letGo(player, captive);
                        case "interrogate" -> HumanSurrender.interrogate(player, captive);
                        default -> HumanSurrender.sendAway(player, captive);
                    }
                    return;
                }
                // Dismiss also skips the role and reputation gates, then reopens the NPC page.
                if ("dismiss".equals(action.kind)) {
                    NpcContracts.dismiss(player, npc);
                    openNpc(player, npc);
                    return;
                }
                // The remaining kinds need an identity role, so encounter humans stop here.
                if (NpcIdentity.role(npc) == null) return;
                String faction = NpcIdentity.faction(npc);
                // Reputation of -20 or lower with the NPC's faction blocks every remaining kind;
                // -19 still passes.
                if (NpcReputation.get(player, faction) <= -20) return;
                switch (action.kind) {
                    case "trade" -> GartelioNpcs.trade(player, npc);
                    // Base members (NpcProfessions.base non-null) only give tasks through the
                    // dialogue system and only when their profession is "leader"; other base
                    // members return without reopening anything. NPCs outside a base use NpcTasks
                    // directly and then refresh the page.
                    case "task" -> {
                        if (NpcProfessions.base(npc) != null
                                && !"leader".equals(NpcProfessions.get(npc))) return;
                        if (NpcProfessions.base(npc) != null) {
                            NpcDialogues.open(player, npc, DialogueTrigger.INTERACT, null);
                        } else {
                            NpcTasks.interact(player, npc, NpcIdentity.role(npc));
                            openNpc(player, npc);
                        }
                    }
                    case "repair", "stabilize", "escort", "scout" -> {
                                NpcServices.use(player, action.kind, npc.m_20148_()); openNpc(player, npc);
                            }
                    // Only these three exact strings reach parseInt, so substring(6) always yields
                    // 6, 10 or 14; for example "guard:10" gives 10. Non-Mob NPCs just get the page
                    // reopened.
                    case "guard:6", "guard:10", "guard:14" -> {
                        if (npc instanceof Mob guard) {
                            NpcContracts.hireGuard(player, guard, Integer.parseInt(action.kind.substring(6)));
                        }
                        openNpc(player, npc);
                    }
                    case "open" -> openNpc(player, npc);
                    default -> { }
                }
            });
            // Marked handled right after queuing, before the queued work runs.
            context.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client page contents; reputation must hold exactly NpcIdentity.FACTIONS.length
     * entries to decode correctly.
     */
    record View(String page, UUID npc, String name, String role, String profession,
            boolean baseMember, String faction, String task, String taskLocation, String service,
            String contract, String stories, String encounter, int[] reputation) {
        /**
         * Field order and each string limit here must match decode exactly, since the buffer
         * carries no field tags.
         */
        static void encode(View view, FriendlyByteBuf buffer) {
            buffer.m_130072_(view.page, 12);
            buffer.m_130077_(view.npc);
            buffer.m_130072_(view.name, 64);
            buffer.m_130072_(view.role, 16);
            buffer.m_130072_(view.profession, 32);
            buffer.writeBoolean(view.baseMember);
            buffer.m_130072_(view.faction, 16);
            buffer.m_130072_(view.task, 400);
            buffer.m_130072_(view.taskLocation, 200);
            buffer.m_130072_(view.service, 160);
            buffer.m_130072_(view.contract, 400);
            buffer.m_130072_(view.stories, 800);
            buffer.m_130072_(view.encounter, 1000);
            // No count is written before the scores; the receiver relies on its own FACTIONS
            // length.
            for (int score : view.reputation) buffer.m_130130_(score);
        }

        static View decode(FriendlyByteBuf buffer) {
            String page = buffer.m_130136_(12);
            UUID npc = buffer.m_130259_();
            String name = buffer.m_130136_(64), role = buffer.m_130136_(16), profession = buffer.m_130136_(32);
            boolean baseMember = buffer.readBoolean();
            String faction = buffer.m_130136_(16), task = buffer.m_130136_(400), taskLocation = buffer.m_130136_(200);
            String service = buffer.m_130136_(160), contract = buffer.m_130136_(400), stories = buffer.m_130136_(800);
            String encounter = buffer.m_130136_(1000);
            int[] reputation = new int[NpcIdentity.FACTIONS.length];
            for (int i = 0; i < reputation.length; i++) reputation[i] = buffer.m_130242_();
            return new View(page, npc, name, role, profession, baseMember, faction,
                    task, taskLocation, service, contract, stories, encounter, reputation);
        }

        static void handle(View view, Supplier<NetworkEvent.Context> context) {
            // The client-only NpcClient call is wrapped in DistExecutor so that it runs only when
            // the handler is on the client distribution.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> NpcClient.open(view)));
            context.get().setPacketHandled(true);
        }
    }

    record DialogueView(UUID npc, String name, String faction, String lineJson,
            List<String> labelsJson, long token, boolean close) {
        /**
         * The label count is written before the labels so decode knows how many strings to read;
         * each label and the line share the MAX_COMPONENT_JSON limit.
         */
        static void encode(DialogueView view, FriendlyByteBuf buffer) {
            buffer.m_130077_(view.npc); buffer.m_130072_(view.name, 64); buffer.m_130072_(view.faction, 16);
            buffer.m_130072_(view.lineJson, MAX_COMPONENT_JSON); buffer.m_130130_(view.labelsJson.size());
            for (String label : view.labelsJson) buffer.m_130072_(label, MAX_COMPONENT_JSON);
            buffer.writeLong(view.token); buffer.writeBoolean(view.close);
        }
        static DialogueView decode(FriendlyByteBuf buffer) {
            UUID npc = buffer.m_130259_(); String name = buffer.m_130136_(64), faction = buffer.m_130136_(16);
            String line = buffer.m_130136_(MAX_COMPONENT_JSON); int count = buffer.m_130242_();
            // At most MAX_OPTIONS are accepted; a negative or larger count rejects the whole packet
            // before any list is allocated.
            if (count < 0 || count > DialoguePage.MAX_OPTIONS) throw new IllegalArgumentException("too many dialogue options: " + count);
            List<String> labels = new ArrayList<>(); for (int i = 0; i < count; i++) labels.add(buffer.m_130136_(MAX_COMPONENT_JSON));
            return new DialogueView(npc, name, faction, line, labels, buffer.readLong(), buffer.readBoolean());
        }
        static void handle(DialogueView view, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> NpcClient.dialogue(view)));
            context.get().setPacketHandled(true);
        }
    }

    record DialogueChoice(UUID npc, long token, int index) {
        static void encode(DialogueChoice value, FriendlyByteBuf buffer) {
            // Adding one moves the "no option" value -1 to 0 on the wire, and decode subtracts it
            // again; for example index 2 travels as 3.
            buffer.m_130077_(value.npc); buffer.writeLong(value.token); buffer.m_130130_(value.index + 1);
        }
        static DialogueChoice decode(FriendlyByteBuf buffer) {
            return new DialogueChoice(buffer.m_130259_(), buffer.readLong(), buffer.m_130242_() - 1);
        }
        static void handle(DialogueChoice value, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> { ServerPlayer player = context.get().getSender();
                // Valid indices are -1 up to MAX_OPTIONS - 1, matching the option cap in
                // DialogueView; anything else is ignored.
                if (player != null && value.index >= -1 && value.index < DialoguePage.MAX_OPTIONS) {
                    NpcDialogues.choose(player, value.npc, value.token, value.index);
                } });
            context.get().setPacketHandled(true);
        }
    }

    /** Wire form of an entity's skin key. */
    record Skin(int entity, String key) {
        static void encode(Skin skin, FriendlyByteBuf buffer) {
            buffer.m_130130_(skin.entity); buffer.m_130072_(skin.key, 48);
        }
        static Skin decode(FriendlyByteBuf buffer) { return new Skin(buffer.m_130242_(), buffer.m_130136_(48)); }
        static void handle(Skin skin, Supplier<NetworkEvent.Context> context) {
            // The skin key goes straight to ProfessionSkins inside the queued work, with no
            // DistExecutor check.
            context.get().enqueueWork(() -> ProfessionSkins.received(skin.entity, skin.key));
            context.get().setPacketHandled(true);
        }
    }
}
