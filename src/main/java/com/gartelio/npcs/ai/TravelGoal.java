/*
 * Stores a travel route in a mob's persistent data and walks it while the mob's scenario order is
 * TRAVEL and the stored owner and encounter match. The squad member at index 0 acts as scout: it
 * advances the waypoint index, pauses, detours around crowds and bounces back at the route ends.
 * The others copy the scout's tag and hold formation spots behind it. Route, index, direction,
 * pause and detour state all sit in that one tag, and route must store it before the goal can
 * start.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;
import com.gartelio.npcs.NpcPerf;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

// Walks a scenario squad along its stored route. Added at priority -1 so it
// runs ahead of the other movement goals.
public final class TravelGoal extends Goal {
    /**
     * Key of the compound holding Owner, Encounter, Points, Index and the scout's Dir, PauseUntil,
     * Detour and DetourUntil.
     */
    private static final String KEY = "GartelioNpcsTravel";
    private final Mob actor;
    private int repath;

    private TravelGoal(Mob actor) { this.actor = actor; m_7021_(EnumSet.of(Flag.MOVE)); }

    /**
     * Adds the goal at most once, at priority -1.
     */
    public static void attach(Mob actor) {
        for (var goal : actor.f_21345_.m_148105_())
            if (goal.m_26015_() instanceof TravelGoal) return;
        actor.f_21345_.m_25352_(-1, new TravelGoal(actor));
    }

    public static void clear(Mob actor) { actor.getPersistentData().m_128473_(KEY); }

    /**
     * Returns null for an empty or missing route; otherwise the index is clamped into range, so a
     * stale index past the end yields the last point.
     */
    public static BlockPos waypoint(Mob actor) {
        CompoundTag tag = actor.getPersistentData().m_128469_(KEY);
        long[] points = tag.m_128467_("Points");
        return points.length == 0 ? null :
                BlockPos.m_122022_(points[Math.min(points.length - 1, Math.max(0, tag.m_128451_("Index")))]);
    }

    /**
     * Replaces any earlier route and resets Index to 0; points are packed with m_121878_ and read
     * back with m_122022_.
     */
    public static void route(Mob actor, ResourceLocation owner, UUID encounter, List<BlockPos> points) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Owner", owner.toString());
        tag.m_128362_("Encounter", encounter);
        tag.m_128388_("Points", points.stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128405_("Index", 0);
        actor.getPersistentData().m_128365_(KEY, tag);
        attach(actor);
    }

    private ScenarioAssignment assignment() {
        ScenarioAssignment assigned = NpcApi.assignment(actor).orElse(null);
        // Null means don't run. That happens with no assignment, an order other than TRAVEL, a
        // non-null m_5448_, busy, or a tag whose Encounter or Owner differs from the assignment.
        if (assigned == null || assigned.order() != ScenarioOrder.TRAVEL
                || actor.m_5448_() != null || NpcAiHooks.busy(actor)) return null;
        CompoundTag tag = actor.getPersistentData().m_128469_(KEY);
        return tag.m_128403_("Encounter") && tag.m_128342_("Encounter").equals(assigned.encounterId())
                && tag.m_128461_("Owner").equals(assigned.owner().toString()) ? assigned : null;
    }

    @Override public boolean m_8036_() { return assignment() != null; }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public void m_8041_() { actor.m_21573_().m_26573_(); repath = 0; }

    @Override public void m_8037_() {
        // Timing reaches NpcPerf even when step returns early or throws.
        long started = System.nanoTime();
        try { step(); }
        finally { NpcPerf.record("travel", System.nanoTime() - started); }
    }

    private void step() {
        ScenarioAssignment assigned = assignment();
        if (assigned == null || !(actor.m_9236_() instanceof ServerLevel level)) return;
        List<Mob> members = Squads.scenario(actor);
        if (members.isEmpty()) members = List.of(actor);
        // The first member scouts and owns the route schedule; the others copy
        // its state and fall in behind it in a staggered column.
        Mob scout = members.get(0);
        CompoundTag scoutTag = scout.getPersistentData().m_128469_(KEY);
        CompoundTag tag = actor.getPersistentData().m_128469_(KEY);
        long[] points = tag.m_128467_("Points");
        // Routes with fewer than four points are ignored.
        if (points.length < 4) return;
        // Followers replace their tag with the scout's when both name the same encounter, so
        // Index, pause and detour track the scout.
        if (scout != actor && scoutTag.m_128403_("Encounter")
                && scoutTag.m_128342_("Encounter").equals(tag.m_128342_("Encounter")))
            actor.getPersistentData().m_128365_(KEY, scoutTag.m_6426_());
        int index = Math.min(points.length - 1, Math.max(0, scoutTag.m_128451_("Index")));
        BlockPos waypoint = BlockPos.m_122022_(points[index]);
        long now = level.m_46467_();
        if (!level.m_46749_(waypoint)) { actor.m_21573_().m_26573_(); return; }
        // A hostile cluster at the next stop sends the scout to a side point for a while.
        if (scout == actor && now % 20L == 0L && !scoutTag.m_128441_("Detour") && horde(level, waypoint)) {
            // The side point is a fixed +8,+8 offset, used only if PointPicker accepts it; the
            // check runs every 20 ticks and never during an active detour.
            BlockPos side = waypoint.m_7918_(8, 0, 8);
            if (PointPicker.standable(actor, side)) {
                scoutTag.m_128356_("Detour", side.m_121878_());
                scoutTag.m_128356_("DetourUntil", now + 200L);
            }
        }
        // A detour ends on arrival within 3 blocks or after its 200 ticks; until then it replaces
        // the waypoint.
        if (scout == actor && scoutTag.m_128441_("Detour")) {
            BlockPos detour = BlockPos.m_122022_(scoutTag.m_128454_("Detour"));
            if (actor.m_20238_(Vec3.m_82539_(detour)) < 9.0D
                    || now > scoutTag.m_128454_("DetourUntil")) {
                scoutTag.m_128473_("Detour");
                scoutTag.m_128473_("DetourUntil");
            } else waypoint = detour;
        }
        // On arrival, even indexes start a 60–100 tick pause. The index moves once the pause has
        // passed and one of three things holds: no pause was set, all members are within 12 blocks
        // (squared 144), or 200 more ticks have gone by. Odd indexes therefore advance at once.
        // Direction flips at either end, so with five points, index 4 and Dir 1, the next index is
        // 3.
        if (scout == actor && actor.m_20238_(Vec3.m_82539_(waypoint)) < 9.0D) {
            long pause = scoutTag.m_128454_("PauseUntil");
            if (pause == 0L && index % 2 == 0) {
                pause = now + 60L + actor.m_217043_().m_188503_(41);
                scoutTag.m_128356_("PauseUntil", pause);
            }
            boolean gathered = members.stream().allMatch(member -> member.m_20280_(actor) < 144.0D);
            if (now >= pause && (pause == 0L || gathered || now >= pause + 200L)) {
                int direction = scoutTag.m_128451_("Dir") < 0 ? -1 : 1;
                if (index + direction < 0 || index + direction >= points.length) direction = -direction;
                scoutTag.m_128405_("Dir", direction);
                scoutTag.m_128405_("Index", index + direction);
                scoutTag.m_128356_("PauseUntil", 0L);
            }
            scoutTag.m_128473_("Done");
            // Writing scoutTag back under KEY keeps the Dir, Index and pause changes in the
            // scout's data.
            actor.getPersistentData().m_128365_(KEY, scoutTag);
            actor.m_21573_().m_26573_(); return;
        }
        // While the scout pauses, followers stand still too.
        if (scoutTag.m_128454_("PauseUntil") > now) { actor.m_21573_().m_26573_(); return; }
        // Followers aim at a world-axis offset from the scout, not one relative to its heading. An
        // even list index goes +2 on x and an odd one −2, and z is −2 minus index/2×2. So index 3
        // sits at (−2, −4) and index 4 at (+2, −6).
        Vec3 destination = scout == actor ? Vec3.m_82539_(waypoint)
                : scout.m_20182_().m_82520_(members.indexOf(actor) % 2 == 0 ? 2 : -2,
                        0, -2 - members.indexOf(actor) / 2 * 2);
        // Stops within 2 blocks for the scout and within 3 for followers.
        if (actor.m_20238_(destination) < (scout == actor ? 4 : 9)) {
            actor.m_21573_().m_26573_(); return;
        }
        // A new path is requested every 15 ticks, sooner if m_26571_ reports true, and only when
        // Budget.path approves.
        if (repath-- > 0 && !actor.m_21573_().m_26571_()) return;
        if (!Budget.path(level)) return;
        repath = 15;
        // Far destinations are approached in legs of at most 16 blocks.
        Vec3 step = destination.m_82546_(actor.m_20182_());
        // Beyond 16 blocks (squared 256), the target becomes the point 16 blocks along the line;
        // e.g. 40 blocks east becomes 16 east.
        if (step.m_82556_() > 256.0D) destination = actor.m_20182_().m_82549_(step.m_82541_().m_82490_(16.0D));
        actor.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.0D);
    }

    /**
     * Counts living entities other than the actor within the waypoint's box grown by 20 that are
     * Zombies, or whose registry namespace contains undead, or whose path contains walker or
     * runner. It returns true as soon as the count reaches six.
     */
    private boolean horde(ServerLevel level, BlockPos waypoint) {
        int count = 0;
        for (LivingEntity mob : level.m_6443_(LivingEntity.class,
                new AABB(waypoint).m_82400_(20.0), entity -> entity.m_6084_() && entity != actor)) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (mob instanceof Zombie || key != null && (key.m_135827_().contains("undead")
                    || key.m_135815_().contains("walker") || key.m_135815_().contains("runner"))) count++;
            if (count >= 6) return true;
        }
        return false;
    }
}
