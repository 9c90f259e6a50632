/*
 * Picks a mob's Doctrine: Doctrine.DEFAULT without an identity, then the fixed entry when the role
 * is looter or soldier, then the doctrine of the faction found in NpcFactions. It falls back to
 * Doctrine.DEFAULT when that faction is not found.
 */
package com.gartelio.npcs.ai;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ai.Doctrine;

import java.util.Map;

import net.minecraft.world.entity.Mob;

/** Built-in doctrines for hostile roles; otherwise the faction's doctrine, if any. */
public final class CombatProfiles {
    /**
     * These role-keyed entries take precedence over any faction doctrine, whatever faction the mob
     * belongs to.
     */
    private static final Map<String, Doctrine> HOSTILE = Map.of(
            "looter", new Doctrine(Doctrine.Stance.MOBILE, 14, 1, 0.34D, false, 0.45D,
                    Doctrine.Formation.LOOSE, 4, true),
            "soldier", new Doctrine(Doctrine.Stance.HOLD, 20, 2, 0D, true, 0.3D,
                    Doctrine.Formation.WEDGE, 3, true));

    private CombatProfiles() {}

    public static Doctrine doctrine(Mob mob) {
        var identity = NpcApi.identity(mob);
        if (identity.isEmpty()) return Doctrine.DEFAULT;
        Doctrine hostile = HOSTILE.get(identity.get().role());
        if (hostile != null) return hostile;
        var faction = NpcFactions.get(identity.get().faction());
        return faction == null ? Doctrine.DEFAULT : faction.doctrine();
    }
}
