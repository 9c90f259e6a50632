/*
 * Turns badly hurt looter and soldier NPCs into temporary prisoners of the player who hurt them,
 * and then resolves what happens to them. The hurt handler rolls a surrender chance once per NPC.
 * On success, surrender writes flags, a deadline and the captor's id into the NPC's data tag, and
 * holding and canResolve read those back. While the deadline lasts, tick pins the NPC in place;
 * strip, letGo, interrogate and sendAway let the captor end the hold early from close range. Other
 * event handlers clear new targets, drops and experience, and a shared list of recent prisoner
 * deaths blocks nearby item spawns.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.event.NpcApiEvents;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Tiny capture/stasis layer for low-HP bandits and rogue soldiers. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class HumanSurrender {
    /**
     * Hold length in level time units: 20 per second times 60, which matches the "one minute" in
     * the broadcast message.
     */
    static final long DURATION = 20L * 60L;
    /**
     * Once the hold has ended, the prisoner is removed after this much further time, even if a
     * player is still near.
     */
    private static final long FLEE_LIMIT = 20L * 60L;
    /**
     * Tag read on the attacking player; when present it raises a non-zero surrender chance by
     * 0.15.
     */
    static final String TAG_INTIMIDATE = "gartelio_intimidar";

    private HumanSurrender() {}

    /**
     * The flag is never cleared in this class, so handlers keyed on it still apply after release.
     */
    static boolean surrendered(LivingEntity mob) { return HumanEncounters.data(mob).m_128471_("Surrendered"); }
    /**
     * Release sets the deadline to the current time, which ends holding but leaves surrendered
     * true.
     */
    static boolean holding(LivingEntity mob) { return surrendered(mob) && HumanEncounters.data(mob).m_128454_("SurrenderUntil") > mob.m_9236_().m_46467_(); }

    /**
     * Only the captor recorded at surrender can resolve, and only during the hold; a missing
     * SurrenderTo gives false.
     */
    static boolean canResolve(LivingEntity mob, ServerPlayer player) {
        CompoundTag root = HumanEncounters.data(mob);
        return holding(mob) && root.m_128403_("SurrenderTo") && player.m_20148_().equals(root.m_128342_("SurrenderTo"));
    }

    /**
     * Example: a looter at 15% health, equal sides, no losses gets 0.45 + 0.15 = 0.60, and 0.75
     * with intimidation. A zero chance stays zero, so intimidation never makes an ineligible NPC
     * surrender.
     */
    static double chance(String kind, float healthFraction, int allies, int opponents, int losses, boolean intimidating) {
        double chance = chance(kind, healthFraction, allies, opponents, losses);
        return chance > 0.0D && intimidating ? Math.min(0.80D, chance + 0.15D) : chance;
    }

    /**
     * A null kind is treated as an empty string, so it gets no base. Example: a soldier at 30%
     * with 3 allies against 2 opponents is eligible because 3 <= 4. Fewer opponents halves the
     * base to 0.10, and prior losses bring it to 0.20.
     */
    static double chance(String kind, float healthFraction, int allies, int opponents, int losses) {
        double base = switch (kind == null ? "" : kind) {
            case "looter" -> 0.45D;
            case "soldier" -> 0.20D;
            default -> 0.0D;
        };
        if (base == 0.0D || healthFraction > 0.35f || allies > opponents * 2) return 0.0D;
        double chance = opponents >= allies ? base : base * 0.50D;
        if (healthFraction <= 0.20f) chance += 0.15D;
        if (losses > 0) chance += 0.10D;
        return Math.min(0.80D, chance);
    }

    /**
     * LOW priority, so the amount read here already includes changes from higher-priority
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        String kind = HumanEncounters.kind(mob);
        if (!"looter".equals(kind) && !"soldier".equals(kind) || surrendered(mob)) return;
        // Credit goes to the attacking player, or to the owner of a contracted NPC that struck the
        // blow.
        ServerPlayer player = playerSide(event.getSource().m_7639_());
        CompoundTag root = HumanEncounters.data(mob);
        // Only a blow that leaves the NPC alive at or below 35% health gets a single surrender roll.
        float after = mob.m_21223_() - event.getAmount();
        if (player == null || root.m_128471_("SurrenderRolled") || after <= 0.0f || after > mob.m_21233_() * 0.35f) return;
        // The roll flag is saved before the random roll, so a failed roll is never retried for
        // this NPC.
        root.m_128379_("SurrenderRolled", true);
        HumanEncounters.putData(mob, root);
        int allies = (int) HumanEncounters.group(mob, kind, 16.0D).stream().filter(other -> !surrendered(other)).count();
        // Opponents are living entities within the 16-block box that are players passing both
        // exclusion checks, military-role NPCs, or contracted NPCs.
        int opponents = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(16.0D), entity ->
            entity.m_6084_() && (entity instanceof Player p && (!p.m_5833_() && !p.m_7500_()) || ("military".equals(NpcIdentity.role(entity)) || NpcContracts.contract(entity) != null))).size();
        double chance = chance(kind, after / mob.m_21233_(), allies, opponents, root.m_128451_("Losses"), player.m_19880_().contains(TAG_INTIMIDATE));
        if (mob.m_217043_().m_188500_() < chance) {
            // Keep the blow from turning a surrender roll into an accidental finish.
            event.setAmount(Math.min(event.getAmount(), Math.max(0.0f, mob.m_21223_() - 1.0f)));
            surrender(mob, kind, player);
        }
    }

    static void surrender(Mob mob, String kind, ServerPlayer player) {
        long now = mob.m_9236_().m_46467_();
        CompoundTag root = HumanEncounters.data(mob);
        root.m_128379_("Surrendered", true);
        // Setting the roll flag here too means a direct call also blocks later rolls.
        root.m_128379_("SurrenderRolled", true);
        root.m_128356_("SurrenderUntil", now + DURATION);
        root.m_128362_("SurrenderTo", player.m_20148_());
        HumanEncounters.putData(mob, root);
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
        // The held item is replaced with an empty stack, so it is discarded rather than dropped.
        mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        mob.m_6593_(Component.m_237113_("Surrendered " + ("soldier".equals(kind) ? "soldier" : "looter")));
        mob.m_20340_(true);
        // Every other group member gains a loss, which adds 0.10 to its own later surrender
        // chance.
        for (Mob ally : HumanEncounters.group(mob, kind, 16.0D)) {
            if (ally == mob) continue;
            CompoundTag allyRoot = HumanEncounters.data(ally);
            allyRoot.m_128405_("Losses", allyRoot.m_128451_("Losses") + 1);
            HumanEncounters.putData(ally, allyRoot);
        }
        // Squared distance is compared with 24 squared, so players within 24 blocks are told.
        for (Player nearby : mob.m_9236_().m_6907_()) if (nearby.m_20280_(mob) < 24.0D * 24.0D) nearby.m_213846_(Component.m_237113_("A " + ("soldier".equals(kind) ? "rogue soldier" : "looter") + " throws down their weapon and surrenders to " + player.m_36316_().getName() + ". They will wait one minute.").m_130938_(style -> style.m_178520_(0xD4C068)));
    }

    static void strip(ServerPlayer player, Mob mob) {
        // The range value is a squared distance like the one above, so 64 means 8 blocks.
        if (!canResolve(mob, player) || mob.m_20280_(player) > 64.0D) return;
        String kind = HumanEncounters.kind(mob);
        give(player, "apocalypsenow:canned_food", 1);
        // Soldiers always yield two iron ingots; looters yield a bandage on a random coin flip.
        if ("soldier".equals(kind)) give(player, "minecraft:iron_ingot", 2);
        else if (mob.m_217043_().m_188499_()) give(player, "apocalypsenow:bandage", 1);
        player.m_213846_(Component.m_237113_("You take what they carry and send them away."));
        release(mob);
    }

    /** Patience is not free: it grants no reward, only clean peaceful withdrawal and a Haven memory. */
    static void letGo(ServerPlayer player, Mob mob) {
        if (!canResolve(mob, player) || mob.m_20280_(player) > 64.0D) return;
        player.m_213846_(Component.m_237113_("You let them go. They will not come back for you."));
        // Adds one point of haven reputation on top of the release.
        NpcReputation.adjust(player, "haven", 1);
        release(mob);
    }

    /** Post the abstract resolution intent so other optional content can add branches without patching us. */
    static Set<String> choices(ServerPlayer player, Mob mob) {
        String kind = HumanEncounters.kind(mob);
        // Posting the event lets listeners fill the option set; the copy keeps their order and
        // lets the removal below leave the event untouched.
        if (kind == null || !canResolve(mob, player)) return Set.of();
        NpcApiEvents.PrisonerChoices event = new NpcApiEvents.PrisonerChoices(player, mob, kind);
        ApiBackend.post(event);
        Set<String> choices = new LinkedHashSet<>(event.getChoices());
        // The same prisoner can only be interrogated once.
        if (HumanEncounters.data(mob).m_128471_("Interrogated")) choices.remove(NpcApiEvents.PrisonerChoices.INTERROGATE);
        return choices;
    }

    /** Marks the prisoner as interrogated and posts the interrogation event once. */
    static void interrogate(ServerPlayer player, Mob mob) {
        // Going through choices reapplies canResolve, the one-interrogation rule and whether any
        // listener offered the option. The flag is saved before posting.
        if (mob.m_20280_(player) > 64.0D || !choices(player, mob).contains(NpcApiEvents.PrisonerChoices.INTERROGATE)) return;
        CompoundTag root = HumanEncounters.data(mob);
        root.m_128379_("Interrogated", true);
        HumanEncounters.putData(mob, root);
        ApiBackend.post(new NpcApiEvents.PrisonerInterrogated(player, mob, HumanEncounters.kind(mob)));
    }

    /** Sends the prisoner to refuge: posts the event and removes the mob without giving materials. */
    static void sendAway(ServerPlayer player, Mob mob) {
        if (mob.m_20280_(player) > 64.0D || !choices(player, mob).contains(NpcApiEvents.PrisonerChoices.REFUGE)) return;
        ApiBackend.post(new NpcApiEvents.PrisonerSentAway(player, mob, HumanEncounters.kind(mob)));
        // Release followed by immediate removal skips the flee phase that tick would otherwise
        // run.
        release(mob);
        mob.m_146870_();
    }

    private static void release(Mob mob) {
        CompoundTag root = HumanEncounters.data(mob);
        // Moving the deadline to now makes holding false, so tick switches to fleeing on its next
        // call.
        root.m_128356_("SurrenderUntil", mob.m_9236_().m_46467_());
        HumanEncounters.putData(mob, root);
    }

    /**
     * Returns true whenever the mob has surrendered, even after release, and false otherwise.
     * Example: with the deadline at 1000 and no player within 32 blocks, the mob is removed at
     * 1101. With a player near, it keeps moving 14 blocks away until 2201.
     */
    static boolean tick(Mob mob, HumanTactics.OrderGoal order, long now) {
        if (!surrendered(mob)) return false;
        if (mob.m_5448_() != null) mob.m_6710_(null);
        CompoundTag root = HumanEncounters.data(mob);
        long until = root.m_128454_("SurrenderUntil");
        if (now < until) { order.hold(20); return true; }
        Player nearest = mob.m_9236_().m_45930_(mob, 32.0D);
        // After the hold ends, despawn five seconds later if no player is near,
        // or once the flee limit has passed regardless.
        if ((nearest == null && now - until > 100L) || now - until > FLEE_LIMIT) { mob.m_146870_(); return true; }
        if (nearest != null) order.moveAway(nearest.m_20182_(), 14.0D, 1.10D, 30);
        return true;
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Stops any new target from being set while the surrendered flag is on.
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().m_5776_()
            && event.getNewTarget() != null && surrendered(mob)) event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) { if (surrendered(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) { if (surrendered(event.getEntity())) event.setDroppedExperience(0); }

    // Equipment may drop outside LivingDropsEvent. Recent prisoner deaths are kept
    // briefly so apocalypsenow items spawning close to them can be blocked.
    private record PrisonerDeath(Level level, Vec3 pos, long time) {}
    /**
     * A single static list shared by all levels. It is pruned only when a matching item joins, and
     * cleared when the server stops.
     */
    private static final List<PrisonerDeath> PRISONER_DEATHS = new ArrayList<>();

    /**
     * HIGHEST priority records the death before lower-priority death handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void markDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().m_5776_() && surrendered(event.getEntity()))
            PRISONER_DEATHS.add(new PrisonerDeath(event.getEntity().m_9236_(), event.getEntity().m_20182_(), event.getEntity().m_9236_().m_46467_()));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { PRISONER_DEATHS.clear(); }

    @SubscribeEvent
    public static void itemJoin(EntityJoinLevelEvent event) {
        if (PRISONER_DEATHS.isEmpty() || !(event.getEntity() instanceof ItemEntity item) || event.getLevel().m_5776_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item.m_32055_().m_41720_());
        if (id == null || !"apocalypsenow".equals(id.m_135827_())) return;
        long now = event.getLevel().m_46467_();
        // Drops entries older than 40 time units, or stamped in the future if the level time went
        // backwards.
        PRISONER_DEATHS.removeIf(death -> now - death.time() > 40L || now < death.time());
        // Requires the same level instance and a squared distance under 16, that is within 4
        // blocks.
        for (PrisonerDeath death : PRISONER_DEATHS) if (death.level() == event.getLevel() && item.m_20182_().m_82557_(death.pos()) < 16.0) { event.setCanceled(true); return; }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || !surrendered(event.getEntity())) return;
        // Only a player who dealt the killing blow directly is penalised; a kill by a contracted
        // NPC does not count here.
        if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
            NpcReputation.adjust(killer, "wardens", -3);
            killer.m_213846_(Component.m_237113_("Killing a prisoner yields nothing. The Wardens will hear of it (-3)."));
        }
    }

    private static ServerPlayer playerSide(Entity source) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof LivingEntity npc) {
            NpcContracts.Contract contract = NpcContracts.contract(npc);
            // A contract owner is looked up through the server player list; when there is no
            // contract or no server, the method returns null.
            if (contract != null && npc.m_20194_() != null) return npc.m_20194_().m_6846_().m_11259_(contract.owner);
        }
        return null;
    }

    private static void give(ServerPlayer player, String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // An unregistered id is skipped silently.
        if (item == null) return;
        ItemStack stack = new ItemStack(item, count);
        // When the inventory call returns false, the stack goes to the fallback call instead.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }
}
