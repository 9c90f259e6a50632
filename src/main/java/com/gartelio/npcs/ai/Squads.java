/*
 * Builds squad member lists and gives each member a tactical role. Both list builders add the
 * actor when it is alive and sort by UUID. Every member computing a list on its own therefore gets
 * the same order and agrees on who sits at index 0. role reads that order together with a Doctrine
 * and the game time, and expects the actor to be in the list it is given.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ai.Doctrine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class Squads {
    public enum Role { LEADER, FLANK, ADVANCE, SUPPRESS }
    private Squads() {}

    // Living mobs within 48 blocks that share the actor's faction and encounter.
    public static List<Mob> scenario(Mob actor) {
        ScenarioAssignment assignment = NpcApi.assignment(actor).orElse(null);
        if (assignment == null) return List.of();
        // A mob without identity gets the empty faction, so unidentified mobs match each other.
        // Members must also share owner and encounter ID.
        String faction = NpcApi.identity(actor).map(identity -> identity.faction()).orElse("");
        List<Mob> result = actor.m_9236_().m_6443_(Mob.class,
                actor.m_20191_().m_82400_(48.0),
                other -> other.m_6084_()
                        && NpcApi.identity(other).map(identity -> identity.faction())
                                .orElse("").equals(faction)
                        && NpcApi.assignment(other).filter(current ->
                                current.owner().equals(assignment.owner())
                                        && current.encounterId()
                                                .equals(assignment.encounterId())).isPresent());
        if (actor.m_6084_() && !result.contains(actor)) result.add(actor);
        return sorted(result);
    }

    /**
     * Keeps alive mobs in the actor's level, dropping duplicates, then adds the actor.
     */
    public static List<Mob> hostile(Mob actor, List<Mob> nearby) {
        List<Mob> result = new ArrayList<>();
        for (Mob other : nearby)
            if (other.m_6084_() && other.m_9236_() == actor.m_9236_() && !result.contains(other))
                result.add(other);
        if (actor.m_6084_() && !result.contains(actor)) result.add(actor);
        return sorted(result);
    }

    /**
     * Sorts the given list in place, then returns an unmodifiable copy.
     */
    private static List<Mob> sorted(List<Mob> members) {
        members.sort(Comparator.comparing(Entity::m_20148_));
        return List.copyOf(members);
    }

    /**
     * A missing actor or doctrine yields SUPPRESS, and index 0 leads. Flankers number round(size ×
     * flankShare), capped at size−1 and raised to one when flankShare is positive. For example, 5
     * members at 0.3 give 2, so indexes 1 and 2 flank; 3 members at 0.1 round to 0 but become 1.
     */
    public static Role role(Mob actor, List<Mob> members, Doctrine doctrine, long gameTime) {
        int index = members.indexOf(actor);
        if (index < 0 || doctrine == null) return Role.SUPPRESS;
        if (index == 0) return Role.LEADER;
        int flankers = Math.min(members.size() - 1, (int) Math.round(members.size() * doctrine.flankShare()));
        if (doctrine.flankShare() > 0.0 && members.size() > 1) flankers = Math.max(1, flankers);
        if (index <= flankers) return Role.FLANK;
        // With bounding, neighbours alternate roles and each one swaps every 60 ticks: index 3
        // suppresses at time 120 and advances at 180.
        if (doctrine.bounding()) return ((index + gameTime / 60L) % 2L == 0L) ? Role.ADVANCE : Role.SUPPRESS;
        return doctrine.stance() == Doctrine.Stance.MOBILE ? Role.ADVANCE : Role.SUPPRESS;
    }
}
