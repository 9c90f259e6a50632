/*
 * Connects NPC rules to the Gartelio Stealth API. init registers a hostility predicate, an ally
 * predicate and a state-change listener, and aware and reveal pass straight through to the API.
 * The listener turns perception changes into a quoted line shown to the player. LAST_LINE limits
 * how often each mob speaks.
 */
package com.gartelio.npcs;

import com.gartelio.stealth.Perception;
import com.gartelio.stealth.StealthApi;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Real Stealth adapter; kept behind Stealth so missing Gartelio Stealth never links this. */
final class StealthBridge {
    /**
     * Level time of each mob's last line; weak keys let mobs that are gone be collected without
     * cleanup.
     */
    private static final Map<Mob, Long> LAST_LINE = new WeakHashMap<>();
    /**
     * Minimum gap between two lines from one mob, in the level time units that speak reads.
     */
    private static final long LINE_COOLDOWN = 160L;

    private StealthBridge() {
    }

    static void init() {
        StealthApi.setHostility(StealthBridge::mayBeHostile);
        StealthApi.setAllies(StealthBridge::allies);
        StealthApi.addListener(StealthBridge::speak);
        GartelioNpcs.LOGGER.info("[lazarusnpcs] Gartelio Stealth integration enabled");
    }

    static boolean aware(Mob mob, ServerPlayer player) {
        return StealthApi.aware(mob, player);
    }

    static void reveal(Mob mob, ServerPlayer player, String reason) {
        StealthApi.reveal(mob, player, reason);
    }

    static boolean mayBeHostile(Mob mob, Player candidate) {
        // Only server players can be targets, and a surrendered mob is never hostile.
        if (!(candidate instanceof ServerPlayer player) || HumanSurrender.surrendered(mob)) return false;

        String kind = HumanEncounters.kind(mob);
        // Encounter humans turn hostile once PeaceUntil is at or below the current time;
        // PeaceUntil 1200 at time 1200 already counts as hostile.
        if (kind != null) return HumanEncounters.state(mob, player).m_128454_("PeaceUntil")
            <= mob.m_9236_().m_46467_();

        String role = NpcIdentity.role(mob);
        // Mobs with no NPC role, and hunters, are never hostile.
        if (role == null || "hunter".equals(role)) return false;

        NpcContracts.Contract contract = NpcContracts.contract(mob);
        // A contracted NPC never turns on the player who owns its contract.
        if (contract != null && player.m_20148_().equals(contract.owner)) return false;
        return NpcHostility.hostileTo(mob, player);
    }

    static boolean allies(Mob a, Mob b) {
        String kind = HumanEncounters.kind(a);
        // Encounter humans ally only with mobs of the same kind.
        if (kind != null) return kind.equals(HumanEncounters.kind(b));

        String role = NpcIdentity.role(a);
        String other = NpcIdentity.role(b);
        // Hunters and mobs without a role ally with nobody; all other NPCs ally within their own
        // faction.
        if (role == null || other == null || "hunter".equals(role) || "hunter".equals(other)) return false;
        return NpcIdentity.faction(a).equals(NpcIdentity.faction(b));
    }

    private static void speak(Mob mob, ServerPlayer player, Perception.State from,
                              Perception.State to, String reason) {
        // Cannibals never speak, and the squared distance is compared with 32 * 32 = 1024, so
        // players farther than 32 away hear nothing.
        if ("cannibal".equals(HumanEncounters.kind(mob)) || mob.m_20280_(player) > 32.0 * 32.0) return;
        String line = line(from, to, reason);
        if (line == null) return;

        long now = mob.m_9236_().m_46467_();
        Long last = LAST_LINE.get(mob);
        // A mob that spoke at time 1000 stays silent through 1159 and may speak again at 1160.
        if (last != null && now - last < LINE_COOLDOWN) return;
        // The time is recorded only when a line is actually sent, so silent changes do not extend
        // the cooldown.
        LAST_LINE.put(mob, now);

        String kind = HumanEncounters.kind(mob);
        // Encounter humans speak under their kind label, and other NPCs speak under their own
        // name.
        String speaker = kind != null ? HumanEncounters.label(kind) : NpcIdentity.name(mob);
        player.m_5661_(Component.m_237113_(speaker + ": \"" + line + "\"")
            .m_130938_(style -> style.m_178520_(0xD4B483).m_131155_(true)), true);
    }

    static String line(Perception.State from, Perception.State to, String reason) {
        if (reason.startsWith("callout") || reason.equals("hurt") || reason.startsWith("ally")
                || reason.equals("rally") || reason.equals("ambush"))
            return null; // These reasons are not voiced here.
        // Null means no line. SUSPICIOUS speaks only when coming from UNAWARE, and INVESTIGATING
        // speaks only when coming from a state with a lower ordinal. For example, UNAWARE to
        // INVESTIGATING with the reason "heard step" gives "Did you hear that?".
        return switch (to) {
            case SUSPICIOUS -> from == Perception.State.UNAWARE ? "Hm? Something moved over there." : null;
            case INVESTIGATING -> from.ordinal() < Perception.State.INVESTIGATING.ordinal()
                ? (reason.startsWith("heard") ? "Did you hear that?" : "I'm going to take a look.")
                : null;
            case PURSUING -> "There! Over there!";
            case ALERTED -> reason.equals("lost target") ? "Lost them. Spread out, check the corners!"
                : "That was close. Eyes open!";
            case UNAWARE -> from == Perception.State.PURSUING ? "They're gone." : "Must have been nothing.";
        };
    }
}
