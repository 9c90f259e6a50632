/*
 * Mod entry point: the constructor installs the API backend, starts the encounter tasks, loads the
 * trade catalog, registers networking, sounds and the common config, and defers Stealth setup. On
 * the server it then handles NPC events. An entity interaction runs a chain of checks (surrender,
 * dialogue, encounter negotiation, then role-based NPCs), and the first one that applies cancels
 * the event and opens a screen or sends a message. MERCHANTS holds merchant state keyed by entity
 * UUID and is shared by the other handlers: trade fills it lazily, the player tick closes menus
 * that may no longer trade, an entity leaving removes its entry, and server stop empties it.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod(GartelioNpcs.ID)
@Mod.EventBusSubscriber(modid = GartelioNpcs.ID)
public final class GartelioNpcs {
    public static final String ID = "lazarusnpcs";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One merchant per NPC UUID, created on first trade and reused on later trades until the NPC
     * leaves its level or the server stops.
     */
    private static final Map<UUID, NpcMerchant> MERCHANTS = new HashMap<>();

    public GartelioNpcs() {
        NpcApi.install(new ApiBackend());
        EncounterTasks.init();
        TradeCatalog.load();
        NpcNetwork.register();
        NpcSounds.SOUNDS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, NpcConfig.SPEC, "gartelio-npcs.toml");
        // enqueueWork queues Stealth::init to run after the common setup event instead of inside
        // the parallel event handler.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLCommonSetupEvent event) ->
            event.enqueueWork(Stealth::init));
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Forge fires this event once per hand, so only the main-hand call goes on; the
        // m_21205_().m_41619_() check must also pass.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().m_21205_().m_41619_()) {
            return;
        }
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity npc) || !npc.m_6084_()) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A null registry key, or one failing the fixed-string check on m_135827_(), leaves the
        // interaction to vanilla handling.
        if (id == null || !"apocalypsenow".equals(id.m_135827_())) {
            return;
        }
        // Surrender takes priority, and the event is cancelled even when a different player holds
        // the surrender and only a message is sent.
        if (event.getEntity() instanceof ServerPlayer player && HumanSurrender.holding(npc)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            if (HumanSurrender.canResolve(npc, player)) {
                NpcNetwork.openSurrender(player, npc);
            } else {
                player.m_5661_(Component.m_237113_("They surrendered to someone else."), true);
            }
            return;
        }
        // NpcDialogues.open returns true only when it handled the interaction; false falls through
        // to negotiation and roles.
        if (event.getEntity() instanceof ServerPlayer dialoguePlayer
                && NpcDialogues.open(dialoguePlayer, npc, DialogueTrigger.INTERACT, null)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer negotiator && HumanEncounters.canNegotiate(npc, negotiator)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            NpcNetwork.openEncounter(negotiator, npc);
            return;
        }
        // Entities whose registry path maps to no role are returned uncancelled.
        String role = role(id.m_135815_());
        if (role == null) {
            return;
        }
        // The event is cancelled before the ServerPlayer test, so a non-server player entity has
        // the interaction consumed while nothing opens.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (npc instanceof Mob hostile && hostile.m_5448_() == player) {
            player.m_5661_(Component.m_237113_("They are fighting you, not talking."), true);
            return;
        }
        NpcIdentity.name(npc);
        String faction = NpcIdentity.faction(npc);
        // The threshold is inclusive: a reputation of -20 is refused and -19 may talk.
        if (NpcReputation.get(player, faction) <= -20) {
            player.m_5661_(Component.m_237115_("lazarusnpcs.refused"), true);
            return;
        }
        // Sneaking asks about faction tasks; a normal interaction opens the
        // conversation hub.
        if (player.m_6144_()) {
            // A base member who is not the leader only gives a hint, a leader opens dialogue, and
            // only NPCs with no base reach NpcTasks.
            if (NpcProfessions.base(npc) != null && !"leader".equals(NpcProfessions.get(npc))) {
                player.m_5661_(Component.m_237113_("Ask the base leader about faction tasks."), true);
                return;
            } else if (NpcProfessions.base(npc) != null) {
                NpcDialogues.open(player, npc, DialogueTrigger.INTERACT, null);
                return;
            }
            NpcTasks.interact(player, npc, role);
            return;
        }
        NpcDialogue.greet(player, npc);
        NpcNetwork.openNpc(player, npc);
    }

    static void trade(ServerPlayer player, LivingEntity npc) {
        String role = NpcIdentity.role(npc);
        // Every guard must pass; any failure returns silently, with no message to the player.
        if (role == null || !NpcProfessions.canTrade(npc) || !npc.m_6084_() || npc.m_9236_() != player.m_9236_()
                || npc.m_20280_(player) > 64.0
                || NpcReputation.get(player, NpcIdentity.faction(npc)) <= -20) {
            return;
        }
        NpcMerchant merchant = MERCHANTS.computeIfAbsent(npc.m_20148_(), id -> new NpcMerchant(npc, role));
        Player trader = merchant.m_7962_();
        // A merchant serves one trader at a time, and the same player reopening is allowed.
        if (trader != null && trader != player) {
            player.m_5661_(Component.m_237115_("lazarusnpcs.busy"), true);
            return;
        }
        merchant.refresh();
        merchant.m_7189_(player);
        // The title is the NPC name plus its profession label, or its faction label when the
        // profession label is empty.
        merchant.openTradeScreen(player, Component.m_237113_(NpcIdentity.name(npc) + " / "
            + (NpcProfessions.label(npc).isEmpty() ? NpcIdentity.label(NpcIdentity.faction(npc)) : NpcProfessions.label(npc))));
    }

    /**
     * Maps an entity registry path to a role. For example, "survivor_07" gives "survivor" and
     * "military_02" gives "military", while "military_03" or an unknown path gives null.
     */
    static String role(String path) {
        if (path.startsWith("survivor_")) return "survivor";
        if (path.equals("hunter")) return "hunter";
        if (path.equals("military_medic")) return "medic";
        if (path.equals("military_01") || path.equals("military_02")) return "military";
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per server tick at END, so it checks the state after that tick's updates.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Each player's tick scans every merchant. When canTradeWith now fails, it closes the
        // player's menu and clears the trader so the merchant can be reused.
        for (NpcMerchant merchant : MERCHANTS.values()) {
            if (merchant.m_7962_() == player && !merchant.canTradeWith(player)) {
                player.m_6915_();
                merchant.m_7189_(null);
            }
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Runs for every entity leaving a server level; entities without a merchant entry just get
        // null back.
        NpcMerchant merchant = MERCHANTS.remove(event.getEntity().m_20148_());
        if (merchant != null && merchant.m_7962_() instanceof ServerPlayer player) {
            player.m_6915_();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Emptying the map keeps merchants and their entity references from carrying over to a
        // later server in the same process.
        MERCHANTS.clear();
    }
}
