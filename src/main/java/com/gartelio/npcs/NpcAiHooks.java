/*
 * Static checks and config getters that AI goals use to decide what an NPC may do, combining
 * surrender, contract, scenario, profession, routine, encounter and gun state with the scavenging
 * config values.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.ai.RoutineGoal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class NpcAiHooks {
    private NpcAiHooks() {}

    /**
     * An NPC counts as busy while it is surrendered or holds any contract.
     */
    public static boolean busy(Mob npc) {
        return HumanSurrender.surrendered(npc) || NpcContracts.contract(npc) != null;
    }

    /** Only idle survivors, hunters, looters and soldiers may scavenge. */
    public static boolean canScavenge(Mob npc) {
        // Any of these disqualifies the NPC: being busy, a non-null m_5448_(), an active scenario,
        // a base, or a routine.
        if (busy(npc) || npc.m_5448_() != null || NpcScenarios.current(npc).isPresent()
                || NpcProfessions.base(npc) != null || RoutineGoal.routine(npc) != null) {
            return false;
        }
        String role = NpcIdentity.role(npc);
        String kind = HumanEncounters.kind(npc);
        // Eligibility combines the identity role with the encounter kind, so an NPC qualifies
        // through either source.
        return "survivor".equals(role) || "hunter".equals(role)
            || "looter".equals(kind) || "soldier".equals(kind);
    }

    /** Range of the held gun, or 0 when unarmed. */
    public static double gunRange(Mob npc) {
        return NpcGuns.armed(npc) ? NpcGuns.range(npc.m_21205_()) : 0.0;
    }

    /** Only NPCs supported by a scenario climb ladders. */
    public static boolean climbsLadders(Mob npc) {
        return NpcScenarios.supported(npc);
    }

    public static boolean infected(LivingEntity npc) {
        return NpcServices.isInfected(npc);
    }

    public static boolean scavengingEnabled() {
        return NpcConfig.SCAVENGING_ENABLED.get();
    }

    public static int scavengeRadius() {
        return NpcConfig.SCAVENGING_RADIUS.get();
    }

    public static int scavengeInterval() {
        // The config is in seconds and the result is in ticks at 20 per second, so 30 seconds
        // gives 600.
        return NpcConfig.SCAVENGING_INTERVAL_SECONDS.get() * 20;
    }

    public static int packLimit() {
        return NpcConfig.SCAVENGING_MAX_PACK_STACKS.get();
    }

    /**
     * Checks only the identity role and ignores encounter kind, so looters and soldiers never
     * count as peaceful here.
     */
    public static boolean peacefulScavenger(Mob npc) {
        return "survivor".equals(NpcIdentity.role(npc)) || "hunter".equals(NpcIdentity.role(npc));
    }
}
