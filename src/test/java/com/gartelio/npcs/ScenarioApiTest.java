/*
 * Drives the public NpcApi the way another mod would: assigning, replacing, clearing and expiring
 * scenario orders, validating them, setting patrol and travel routes, arming actors and setting
 * day-and-night routines. Each order is built by order(), which always uses OWNER, the overworld
 * and y 64, and behaviour over time is checked with until(), which ticks the host until a
 * condition holds or a budget runs out. The static listener turns every Scenario event into a line
 * in EVENTS, which the priority test checks afterwards. clear() removes every entity except the
 * player after each test.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.Boot.spawn;
import static com.gartelio.npcs.api.ApiResult.Status.*;
import static com.gartelio.npcs.api.ScenarioOrder.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.api.*;
import com.gartelio.npcs.api.ai.*;
import com.gartelio.npcs.api.event.NpcApiEvents;
import host.Host;
import java.util.*;
import java.util.function.BooleanSupplier;
import net.minecraft.core.*;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;

/** Scenario orders, routes, arming and routines through NpcApi, as another mod calls them. */
class ScenarioApiTest {
    /**
     * Every assignment is owned by this id; clearing with any other owner is expected to fail.
     */
    static final ResourceLocation OWNER = new ResourceLocation("apocalypsenow", "raid");
    /**
     * EVENTS is never emptied, so checks on it use containsAll with entity ids rather than
     * comparing the whole list.
     */
    static final List<String> EVENTS = new ArrayList<>();
    static final Host host = Boot.host();
    static {
        // Each line is the entity id, the event's class name, the order and, for an end event, its
        // reason, such as "17 ScenarioEnded WAIT EXPIRED".
        MinecraftForge.EVENT_BUS.addListener((NpcApiEvents.Scenario e) -> EVENTS.add(e.getNpc().m_19879_() + " "
                + e.getClass().getSimpleName() + " " + e.getAssignment().order()
                + (e instanceof NpcApiEvents.ScenarioEnded end ? " " + end.getReason() : "")));
    }

    /**
     * Walks a copy of the entity list and spares the player, who serves as a follow target and as
     * a reference in later tests.
     */
    @AfterEach void clear() { for (Entity e : List.copyOf(host.level.entities)) if (e != host.player) e.m_146870_(); }

    /**
     * The cast assumes the registered walker type spawns a Mob.
     */
    static Mob walker(int x, int z) {
        return (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("apocalypsenow", "walker_1"))
                .m_262496_(host.level, new BlockPos(x, 64, z), MobSpawnType.COMMAND);
    }

    /**
     * Radius, ticks and priority are passed through unchecked so the validation test can build
     * orders just outside the accepted values.
     */
    static ScenarioAssignment order(UUID e, ScenarioOrder o, int x, int z, UUID target, int radius, long ticks, int priority) {
        return new ScenarioAssignment(OWNER, e, o, GlobalPos.m_122643_(Level.f_46428_, new BlockPos(x, 64, z)), target, radius, ticks, priority);
    }

