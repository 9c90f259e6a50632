/*
 * Exercises the trade menu reached from the NPC screen. openTrade spawns an NPC, closes any
 * screen, uses the NPC and presses the Open trade offers button. Each test starts with an empty
 * inventory and ends by closing the menu, returning to 0.5 64 0.5, removing both price tags and
 * resetting haven and military standing. The tests check prices, payment and saved use counts, the
 * medic's healing offer and its use limit, and that one NPC trades with only one nearby player at
 * a time.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The trade menu opened from the NPC screen (issue 4, job 3). */
class TradeTest {
    /** Talks to a new NPC and presses the NPC screen's trade button. */
    static LivingEntity openTrade(String type, int x, int z) {
        LivingEntity npc = Boot.spawn(type, x, z);
        Boot.run("close");
        TalkTest.use(npc);
        pressTrade();
        return npc;
    }

    static void pressTrade() {
        // The button number is read from the screen dump rather than assumed.
        Matcher button = Pattern.compile("\\[(\\d+)\\] Open trade offers").matcher(Boot.run("screen"));
        assertTrue(button.find());
        Boot.run("press " + button.group(1));
    }

    @BeforeEach
    void emptyInventory() {
        // Replaces every main inventory stack with the empty stack.
        Boot.host().player.m_150109_().items.replaceAll(stack -> ItemStack.f_41583_);
    }

    @AfterEach
    void leave() {
        Boot.run("close");
        Boot.run("tp 0.5 64 0.5");
        // Removes both skill tags from the player's tag set so that later menus show normal
        // prices.
        Boot.host().player.m_19880_().removeAll(List.of(NpcMerchant.TAG_BARGAIN, NpcMerchant.TAG_HAGGLE));
        Boot.run("/lazarusnpcs reputation set haven 0");
        Boot.run("/lazarusnpcs reputation set military 0");
    }

    @Test
    void takingAnOfferPaysRaisesStandingAndSaves() {
        LivingEntity npc = openTrade("survivor", 2, 2);
        String menu = Boot.run("screen");
        assertTrue(menu.contains("[trade] " + NpcIdentity.name(npc) + " / Trader\n  1: 2 apocalypsenow:canned_food -> 1 minecraft:iron_ingot\n"
                + "  2: 2 minecraft:iron_ingot -> 1 apocalypsenow:canned_water\n  3: 1 minecraft:iron_ingot -> 2 apocalypsenow:bandage\n"), menu);
        Boot.run("give apocalypsenow:canned_food 2");
        // With 2 canned food in the inventory, trade 1 takes the cost and gives one ingot.
        assertTrue(Boot.run("trade 1").endsWith("Took 1 minecraft:iron_ingot\n"));
        // Only the ingot is left, in slot 8; the cans were taken.
        assertEquals("8: 1 minecraft:iron_ingot\n", Boot.run("inv"));
        assertEquals(1, NpcReputation.get(Boot.host().player, "haven"));
        // uses:1 in the NPC's saved data shows that the offer and its use count were stored.
        assertTrue(npc.getPersistentData().m_128469_("GartelioNpcs").toString().contains("sell:{Count:1,id:\"minecraft:iron_ingot\"},uses:1"));
    }

    @Test
    void medicTreatsAndSkillTagsLowerPricesUntilTheOfferRunsOut() {
        ServerPlayer player = Boot.host().player;
        // Entity 1 is the player here: 6 damage drops health from 20 to 14, as checked below.
        Boot.run("hit 1 6");
        // Standing 10 gives one off when the trader is set; the skills' markdown replaces it on opening.
        Boot.run("/lazarusnpcs reputation set military 10");
        Boot.run("tag " + NpcMerchant.TAG_BARGAIN);
        LivingEntity medic = openTrade("medic", -2, 2);
        // The bundled medic price of 3 ingots drops to 2 with the bargain tag.
        assertTrue(Boot.run("screen").contains("  1: 2 minecraft:iron_ingot -> 1 apocalypsenow:bandage"));
        Boot.run("tag " + NpcMerchant.TAG_HAGGLE);
        // Prices are set when the menu opens, so it is reopened after the haggle tag is added, and
        // the price drops to 1.
        Boot.run("close");
        TalkTest.use(medic);
        pressTrade();
        assertTrue(Boot.run("screen").contains("  1: 1 minecraft:iron_ingot -> 1 apocalypsenow:bandage"));
        Boot.run("give minecraft:iron_ingot 10");
        assertEquals(14f, player.m_21223_());
        String treated = Boot.run("trade 1");
        assertTrue(treated.contains("[actionbar] Your wounds are treated.\n"), treated);
        // The treatment offer heals the player back to full 20 health.
        assertEquals(20f, player.m_21223_());
        // The bundled treatment offer has 4 uses.
        for (int i = 2; i <= 4; i++) assertTrue(Boot.run("trade 1").contains("Took 1 apocalypsenow:bandage"));
        // A fifth try fails and the offer shows as out of stock.
        assertEquals("Trade 1 not taken\n", Boot.run("trade 1"));
        assertTrue(Boot.run("screen").contains("(out of stock)"));
    }

    @Test
    void oneTraderAtATimeWithinEightBlocks() {
        LivingEntity npc = openTrade("survivor_2", 4, -2);
        // A second player object on the same server and level.
        ServerPlayer other = new ServerPlayer(Boot.host().server, Boot.host().level,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Other".getBytes()), "Other"));
        // Placed at 4, 64, 0, within eight blocks of the NPC at 4, -2.
        other.setPos(4, 64, 0);
        // While the host player's trade menu is open, the other player is refused and gets no
        // menu.
        String busy = TalkTest.out(() -> GartelioNpcs.trade(other, npc));
        assertEquals("[actionbar] They are trading with someone else.\n", busy);
        assertFalse(other.f_36095_ instanceof MerchantMenu);
        // At 13, 64, 0 the host player is about 8.6 blocks from the NPC, beyond eight, and one
        // tick closes the menu.
        Boot.run("tp 13 64 0");
        Boot.run("tick");
        assertFalse(Boot.run("screen").contains("[trade]"));
        // With the first menu closed, the other player can now trade.
        GartelioNpcs.trade(other, npc);
        assertTrue(other.f_36095_ instanceof MerchantMenu);
    }
}
