/*
 * Tests hostile human NPCs in a world without Stealth, driven by text commands through Boot.run
 * and checked through the mod's helper classes. Before each test, fresh() moves the player 400
 * blocks along x, heals it, empties its inventory, resets every faction standing to 0, sets the
 * time to day and runs past the cooldowns. The cases cover warnings and grace, tribute and API
 * passage, retreat and rout, surrender and its choices, soldier posts, cannibal stalking, hunters,
 * and reputation rules. Coordinates are always relative to the shared x, so spawn and wall build
 * around the player's current spot.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.mojang.authlib.GameProfile;
import host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Hostile humans without Stealth: warnings, tribute, losses, surrender, tactics, reputation and hostility. */
class HostileHumansTest {
    /**
     * Static because JUnit makes a new instance for each test; fresh() and captive() only ever
     * increase it, so every scene is built on ground no earlier test used.
     */
    static int x;
    final Host h = Boot.host();
    final ServerPlayer p = h.player;
    final ResourceLocation reason = new ResourceLocation("othermod", "deed");

    /** Each test: a spot 400 blocks on (older mobs despawn), a healed player with empty hands, day, standings 0. */
    @BeforeEach
    void fresh() {
        x += 400;
        run("tp " + x + " 64 256");
        p.setHealth(20);
        Collections.fill(p.m_150109_().items, ItemStack.f_41583_);
        // Walks NpcIdentity.FACTIONS so that a standing left over from an earlier test cannot
        // change hostility in this one.
        for (String faction : NpcIdentity.FACTIONS) run("/lazarusnpcs reputation set " + faction + " 0");
        run("time 1000");
        run("tick 101"); // past the warning and callout cooldowns
    }

    static String run(String line) { return Boot.run(line); }

    Mob spawn(String type, int dx, int dz) {
        return Boot.spawn(type, x + dx, 256 + dz);
    }

    String hit(Mob m, int damage) { return run("hit " + m.m_19879_() + " " + damage); }

    String use(Mob m) { return run("use " + m.m_19879_()); }

    /**
     * Places stone three blocks high, at y 64 to 66, for each z from z0 to z1 inclusive, on the
     * single column x + wx.
     */
    void wall(int wx, int z0, int z1) {
        for (int z = z0; z <= z1; z++) for (int y = 64; y <= 66; y++) run("block " + (x + wx) + " " + y + " " + (256 + z) + " minecraft:stone");
    }

    @Test
    void looterGroupsWarnOnceThenFightAfterTheGraceWhileTheLookoutSignals() {
        Mob a = spawn("looter", 6, 0), b = spawn("looter_2", 7, 2), loner = spawn("looter_3", -14, 0);
        String out = run("tick 20");
        // With limit -1 a length of 2 means the phrase appears exactly once in these 20 ticks.
        assertEquals(2, out.split("demand supplies", -1).length, out); // two groups, one line per 100 ticks
        for (Mob m : List.of(a, b, loner)) {
            assertTrue(HumanEncounters.state(m, p).m_128441_("WarnedAt"));
            assertNull(m.m_5448_()); // grace
        }
        // 210 ticks after spawning the grace has run out; the group moves in once the lookout
        // signals.
        assertTrue(run("tick 190").contains("The lookout gives the signal. The looters move in!"));
        // Which looter is the lookout is not fixed, so it is found first; the other one takes the
        // player and the lookout stays clear.
        Mob lookout = HumanTactics.isLookout(a) ? a : b;
        assertSame(p, (lookout == a ? b : a).m_5448_());
        assertNull(lookout.m_5448_());
    }