    /**
     * Checks once more after the loop, so a condition met on the final tick still counts; it
     * returns false only when the whole budget passed without it.
     */
    static boolean until(BooleanSupplier done, int ticks) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) host.tick(1);
        return done.getAsBoolean();
    }

    /**
     * Measures to the block centre, so an NPC at (23,64,3) is about 3.5 blocks from (20.5,64,0.5)
     * and counts as near (20,0).
     */
    static boolean near(Entity e, int x, int z) { return e.m_20182_().m_82554_(new Vec3(x + 0.5, 64, z + 0.5)) <= 4.5; }

    /**
     * One WORK activity at (x,64,z); the bed is given only for SLEEP and matches the bed placed in
     * the residents test, while (0,64,-20) and (10,64,10) are where that test expects sheltering
     * and watching NPCs to end up.
     */
    static Routine routine(UUID base, int x, int z, NightDuty night) {
        return new Routine(base, List.of(new Activity(Activity.Kind.WORK, new BlockPos(x, 64, z), 1)), night,
                night == NightDuty.SLEEP ? new BlockPos(-20, 64, 0) : null, new BlockPos(0, 64, -20), new BlockPos(10, 64, 10));
    }

    @Test void ordersWalkToTheirFocusAndEngageThreatsThere() {
        Mob guard = spawn("survivor_4", 10, 10), ally = spawn("survivor_5", -20, 20), defender = spawn("survivor_6", -30, 30);
        UUID e = UUID.randomUUID();
        assertTrue(NpcApi.assign(guard, order(e, GUARD_AREA, 20, 0, null, 4, 2000, 1)).ok());
        assertEquals(GUARD_AREA, NpcApi.assignment(guard).orElseThrow().order());
        assertTrue(until(() -> near(guard, 20, 0), 200));
        // The walker appears 3 blocks from the guard's focus, inside its radius of 4, and must be
        // picked up within 40 ticks.
        Mob walker = walker(23, 3);
        assertTrue(until(() -> guard.m_5448_() == walker, 40));

        assertTrue(NpcApi.assign(defender, order(e, DEFEND_ALLY, 0, 0, ally.m_20148_(), 8, 2000, 1)).ok());
        assertTrue(until(() -> defender.m_20280_(ally) <= 25, 300));
        Mob attacker = walker(-16, 20);
        // Hurting the ally makes the defender take the attacker at once, before any tick runs.
        ally.m_6469_(attacker.damageSources().mobAttack(attacker), 1);
        assertSame(attacker, defender.m_5448_());
        attacker.m_146870_();
        assertTrue(NpcApi.assign(ally, order(e, FOLLOW_PLAYER, 0, 0, host.player.m_20148_(), 8, 2000, 1)).ok());
        assertTrue(until(() -> ally.m_20280_(host.player) <= 25, 600));
    }

    @Test void ordersAreReplacedByPriorityClearedByTheirOwnerAndEndWithTheirNpc() {
        Mob npc = spawn("looter", -10, -10);
        UUID first = UUID.randomUUID(), second = UUID.randomUUID(), third = UUID.randomUUID();
        String id = npc.m_19879_() + " Scenario";
        assertTrue(NpcApi.assign(npc, order(first, WAIT, -10, -10, null, 2, 2000, 3)).ok());
        // An order of equal priority from another scenario is refused as BUSY.
        assertEquals(BUSY, NpcApi.assign(npc, order(second, RETREAT, -20, -10, null, 2, 2000, 3)).status());
        // Reassigning the same scenario succeeds even at a lower priority, which lets the next
        // order at priority 1 replace it.
        assertTrue(NpcApi.assign(npc, order(first, WAIT, -10, -10, null, 2, 2000, 0)).ok(), "renewal");
        assertTrue(NpcApi.assign(npc, order(second, RETREAT, -20, -10, null, 2, 2000, 1)).ok());
        // Clearing needs both the owner and the scenario id of the current order; either one wrong
        // leaves the order in place.
        assertFalse(NpcApi.clearAssignment(npc, OWNER, first));
        assertFalse(NpcApi.clearAssignment(npc, new ResourceLocation("tacz", "raid"), second));
        assertTrue(NpcApi.clearAssignment(npc, OWNER, second));
        assertTrue(NpcApi.assignment(npc).isEmpty());
        assertTrue(NpcApi.assign(npc, order(third, WAIT, -10, -10, null, 2, 20, 0)).ok());
        // The order lasted 20 ticks, so after 45 it has expired.
        host.tick(45);
        assertTrue(NpcApi.assignment(npc).isEmpty());
        assertTrue(NpcApi.assign(npc, order(third, RETREAT, -20, -10, null, 2, 2000, 0)).ok());
        // The 1-damage hit raises ActorHurt and the 100-damage hit kills the NPC, ending its
        // RETREAT order with DIED.
        Boot.run("hit " + npc.m_19879_() + " 1");
        Boot.run("hit " + npc.m_19879_() + " 100");
        assertTrue(EVENTS.containsAll(List.of(id + "Started WAIT", id + "Ended WAIT REPLACED", id + "Ended RETREAT CLEARED", id + "Ended WAIT EXPIRED",
                id + "ActorHurt RETREAT", id + "ActorDied RETREAT", id + "Ended RETREAT DIED")), EVENTS.toString());
    }

    @Test void invalidOrdersAreRefusedBeforeAnythingIsStored() {
        Mob npc = spawn("survivor_2", 30, -30);
        UUID e = UUID.randomUUID();
        ResourceKey<Level> nether = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
        // Each order breaks one rule: radius 0 or 33, 19 or 168,001 ticks, priority 10,
        // DEFEND_ALLY without a target, an unknown owner namespace, or a focus in the nether.
        for (ScenarioAssignment bad : List.of(order(e, WAIT, 30, -30, null, 0, 200, 0), order(e, WAIT, 30, -30, null, 33, 200, 0),
                order(e, WAIT, 30, -30, null, 4, 19, 0), order(e, WAIT, 30, -30, null, 4, 168_001, 0),
                order(e, WAIT, 30, -30, null, 4, 200, 10), order(e, DEFEND_ALLY, 30, -30, null, 4, 200, 0),
                new ScenarioAssignment(new ResourceLocation("nomod", "x"), e, WAIT, GlobalPos.m_122643_(Level.f_46428_, npc.m_20183_()), null, 4, 200, 0),
                new ScenarioAssignment(OWNER, e, WAIT, GlobalPos.m_122643_(nether, npc.m_20183_()), null, 4, 200, 0)))
            assertEquals(INVALID_CONTEXT, NpcApi.assign(npc, bad).status(), bad.toString());
        assertTrue(NpcApi.assignment(npc).isEmpty());
        Mob looter = spawn("looter", 34, -30);
        // A surrendered looter refuses new orders as BUSY, even an order that is otherwise valid.
        HumanSurrender.surrender(looter, "looter", host.player);
        assertEquals(BUSY, NpcApi.assign(looter, order(e, WAIT, 30, -30, null, 4, 200, 0)).status());
    }

    @Test void anOrderedNpcKeepsItsRivalOverANonRivalBeyondSixteenBlocks() {
        // The rival stands 3 blocks from the guard, the near walker 10 blocks and the far walker
        // 17.
        Mob guard = spawn("survivor_4", 0, -40), rival = spawn("survivor_7", 3, -40), near = walker(0, -30), far = walker(0, -57);
        assertTrue(NpcApi.assign(guard, order(UUID.randomUUID(), GUARD_AREA, 0, -40, null, 10, 2000, 1)).ok());
        guard.m_6710_(rival);
        // Offering the walker 17 blocks away leaves the rival as target, while the walker 10
        // blocks away takes over.
        guard.m_6710_(far);
        assertSame(rival, guard.m_5448_());
        guard.m_6710_(near);
        assertSame(near, guard.m_5448_());
    }

    @Test void patrolAndTravelRoutesMoveTheActorsAndArmingNeedsTheSameScenario() {
        UUID e = UUID.randomUUID(), travel = UUID.randomUUID();
        Mob guard = spawn("survivor_4", 40, 0);
        assertTrue(NpcApi.assign(guard, order(e, GUARD_AREA, 40, 0, null, 10, 4000, 1)).ok());
        // Both patrol points lie 8 blocks from the focus, within the order's radius of 10.
        assertTrue(NpcApi.setPatrolRoute(guard, OWNER, e, List.of(new BlockPos(48, 64, 0), new BlockPos(32, 64, 0))).ok());
        assertTrue(until(() -> near(guard, 48, 0), 200));
        // The guard must still be at the first point 30 ticks after reaching it before it moves on
        // to the second.
        host.tick(30);
        assertTrue(near(guard, 48, 0), "dwells at the point");
        assertTrue(until(() -> near(guard, 32, 0), 200));

        List<Mob> squad = List.of(spawn("survivor_4", 0, 40), spawn("survivor_5", 1, 40), spawn("survivor_6", 2, 40));
        List<BlockPos> route = List.of(new BlockPos(0, 64, 60), new BlockPos(20, 64, 60), new BlockPos(20, 64, 40), new BlockPos(10, 64, 40));
        for (Mob m : squad) {
            assertTrue(NpcApi.assign(m, order(travel, TRAVEL, 0, 40, null, 8, 4000, 1)).ok());
            assertTrue(NpcApi.setTravelRoute(m, OWNER, travel, route).ok());
            // Arming needs the same scenario as the actor's order and gives each squad member the
            // gun checked below.
            assertTrue(NpcApi.armScenarioActor(m, OWNER, travel).ok());
            assertEquals("tacz:modern_kinetic_gun", ForgeRegistries.ITEMS.getKey(m.m_21205_().m_41720_()).toString());
        }
        // The scout is the squad member with the lowest UUID; the rest must stay within 12 blocks
        // of it while it travels.
        Mob scout = squad.stream().min(Comparator.comparing(Entity::m_20148_)).orElseThrow();
        assertTrue(until(() -> near(scout, 20, 60), 600), "scout reaches the second waypoint");
        for (Mob m : squad) assertTrue(m.m_20280_(scout) < 12 * 12, "squad keeps up");

        Mob looter = spawn("looter", 4, 40), hunter = spawn("hunter", 6, 40);
        for (Mob m : List.of(looter, hunter)) assertTrue(NpcApi.assign(m, order(travel, WAIT, 4, 40, null, 4, 400, 1)).ok());
        // The looter's order belongs to the travel scenario, so arming it under a different
        // scenario is refused; the hunter is refused as a type that cannot be armed.
        assertEquals(INVALID_CONTEXT, NpcApi.armScenarioActor(looter, OWNER, e).status());
        assertEquals(UNSUPPORTED_NPC, NpcApi.armScenarioActor(hunter, OWNER, travel).status());
    }

    @Test void routesNeedTheirOrderAndStayWithinTheirLimits() {
        UUID g = UUID.randomUUID(), t = UUID.randomUUID();
        Mob guard = spawn("survivor_1", -40, 0), traveller = spawn("survivor_1", -40, 10);
        assertTrue(NpcApi.assign(guard, order(g, GUARD_AREA, -40, 0, null, 5, 400, 1)).ok());
        assertTrue(NpcApi.assign(traveller, order(t, TRAVEL, -40, 10, null, 5, 400, 1)).ok());
        BlockPos a = new BlockPos(-36, 64, 0), b = new BlockPos(-44, 64, 0);
        // Patrol routes are refused with LIMIT for a single point, for nine points, and for a
        // point 6 blocks from the focus when the radius is 5.
        for (List<BlockPos> bad : List.of(List.of(a), Collections.nCopies(9, a), List.of(a, new BlockPos(-46, 64, 0))))
            assertEquals(LIMIT, NpcApi.setPatrolRoute(guard, OWNER, g, bad).status());
        // A route naming a scenario other than the guard's own order is an INVALID_CONTEXT, not a
        // LIMIT.
        assertEquals(INVALID_CONTEXT, NpcApi.setPatrolRoute(guard, OWNER, t, List.of(a, b)).status());
        assertTrue(NpcApi.setPatrolRoute(guard, OWNER, g, Collections.nCopies(8, a)).ok());
        // Travel routes are refused for three points, nine points, a point 360 blocks away, and a
        // point 17 blocks above ground, while eight points are accepted.
        for (List<BlockPos> bad : List.of(List.of(a, b, a), Collections.nCopies(9, a), List.of(a, b, a, new BlockPos(-400, 64, 0)),
                List.of(a, b, a, new BlockPos(-40, 81, 0))))
            assertEquals(LIMIT, NpcApi.setTravelRoute(traveller, OWNER, t, bad).status());
        // A travel route on an NPC whose order is GUARD_AREA is refused.
        assertEquals(INVALID_CONTEXT, NpcApi.setTravelRoute(guard, OWNER, g, List.of(a, b, a, b)).status());
        assertTrue(NpcApi.setTravelRoute(traveller, OWNER, t, Collections.nCopies(8, a)).ok());
    }

    @Test void residentsKeepTheirDayAndNightAndAnAttackRaisesTheAlarm() {
        UUID base = UUID.randomUUID();
        Mob leader = spawn("survivor_1", -5, -15), sleeper = spawn("survivor_2", -20, 5), watcher = spawn("survivor_3", 10, 5),
                resident = spawn("survivor_1", 5, -15);
        assertTrue(NpcApi.assignProfession(leader, new ResourceLocation("lazarusnpcs", "leader"), base).ok());
        // The bed goes where routine() puts the sleeper's bed.
        Boot.run("block -20 64 0 red_bed");
        assertTrue(NpcApi.setRoutine(leader, routine(base, -5, -25, NightDuty.SHELTER)).ok());
        assertTrue(NpcApi.setRoutine(sleeper, routine(base, -25, 10, NightDuty.SLEEP)).ok());
        assertTrue(NpcApi.setRoutine(watcher, routine(base, 15, 15, NightDuty.WATCH)).ok());
        assertTrue(NpcApi.setRoutine(resident, routine(base, 15, -25, NightDuty.SHELTER)).ok());
        assertTrue(until(() -> near(sleeper, -25, 10) && near(resident, 15, -25), 200), "day activities");
        // 14000 makes it night, so the sleeper, resident and watcher switch to their night duties.
        Boot.run("time 14000");
        assertTrue(until(() -> sleeper.m_5803_() && near(resident, 0, -20) && near(watcher, 10, 10), 400), "night duties");
        String said = Boot.run("hit " + resident.m_19879_() + " 1");
        assertTrue(said.contains("Alarm! Defend the post!"), said);
        Mob looter = spawn("looter", 5, -10);
        // Before any alarm, the sleeper still reports the looter as its target.
        sleeper.m_6710_(looter);
        assertSame(looter, sleeper.m_5448_());
        resident.m_6469_(looter.damageSources().mobAttack(looter), 1);
        assertTrue(until(() -> watcher.m_5448_() == looter, 40), "the watch takes on the threat");
        // Once the alarm is raised, the sleeper must stop sleeping, reach the shelter point and
        // have no target.
        assertTrue(until(() -> !sleeper.m_5803_() && near(sleeper, 0, -20), 400), "the sleeper takes shelter");
        assertNull(sleeper.m_5448_());
        // The clock is set back to day because clear() only removes entities, and later tests
        // would otherwise start at night.
        Boot.run("time 1000");
    }

    @Test void aRoutineNeedsAHumanNpcAndLoadedNearbyPoints() {
        Mob npc = spawn("survivor_1", 30, 30), pig = (Mob) EntityType.PIG.m_262496_(host.level, new BlockPos(32, 64, 30), MobSpawnType.COMMAND);
        UUID base = UUID.randomUUID();
        // A null routine is refused, as are work points 65 blocks from the NPC along z or 370
        // along x.
        for (Routine bad : Arrays.asList(null, routine(base, 30, 95, NightDuty.WATCH), routine(base, 400, 30, NightDuty.WATCH)))
            assertEquals(INVALID_CONTEXT, NpcApi.setRoutine(npc, bad).status());
        // A work point 64 blocks from the NPC along z is accepted.
        assertTrue(NpcApi.setRoutine(npc, routine(base, 30, 94, NightDuty.WATCH)).ok());
        assertEquals(UNSUPPORTED_NPC, NpcApi.setRoutine(pig, routine(base, 30, 30, NightDuty.WATCH)).status());
    }
}
