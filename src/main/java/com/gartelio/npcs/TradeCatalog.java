/*
 * Loads trade lists from a JSON file in the config directory, copying the bundled
 * default_trades.json there first if the file is missing, and turns them into merchant offers for
 * one NPC. load sets definitions, which create reads, so until load runs create finds no lists and
 * returns no offers. Lists are keyed by role, faction or faction_profession. create uses the
 * faction_profession list when one exists, keeps its first two entries, adds a seeded shuffle of
 * the rest up to a limit set by role, and logs and skips invalid entries.
 */
package com.gartelio.npcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/** Builds NPC offers from a user-editable data file with safe bundled defaults. */
final class TradeCatalog {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("gartelio-npcs-trades.json");
    /**
     * The file is a JSON object that maps list names to arrays of TradeDef.
     */
    private static final Type TYPE = new TypeToken<Map<String, List<TradeDef>>>() {}.getType();
    /**
     * load replaces the whole map and never changes it in place.
     */
    private static Map<String, List<TradeDef>> definitions = Map.of();

    private TradeCatalog() {
    }

    static void load() {
        try {
            // First run: the bundled defaults are copied so the user has a file to edit; any copy
            // failure falls to the catch below.
            if (!Files.exists(FILE)) {
                try (InputStream input = TradeCatalog.class.getResourceAsStream("/default_trades.json")) {
                    if (input == null) throw new IOException("Bundled trades are missing");
                    Files.copy(input, FILE);
                }
            }
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                Map<String, List<TradeDef>> parsed = GSON.fromJson(reader, TYPE);
                // Gson gives null for an empty file. A null result, or a file missing any of the
                // three role lists, is rejected as a whole, and the catch then uses only the
                // bundled lists.
                if (parsed == null || !parsed.keySet().containsAll(List.of("survivor", "medic", "military")))
                    throw new IOException("Trade file must contain survivor, medic, and military lists");

                Map<String, List<TradeDef>> merged = new HashMap<>(parsed);
                // Add bundled lists missing from the user's file without overwriting existing ones.
                try (InputStream input = TradeCatalog.class.getResourceAsStream("/default_trades.json")) {
                    if (input != null) {
                        Map<String, List<TradeDef>> defaults = GSON.fromJson(
                            new InputStreamReader(input, StandardCharsets.UTF_8), TYPE);
                        // putIfAbsent keeps every list the user wrote and adds only bundled lists
                        // whose names are missing.
                        defaults.forEach(merged::putIfAbsent);
                    }
                }
                definitions = merged;
            }
        } catch (Exception error) {
            // On any failure the user file is left as it is, and only the bundled lists are used.
            GartelioNpcs.LOGGER.error("Cannot load Gartelio NPC trades from {}", FILE, error);
            try (InputStream input = TradeCatalog.class.getResourceAsStream("/default_trades.json")) {
                if (input == null) throw new IOException("Bundled trades are missing");
                definitions = GSON.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), TYPE);
            } catch (Exception fallbackError) {
                GartelioNpcs.LOGGER.error("Cannot load bundled Gartelio NPC trades", fallbackError);
                // With no usable data at all, every NPC gets an empty offer list.
                definitions = Map.of();
            }
        }
    }

    static CatalogOffers create(String role, String faction, String profession, UUID npcId, int rotation) {
        MerchantOffers offers = new MerchantOffers();
        List<Integer> treatments = new ArrayList<>();
        String professionKey = faction + "_" + profession;
        // A faction_profession list, when present, replaces the role list entirely and turns off
        // the faction storefront below.
        boolean specialized = definitions.containsKey(professionKey);
        List<TradeDef> base = definitions.getOrDefault(specialized ? professionKey : role, List.of());

        // The first two entries are fixed; the rest rotate deterministically per NPC and rotation.
        List<TradeDef> selected = new ArrayList<>(base.subList(0, Math.min(2, base.size())));
        List<TradeDef> rotating = new ArrayList<>(base.subList(Math.min(2, base.size()), base.size()));
        // The seed mixes both UUID halves with the rotation times a fixed constant. The same NPC
        // and rotation always give the same order, and a new rotation value gives a new shuffle.
        long seed = npcId.getMostSignificantBits() ^ npcId.getLeastSignificantBits()
            ^ (long) rotation * 0x9E3779B97F4A7C15L;
        Collections.shuffle(rotating, new Random(seed));
        // Military NPCs get up to 9 entries and others up to 7, counted before invalid entries are
        // dropped.
        int limit = "military".equals(role) ? 9 : 7;

        // Generic survivors retain a small rotating faction storefront.
        if ("survivor".equals(role) && !specialized) {
            List<TradeDef> factionOffers = new ArrayList<>(definitions.getOrDefault(faction, List.of()));
            // A second seed keeps the faction picks separate from the rotating order; at most two
            // are taken.
            Collections.shuffle(factionOffers, new Random(seed ^ 0x5DEECE66DL));
            selected.addAll(factionOffers.subList(0, Math.min(2, factionOffers.size())));
        }

        // Math.max keeps the count from going negative. For example, a survivor with 6 base
        // entries and 3 faction entries has 2 fixed plus 2 faction entries, so min(4, 7 - 4) = 3
        // rotating entries are added, for 7 in total.
        selected.addAll(rotating.subList(0, Math.min(rotating.size(), Math.max(0, limit - selected.size()))));

        for (TradeDef definition : selected) {
            try {
                // Validation and item lookups throw RuntimeException, which the catch below
                // handles, so a bad entry drops only its own offer.
                definition.validate();
                ItemStack cost = stack(definition.cost, definition.count);
                ItemStack result = stack(definition.result, definition.resultCount);
                if (definition.resultNbt != null) {
                    try {
                        result.m_41751_(TagParser.m_129359_(definition.resultNbt));
                    } catch (Exception error) {
                        // Parse errors are rethrown with the item id so the skip warning names the
                        // item.
                        throw new IllegalArgumentException("Invalid result NBT for " + definition.result, error);
                    }
                }
                if (definition.treatment > 0)
                    result.m_41714_(Component.m_237110_("lazarusnpcs.treatment_offer", definition.treatment));
                ItemStack second = definition.secondCost == null ? ItemStack.f_41583_
                    : stack(definition.secondCost, definition.secondCount);

                // uses, from 1 to 16 after validation, is passed after the three stacks, followed
                // by two zero values.
                offers.add(new MerchantOffer(cost, second, result, definition.uses, 0, 0.0F));
                // treatments stays aligned with offers because a value is added only after its
                // offer has been added.
                treatments.add(definition.treatment);
            } catch (RuntimeException error) {
                GartelioNpcs.LOGGER.warn("Skipping invalid {} trade: {}", role, error.getMessage());
            }
        }
        return new CatalogOffers(offers, treatments.stream().mapToInt(Integer::intValue).toArray());
    }

    private static ItemStack stack(String id, int count) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // An id that cannot be parsed, or is not in the item registry, is rejected as unknown.
        if (key == null || !ForgeRegistries.ITEMS.containsKey(key))
            throw new IllegalArgumentException("Unknown item " + id);
        Item item = ForgeRegistries.ITEMS.getValue(key);
        if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("Unknown item " + id);
        ItemStack stack = new ItemStack(item, count);
        // A count above the stack's own limit is rejected, for example 20 of an item whose limit
        // is 16.
        if (count > stack.m_41741_()) throw new IllegalArgumentException("Excessive stack of " + id);
        return stack;
    }

    /**
     * treatments[i] holds the treatment value for the offer at index i.
     */
    record CatalogOffers(MerchantOffers offers, int[] treatments) {
    }

    /** Mutable GSON representation kept deliberately small and validated before use. */
    static final class TradeDef {
        /**
         * Field names match the JSON keys; an int missing from the JSON stays 0, which validate
         * rejects for count, resultCount and uses.
         */
        String cost;
        int count;
        String secondCost;
        int secondCount;
        String result;
        String resultNbt;
        int resultCount;
        int uses;
        /**
         * 0 marks an ordinary trade; 1 to 10 marks a treatment offer.
         */
        int treatment;

        void validate() {
            // Only quantities and the presence of ids are checked here; stack checks the ids
            // themselves later.
            if (cost == null || result == null || count < 1 || resultCount < 1 || uses < 1 || uses > 16
                    || (secondCost != null && secondCount < 1) || treatment < 0 || treatment > 10)
                throw new IllegalArgumentException("Invalid quantity or missing item id");
        }
    }
}
