// Stand-in for Forge's MobSpawnEvent.AllowDespawn: DENY keeps the mob, ALLOW forces despawn, DEFAULT is vanilla.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityEvent;

public class MobSpawnEvent extends EntityEvent {
    private final Mob mob;

    public MobSpawnEvent(Mob mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public Mob getEntity() { return mob; }

    public static class AllowDespawn extends MobSpawnEvent {
        public AllowDespawn(Mob mob) { super(mob); }
    }
}
