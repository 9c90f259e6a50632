/*
 * Sorts mobs from the apocalypsenow namespace into looter, soldier and cannibal kinds and runs a
 * warn-then-fight encounter between each such mob and each server player. Encounter state lives in
 * the mob's persistent data under KEY: one compound per player UUID (WarnedAt, PeaceUntil,
 * Provoked, Signalled, Ambush) beside the mob-wide RetreatUntil and Losses. The target-change
 * handler gates attacks: it warns the nearby group first, holds off for a grace period, and
 * honours paid peace, retreat and daylight rules. The hurt handler provokes the group and starts
 * retreats, while pay lets a warned player buy passage that grantPassage writes to every ally. A
 * static map throttles chat warnings per player.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.HostileGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class HumanEncounters {
    /**
     * Root compound in each mob's persistent data; its children are keyed by player UUID string,
     * alongside the mob-wide RetreatUntil and Losses entries.
     */
    static final String KEY = "GartelioHumanEncounter";
    /**
     * Soldiers only take a player as target while HumanTactics.insidePost reports them within this
     * radius.
     */
    static final int CHECKPOINT_RADIUS = 12;
    /**
     * Player UUID to the time of the last chat warning; held in memory only, not saved with the
     * world.
     */
    private static final Map<UUID, Long> LAST_WARNING = new HashMap<>();
    /**
     * Persistent-data key for a looter's gang name; when it is empty, title falls back to
     * HostileGroups.gang at the NPC's position.
     */
    static final String GANG_TAG = "GartelioGang";

    private HumanEncounters() {
    }

    // Per-player warning cooldowns are in-memory anti-spam state; clear them when the server stops.
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LAST_WARNING.clear();
    }

    /**
     * Returns null for anything outside the apocalypsenow namespace or with an unlisted path, and
     * callers treat null as "not an encounter mob"; any path starting with looter_ counts as a
     * looter.
     */
    static String kind(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null || !"apocalypsenow".equals(id.m_135827_())) return null;
        String path = id.m_135815_();
        if (path.startsWith("looter_")) return "looter";
        if (path.equals("soldiers") || path.equals("soldiers_02")) return "soldier";
        if (path.equals("cannibal")) return "cannibal";
        return null;
    }

    /**
     * kind must be non-null, since a switch on a null String throws NullPointerException; every
     * value other than looter and soldier is labelled Cannibal.
     */
    static String label(String kind) {
        return switch (kind) {
            case "looter" -> "Looters";
            case "soldier" -> "Rogue patrol";
            default -> "Cannibal";
        };
    }

    static String title(LivingEntity npc, String kind) {
        // Only looters on a server level get a gang suffix, for example "Looters (name)".
        if (!"looter".equals(kind) || !(npc.m_9236_() instanceof ServerLevel level)) return label(kind);
        String gang = npc.getPersistentData().m_128461_(GANG_TAG);
        return label(kind) + " (" + (gang.isEmpty() ? HostileGroups.gang(level, npc.m_20183_()) : gang) + ")";
    }

    static String demand(String kind) {
        return "soldier".equals(kind) ? "2 canned food and 2 iron ingots" : "2 canned food";
    }

    // --- per-(NPC, player) encounter state ------------------------------------
    static CompoundTag data(LivingEntity mob) {
        // Callers always store their changes through putState or putData instead of counting on
        // this returned compound already being attached.
        return mob.getPersistentData().m_128469_(KEY);
    }

    static CompoundTag state(LivingEntity mob, ServerPlayer player) {
        return data(mob).m_128469_(player.m_20148_().toString());
    }

    /**
     * Writes the player compound into the root and then the root back into persistent data, so
     * both levels are stored even when either one was newly created.
     */
    static void putState(LivingEntity mob, ServerPlayer player, CompoundTag state) {
        CompoundTag root = data(mob);
        root.m_128365_(player.m_20148_().toString(), state);
        mob.getPersistentData().m_128365_(KEY, root);
    }

    static void putData(LivingEntity mob, CompoundTag root) {
        mob.getPersistentData().m_128365_(KEY, root);
    }

    /**
     * Collects other mobs of the same kind inside the mob's box grown by radius that pass m_6084_,
     * then appends the mob itself if it is a Mob passing the same check.
     */
    static List<Mob> group(LivingEntity mob, String kind, double radius) {
        List<Mob> group = new ArrayList<>(mob.m_9236_().m_6443_(
                Mob.class, mob.m_20191_().m_82400_(radius),
                other -> other != mob && other.m_6084_() && kind.equals(kind(other))));
        if (mob instanceof Mob self && self.m_6084_()) group.add(self);
        return group;
    }

    /**
     * Negotiation is open only to looters and soldiers, only after a warning, while not provoked,
     * when no peace is active yet, and while the NPC passes m_6084_.
     */
    static boolean canNegotiate(LivingEntity npc, ServerPlayer player) {
        String kind = kind(npc);
        if (!"looter".equals(kind) && !"soldier".equals(kind)) return false;
        CompoundTag state = state(npc, player);
        return state.m_128441_("WarnedAt") && !state.m_128471_("Provoked")
                && state.m_128454_("PeaceUntil") <= npc.m_9236_().m_46467_() && npc.m_6084_();
    }

    static void pay(ServerPlayer player, LivingEntity npc) {
        // Returns without a message when negotiation is closed or npc.m_20280_(player) exceeds 64.
        if (!canNegotiate(npc, player) || npc.m_20280_(player) > 64.0D) return;
        String kind = kind(npc);
        // Both requirements are checked before anything is removed, so a failed payment takes
        // nothing.
        if (!has(player, "apocalypsenow:canned_food", 2)
                || ("soldier".equals(kind) && !has(player, "minecraft:iron_ingot", 2))) {
            player.m_213846_(Component.m_237113_("You need " + demand(kind) + " to pass safely."));
            return;
        }
        take(player, "apocalypsenow:canned_food", 2);
        if ("soldier".equals(kind)) take(player, "minecraft:iron_ingot", 2);
        // 6000 ticks at 20 ticks per second gives the five minutes promised in the message.
        grantPassage(player, npc, kind, 6000L);
        player.f_36095_.m_38946_();
        player.m_213846_(Component.m_237113_("The " + label(kind).toLowerCase()
                + " take the supplies and let you pass for five minutes."));
    }

    /**
     * Example: at time 1000 with ticks 6000, each ally within 16 gets PeaceUntil 7000 and loses
     * Provoked; target then cancels any targeting of this player while 7000 > now.
     */
    static void grantPassage(ServerPlayer player, LivingEntity npc, String kind, long ticks) {
        long until = player.m_284548_().m_46467_() + ticks;
        for (Mob ally : group(npc, kind, 16.0D)) {
            CompoundTag state = state(ally, player);
            state.m_128356_("PeaceUntil", until);
            state.m_128379_("Provoked", false);
            // Setting WarnedAt when it is missing keeps the passage from being followed at once by
            // a fresh warning.
            if (!state.m_128441_("WarnedAt")) state.m_128356_("WarnedAt", player.m_284548_().m_46467_());
            putState(ally, player, state);
            if (ally.m_5448_() == player) ally.m_6710_(null);
        }
    }

    /** Marks the player as warned for the whole group and sends the warning message. */
    static void warnGroup(Mob mob, String kind, ServerPlayer player, long now) {
        for (Mob ally : group(mob, kind, 16.0D)) {
            CompoundTag state = state(ally, player);
            // Only allies never warned or holding an expired warning are restamped, and that
            // clears their Signalled flag.
            if (!state.m_128441_("WarnedAt") || warningExpired(state.m_128454_("WarnedAt"), now)) {
                state.m_128356_("WarnedAt", now);
                state.m_128473_("Signalled");
                putState(ally, player, state);
            }
        }
        // Send the chat warning at most once per 100 ticks per player.
        long last = LAST_WARNING.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        // Example: a last warning at 500 suppresses a message at 560 but not at 601; a now earlier
        // than last, such as after the clock is set back, also sends again.
        if (last != Long.MIN_VALUE && now >= last && now - last <= 100L) return;
        LAST_WARNING.put(player.m_20148_(), now);
        String warning = switch (kind) {
            case "cannibal" -> "Something is following you. Get away now!";
            case "soldier" -> "Deserters' checkpoint: \"Halt! Pay the toll or turn back.\" Approach with empty hands to negotiate; crossing their line starts a fight.";
            default -> (HumanTactics.isLookout(mob) ? "A looter lookout spots you and whistles. " : "")
                    + title(mob, kind) + " demand supplies. Approach with empty hands to negotiate, or leave the area.";
        };
        player.m_213846_(Component.m_237113_(warning).m_130938_(style -> style.m_178520_(0xD48968)));
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        if (!(event.getNewTarget() instanceof ServerPlayer player)) return;
        long now = mob.m_9236_().m_46467_();
        // Hunters skip all kind rules; only an active retreat stops them from targeting.
        if (HumanTactics.isHunter(mob)) {
            if (retreating(mob, now)) event.setNewTarget(null);
            return;
        }
        String kind = kind(mob);
        if (kind == null) return;
        // Retreat, daylight and broken checks come first, so they cancel targeting even for
        // provoked mobs.
        if (retreating(mob, now) || daylightCannibal(mob, kind) || HumanTactics.broken(mob)) {
            event.setNewTarget(null);
            return;
        }
        CompoundTag state = state(mob, player);
        // Paid peace outranks provocation here; hurt removes PeaceUntil when it provokes the
        // group.
        if (state.m_128454_("PeaceUntil") > now) {
            event.setNewTarget(null);
            return;
        }
        if (state.m_128471_("Provoked")) return;
        if ("cannibal".equals(kind)) {
            // Cannibals attack only once Ambush is set and at least 40 ticks have passed since
            // WarnedAt.
            if (!state.m_128471_("Ambush") || now - state.m_128454_("WarnedAt") < 40L) event.setNewTarget(null);
            return;
        }
        // A stale warning is cleared only when the mob is not already targeting this player, so an
        // ongoing chase is not reset.
        if (state.m_128441_("WarnedAt") && mob.m_5448_() != player && warningExpired(state.m_128454_("WarnedAt"), now)) {
            state.m_128473_("WarnedAt");
            putState(mob, player, state);
        }
        if (!state.m_128441_("WarnedAt")) {
            warnGroup(mob, kind, player, now);
            // Reloaded because warnGroup stored a fresh compound for this mob.
            state = state(mob, player);
        }
        // Example: warned at 1000, a target change at 1150 is cancelled and one at 1200 goes
        // through, unless the mob is a lookout or a soldier whose player is outside the
        // checkpoint.
        if (now - state.m_128454_("WarnedAt") < 200L || HumanTactics.isLookout(mob)
                || ("soldier".equals(kind) && !HumanTactics.insidePost(mob, player, CHECKPOINT_RADIUS))) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        String kind = kind(mob);
        if (kind == null && !HumanTactics.isHunter(mob)) return;
        // Example: with m_21233_ at 20, m_21223_ at 8 and a hit of 3, 5 ≤ 5, so the mob retreats
        // for 200 ticks and drops its target.
        if (mob.m_21223_() - event.getAmount() <= mob.m_21233_() * 0.25F) {
            CompoundTag root = data(mob);
            root.m_128356_("RetreatUntil", mob.m_9236_().m_46467_() + 200L);
            putData(mob, root);
            mob.m_6710_(null);
        }
        // Hunters without a kind only retreat; provocation needs a classified kind and a player as
        // the damage source.
        if (kind == null || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        // Provocation spreads over a 12 radius, narrower than the 16 used for warnings and
        // passage.
        for (Mob ally : group(mob, kind, 12.0D)) {
            CompoundTag state = state(ally, player);
            state.m_128379_("Provoked", true);
            state.m_128473_("PeaceUntil");
            putState(ally, player, state);
            Stealth.reveal(ally, player, "ally hurt");
            ally.m_6710_(player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        if (!"looter".equals(kind(mob))) return;
        // A lookout's death counts as two losses, and the total accumulates on each surviving
        // looter within 16.
        int loss = HumanTactics.isLookout(mob) ? 2 : 1;
        for (Mob ally : group(mob, "looter", 16.0D)) {
            // group includes the dying mob itself, so it is skipped here.
            if (ally == mob) continue;
            CompoundTag root = data(ally);
            root.m_128405_("Losses", root.m_128451_("Losses") + loss);
            putData(ally, root);
        }
    }

    static boolean retreating(Mob mob, long now) {
        return data(mob).m_128454_("RetreatUntil") > now;
    }

    /**
     * A warning stays valid for 6000 ticks; warned at 1000, it has expired at 7001.
     */
    static boolean warningExpired(long warnedAt, long now) {
        // Clock went backwards (time set back) => treat stale, re-warn.
        return now < warnedAt || now - warnedAt > 6_000L;
    }

    /**
     * Example: time 30000 gives 30000 % 24000 = 6000, below 12000, so a cannibal in the f_46428_
     * level where m_45527_ holds at its position gives up its target.
     */
    static boolean daylightCannibal(Mob mob, String kind) {
        return "cannibal".equals(kind) && mob.m_9236_().m_46472_() == Level.f_46428_
                && mob.m_9236_().m_46468_() % 24_000L < 12_000L && mob.m_9236_().m_45527_(mob.m_20183_());
    }

    /**
     * Counts slots 0 to 35 only; an unknown item id returns false, so the payment is refused.
     */
    private static boolean has(ServerPlayer player, String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) return false;
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total >= count;
    }

    private static void take(ServerPlayer player, String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Drains matching stacks in slot order until count is met; pay checks the totals with has
        // before calling this.
        for (int slot = 0; slot < 36 && count > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_150930_(item)) continue;
            int amount = Math.min(count, stack.m_41613_());
            stack.m_41774_(amount);
            count -= amount;
        }
        player.m_150109_().m_6596_();
    }
}