    @Test
    void warnedLooterTakesTributeForPassageAndTheApiGrantsIt() {
        Mob a = spawn("looter", 4, 0), b = spawn("looter_2", 5, 2);
        run("tick 20");
        // Swapping makes a the member that is not the lookout, since the lookout cannot be reached
        // with use.
        if (HumanTactics.isLookout(a)) { Mob lookout = a; a = b; b = lookout; } // the lookout keeps out of reach
        use(a);
        String screen = run("screen");
        assertTrue(screen.contains("Looters (") && screen.contains("They demand 2 canned food"), screen);
        assertTrue(run("press 1").contains("You need 2 canned food to pass safely."));
        // The food arrives while cloth fills the hand, and the hand is then emptied so the talk
        // runs with nothing held.
        run("hold apocalypsenow:cloth");
        run("give apocalypsenow:canned_food 3");
        run("hold minecraft:air");
        use(a);
        assertTrue(run("press 1").contains("The looters take the supplies and let you pass for five minutes."));
        // 3 given minus the 2 demanded leaves 1 in slot 1.
        assertTrue(run("inv").contains("1: 1 apocalypsenow:canned_food"));
        // The payment goes through a but is checked on b: passage is stored for the other group
        // member as well, at now plus 6000 ticks.
        assertEquals(h.level.m_46467_() + 6000, HumanEncounters.state(b, p).m_128454_("PeaceUntil"));
        run("tick 300");
        assertNull(a.m_5448_());

        Mob soldier = spawn("soldier", -5, 0);
        // The API path stores exactly the requested 1200 ticks, while a plain survivor is refused
        // as UNSUPPORTED_NPC.
        assertTrue(NpcApi.grantPassage(p, soldier, 1200, reason).ok());
        assertEquals(h.level.m_46467_() + 1200, HumanEncounters.state(soldier, p).m_128454_("PeaceUntil"));
        assertEquals(ApiResult.Status.UNSUPPORTED_NPC, NpcApi.grantPassage(p, spawn("survivor", -3, 3), 1200, reason).status());
    }

    @Test
    void soldiersTakeFoodAndIronOnlyWhenBothAreThere() {
        Mob soldier = spawn("soldier", 4, 0);
        assertTrue(run("tick 20").contains("Pay the toll or turn back."));
        run("hold apocalypsenow:cloth");
        run("give apocalypsenow:canned_food 2");
        run("give minecraft:iron_ingot 1");
        run("hold minecraft:air");
        use(soldier);
        // With only 1 of the 2 iron ingots the deal fails, and the 2 canned food stay in slot 1,
        // untouched.
        assertTrue(run("press 1").contains("You need 2 canned food and 2 iron ingots to pass safely."));
        assertTrue(run("inv").contains("1: 2 apocalypsenow:canned_food"));
        run("give minecraft:iron_ingot 1");
        use(soldier);
        assertTrue(run("press 1").contains("The rogue patrol take the supplies"));
        // An empty inventory shows that both full payments, 2 food and 2 iron, were taken.
        assertEquals("", run("inv"));
    }

    @Test
    void woundedLootersRetreatProvokedGroupsFightAndLossesRoutThem() {
        Mob a = spawn("looter", 5, 0), b = spawn("looter_2", 6, 2), c = spawn("looter_3", 6, -2);
        run("tick 20");
        hit(a, 16); // 4/20; three against one never surrender
        // a only retreats; b and c still engage, because a wound alone does not end a group fight.
        assertTrue(HumanEncounters.retreating(a, h.level.m_46467_()));
        assertNull(a.m_5448_());
        assertSame(p, b.m_5448_());
        assertSame(p, c.m_5448_());
        hit(b, 100);
        hit(a, 100);
        // Killing b and a counts at least two losses on the survivor c, and this count is what
        // makes the group scatter on the next ticks.
        assertTrue(HumanEncounters.data(c).m_128451_("Losses") >= 2);
        assertTrue(run("tick 10").contains("The looters lose their nerve and scatter!"));
        assertNull(c.m_5448_());
    }

    /** Lone looters beside the player, wounded by `by` until one surrenders: {mob, output of the hit}. */
    Object[] captive(Player by) {
        // Surrender is a chance, so each attempt builds a fresh scene 40 blocks further on, up to
        // 40 attempts before the test fails.
        for (int i = 0; i < 40; i++) {
            x += 40;
            run("tp " + x + " 64 256");
            by.setPos(x, 64, 257);
            Mob m = spawn("looter", 3, 0);
            // For p the hit command's printed output is kept; any other attacker is damaged
            // directly with a player-attack source, and only the boolean result is kept, as text.
            String out = by == p ? hit(m, 16) : "" + m.m_6469_(by.damageSources().playerAttack(by), 16);
            if (HumanSurrender.surrendered(m)) return new Object[] {m, out};
        }
        // fail throws, so this return only satisfies the compiler's Object[] type.
        return fail("no looter surrendered");
    }

