/*
 * Chooses a skin key for each NPC on the server and keeps a map from entity id to texture location
 * that the client reads when drawing. The server builds keys with key and sends them through
 * NpcNetwork: broadcast sends to no particular player, and startTracking sends to the one player
 * who starts tracking. received applies an incoming key, texture reads it back, and left drops the
 * entry when the entity leaves the level.
 */
package com.gartelio.npcs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Profession skins for NPCs, synced from the server to tracking clients. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class ProfessionSkins {
    /**
     * Filled and cleared only by received, and also cleared by left.
     */
    private static final Map<Integer, ResourceLocation> CLIENT = new ConcurrentHashMap<>();
    /**
     * Caches one texture location per key, so repeated keys reuse the same instance; entries are
     * never removed.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();

    /**
     * Variant counts per group; key numbers variants from 1, so a count of 3 gives the suffixes 1
     * to 3.
     */
    static final int DESERTER_SKINS = 3;
    static final int MILITARY_SKINS = 3;
    static final int HOLLOW_SKINS = 3;

    private ProfessionSkins() {
    }

    public static ResourceLocation texture(Entity entity) {
        // Returns null when this entity has no entry; an empty map skips the lookup.
        return CLIENT.isEmpty() ? null : CLIENT.get(entity.m_19879_());
    }

    static void received(int entityId, String key) {
        // An empty key, which key returns for NPCs with no profession, removes an earlier skin
        // instead of mapping to a texture.
        if (key.isEmpty()) CLIENT.remove(entityId);
        else CLIENT.put(entityId, TEXTURES.computeIfAbsent(key, name ->
            new ResourceLocation("lazarusnpcs", "textures/entity/profession/" + name + ".png")));
    }

    static String key(LivingEntity npc) {
        // The pick comes from the UUID, so the same NPC always gets the same variant, and floorMod
        // keeps it non-negative. For example, hash -7 gives floorMod(-7, 3) = 2, so a soldier gets
        // deserter_3.
        int pick = Math.floorMod(npc.m_20148_().hashCode(), MILITARY_SKINS);
        if ("soldier".equals(HumanEncounters.kind(npc))) return "deserter_" + (1 + pick % DESERTER_SKINS);
        if ("cannibal".equals(HumanEncounters.kind(npc))) return "hollow_" + (1 + pick % HOLLOW_SKINS);

        String role = NpcIdentity.role(npc);
        if ("military".equals(role)) return "military_" + (1 + pick % MILITARY_SKINS);
        if ("medic".equals(role)) return "military_medic";

        String profession = NpcProfessions.assigned(npc);
        // A missing profession gives the empty key; otherwise the key is faction_profession.
        return profession.isEmpty() ? "" : NpcIdentity.faction(npc) + "_" + profession;
    }

    static void broadcast(LivingEntity npc) {
        // Unlike startTracking, this does not filter out an empty key.
        if (!npc.m_9236_().f_46443_) NpcNetwork.sendSkin(npc, key(npc), null);
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity npc) {
            String key = key(npc);
            if (!key.isEmpty()) NpcNetwork.sendSkin(npc, key, player);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) CLIENT.remove(event.getEntity().m_19879_());
    }
}
