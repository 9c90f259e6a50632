package com.gartelio.npcs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

/** Optional Gartelio Stealth integration. NPCs are unchanged when it is absent. */
final class Stealth {
    private static Boolean loaded;

    private Stealth() {
    }

    static boolean loaded() {
        // The mod list is checked once and the answer cached.
        if (loaded == null) loaded = ModList.get().isLoaded("lazarusstealth");
        return loaded;
    }

    static void init() {
        // StealthBridge is named only after the check, so its Gartelio Stealth classes never load
        // when that mod is absent.
        if (loaded()) StealthBridge.init();
    }

    static boolean aware(Mob mob, ServerPlayer player) {
        // Without Gartelio Stealth every mob counts as aware of the player.
        return !loaded() || StealthBridge.aware(mob, player);
    }

    static void reveal(Mob mob, ServerPlayer player, String reason) {
        if (loaded()) StealthBridge.reveal(mob, player, reason);
    }
}
