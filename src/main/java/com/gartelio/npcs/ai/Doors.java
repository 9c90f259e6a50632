/*
 * Gives server-side mobs that can scavenge and use ground navigation a door-opening goal that
 * refuses guarded or special doors. When such a mob joins a level, door opening is enabled on its
 * navigation. Any vanilla OpenDoorGoal is swapped for SafeOpenDoorGoal at priority 3, which only
 * starts or continues while usable accepts the door it found. usable rejects unloaded areas, any
 * block in the box around the door whose registry namespace contains one of two marker substrings,
 * and doors whose state has a block entity.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.NpcAiHooks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lets scavenging mobs open plain doors.  Doors near blocks from lock or realistic-door mods, and doors
 * with a block entity, are left alone.
 */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class Doors {

    private Doors() {
    }

    public static boolean usable(Mob actor, BlockPos pos) {
        if (!actor.m_9236_().m_46749_(pos)) return false;
        // The box spans x and z from -1 to +1 and y from -1 to +2, which is 36 blocks covering
        // both door halves and their neighbours.
        for (BlockPos checked : BlockPos.m_121940_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 2, 1))) {
            if (!actor.m_9236_().m_46749_(checked)) return false;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(actor.m_9236_().m_8055_(checked).m_60734_());
            // Matching is by substring of the namespace, so any namespace that contains either
            // word counts.
            if (id != null && (id.m_135827_().contains("locks") || id.m_135827_().contains("realisticdoor")))
                return false;
        }
        BlockState state = actor.m_9236_().m_8055_(pos);
        return state.m_60734_() instanceof DoorBlock && !state.m_155947_();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob actor) || !NpcAiHooks.canScavenge(actor)
                || !(actor.m_21573_() instanceof GroundPathNavigation nav)) return;
        nav.m_26477_(true);
        // If the safe goal is already installed, for example after the mob rejoins, nothing more
        // is added.
        for (WrappedGoal goal : actor.f_21345_.m_148105_())
            if (goal.m_26015_() instanceof SafeOpenDoorGoal) return;
        // The goal set is copied first, because goals are removed while looping over it.
        for (WrappedGoal goal : List.copyOf(actor.f_21345_.m_148105_()))
            if (goal.m_26015_() instanceof OpenDoorGoal) actor.f_21345_.m_25363_(goal.m_26015_());
        actor.f_21345_.m_25352_(3, new SafeOpenDoorGoal(actor));
    }

    private static final class SafeOpenDoorGoal extends OpenDoorGoal {
        private final Mob actor;
        SafeOpenDoorGoal(Mob actor) {
            // Passing true asks the vanilla goal to close the door again after passing through.
            super(actor, true);
            this.actor = actor;
        }
        /**
         * The door position is the one the vanilla goal found. Both starting and continuing
         * recheck it, so a door that becomes guarded stops the goal mid-use.
         */
        @Override public boolean m_8036_() { return super.m_8036_() && usable(actor, f_25190_); }
        @Override public boolean m_8045_() { return super.m_8045_() && usable(actor, f_25190_); }
    }
}
