package com.gartelio.npcs.api.task;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** What an objective sees of the task instance it is evaluated for. */
public interface TaskContext {
    /**
     * The player this instance belongs to; tests run objectives against it directly.
     */
    ServerPlayer player();

    UUID instanceId();

    UUID encounterId();

    Optional<LivingEntity> giver();

    Optional<GlobalPos> destination();

    long elapsedTicks();

    int counter(String key);

    /**
     * Counters are per instance and accumulate: a kill adding 1 then a delivery adding 2 leaves
     * "goal" at 3.
     */
    int addCounter(String key, int amount);
}
