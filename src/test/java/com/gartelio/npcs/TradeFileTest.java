/*
 * Exercises how TradeCatalog loads config/gartelio-npcs-trades.json. A missing file gets the
 * bundled default_trades.json copied unchanged. A file lacking a survivor, medic or military list
 * is logged as an error and the bundled data is used instead. A valid file keeps its own lists,
 * even empty ones, and roles it does not name come from the defaults. After each test the file is
 * deleted and reloaded so the defaults come back.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** config/gartelio-npcs-trades.json: first-start copy, refusal of incomplete files, merge of missing lists (issue 4, job 4). */
class TradeFileTest {
    static final Path FILE = Path.of("config/gartelio-npcs-trades.json");
    /**
     * A single offer: 1 iron ingot for 16 arrows, with 3 uses.
     */
    static final String ARROWS = "[{\"cost\": \"minecraft:iron_ingot\", \"count\": 1, \"result\": \"minecraft:arrow\", \"resultCount\": 16, \"uses\": 3}]";

    /** The first offer TradeCatalog builds for a role, as "cost -> result". */
    static String first(String role) {
        MerchantOffer offer = TradeCatalog.create(role, "haven", "trader", new UUID(1, 2), 0).offers().get(0);
        // Built from the offer's ItemStack text forms, such as '2 apocalypsenow:canned_food'.
        return offer.m_45352_() + " -> " + offer.m_45368_();
    }

    /** Writes the user's file and loads it as the mod does at start; returns what was logged. */
    static String load(String json) throws Exception {
        Files.writeString(FILE, json);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The catalog's log output is read from System.err while load runs; the original stream is
        // put back in finally.
        System.setErr(new PrintStream(log, true));
        try { TradeCatalog.load(); } finally { System.setErr(err); }
        return log.toString();
    }

    @AfterEach
    void restoreDefaults() throws Exception {
        // Deleting and reloading writes the bundled defaults again for the next test.
        Files.deleteIfExists(FILE);
        TradeCatalog.load();
    }

    @Test
    void firstStartCopiesTheBundledDefaults() throws Exception {
        Boot.host();
        Files.deleteIfExists(FILE);
        TradeCatalog.load();
        try (InputStream bundled = TradeCatalog.class.getResourceAsStream("/default_trades.json")) {
            // Compared as UTF-8 text, so the copy must match the bundled resource exactly.
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), Files.readString(FILE));
        }
        assertEquals("2 apocalypsenow:canned_food -> 1 minecraft:iron_ingot", first("survivor"));
        assertEquals("3 minecraft:iron_ingot -> 1 apocalypsenow:bandage", first("medic"));
        assertEquals("4 minecraft:iron_ingot -> 2 apocalypsenow:canned_food", first("military"));
        assertEquals("1 minecraft:iron_ingot -> 3 minecraft:cooked_beef", first("hunter"));
    }

    @Test
    void aFileWithoutABaseListIsRefusedForTheBundledData() throws Exception {
        Boot.host();
        // medic is missing, so the whole file is refused rather than merged, even though survivor
        // and military are valid.
        String log = load("{\"survivor\": " + ARROWS + ", \"military\": " + ARROWS + "}");
        assertTrue(log.contains("ERROR") && log.contains("Cannot load Gartelio NPC trades from")
                && log.contains("Trade file must contain survivor, medic, and military lists"), log);
        // Survivor keeps its default offer, not ARROWS from the refused file.
        assertEquals("2 apocalypsenow:canned_food -> 1 minecraft:iron_ingot", first("survivor"));
        assertEquals("3 minecraft:iron_ingot -> 1 apocalypsenow:bandage", first("medic"));
    }

    @Test
    void listsMissingFromAValidFileComeFromTheDefaults() throws Exception {
        Boot.host();
        String log = load("{\"survivor\": " + ARROWS + ", \"medic\": [], \"military\": []}");
        assertEquals("", log);
        assertEquals("1 minecraft:iron_ingot -> 16 minecraft:arrow", first("survivor"));
        // The empty medic list stays empty instead of being filled from the defaults; hunter,
        // absent from the file, comes from them.
        assertTrue(TradeCatalog.create("medic", "military", "", new UUID(1, 2), 0).offers().isEmpty());
        assertEquals("1 minecraft:iron_ingot -> 3 minecraft:cooked_beef", first("hunter"));
    }
}
