/*
 * Remembers one alarm per base id, holding an expiry time and a threat UUID, shared by every mob
 * whose routine names that base. Damage from an outsider, or the periodic scan in watch, calls
 * raise, which sets or extends the alarm by 600 time units. The tick handler reads it back:
 * WATCH-duty mobs target the stored threat within 28 blocks, and other mobs drop their target.
 * Expired alarms are removed when active reads them, and the map is emptied when the server stops.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ai.NightDuty;
import com.gartelio.npcs.api.ai.Routine;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-post alarm memory shared by routines and the profession leader. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class BaseAlert {
    private record Alarm(long until, UUID threat) {}
    private static final Map<UUID, Alarm> ALARMS = new HashMap<>();

    private BaseAlert() {}

    public static boolean active(Mob mob) {
        Routine routine = RoutineGoal.routine(mob);
        if (routine == null) return false;
        Alarm alarm = ALARMS.get(routine.baseId());
        if (alarm == null) return false;
        // An alarm whose deadline has been reached is deleted here. A stale entry therefore
        // lingers until some mob of that base checks it.
        if (alarm.until() <= mob.m_9236_().m_46467_()) {
            ALARMS.remove(routine.baseId());
            return false;
        }
        return true;
    }

    public static void raise(Mob guard, LivingEntity threat) {
        Routine routine = RoutineGoal.routine(guard);
        if (routine == null || threat == null || !threat.m_6084_()) return;
        // This is read before the put, so the leader callout fires only when there was no alarm
        // before. Later raises just push the deadline out and replace the threat.
        boolean wasActive = active(guard);
        ALARMS.put(routine.baseId(), new Alarm(guard.m_9236_().m_46467_() + 600L, threat.m_20148_()));
        if (!wasActive) {
            // Searches a box grown by 36 around the guard for a same-base mob whose profession
            // path is "leader". Only the first match speaks, and Callouts may still drop the line
            // if that leader spoke recently.
            guard.m_9236_().m_6443_(Mob.class, guard.m_20191_().m_82400_(36.0),
                    mob -> RoutineGoal.sameBase(guard, mob)
                            && NpcApi.profession(mob).map(id -> id.m_135815_().equals("leader")).orElse(false))
                    .stream().findFirst().ifPresent(leader -> Callouts.say(leader, "Alarm! Defend the post!"));
        }
    }

    public static LivingEntity threat(Mob mob) {
        Routine routine = RoutineGoal.routine(mob);
        if (routine == null || !active(mob) || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        var entity = level.m_8791_(ALARMS.get(routine.baseId()).threat());
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    public static void watch(Mob mob) {
        // This returns early when m_21525_ holds, when f_19797_ is not a multiple of 40, or while
        // an alarm is already active. A running alarm is never refreshed from this scan.
        if (mob.m_21525_() || mob.f_19797_ % 40 != 0 || active(mob)) return;
        mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(12.0),
                other -> other != mob && other.m_6084_() && !RoutineGoal.sameBase(mob, other) && (
                        other instanceof Monster
                                || (other.m_5448_() != null && RoutineGoal.sameBase(mob, other.m_5448_()))
                                || NpcApi.identity(other).map(id -> "hostile".equals(id.faction())).orElse(false)))
                .stream().findFirst().ifPresent(threat -> raise(mob, threat));
    }

    @SubscribeEvent public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && !RoutineGoal.sameBase(mob, attacker))
            raise(mob, attacker);
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_() || mob.f_19797_ % 20 != 0
                || RoutineGoal.routine(mob) == null) return;
        watch(mob);
        if (!active(mob)) return;
        LivingEntity threat = threat(mob);
        if (RoutineGoal.routine(mob).night() == NightDuty.WATCH) {
            if (threat != null && mob.m_20280_(threat) <= 28 * 28) mob.m_6710_(threat);
        } else if (mob.m_5448_() != null) {
            mob.m_6710_(null);
        }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        ALARMS.clear();
    }
}
