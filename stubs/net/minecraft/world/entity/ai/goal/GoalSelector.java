// Stand-in for Minecraft's GoalSelector: only what the mod calls. Each tick it stops goals that may not
// continue, starts usable goals by priority and flags, and ticks the running goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void m_25363_(Goal goal) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.m_26015_() != goal) continue;
            if (wrapped.m_7620_()) wrapped.m_8041_();
            availableGoals.remove(wrapped);
        }
    }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    public void tick() {
        for (WrappedGoal goal : List.copyOf(availableGoals))
            if (goal.m_7620_() && !goal.m_8045_()) goal.m_8041_();
        lockedFlags.values().removeIf(goal -> !goal.m_7620_());
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal goal : byPriority) {
            // No disabled control flags are checked here, unlike Minecraft, where
            // Mob.updateControlFlags can block MOVE, LOOK or TARGET goals.
            if (goal.m_7620_() || !availableGoals.contains(goal) || !free(goal) || !goal.m_8036_()) continue;
            for (Goal.Flag flag : goal.m_7684_()) {
                WrappedGoal holder = lockedFlags.put(flag, goal);
                if (holder != null && holder != goal) holder.m_8041_();
            }
            goal.m_8056_();
        }
        for (WrappedGoal goal : List.copyOf(availableGoals)) if (goal.m_7620_()) goal.m_8037_();
    }

    private boolean free(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.m_7620_() && !holder.m_26002_(goal)) return false;
        }
        return true;
    }
}
