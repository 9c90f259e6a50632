/*
 * Drives NPC contracts through console lines: hiring a guard from the NPC screen, the trust,
 * per-player, server-wide and prepaid-day limits on guards, a timed escort released from the
 * journal, and the refund a guard's offline owner gets when the guard cannot reach its post. Each
 * test starts from TaskTest's reset and then sets military reputation to 10, the trust guard duty
 * asks for. Tests pay with pay() before hiring and check count(COST) to see what was taken.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.TaskTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContractTest {
    /**
     * pay() gives these items in this order, and count(COST) at 0 shows that every paid item was
     * consumed.
     */
    static final String[] COST = {"apocalypsenow:canned_food", "apocalypsenow:canned_water", "minecraft:iron_ingot"};

    @BeforeEach
    void fresh() {
        new TaskTest().fresh();
        Boot.run("/lazarusnpcs reputation set military 10");
    }

    /**
     * The call needs at least three counts, with n[i] going to COST[i]. For example, pay(4, 2, 3)
     * is one guard-day.
     */
    static void pay(int... n) { for (int i = 0; i < 3; i++) Boot.run("give " + COST[i] + " " + n[i]); }

    /** The NPC screen's Guard tab, Guard here. */
    static String hire(int npc) {
        // Opens the NPC screen by entity id, then presses the Guard tab and places the post where
        // the player stands at that moment.
        Boot.run("use " + npc);
        press("Guard");
        return press("Guard here");
    }

    @Test
    void guardTabHiresAGuardWhoWalksToThePostDefendsItAndEndsWhenHitTwice() {
        int soldier = spawn("military", 3, 0);
        // Exactly one day's price of 4 food, 2 water and 3 iron, which the hire uses up entirely.
        pay(4, 2, 3);
        Boot.run("tp 8.5 64 0.5");
        assertTrue(hire(soldier).matches("(?s).* will guard a \\d+-block area around this spot for one day\\.\\R.*"));
        assertEquals(0, count(COST));
        // The player moves away after hiring, so the guard's walk shows it heads for the post
        // where the player stood and does not follow the player.
        Boot.run("tp 30 64 0");
        says("tick 100", "reached the post and is on duty.");
        assertTrue(entity(soldier).distanceToSqr(8.5, 64, 0.5) < 9);
        Entity walker = entity(infected(12, 0));
        // Checked each tick: an armed guard may shoot the walker dead soon after taking it on.
        for (int i = 0; i < 20 && ((Mob) entity(soldier)).m_5448_() != walker; i++) Boot.run("tick");
        assertSame(walker, ((Mob) entity(soldier)).m_5448_(), "the guard takes on an infected in its area");
        // The first hit only draws a warning, and the second hit ends the contract.
        says("hit " + soldier + " 1", ": \"Watch your fire!\"");
        says("hit " + soldier + " 1", "turns on you. The contract is over.");
    }

    @Test
    void guardsNeedTrustAndPayTwoPerPlayerTwelvePerServerThreeDaysAheadAndAreDismissed() {
        int a = spawn("military", 3, 0), b = spawn("military", -3, 0), c = spawn("military", 0, 3);
        // One short of the 10 trust needed, so the first hire is refused before any price is
        // asked.
        Boot.run("/lazarusnpcs reputation set military 9");
        assertTrue(hire(a).contains("Guard duty needs 10 trust with Military."));
        Boot.run("/lazarusnpcs reputation set military 10");
        assertTrue(hire(a).contains("Guard duty costs 4 canned food, 2 canned water and 3 iron ingots per day."));
        // Five guard-days of goods: three hires (a, b and c) plus two renewals. All of it is spent
        // by the time count(COST) is checked.
        pay(20, 10, 15);
        hire(a);
        hire(b);
        assertTrue(hire(c).contains("You already have 2 guards on duty."));
        // The commander tag lifts the two-per-player limit, so the server-wide cap can be reached
        // next.
        Boot.run("tag gartelio_comandante");
        NpcContracts.Store store = NpcContracts.store(Boot.host().server);
        // Ten contracts, each owned by a random player, bring the server to 12 together with the
        // player's two guards, which is the cap.
        for (int i = 0; i < 10; i++) {
            NpcContracts.Contract other = new NpcContracts.Contract();
            other.type = "guard";
            store.byNpc.put(other.npc = other.owner = UUID.randomUUID(), other);
        }
        assertTrue(hire(c).contains("No more guards are available on this server right now (12 on duty)."));
        // Removes only those ten, keeping the player's own two guards.
        store.byNpc.values().removeIf(other -> !other.owner.equals(player().getUUID()));
        assertTrue(hire(c).contains("will guard"), "the commander's tag allows a third");
        // The third guard's screen stays open after the hire, so the presses below renew and
        // dismiss that guard.
        player().m_19880_().remove("gartelio_comandante");
        // This adds days 2 and 3, and the next press asks for a fourth day, which the three-day
        // prepaid maximum refuses.
        for (int day = 2; day <= 3; day++) assertTrue(press("Renew (+1 day)").contains("stays on duty for another day."));
        assertTrue(press("Renew (+1 day)").contains("This guard is already paid for the maximum of three days."));
        assertEquals(0, count(COST));
        assertTrue(press("Dismiss").contains("ended. No refund for unused time."));
    }

    @Test
    void escortFollowsExpiresAndIsReleasedFromTheJournal() {
        int soldier = spawn("military", 3, 0);
        // The escort price is 6 food and 4 iron, with no water.
        pay(6, 0, 4);
        says("/lazarusnpcs service escort", "Escort hired for five minutes.");
        Boot.run("tp 30 64 0.5");
        Boot.run("tick 200");
        assertTrue(entity(soldier).distanceToSqr(player()) < 36, "the escort keeps a few steps behind");
        // Five minutes is 6000 ticks, so 200 plus 6000 ticks passes the escort's end.
        assertTrue(Boot.run("tick 6000").matches("(?s).*\\[chat] Your escort .+ has ended\\.\\R.*"));
        near(soldier);
        says("/lazarusnpcs service escort", "Escort hired");
        assertEquals(0, count(COST));
        Boot.run("inventory");
        Boot.run("press 1");
        press("Task");
        // Option 1 on the inventory screen and then the Task tab lead to the journal's release
        // button. The second escort is the only contract left to release.
        assertTrue(press("Release all contracts").contains("Released 1 contract(s)."));
        says("/lazarusnpcs contracts release", "You have no active contracts.");
    }

    @Test
    void aGuardThatCannotReachItsPostRefundsItsOfflineOwnerAtNextLogin() {
        int soldier = spawn("military", 3, 0);
        pay(4, 2, 3);
        // The post is placed high at y 70, a spot the guard cannot reach.
        Boot.run("tp 6 70 0.5");
        hire(soldier);
        ServerPlayer p = player();
        // Logs the owner out and drops them from the player list, so any refund has to wait for a
        // login.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        Boot.host().server.m_6846_().m_11314_().remove(p);
        // After 1300 ticks the contract is gone, but the owner has not been paid back yet.
        Boot.run("tick 1300");
        assertNull(NpcContracts.contract(entity(soldier)));
        assertEquals(0, count(COST));
        Boot.host().server.m_6846_().m_11314_().add(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        // The whole day's price, 4 + 2 + 3 = 9 items, comes back at login.
        assertEquals(9, count(COST));
    }
}
