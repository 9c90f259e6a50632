/*
 * Logs, on the server side only, deaths and removals of entities that NpcIdentity gives a role or
 * HumanEncounters gives a kind. For role NPCs, a death also writes a record with the name, cause
 * and game time, keyed by the NPC's UUID string, into a SavedData compound. Records older than
 * KEEP_TICKS are dropped whenever a new death is stored, and online players whose task giver died
 * are told. death(server, uuid) returns a record only while it is within that window. The store is
 * kept in a static field that is cleared when the server stops.
 */
package com.gartelio.npcs;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

// Logs deaths and non-kill removals of tracked NPCs and remembers recent deaths of named NPCs.
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcDeaths {
    static final long KEEP_TICKS = 48000L; // two in-game days

    private NpcDeaths() {}

    static boolean tracked(Entity entity) {
        // Anything that is not a LivingEntity is never tracked.
        return (entity instanceof LivingEntity living)
                && (NpcIdentity.role(living) != null || HumanEncounters.kind(living) != null);
    }

    // "Name (namespace:type) at x y z in dimension" for the server log; the name is only
    // included for NPCs that have a role.
    static String describe(LivingEntity npc) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_());
        String name = NpcIdentity.role(npc) != null ? NpcIdentity.name(npc) : null;
        return (name == null ? "" : name + " ") + "(" + id + ") at "
                + npc.m_146903_() + " " + npc.m_146904_() + " " + npc.m_146907_() + " in "
                + npc.m_9236_().m_46472_().m_135782_();
    }

    /**
     * Player killers are named by their profile name. Other living killers are named by their NPC
     * name if they have a role, or by readable type otherwise. Without a living killer the text
     * falls back to "died (" plus m_19385_() plus ")".
     */
    static String cause(DamageSource source) {
        Entity killer = source.m_7639_();
        if (killer instanceof Player player)
            return "killed by " + player.m_36316_().getName();
        if (killer instanceof LivingEntity living)
            return NpcIdentity.role(living) != null
                    ? "killed by " + NpcIdentity.name(living)
                    : "killed by " + readable(ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_()));
        return "died (" + source.m_19385_() + ")";
    }

    // minecraft:cannibal_7 -> "a cannibal".
    static String readable(ResourceLocation id) {
        if (id == null) return "something";
        // The pattern strips a trailing number and one underscore before it. "looter_3" becomes
        // "looter", and "military_medic" becomes "military medic", giving "a military medic". An
        // empty path is tested as 'x', giving "a ".
        String name = id.m_135815_().replaceAll("_?\\d+$", "").replace('_', ' ');
        return ("aeiou".indexOf(name.isEmpty() ? 'x' : name.charAt(0)) >= 0 ? "an " : "a ") + name;
    }

    // Runs at LOWEST priority so deaths cancelled by other handlers are skipped.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity npc = event.getEntity();
        // Cancelled deaths, client-side levels and untracked entities are skipped before anything
        // is logged.
        if (npc.m_9236_().m_5776_() || event.isCanceled() || !tracked(npc)) return;
        String cause = cause(event.getSource());
        GartelioNpcs.LOGGER.info("[npc] {} {}", describe(npc), cause);
        if (NpcIdentity.role(npc) == null) return; // log only
        MinecraftServer server = npc.m_20194_();
        long now = server.m_129783_().m_46467_();
        Store store = store(server);
        // Pruning before the insert keeps only deaths within the last KEEP_TICKS. For example, at
        // time 100000 a record from time 50000 (age 50000) is removed.
        store.deaths.m_128431_().removeIf(key -> now - store.deaths.m_128469_(key).m_128454_("Time") > KEEP_TICKS);
        CompoundTag record = new CompoundTag();
        record.m_128359_("Name", NpcIdentity.name(npc));
        record.m_128359_("Cause", cause);
        record.m_128356_("Time", now);
        // A later death under the same UUID replaces the earlier record.
        store.deaths.m_128365_(npc.m_20148_().toString(), record);
        store.m_77762_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Matches on UUID through NpcTasks.giverId, so only players whose current giver is
            // this NPC receive the styled notice with the turn-in hint.
            if (npc.m_20148_().equals(NpcTasks.giverId(player)))
                player.m_213846_(Component.m_237113_(NpcIdentity.name(npc) + ", who gave you your task, was " + cause
                        + ". " + NpcTasks.turnInHint(player))
                        .m_130938_(style -> style.m_178520_(0xD46868)));
        }
    }

    // Logs removals that are neither kills nor chunk unloads.
    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_() || !tracked(entity)) return;
        Entity.RemovalReason reason = entity.m_146911_();
        // Kills are left out because death() already logged them, and the two unload reasons are
        // left out because the NPC still exists. A null reason is skipped as well.
        if (reason == null || reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;
        // tracked() has already checked for LivingEntity, so the cast holds here.
        GartelioNpcs.LOGGER.info("[npc] {} removed: {}", describe((LivingEntity) entity), reason);
    }

    static CompoundTag death(MinecraftServer server, UUID npc) {
        CompoundTag record = store(server).deaths.m_128469_(npc.toString());
        // Age is checked again because an expired record stays in the tag until the next stored
        // death prunes it. Both an empty record and one older than KEEP_TICKS yield null.
        return record.m_128456_() || server.m_129783_().m_46467_() - record.m_128454_("Time") > KEEP_TICKS
                ? null : record;
    }

    /**
     * Wraps the deaths compound. The save method writes it under "Deaths", the same key the loader
     * in store() reads back.
     */
    static final class Store extends SavedData {
        final CompoundTag deaths;
        Store(CompoundTag deaths) { this.deaths = deaths; }
        @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("Deaths", deaths); return tag; }
    }

    /**
     * One store for the whole JVM, tied to whichever server first called store().
     */
    private static Store cached;

    /**
     * The first call loads "lazarusnpcs_deaths" from the data storage reached through
     * server.m_129783_(), or creates an empty store. Later calls reuse the cached store.
     */
    static Store store(MinecraftServer server) {
        if (cached == null)
            cached = server.m_129783_().m_8895_().m_164861_(
                    tag -> new Store(tag.m_128469_("Deaths")), () -> new Store(new CompoundTag()), "lazarusnpcs_deaths");
        return cached;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { cached = null; }
}
