/*
 * Holds a fixed table of four built-in factions and indexes them by id for lookup, rival checks
 * and survivor-variant mapping. Each Definition validates and copies its own fields when built,
 * and the static block then checks that every rival names a known faction. Lookups return null for
 * unknown or null ids, and forVariant falls back to independent.
 */
package com.gartelio.npcs.api;

import com.gartelio.npcs.api.ai.Doctrine;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Built-in NPC factions with their survivor variants, rivals and combat doctrines.
 *
 * <p>{@link NpcFactions#forVariant(int)} maps a survivor variant to the faction listing it,
 * or to {@code independent} when none does.
 */
public final class NpcFactions {
    public record Definition(String id, String label, int color, List<Integer> survivorVariants,
                             Set<String> rivals, boolean professions, Doctrine doctrine) {
        public Definition(String id, String label, int color, List<Integer> survivorVariants,
                          Set<String> rivals, boolean professions) {
            this(id, label, color, survivorVariants, rivals, professions, Doctrine.DEFAULT);
        }

        public Definition {
            // The id must be 1 to 16 characters of lowercase letters, digits or underscore, the
            // color must fit 0 to 0xFFFFFF, and a faction may not list itself as a rival.
            if (id == null || id.length() > 16 || !id.matches("[a-z0-9_]+") || label == null
                    || label.isBlank() || color < 0 || color > 0xFFFFFF || survivorVariants == null
                    || rivals == null || doctrine == null || rivals.contains(id)) {
                throw new IllegalArgumentException("Invalid faction definition: " + id);
            }
            // The copies make the stored lists and sets immutable and reject null elements.
            survivorVariants = List.copyOf(survivorVariants);
            rivals = Set.copyOf(rivals);
        }

        public int variant(int index) {
            if (survivorVariants.isEmpty()) throw new IllegalStateException("No survivor variant for " + id);
            // Wraps any index onto the list: with variants 4, 5, 6, index 7 gives floorMod(7, 3) =
            // 1, so 5, and index -1 gives 2, so 6; military, with an empty list, throws instead.
            return survivorVariants.get(Math.floorMod(index, survivorVariants.size()));
        }
    }

    private static final List<Definition> ALL = List.of(
            new Definition("haven", "Haven", 0x8FCB91, List.of(1, 2, 3), Set.of(), true,
                    new Doctrine(Doctrine.Stance.HOLD, 14, 2, 0.0, false, 0.45, Doctrine.Formation.FILE, 3, true)),
            new Definition("rovers", "Rovers", 0xE0AE67, List.of(4, 5, 6), Set.of("wardens"), true,
                    new Doctrine(Doctrine.Stance.MOBILE, 14, 2, 0.34, false, 0.25, Doctrine.Formation.LOOSE, 4, true)),
            new Definition("wardens", "Wardens", 0x84B5D6, List.of(7, 8), Set.of("rovers"), true,
                    new Doctrine(Doctrine.Stance.HOLD, 20, 2, 0.0, true, 0.2, Doctrine.Formation.WEDGE, 3, true)),
            // No survivor variants and no professions; uses the default doctrine.
            new Definition("military", "Military", 0xB5C48B, List.of(), Set.of(), false));

    /**
     * toUnmodifiableMap throws on a repeated id, so two definitions can never share an id.
     */
    private static final Map<String, Definition> BY_ID = ALL.stream()
            .collect(Collectors.toUnmodifiableMap(Definition::id, d -> d));

    static {
        // Runs after ALL and BY_ID are initialised, so class loading fails if any rival id is not
        // a defined faction.
        for (Definition faction : ALL) {
            for (String rival : faction.rivals()) {
                if (!BY_ID.containsKey(rival)) throw new IllegalStateException("Unknown rival " + rival);
            }
        }
    }

    private NpcFactions() {
    }

    public static List<Definition> all() {
        return ALL;
    }

    public static Definition get(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static boolean rivals(String first, String second) {
        Definition definition = get(first);
        // Checks only the first faction's rival set; the built-in pairs are listed on both sides,
        // so order does not matter for them.
        return definition != null && definition.rivals().contains(second);
    }

    public static String forVariant(int variant) {
        for (Definition faction : ALL) {
            if (faction.survivorVariants().contains(variant)) return faction.id();
        }
        return "independent";
    }
}
