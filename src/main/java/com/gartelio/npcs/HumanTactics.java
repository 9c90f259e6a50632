/*
 * Drives the combat behaviour of human NPCs and hunters on the server, with HumanEncounters
 * holding their per-mob data and per-player state tags. join gives each qualifying mob one
 * OrderGoal, kept weakly in ORDERS, and tick runs every tenth tick: HumanSurrender first, then
 * retreat, then the looter, soldier or cannibal routine for the mob's kind. Each routine steers
 * the mob only through its OrderGoal, whose move, moveAway, hold and cancel set a deadline in game
 * time that the goal obeys. assist pulls nearby hunters onto whatever infected mob hurts a player.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.ai.CombatMoveGoal;
import com.gartelio.npcs.ai.CombatProfiles;
import com.gartelio.npcs.ai.Squads;
import com.gartelio.npcs.api.ai.Doctrine;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only event subscriber; every piece of shared state lives in the two maps below.
 */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class HumanTactics {
    // The goal is held weakly too: it holds its mob, and a strong value would keep the weak key alive.
    private static final Map<Mob, WeakReference<OrderGoal>> ORDERS = new WeakHashMap<>();
    /**
     * Per player UUID, the game time of the last action-bar callout, used by callout to throttle
     * repeats.
     */
    private static final Map<UUID, Long> LAST_CALLOUT = new HashMap<>();
    /**
     * Stalking messages shown in order by cannibal, wrapping through the array by sign count.
     */
    private static final String[] SIGNS = {
            "You hear footsteps behind you.",
            "A twig snaps somewhere close.",
            "Something shifts in the dark.",
            "You feel watched."
    };

    private HumanTactics() {}

    static Doctrine doctrine(Mob mob) {
        return CombatProfiles.doctrine(mob);
    }

    /**
     * Matches the registry key exactly, so any other entity type from the same namespace is not a
     * hunter.
     */
    static boolean isHunter(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && "apocalypsenow".equals(id.m_135827_()) && "hunter".equals(id.m_135815_());
    }

    static boolean isLookout(LivingEntity entity) {
        return "lookout".equals(HumanEncounters.data(entity).m_128461_("Role"));
    }

    static boolean broken(LivingEntity entity) {
        return HumanEncounters.data(entity).m_128471_("Broken");
    }

    /**
     * A mob with no stored PostX counts every player as inside its post. Otherwise the squared
     * distance to the post is compared with distance squared, so no square root is taken.
     */
    static boolean insidePost(Mob mob, Player player, double distance) {
        CompoundTag data = HumanEncounters.data(mob);
        if (!data.m_128441_("PostX")) return true;
        return player.m_20238_(post(data)) <= distance * distance;
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // The containsKey check stops a mob that joins a level again from getting a second
        // OrderGoal and a second target goal.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob) || ORDERS.containsKey(mob)) return;
        String kind = HumanEncounters.kind(mob);
        boolean hunter = isHunter(mob);
        if (kind == null && !hunter) return;
        OrderGoal goal = new OrderGoal(mob);
        // Priority 0 lets the order goal take the MOVE flag ahead of the mob's other goals while
        // its deadline runs.
        mob.f_21345_.m_25352_(0, goal);
        if ("looter".equals(kind) || "soldier".equals(kind)) {
            CombatMoveGoal.attach(mob);
        }
        ORDERS.put(mob, new WeakReference<>(goal));
        // Hunters get an extra target goal at priority 3 whose predicate accepts only entities
        // NpcServices.isInfected approves.
        if (hunter) {
            mob.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                    mob, LivingEntity.class, 10, true, false, NpcServices::isInfected));
        }
        // Soldiers pass 0.03 to m_21409_ for armour slots and 0.05 for the rest, and leave the
        // main hand alone when NpcGuns.armed reports a gun.
        if ("soldier".equals(kind)) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot == EquipmentSlot.MAINHAND && NpcGuns.armed(mob)) continue;
                mob.m_21409_(slot, slot.m_20743_() == EquipmentSlot.Type.ARMOR ? 0.03F : 0.05F);
            }
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Work is spread to one tick in ten per mob, and mobs without a live OrderGoal are
        // skipped.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_() || mob.f_19797_ % 10 != 0) return;
        OrderGoal goal = order(mob);
        if (goal == null) return;
        long now = mob.m_9236_().m_46467_();
        long started = System.nanoTime();
        String kind = HumanEncounters.kind(mob);
        // The short-circuit order matters: a surrender or retreat that acts returns true and the
        // kind routine does not run that tick. A hunter with no kind stops after these two steps.
        if (!HumanSurrender.tick(mob, goal, now)
                && !retreat(mob, kind, goal, now)
                && kind != null) {
            switch (kind) {
                case "looter" -> looter(mob, goal, now);
                case "soldier" -> soldier(mob, goal, now);
                case "cannibal" -> cannibal(mob, goal, now);
            }
        }
        NpcPerf.record("human tactics", System.nanoTime() - started);
    }

    static int tracked() {
        // A removed mob leaves the map only once it is collected: drop removed mobs here so the count is exact.
        ORDERS.keySet().removeIf(Mob::m_213877_);
        return ORDERS.size();
    }

    private static OrderGoal order(Mob mob) {
        WeakReference<OrderGoal> goal = ORDERS.get(mob);
        return goal == null ? null : goal.get();
    }

    /**
     * True while the mob's order goal has an unexpired deadline, which lets other code stay out of
     * its way.
     */
    static boolean ordering(Mob mob) {
        OrderGoal goal = order(mob);
        return goal != null && goal.m_8036_();
    }

    @SubscribeEvent
    public static void assist(LivingHurtEvent event) {
        // Only infected attackers of a server player trigger help, and only hunters whose search
        // box is the player's box grown by 20 are asked.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || !NpcServices.isInfected(attacker)) return;
        long now = player.m_284548_().m_46467_();
        List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(20.0),
                HumanTactics::isHunter);
        for (Mob helper : helpers) {
            LivingEntity current = helper.m_5448_();
            // A hunter keeps a living target it already has and is not pulled back in while
            // retreating.
            if ((current != null && current.m_6084_()) || HumanEncounters.retreating(helper, now)) continue;
            helper.m_6710_(attacker);
        }
    }

    /**
     * Retreat runs for any of three reasons: a stored retreat window,
     * HumanEncounters.daylightCannibal, or a broken mob with a player within 12. It returns true
     * even when no player is within 20 to flee from, so the kind routine is still skipped.
     */
    private static boolean retreat(Mob mob, String kind, OrderGoal goal, long now) {
        boolean daylight = HumanEncounters.daylightCannibal(mob, kind);
        boolean broken = broken(mob) && mob.m_9236_().m_45930_(mob, 12.0) != null;
        if (!HumanEncounters.retreating(mob, now) && !daylight && !broken) return false;
        if (mob.m_5448_() != null) mob.m_6710_(null);
        mob.m_20260_(false);
        Player nearest = mob.m_9236_().m_45930_(mob, 20.0);
        // The flight goes 12 away at speed 1.15 with a 30 tick deadline, renewed every tenth tick
        // while the retreat lasts.
        if (nearest != null) goal.moveAway(nearest.m_20182_(), 12.0, 1.15, 30);
        return true;
    }

    private static void looter(Mob mob, OrderGoal goal, long now) {
        CompoundTag data = HumanEncounters.data(mob);
        List<Mob> group = HumanEncounters.group(mob, "looter", 16.0);
        // Roles are given once, and only in groups of two or more. The first member to reach this
        // point with no lookout in the group becomes the lookout, and later members become
        // fighters.
        if (!data.m_128441_("Role") && group.size() >= 2) {
            boolean useLookout = group.stream().noneMatch(HumanTactics::isLookout);
            data.m_128359_("Role", useLookout ? "lookout" : "fighter");
            if (useLookout && mob.m_21206_().m_41619_()) {
                mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_151059_));
                mob.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
            }
        }
        // GroupSize keeps the largest group ever seen, so losses are measured against the peak and
        // not the shrinking current size.
        data.m_128405_("GroupSize", Math.max(data.m_128451_("GroupSize"), group.size()));
        HumanEncounters.putData(mob, data);
        // A rout needs a member already fighting a player. For example, a peak group of 3 with 2
        // losses gives 4 >= 3, so the whole group routs.
        if (group.stream().anyMatch(member -> member.m_5448_() instanceof Player)
                && lostAdvantage(data.m_128451_("GroupSize"), data.m_128451_("Losses"), health(group), maxHealth(group))) {
            rout(mob, group, now);
            return;
        }
        scan(mob, isLookout(mob) ? 24.0 : 16.0, now);
        if (isLookout(mob)) lookout(mob, goal, now);
    }

    /**
     * The losses test uses at least 2 as the base, so a lone looter breaks after 1 loss (2 >= 2).
     * Health uses group totals: 5 of 20 is below 8 and counts as lost.
     */
    static boolean lostAdvantage(int startingGroup, int lostMembers, float health, float maxHealth) {
        return lostMembers * 2 >= Math.max(2, startingGroup) || health < maxHealth * 0.4F;
    }

    private static float health(List<Mob> group) {
        float total = 0.0F;
        for (Mob member : group) total += member.m_21223_();
        return total;
    }

    private static float maxHealth(List<Mob> group) {
        float total = 0.0F;
        for (Mob member : group) total += member.m_21233_();
        return total;
    }

    /**
     * Every member gets a 600 tick retreat window and the Broken flag, and drops its target. The
     * message goes to players whose m_20280_ to the source is under 1024, which is 32 squared.
     */
    private static void rout(Mob source, List<Mob> group, long now) {
        for (Mob member : group) {
            CompoundTag data = HumanEncounters.data(member);
            data.m_128356_("RetreatUntil", now + 600L);
            data.m_128379_("Broken", true);
            HumanEncounters.putData(member, data);
            member.m_6710_(null);
        }
        for (Player player : source.m_9236_().m_6907_()) {
            if (player.m_20280_(source) < 1024.0) {
                player.m_213846_(Component.m_237113_("The looters lose their nerve and scatter!")
                        .m_130938_(style -> style.m_178520_(0xD48968)));
            }
        }
    }

    /**
     * Picks the nearest valid player within 24 who holds a live warning from this mob, and skips
     * any who provoked it or have peace.
     */
    private static void lookout(Mob mob, OrderGoal goal, long now) {
        ServerPlayer target = null;
        for (Player candidate : mob.m_9236_().m_6907_()) {
            if (!(candidate instanceof ServerPlayer player) || !valid(mob, player, 24.0)) continue;
            CompoundTag state = HumanEncounters.state(mob, player);
            if (!state.m_128441_("WarnedAt") || state.m_128471_("Provoked")
                    || state.m_128454_("PeaceUntil") > now
                    || HumanEncounters.warningExpired(state.m_128454_("WarnedAt"), now)) continue;
            if (target == null || player.m_20280_(mob) < target.m_20280_(mob)) target = player;
        }
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Below 64, which is 8 squared, the lookout backs off 10 so it keeps its distance while it
        // watches.
        if (mob.m_20280_(target) < 64.0) goal.moveAway(target.m_20182_(), 10.0, 1.1, 30);
        CompoundTag state = HumanEncounters.state(mob, target);
        // The signal fires once per player, at least 200 ticks after the warning. The Signalled
        // flag stops it repeating on later ticks.
        if (!state.m_128471_("Signalled") && now - state.m_128454_("WarnedAt") >= 200L) {
            state.m_128379_("Signalled", true);
            HumanEncounters.putState(mob, target, state);
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    SoundEvents.f_12212_.m_203334_(), SoundSource.HOSTILE, 1.2F, 1.8F);
            target.m_213846_(Component.m_237113_("The lookout gives the signal. The looters move in!")
                    .m_130938_(style -> style.m_178520_(0xD48968)));
        }
    }

    /**
     * Does nothing while the mob has a target. Candidates must be valid, pass m_142582_ and have
     * no peace left, and they are tried nearest first.
     */
    private static void scan(Mob mob, double radius, long now) {
        if (mob.m_5448_() != null) return;
        List<ServerPlayer> players = mob.m_9236_().m_6907_().stream()
                .filter(candidate -> candidate instanceof ServerPlayer)
                .map(candidate -> (ServerPlayer) candidate)
                .filter(player -> valid(mob, player, radius) && mob.m_142582_(player)
                        && HumanEncounters.state(mob, player).m_128454_("PeaceUntil") <= now)
                .sorted(Comparator.comparingDouble(player -> player.m_20280_(mob)))
                .toList();
        // Once m_6710_ is called, the loop ends if the mob now has a target; otherwise it goes on
        // to the next nearest candidate.
        for (ServerPlayer player : players) {
            mob.m_6710_(player);
            if (mob.m_5448_() != null) return;
        }
    }

    private static void soldier(Mob mob, OrderGoal goal, long now) {
        CompoundTag data = HumanEncounters.data(mob);
        // The first soldier tick records the current position as the post, and every later tick
        // reuses it.
        if (!data.m_128441_("PostX")) {
            data.m_128347_("PostX", mob.m_20185_());
            data.m_128347_("PostY", mob.m_20186_());
            data.m_128347_("PostZ", mob.m_20189_());
            HumanEncounters.putData(mob, data);
        }
        Vec3 post = post(data);
        if (mob.m_5448_() instanceof ServerPlayer target) {
            // Provoking the soldier widens its leash from 24 to 40. A target beyond the leash from
            // the post is dropped, and the soldier walks home for up to 100 ticks.
            double leash = HumanEncounters.state(mob, target).m_128471_("Provoked") ? 40.0 : 24.0;
            if (target.m_20238_(post) > leash * leash) {
                mob.m_6710_(null);
                goal.move(post, 1.0, 100);
                return;
            }
            // Only idle, non-retreating soldiers that Squads.hostile keeps are rallied. anyAssist
            // turns true only if an ally's target really became this player.
            List<Mob> assisting = Squads.hostile(mob, HumanEncounters.group(mob, "soldier", 16.0));
            boolean anyAssist = false;
            for (Mob ally : assisting) {
                if (ally == mob || ally.m_5448_() != null || HumanEncounters.retreating(ally, now)) continue;
                Stealth.reveal(ally, target, "rally");
                ally.m_6710_(target);
                anyAssist |= ally.m_5448_() == target;
            }
            // The callout is throttled per player by callout, so a fight with several soldiers
            // does not flood the action bar.
            if (anyAssist) callout(target, "Rogue soldier: \"Contact! On me!\"", now);
            return;
        }
        if (mob.m_5448_() != null) return;
        scan(mob, 20.0, now);
        // An idle soldier that found no one heads back once it is more than 5 from its post (25
        // squared), a little slower than it returns from a chase.
        if (mob.m_5448_() == null && mob.m_20182_().m_82557_(post) > 25.0) goal.move(post, 0.9, 100);
    }

    private static Vec3 post(CompoundTag data) {
        return new Vec3(data.m_128459_("PostX"), data.m_128459_("PostY"), data.m_128459_("PostZ"));
    }

    /**
     * Allows one callout per player in any 100 ticks. Long.MIN_VALUE means none yet, and a last
     * time later than now is ignored so the message is not stuck.
     */
    private static void callout(ServerPlayer player, String text, long now) {
        long last = LAST_CALLOUT.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && now >= last && now - last < 100L) return;
        LAST_CALLOUT.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237113_(text)
                .m_130938_(style -> style.m_178520_(0xD48968)), true);
    }

    private static void cannibal(Mob mob, OrderGoal goal, long now) {
        CompoundTag data = HumanEncounters.data(mob);
        // The saved prey is kept only while it is valid within 40 and Stealth.aware still holds or
        // an ambush on it is pending.
        ServerPlayer prey = data.m_128403_("Prey")
                && mob.m_9236_().m_46003_(data.m_128342_("Prey")) instanceof ServerPlayer saved
                && valid(mob, saved, 40.0)
                && (Stealth.aware(mob, saved) || HumanEncounters.state(mob, saved).m_128471_("Ambush"))
                ? saved : null;
        // With no prey to keep, the cannibal stops m_20260_ and waits. A new prey resets the
        // stalk: sign count 0 and the first sign 100 to 199 ticks away.
        if (prey == null) {
            prey = choosePrey(mob);
            if (prey == null) {
                mob.m_20260_(false);
                return;
            }
            data.m_128362_("Prey", prey.m_20148_());
            data.m_128356_("StalkStart", now);
            data.m_128405_("Signs", 0);
            data.m_128356_("NextSign", now + 100L + mob.m_217043_().m_188503_(100));
            HumanEncounters.putData(mob, data);
        }
        CompoundTag state = HumanEncounters.state(mob, prey);
        if (state.m_128471_("Provoked")) {
            mob.m_20260_(false);
            return;
        }
        // A pending ambush that has gone stale, more than 1200 ticks with the prey never targeted,
        // is cleared. Stalking then restarts on this same tick.
        if (state.m_128471_("Ambush")) {
            if (now - state.m_128454_("WarnedAt") > 1200L && mob.m_5448_() != prey) {
                state.m_128473_("Ambush");
                state.m_128473_("WarnedAt");
                HumanEncounters.putState(mob, prey, state);
                data.m_128356_("StalkStart", now);
                data.m_128405_("Signs", 0);
                HumanEncounters.putData(mob, data);
            } else {
                mob.m_20260_(false);
                // The mob waits at least 40 ticks after the warning, then reveals itself and
                // targets the prey; until then it holds still, unsneaking.
                if (mob.m_5448_() == null && now - state.m_128454_("WarnedAt") >= 40L) {
                    Stealth.reveal(mob, prey, "ambush");
                    mob.m_6710_(prey);
                }
                return;
            }
        }
        // Stalking movement: back off 8 if watched, close in from more than 12, or else hold for
        // 20 ticks.
        mob.m_20260_(true);
        double distance = mob.m_20270_(prey);
        boolean seen = watched(prey, mob);
        if (seen) {
            goal.moveAway(prey.m_20182_(), 8.0, 1.0, 30);
        } else if (distance > 12.0) {
            Vec3 forward = horizontal(prey.m_20252_(1.0F));
            // The point is 10 behind the prey along its flattened view direction, so the approach
            // comes from behind. A view pointing straight up or down falls back to the x axis.
            goal.move(prey.m_20182_().m_82492_(forward.f_82479_ * 10.0, 0.0, forward.f_82481_ * 10.0), 0.8, 30);
        } else {
            goal.hold(20);
        }
        mob.m_21563_().m_24960_(prey, 10.0F, 10.0F);
        // Signs are given only within 24. They alternate between two sounds and cycle through
        // SIGNS, and the next is set 120 to 239 ticks later.
        if (now >= data.m_128454_("NextSign") && distance <= 24.0) {
            int sign = data.m_128451_("Signs");
            SoundEvent sound = sign % 2 == 0 ? SoundEvents.f_11992_ : SoundEvents.f_12630_;
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), sound,
                    SoundSource.HOSTILE, 0.9F, 1.3F);
            prey.m_5661_(Component.m_237113_(SIGNS[sign % SIGNS.length])
                    .m_130938_(style -> style.m_178520_(0x9A9A9A).m_131155_(true)), true);
            data.m_128405_("Signs", sign + 1);
            data.m_128356_("NextSign", now + 120L + mob.m_217043_().m_188503_(120));
            HumanEncounters.putData(mob, data);
        }
        long stalked = now - data.m_128454_("StalkStart");
        // When ready, the group is warned first, then this mob's state is read again so it is not
        // overwritten by a stale copy. Ambush and WarnedAt are set, a MobEffect is applied for 80
        // ticks, and the order goal is cancelled.
        if (readyToAmbush(data.m_128451_("Signs"), stalked, distance, seen, isolated(prey))) {
            HumanEncounters.warnGroup(mob, "cannibal", prey, now);
            state = HumanEncounters.state(mob, prey);
            state.m_128356_("WarnedAt", now);
            state.m_128379_("Ambush", true);
            HumanEncounters.putState(mob, prey, state);
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 1));
            mob.m_20260_(false);
            goal.cancel();
        }
    }

    /**
     * Needs 2 signs, 400 stalked ticks, distance of 14 or less and an unwatched approach. A prey
     * with company waits until 1200 ticks: at 600 ticks with one companion the result is false.
     */
    static boolean readyToAmbush(int signs, long stalkedTicks, double distance,
            boolean watching, boolean alone) {
        return signs >= 2
                && stalkedTicks >= 400L
                && distance <= 14.0
                && !watching
                && (alone || stalkedTicks >= 1200L);
    }

    private static ServerPlayer choosePrey(Mob mob) {
        ServerPlayer prey = null;
        double score = Double.MAX_VALUE;
        for (Player candidate : mob.m_9236_().m_6907_()) {
            if (!(candidate instanceof ServerPlayer player) || !valid(mob, player, 32.0)
                    || !Stealth.aware(mob, player)) continue;
            // Each companion adds 16 to the score. A lone player 20 away scores 20 and beats a
            // player 8 away with one companion, who scores 24.
            double preferred = mob.m_20270_(player) + companions(player) * 16;
            if (preferred < score) {
                score = preferred;
                prey = player;
            }
        }
        return prey;
    }

    /**
     * Counts other living players that fail m_5833_ and whose m_20280_ to the player is under 144,
     * the same squared test as valid, so within 12.
     */
    private static int companions(ServerPlayer player) {
        int count = 0;
        for (Player other : player.m_9236_().m_6907_()) {
            if (other != player && other.m_6084_() && !other.m_5833_()
                    && other.m_20280_(player) < 144.0) count++;
        }
        return count;
    }

    private static boolean isolated(ServerPlayer player) {
        return companions(player) == 0;
    }

    // True when the player is looking roughly straight at the mob and can see it.
    private static boolean watched(ServerPlayer player, Mob mob) {
        // With the direction to the mob normalised, a dot product above 0.8 is a cone about 37
        // degrees wide each side of the view.
        Vec3 toMob = mob.m_146892_().m_82546_(player.m_146892_()).m_82541_();
        return player.m_20252_(1.0F).m_82526_(toMob) > 0.8 && player.m_142582_(mob);
    }

    /**
     * Distance uses the squared radius. Players failing m_6084_, players for whom m_7500_ or
     * m_5833_ is true, and players in another level are rejected.
     */
    private static boolean valid(Mob mob, ServerPlayer player, double radius) {
        return player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_()
                && player.m_9236_() == mob.m_9236_()
                && player.m_20280_(mob) <= radius * radius;
    }

    /**
     * For targets further than 12, a PathfinderMob first paths to a point from
     * DefaultRandomPos.m_148412_. If that gives null, or the mob is no PathfinderMob, it paths
     * straight to the target.
     */
    static void walk(Mob mob, Vec3 target, double speed) {
        if (mob.m_20182_().m_82554_(target) > 12.0 && mob instanceof PathfinderMob pathfinder) {
            Vec3 near = DefaultRandomPos.m_148412_(pathfinder, 10, 7, target, Math.PI / 2);
            if (near != null) {
                mob.m_21573_().m_26519_(near.f_82479_, near.f_82480_, near.f_82481_, speed);
                return;
            }
        }
        mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * A near-zero flattened vector falls back to the unit x axis, so callers never normalise a
     * zero vector.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 flat = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return flat.m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : flat.m_82541_();
    }

    /**
     * Movement order with a game-time deadline; a null target with a live deadline means hold
     * still.
     */
    static final class OrderGoal extends Goal {
        private final Mob mob;
        private Vec3 target;
        private double speed;
        /**
         * Absolute game time. Zero, or any past time, leaves the goal unable to start.
         */
        private long until;

        OrderGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        void move(Vec3 target, double speed, int ticks) {
            this.target = target;
            this.speed = speed;
            until = mob.m_9236_().m_46467_() + ticks;
            HumanTactics.walk(mob, target, speed);
        }

        /**
         * Tries a random position away from the point with range distance + 4. If that fails, the
         * mob heads straight away by distance on the horizontal plane.
         */
        void moveAway(Vec3 from, double distance, double speed, int ticks) {
            Vec3 target = mob instanceof PathfinderMob pathfinder
                    ? DefaultRandomPos.m_148407_(pathfinder, (int) distance + 4, 7, from)
                    : null;
            if (target == null) {
                Vec3 direction = horizontal(mob.m_20182_().m_82546_(from));
                target = mob.m_20182_().m_82549_(direction.m_82490_(distance));
            }
            move(target, speed, ticks);
        }

        /**
         * Clears the target but sets a deadline, so the goal runs and stops navigation each tick
         * until the deadline passes.
         */
        void hold(int ticks) {
            target = null;
            until = mob.m_9236_().m_46467_() + ticks;
        }

        /**
         * Sets the deadline to 0, so m_8036_ and m_8045_ turn false and the goal lets go of MOVE.
         */
        void cancel() {
            target = null;
            until = 0L;
        }

        @Override
        public boolean m_8036_() {
            return mob.m_9236_().m_46467_() < until;
        }

        /**
         * A move ends early once m_82557_ to the target is 2.25 or less (1.5 squared); a hold
         * lasts until its deadline.
         */
        @Override
        public boolean m_8045_() {
            return m_8036_() && (target == null || mob.m_20182_().m_82557_(target) > 2.25);
        }

        /**
         * Navigation is renewed only when m_26571_ reports it done. A long trip is therefore
         * redone in hops through walk.
         */
        @Override
        public void m_8037_() {
            if (target == null) {
                mob.m_21573_().m_26573_();
            } else if (mob.m_21573_().m_26571_()) {
                HumanTactics.walk(mob, target, speed);
            }
        }

        /**
         * Clears the order, so a stopped goal does not restart with an old deadline or target.
         */
        @Override
        public void m_8041_() {
            until = 0L;
            target = null;
        }
    }
}
