// Stand-in for Gartelio Stealth's StealthApi: hostility/allies rules, listeners and a perception state per mob and player.
package com.gartelio.stealth;

import com.gartelio.stealth.Perception.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class StealthApi {
    public interface Listener {
        void changed(Mob mob, ServerPlayer player, State from, State to, String reason);
    }

    private static final double SIGHT = 16.0D;
    private static BiPredicate<Mob, Player> hostility = (mob, player) -> true;
    private static BiPredicate<Mob, Mob> allies = (a, b) -> false;
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final Map<Mob, Map<ServerPlayer, State>> STATES = new WeakHashMap<>();

    public static void setHostility(BiPredicate<Mob, Player> rule) { hostility = rule; }

    public static void setAllies(BiPredicate<Mob, Mob> rule) { allies = rule; }

    public static void addListener(Listener listener) { LISTENERS.add(listener); }

    private static State state(Mob mob, ServerPlayer player) {
        Map<ServerPlayer, State> m = STATES.get(mob);
        return m == null ? State.UNAWARE : m.getOrDefault(player, State.UNAWARE);
    }

    /** Aware means the mob knows where the player is: ALERTED or PURSUING. */
    public static boolean aware(Mob mob, ServerPlayer player) {
        return state(mob, player).compareTo(State.ALERTED) >= 0;
    }

    public static void reveal(Mob mob, ServerPlayer player, String reason) { set(mob, player, State.PURSUING, reason); }

    private static void set(Mob mob, ServerPlayer player, State to, String reason) {
        State from = state(mob, player);
        if (from == to) return;
        STATES.computeIfAbsent(mob, k -> new WeakHashMap<>()).put(player, to);
        for (Listener l : List.copyOf(LISTENERS)) l.changed(mob, player, from, to, reason);
        // A mob that starts pursuing calls out to its allies nearby, who become at least alerted.
        if (to == State.PURSUING) {
            for (Mob ally : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(SIGHT),
                    other -> other != mob && other.m_6084_() && allies.test(mob, other))) {
                if (state(ally, player).compareTo(State.ALERTED) < 0) set(ally, player, State.ALERTED, "ally callout");
            }
        }
    }

    /**
     * Every 20 ticks: a mob the hostility rule allows that sees a player within 16 blocks rises one
     * state; one that no longer does falls one.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            for (Mob mob : player.m_9236_().m_6443_(Mob.class, player.m_20191_().m_82400_(SIGHT), Mob::m_6084_)) {
                if (sees(mob, player)) {
                    State from = state(mob, player);
                    if (from != State.PURSUING) set(mob, player, State.values()[from.ordinal() + 1], "saw player");
                }
            }
        }
        for (Map.Entry<Mob, Map<ServerPlayer, State>> e : List.copyOf(STATES.entrySet())) {
            if (!e.getKey().m_6084_()) {
                STATES.remove(e.getKey()); // dead or removed: forgotten
                continue;
            }
            for (Map.Entry<ServerPlayer, State> s : List.copyOf(e.getValue().entrySet())) {
                Mob mob = e.getKey();
                ServerPlayer player = s.getKey();
                if (s.getValue() == State.UNAWARE || sees(mob, player)) continue;
                State to = State.values()[s.getValue().ordinal() - 1];
                set(mob, player, to, s.getValue() == State.PURSUING ? "lost target" : "lost sight");
            }
        }
    }

    private static boolean sees(Mob mob, ServerPlayer player) {
        return mob.m_6084_() && player.m_6084_() && mob.m_9236_() == player.m_9236_()
                && mob.m_20280_(player) <= SIGHT * SIGHT && hostility.test(mob, player) && mob.m_142582_(player);
    }
}
