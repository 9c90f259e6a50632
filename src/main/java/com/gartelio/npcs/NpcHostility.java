package com.gartelio.npcs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Decides NPC hostility: prior aggression first, then enemy faction standing. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcHostility {
    /** Standing at or below this makes a faction attack on sight. */
    static final int ENEMY = -40;
    /** How long an NPC and its allies stay hostile after a player hurts it. */
    static final long AGGRO_TICKS = 1200L;
    /**
     * Minimum gap in game ticks between two warnings when a contract owner hurts their own NPC; a
     * second hit inside the gap ends the contract.
     */
    private static final long FRIENDLY_FIRE_WINDOW = 600L;
    private static final String KEY = "GartelioNpcsAggro";

    private NpcHostility() {}

    static boolean isEnemyStanding(int standing) { return standing <= ENEMY; }

    /**
     * Independent NPCs and a null faction are never enemies, whatever the stored standing.
     */
    static boolean enemy(ServerPlayer player, String faction) {
        return faction != null && !"independent".equals(faction)
                && isEnemyStanding(NpcReputation.get(player, faction));
    }

    /** Only living survival players can be targets: those with an active grudge or enemy standing. */
    static boolean hostileTo(LivingEntity npc, Player candidate) {
        // Creative, spectator and dead players are never targets, even with an open grudge.
        if (!(candidate instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()
                || !player.m_6084_()) return false;
        // A grudge outranks faction standing, so a non-enemy faction still attacks until the
        // recorded game time passes.
        if (aggroUntil(npc, player) > npc.m_9236_().m_46467_()) return true;
        return NpcIdentity.role(npc) != null
                && enemy(player, NpcIdentity.faction(npc));
    }

    /** Game time until which the NPC holds a grudge against the player; 0 if none. */
    static long aggroUntil(LivingEntity npc, Player player) {
        // Grudges are keyed by the player's UUID string inside one compound tag; a missing entry
        // reads as 0, which never exceeds the game time.
        return npc.getPersistentData().m_128469_(KEY).m_128454_(player.m_20148_().toString());
    }

    private static void aggro(LivingEntity npc, Player player, long until) {
        CompoundTag data = npc.getPersistentData().m_128469_(KEY);
        // Overwrites any earlier deadline, so a fresh hit always extends the grudge instead of
        // shortening it.
        data.m_128356_(player.m_20148_().toString(), until);
        npc.getPersistentData().m_128365_(KEY, data);
    }

    /** Notifies the player when a faction starts or stops treating them as an enemy. */
    static void standingChanged(ServerPlayer player, String faction, int before, int after) {
        // Messages fire only when the threshold is crossed, so moves that stay on one side stay
        // silent.
        if (isEnemyStanding(after) && !isEnemyStanding(before)) {
            player.m_213846_(Component.m_237113_(NpcIdentity.label(faction)
                    + " now treat you as an enemy and will attack on sight.")
                    .m_130938_(style -> style.m_178520_(0xd46868)));
            // Contracts with a faction that turned hostile end here.
            NpcContracts.endForFaction(player, faction);
        } else if (!isEnemyStanding(after) && isEnemyStanding(before)) {
            player.m_213846_(Component.m_237113_(NpcIdentity.label(faction)
                    + " no longer shoot on sight, but they still will not deal with you.")
                    .m_130938_(style -> style.m_178520_(0xd4a185)));
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // The targeting goal is added only on the server; hunters and non-NPC mobs keep their own
        // targeting.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        String role = NpcIdentity.role(mob);
        if (role == null || "hunter".equals(role)) return;
        // The predicate re-checks hostility at every scan, so a grudge or standing change applies
        // with no goal rebuild.
        mob.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(mob, Player.class, 10,
                true, false, target -> target instanceof Player player && hostileTo(mob, player)));
    }

    /**
     * Low priority lets earlier handlers cancel or change the hurt before grudges are spread.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Mob npc) || npc.m_9236_().m_5776_()
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        String role = NpcIdentity.role(npc);
        if (role == null || "hunter".equals(role) || player.m_7500_()) return;
        long now = npc.m_9236_().m_46467_();
        NpcContracts.Contract contract = NpcContracts.contract(npc);
        if (contract != null && contract.owner.equals(player.m_20148_())) {
            CompoundTag data = npc.getPersistentData().m_128469_(KEY);
            // With no FriendlyFire entry the first hit always gets only a warning and no grudge.
            if (!data.m_128441_("FriendlyFire") || now - data.m_128454_("FriendlyFire") > FRIENDLY_FIRE_WINDOW) {
                data.m_128356_("FriendlyFire", now);
                npc.getPersistentData().m_128365_(KEY, data);
                player.m_5661_(Component.m_237113_(contract.npcName + ": \"Watch your fire!\""), true);
                return;
            }
            // After the contract ends, the code falls through, so the NPC and its allies take the
            // grudge as for any attacker.
            NpcContracts.end(player.m_20194_(), contract, contract.npcName + " turns on you. The contract is over.");
        }
        String faction = NpcIdentity.faction(npc);
        // Allies are living non-hunter NPCs of the same faction within 16 blocks; the list is
        // copied so the hurt NPC can be added.
        List<Mob> allies = new ArrayList<>(npc.m_9236_().m_6443_(Mob.class, npc.m_20191_().m_82400_(16.0),
                ally -> ally != npc && ally.m_6084_() && NpcIdentity.role(ally) != null
                        && !"hunter".equals(NpcIdentity.role(ally)) && faction.equals(NpcIdentity.faction(ally))));
        allies.add(npc);
        for (Mob ally : allies) {
            NpcContracts.Contract allyContract = NpcContracts.contract(ally);
            // Allies contracted to this player stay out of it; the hurt NPC itself still turns.
            if (allyContract != null && allyContract.owner.equals(player.m_20148_()) && ally != npc) continue;
            aggro(ally, player, now + AGGRO_TICKS);
            Stealth.reveal(ally, player, "ally hurt");
            // An ally already fighting a player keeps its target; the grudge still lets it switch
            // later.
            if (!(ally.m_5448_() instanceof Player)) ally.m_6710_(player);
        }
    }

    /**
     * Lowest priority makes this veto run after other handlers have picked a new target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob npc) || npc.m_9236_().m_5776_()
                || !(event.getNewTarget() instanceof Player player)) return;
        String role = NpcIdentity.role(npc);
        if (role == null || "hunter".equals(role)) return;
        // Clears any player target the hostility rules do not allow, whatever goal chose it.
        if (!hostileTo(npc, player)) event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob npc) || npc.m_9236_().m_5776_()
                || npc.f_19797_ % 20 != 5 || !(npc.m_5448_() instanceof Player player)) return;
        String role = NpcIdentity.role(npc);
        if (role == null || "hunter".equals(role)) return;
        // Drop the target once hostility ends or the player is more than 48 blocks away.
        if (!hostileTo(npc, player) || npc.m_20280_(player) > 48.0 * 48.0) npc.m_6710_(null);
    }
}