    @Test
    void woundedLooterSurrendersToItsCaptorWhoDecidesItsFate() {
        Object[] got = captive(p);
        Mob m = (Mob) got[0];
        assertTrue(((String) got[1]).contains("A looter throws down their weapon and surrenders to Player. They will wait one minute."));
        assertTrue(m.m_21205_().m_41619_());
        assertNull(m.m_5448_());
        use(m);
        String screen = run("screen");
        // With no listeners offering more, the prisoner menu has exactly two choices.
        assertTrue(screen.contains("[1] Take supplies") && screen.contains("[2] Let them go") && !screen.contains("[3]"), screen);
        assertTrue(run("press 1").contains("You take what they carry and send them away."));
        assertTrue(run("inv").contains("apocalypsenow:canned_food"));
        run("hold minecraft:air");

        use((Mob) captive(p)[0]);
        assertTrue(run("press 2").contains("You let them go."));
        // Letting a prisoner go is worth +1 with haven.
        assertEquals(1, NpcReputation.get(p, "haven"));

        m = (Mob) captive(p)[0];
        m.m_8061_(EquipmentSlot.HEAD, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("apocalypsenow", "army_helmet"))));
        // The drop chance is forced above 1 so that the empty-area check below can only pass if
        // killing a prisoner suppresses every drop.
        m.m_21409_(EquipmentSlot.HEAD, 2.0F); // would always drop
        // Killing a prisoner costs 3 with the wardens and drops nothing; the count of item
        // entities near p must then be zero.
        assertTrue(hit(m, 100).contains("Killing a prisoner yields nothing. The Wardens will hear of it (-3)."));
        assertEquals(-3, NpcReputation.get(p, "wardens"));
        assertEquals(0, h.level.entities.stream().filter(e -> e instanceof ItemEntity && e.m_20280_(p) < 100).count());

        // A second player added to the level takes the surrender, so p is refused; the finally
        // block calls m_146870_ on it even if the assertion fails.
        ServerPlayer rival = new ServerPlayer(h.server, h.level, new GameProfile(UUID.randomUUID(), "Rival"));
        h.level.m_8834_(rival);
        try {
            assertTrue(use((Mob) captive(rival)[0]).contains("They surrendered to someone else."));
        } finally {
            rival.m_146870_();
        }
    }

    @Test
    void interrogateAndRefugeAppearOnlyWhenAListenerOffersThem() {
        List<NpcApiEvents.Prisoner> posted = new ArrayList<>();
        Consumer<NpcApiEvents.PrisonerChoices> offer = e -> { e.offer("interrogate"); e.offer("refuge"); };
        Consumer<NpcApiEvents.Prisoner> record = posted::add;
        // Listeners on the global bus outlive the test, so the finally block unregisters both;
        // otherwise later tests would see the extra choices.
        MinecraftForge.EVENT_BUS.addListener(offer);
        MinecraftForge.EVENT_BUS.addListener(record);
        try {
            Mob m = (Mob) captive(p)[0];
            use(m);
            String screen = run("screen");
            assertTrue(screen.contains("[3] Interrogate") && screen.contains("[4] Send to refuge"), screen);
            run("press 3");
            assertTrue(posted.stream().anyMatch(e -> e instanceof NpcApiEvents.PrisonerInterrogated));
            use(m);
            // Interrogating is offered once per prisoner, so after it slot 3 now holds the refuge
            // choice and pressing 3 sends the prisoner away.
            assertFalse(run("screen").contains("Interrogate")); // once per prisoner
            run("press 3");
            assertTrue(posted.stream().anyMatch(e -> e instanceof NpcApiEvents.PrisonerSentAway && e.getNpc() == m));
            assertFalse(m.m_6084_());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(offer);
            MinecraftForge.EVENT_BUS.unregister(record);
        }
    }

    @Test
    void surrenderChanceAndItsSingleRoll() {
        // Worked values: 0.45 at 30% health against one; at 15% health with one loss, 0.45 + 0.15
        // + 0.10 = 0.70; a soldier outnumbered two to one gets half its chance, 0.10.
        assertEquals(0.45, HumanSurrender.chance("looter", 0.30F, 1, 1, 0), 1e-9);
        assertEquals(0.70, HumanSurrender.chance("looter", 0.15F, 1, 1, 1), 1e-9); // +0.15 low health, +0.10 losses
        assertEquals(0.10, HumanSurrender.chance("soldier", 0.30F, 2, 1, 0), 1e-9); // outnumbering halves
        // Intimidation lifts the chance to a cap of 0.80, but at 36% health even intimidation
        // leaves it at 0, and cannibals never surrender.
        assertEquals(0.80, HumanSurrender.chance("looter", 0.15F, 1, 1, 1, true), 1e-9); // intimidation, capped
        assertEquals(0.0, HumanSurrender.chance("looter", 0.36F, 1, 1, 0, true));
        assertEquals(0.0, HumanSurrender.chance("cannibal", 0.10F, 1, 1, 0));

        Mob a = spawn("looter", 4, 0), b = spawn("looter_2", 5, 2), c = spawn("looter_3", 5, -2);
        // 20 - 10 leaves 10 health, 50%, which is too high to roll at all.
        hit(a, 10); // 50%: no roll
        assertFalse(HumanEncounters.data(a).m_128471_("SurrenderRolled"));
        // 10 - 4 leaves 6, 30%, which rolls once; three against one gives chance 0, and the
        // SurrenderRolled flag stays set from then on.
        hit(a, 4); // 30%, three against one: rolled at chance 0
        assertTrue(HumanEncounters.data(a).m_128471_("SurrenderRolled"));
        hit(b, 100);
        hit(c, 100);
        // Later hits find SurrenderRolled already set, so even after being left alone, a never
        // rolls again.
        for (int i = 0; i < 4; i++) hit(a, 1); // alone now, yet no second roll
        assertFalse(HumanSurrender.surrendered(a));
    }

    @Test
    void soldiersHoldTheirPostRallyAlliesAndLeashBack() {
        // Builds a wall one block wide at dz 5, from dx -3 to 3, that cuts the line of sight
        // between the player and hidden at dz 8.
        for (int dx = -3; dx <= 3; dx++) wall(dx, 5, 5);
        Mob guard = spawn("soldier", 6, 0), hidden = spawn("soldiers_02", 0, 8), far = spawn("soldier", -15, 0);
        assertTrue(run("tick 220").contains("[actionbar] Rogue soldier: \"Contact! On me!\""));
        assertSame(p, guard.m_5448_());
        assertSame(p, hidden.m_5448_()); // rallied: the wall hides the player from it
        // far stands 15 blocks away, beyond the range at which the player counts as near its post.
        assertNull(far.m_5448_()); // the player is not near its post
        // Moving 30 blocks along z puts the player more than 24 blocks from the guard's post, so
        // the guard gives up the chase and walks back.
        run("tp " + x + " 64 286");
        run("tick 20");
        assertNull(guard.m_5448_()); // over 24 blocks from its post
        run("tick 200");
        assertTrue(guard.m_20275_(x + 6.5, 64, 256.5) < 25);
    }

    @Test
    void cannibalsHideByDayAndStalkThenAmbushByNight() {
        Mob day = spawn("cannibal", 0, -10);
        // Time 1000 is day, so the cannibal spawned above keeps hiding instead of attacking.
        run("tick 600"); // a night cannibal would have ambushed by now
        assertNull(day.m_5448_());
        assertTrue(Stealth.aware(day, p)); // without Gartelio Stealth every mob counts as aware
        day.m_146870_();
        // Time 14000 is night, when a cannibal stalks and gives the footstep and twig warnings
        // before it strikes.
        run("time 14000");
        Mob cannibal = spawn("cannibal", 0, -20);
        String out = run("tick 500");
        assertTrue(out.contains("[actionbar] You hear footsteps behind you.") && out.contains("[actionbar] A twig snaps somewhere close."), out);
        assertTrue(out.contains("Something is following you. Get away now!"), out);
        assertSame(p, cannibal.m_5448_());
    }

    @Test
    void idleHuntersTurnOnAnInfectedThatHurtsThePlayer() {
        // A wall at dx -5 from dz -6 to 6 stands between the hunter at dx -12 and the walker at dx
        // 3.
        wall(-5, -6, 6);
        Mob hunter = spawn("hunter", -12, 0); // behind the wall: it cannot see the walker itself
        run("/summon apocalypsenow:walker_1 " + (x + 3) + " 64 256");
        Mob walker = (Mob) h.level.entities.get(h.level.entities.size() - 1);
        // Polls for up to 300 ticks and stops as soon as the hunter takes a target; the hunter
        // turns on the walker because the walker hurt the player.
        for (int i = 0; i < 60 && hunter.m_5448_() == null; i++) run("tick 5");
        assertSame(walker, hunter.m_5448_());
        assertTrue(p.m_21223_() < 20);
    }

    @Test
    void reputationCommandShowsSetsRecoversAndOutlivesDeath() {
        assertTrue(run("/lazarusnpcs reputation").contains("NPC reputation | Haven: 0/100 | Rovers: 0/100 | Wardens: 0/100 | Military: 0/100"));
        assertTrue(run("/lazarusnpcs reputation set rovers 30").contains("Rovers: 30/100"));
        assertTrue(run("/lazarusnpcs reputation set bandits 5").contains("Unknown faction: bandits"));
        // At permission level 0 the set command does nothing, so rovers stays at 30.
        p.setPermissionLevel(0);
        run("/lazarusnpcs reputation set rovers 0");
        p.setPermissionLevel(4);
        assertEquals(30, NpcReputation.get(p, "rovers"));
        run("/lazarusnpcs reputation set wardens -20");
        // One day of 24000 ticks recovers 5 points: -20 becomes -15.
        run("tick 24000");
        assertTrue(run("/lazarusnpcs reputation").contains("Wardens: -15/100")); // 5 a day
        ServerPlayer respawned = new ServerPlayer(h.server, h.level, p.m_36316_());
        // A Clone event for a respawn copies both standings onto the new player object.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, p, true));
        assertEquals(30, NpcReputation.get(respawned, "rovers"));
        assertEquals(-15, NpcReputation.get(respawned, "wardens"));
    }

    @Test
    void hitsCostFiveOncePerTwelveHundredTicksKillsTwentyAndAlliesHoldAGrudge() {
        Mob warden = spawn("survivor_7", 4, 0), ally = spawn("survivor_8", 6, 3), rover = spawn("survivor_4", -5, 0);
        hit(warden, 1);
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        assertSame(p, warden.m_5448_());
        assertSame(p, ally.m_5448_());
        // The ally of the same faction joins in and records an aggro deadline later than now; the
        // rover, in another faction, ignores the hit.
        assertTrue(NpcHostility.aggroUntil(ally, p) > h.level.m_46467_());
        assertNull(rover.m_5448_()); // another faction
        // 1199 ticks after the first hit, a second hit is still free; one more tick brings it to
        // 1200 and the next hit costs 5 again.
        run("tick 1199");
        hit(warden, 1);
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        run("tick 1");
        hit(warden, 1);
        assertEquals(-10, NpcReputation.get(p, "wardens"));
        // A kill costs 20: -10 becomes -30.
        hit(warden, 100);
        assertEquals(-30, NpcReputation.get(p, "wardens"));
    }

    @Test
    void atMinusFortyAFactionTurnsHostileAndAboveItStops() {
        Mob warden = spawn("survivor_7", 5, 0);
        // -39 is one point above the line, so the warden stays calm.
        run("/lazarusnpcs reputation set wardens -39");
        run("tick 100");
        assertNull(warden.m_5448_());
        assertTrue(run("/lazarusnpcs reputation set wardens -40").contains("Wardens now treat you as an enemy and will attack on sight."));
        // Polls every 5 ticks for up to 200 ticks, so the check runs before the fight can end.
        for (int i = 0; i < 40 && warden.m_5448_() != p; i++) run("tick 5"); // checked early: armed wardens shoot fast
        assertSame(p, warden.m_5448_());
        assertTrue(run("/lazarusnpcs reputation set wardens -39").contains("Wardens no longer shoot on sight, but they still will not deal with you."));
        run("tick 40");
        assertNull(warden.m_5448_());
    }

    @Test
    void politicalChangesCarryToRivalsInWholeHundredths() {
        // Each political change passes 25% to the rival in hundredths: 250 on the first call gives
        // -2 and keeps 50, then 50 + 250 = 300 gives -3, for -5 in all.
        NpcApi.adjustPoliticalReputation(p, "rovers", 10, reason, null); // 25% of +10: 250 hundredths
        NpcApi.adjustPoliticalReputation(p, "rovers", 10, reason, null); // the 50 kept + 250
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        NpcApi.adjustReputation(p, "rovers", 10, reason, null); // not political: no carry
        NpcApi.adjustPoliticalReputation(p, "haven", 10, reason, null); // no rivals
        assertEquals(-5, NpcReputation.get(p, "wardens"));
        // Three +10 changes to rovers, political or not, add up to 30.
        assertEquals(30, NpcReputation.get(p, "rovers"));
    }
}
