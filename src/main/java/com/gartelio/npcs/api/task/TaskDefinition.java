package com.gartelio.npcs.api.task;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An encounter task registered by another mod; the objective is the provider's own code and the
 * reward faction may be null for no reputation.
 */
public record TaskDefinition(ResourceLocation id,
                             Component title,
                             Component description,
                             Objective objective,
                             long deadlineTicks,
                             boolean turnIn,
                             boolean failIfGiverDies,
                             DeathPolicy onPlayerDeath,
                             List<ItemStack> rewardItems,
                             @Nullable String rewardFaction,
                             int rewardReputation) {

    /** What the player's death does to an accepted task. */
    public enum DeathPolicy { FAIL, KEEP }

    /** The provider's objective, evaluated against the task's context. */
    public interface Objective {
        /**
         * The test objective folds a one-shot player tag into its counter here, so the next tick
         * can finish the task.
         */
        void tick(TaskContext context);

        /**
         * Once true, a task without turnIn goes straight to COMPLETED; with turnIn it moves to
         * READY and waits to be reported.
         */
        boolean complete(TaskContext context);

        /**
         * Receives every kill made during the task; the objective decides which victims count.
         */
        void killed(TaskContext context, LivingEntity victim);

        Component progress(TaskContext context);

        /**
         * Gates delivery; the test objective answers false while the player carries no bandage.
         */
        boolean canDeliver(TaskContext context);

        /**
         * Should consume what was handed over, so a second call finds nothing left to deliver.
         */
        boolean deliver(TaskContext context);

        boolean turnIn(TaskContext context);
    }
}
