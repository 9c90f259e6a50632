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

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Looters, rogue soldiers, cannibals and hunters: warnings, tribute, losses, surrender and tactics (no Stealth). */
class HostileHumansTest {
    static int x;
    Host h;
    ServerPlayer p;

    /** A fresh spot 400 blocks on (older mobs despawn) amid a gang's territory, a healed player with empty hands, daytime, warning cooldown over. */
    @BeforeEach
    void fresh() {
        h = Boot.host();
        p = h.player;
        x += 400;
        run("tp " + x + " 64 256");
        p.setHealth(20);
        Collections.fill(p.m_150109_().items, ItemStack.f_41583_);
        run("time 1000");
        run("tick 101");
    }

    static String run(String line) { return Boot.run(line); }

    static int count(String out, String text) { return out.split(java.util.regex.Pattern.quote(text), -1).length - 1; }

    Mob spawn(String type, int dx, int dz) {
        assertTrue(run("/lazarusnpcs spawn " + type + " " + (x + dx) + " 64 " + (256 + dz)).contains("Spawned"));
        return (Mob) h.level.entities.get(h.level.entities.size() - 1);
    }

    long items() { return h.level.entities.stream().filter(e -> e instanceof ItemEntity && e.m_20280_(p) < 100).count(); }

    static int id(Mob m) { return m.m_19879_(); }

    @Test
    void looterGroupsWarnOnceThenFightAfterTheGraceWhileTheLookoutSignals() {
        Mob a = spawn("looter", 6, 0), b = spawn("looter_2", 7, 2), loner = spawn("looter_3", -14, 0);
        String out = run("tick 20");
        assertEquals(1, count(out, "demand supplies"), out); // two groups, one chat line per 100 ticks
        assertTrue(out.contains("Looters ("), out);
        for (Mob m : List.of(a, b, loner)) {
            assertTrue(HumanEncounters.state(m, p).m_128441_("WarnedAt"));
            assertNull(m.m_5448_()); // grace period
        }
        out = run("tick 190");
        assertTrue(out.contains("The lookout gives the signal. The looters move in!"), out);
        Mob lookout = HumanTactics.isLookout(a) ? a : b, fighter = lookout == a ? b : a;
        assertSame(p, fighter.m_5448_());
        assertNull(lookout.m_5448_());
    }

    @Test
    void warnedLooterTakesTributeForPassageAndTheApiGrantsIt() {
        Mob a = spawn("looter", 4, 0), b = spawn("looter_2", 5, 2);
        run("tick 20");
        if (HumanTactics.isLookout(a)) { Mob lookout = a; a = b; b = lookout; } // the lookout keeps out of reach
        run("use " + id(a));
        String screen = run("screen");
        assertTrue(screen.contains("Looters (") && screen.contains("They demand 2 canned food"), screen);
        assertTrue(run("press 1").contains("You need 2 canned food to pass safely."));
        run("hold apocalypsenow:cloth");
        run("give apocalypsenow:canned_food 3");
        run("hold minecraft:air");
        run("use " + id(a));
        assertTrue(run("press 1").contains("The looters take the supplies and let you pass for five minutes."));
        assertTrue(run("inv").contains("1: 1 apocalypsenow:canned_food"));
        long now = h.level.m_46467_();
        assertEquals(now + 6000, HumanEncounters.state(b, p).m_128454_("PeaceUntil"));
        run("tick 300");
        assertNull(a.m_5448_());
        assertNull(b.m_5448_());

        Mob soldier = spawn("soldier", -5, 0), survivor = spawn("survivor", -3, 3);
        now = h.level.m_46467_();
        ResourceLocation reason = new ResourceLocation("othermod", "bribe");
        assertTrue(NpcApi.grantPassage(p, soldier, 1200, reason).ok());
        assertEquals(now + 1200, HumanEncounters.state(soldier, p).m_128454_("PeaceUntil"));
        assertEquals(ApiResult.Status.UNSUPPORTED_NPC, NpcApi.grantPassage(p, survivor, 1200, reason).status());
        assertEquals(ApiResult.Status.LIMIT, NpcApi.grantPassage(p, soldier, 6001, reason).status());
    }

    @Test
    void soldiersDemandFoodAndIronAndTakeNothingUntilBothAreThere() {
        Mob soldier = spawn("soldier", 4, 0);
        assertTrue(run("tick 20").contains("Pay the toll or turn back."));
        run("hold apocalypsenow:cloth");
        run("give apocalypsenow:canned_food 2");
        run("give minecraft:iron_ingot 1");
        run("hold minecraft:air");
        run("use " + id(soldier));
        assertTrue(run("screen").contains("2 canned food and 2"));
        assertTrue(run("press 1").contains("You need 2 canned food and 2 iron ingots to pass safely."));
        assertTrue(run("inv").contains("1: 2 apocalypsenow:canned_food"));
        run("give minecraft:iron_ingot 1");
        run("use " + id(soldier));
        assertTrue(run("press 1").contains("The rogue patrol take the supplies"));
        assertEquals("", run("inv"));
    }

    @Test
    void woundedLootersRetreatProvokedGroupsFightAndLossesRoutThem() {
        Mob a = spawn("looter", 5, 0), b = spawn("looter_2", 6, 2), c = spawn("looter_3", 6, -2);
        run("tick 20");
        run("hit " + id(a) + " 16"); // 4/20: three against one never surrender
        assertTrue(HumanEncounters.retreating(a, h.level.m_46467_()));
        assertFalse(HumanSurrender.surrendered(a));
        assertNull(a.m_5448_());
        assertSame(p, b.m_5448_());
        assertSame(p, c.m_5448_());
        run("hit " + id(b) + " 100");
        assertTrue(HumanEncounters.data(c).m_128451_("Losses") >= 1);
        run("hit " + id(a) + " 100");
        assertTrue(run("tick 10").contains("The looters lose their nerve and scatter!"));
        assertTrue(HumanTactics.broken(c));
        assertNull(c.m_5448_());
    }

    /** Spawns lone looters beside the player and has `by` wound each until one surrenders; returns it and the hit's output. */
    Object[] captive(Player by) {
        for (int i = 0; i < 40; i++) {
            x += 40;
            run("tp " + x + " 64 256");
            by.setPos(x, 64, 257);
            Mob m = spawn("looter", 3, 0);
            String out = by == p ? run("hit " + id(m) + " 16")
                    : String.valueOf(m.m_6469_(by.damageSources().playerAttack(by), 16));
            if (HumanSurrender.surrendered(m)) return new Object[] {m, out};
        }
        return fail("no looter surrendered in 40 tries");
    }

    @Test
    void woundedLooterSurrendersToItsCaptorWhoDecidesItsFate() {
        Object[] got = captive(p);
        Mob m = (Mob) got[0];
        assertTrue(((String) got[1]).contains("A looter throws down their weapon and surrenders to Player. They will wait one minute."));
        assertTrue(m.m_21205_().m_41619_());
        assertNull(m.m_5448_());
        run("use " + id(m));
        String screen = run("screen");
        assertTrue(screen.contains("[1] Take supplies") && screen.contains("[2] Let them go"), screen);
        assertFalse(screen.contains("Interrogate") || screen.contains("refuge"), screen);
        assertTrue(run("press 1").contains("You take what they carry and send them away."));
        assertTrue(run("inv").contains("apocalypsenow:canned_food"));
        run("hold minecraft:air");

        m = (Mob) captive(p)[0];
        int haven = NpcReputation.get(p, "haven");
        run("use " + id(m));
        assertTrue(run("press 2").contains("You let them go."));
        assertEquals(haven + 1, NpcReputation.get(p, "haven"));

        ServerPlayer rival = new ServerPlayer(h.server, h.level, new GameProfile(UUID.randomUUID(), "Rival"));
        h.level.m_8834_(rival);
        try {
            m = (Mob) captive(rival)[0];
            assertTrue(run("use " + id(m)).contains("They surrendered to someone else."));
        } finally {
            rival.m_146870_();
        }
    }

    @Test
    void prisonersDropNothingAndKillingOneCostsWardensStanding() {
        Mob free = spawn("looter", 3, 5);
        free.m_8061_(EquipmentSlot.HEAD, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("apocalypsenow", "army_helmet"))));
        free.m_21409_(EquipmentSlot.HEAD, 2.0F);
        run("hit " + id(free) + " 100");
        assertTrue(items() >= 1);
        h.level.entities.stream().filter(e -> e instanceof ItemEntity).toList().forEach(e -> e.m_146870_());

        Mob m = (Mob) captive(p)[0];
        m.m_8061_(EquipmentSlot.HEAD, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("apocalypsenow", "army_helmet"))));
        m.m_21409_(EquipmentSlot.HEAD, 2.0F);
        int wardens = NpcReputation.get(p, "wardens");
        assertTrue(run("hit " + id(m) + " 100").contains("Killing a prisoner yields nothing. The Wardens will hear of it (-3)."));
        assertEquals(wardens - 3, NpcReputation.get(p, "wardens"));
        assertEquals(0, items());
    }

    @Test
    void interrogateAndRefugeAppearOnlyWhenAListenerOffersThem() {
        List<NpcApiEvents.Prisoner> posted = new ArrayList<>();
        Consumer<NpcApiEvents.PrisonerChoices> offer = e -> { e.offer("interrogate"); e.offer("refuge"); };
        Consumer<NpcApiEvents.Prisoner> record = posted::add;
        MinecraftForge.EVENT_BUS.addListener(offer);
        MinecraftForge.EVENT_BUS.addListener(record);
        try {
            Mob m = (Mob) captive(p)[0];
            run("use " + id(m));
            String screen = run("screen");
            assertTrue(screen.contains("[3] Interrogate") && screen.contains("[4] Send to refuge"), screen);
            run("press 3");
            assertTrue(posted.stream().anyMatch(e -> e instanceof NpcApiEvents.PrisonerInterrogated && e.getNpc() == m));
            run("use " + id(m));
            screen = run("screen");
            assertFalse(screen.contains("Interrogate"), screen);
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
        assertEquals(0.45, HumanSurrender.chance("looter", 0.30F, 1, 1, 0), 1e-9);
        assertEquals(0.70, HumanSurrender.chance("looter", 0.15F, 1, 1, 1), 1e-9);
        assertEquals(0.10, HumanSurrender.chance("soldier", 0.30F, 2, 1, 0), 1e-9);
        assertEquals(0.80, HumanSurrender.chance("looter", 0.15F, 1, 1, 1, true), 1e-9);
        assertEquals(0.0, HumanSurrender.chance("looter", 0.36F, 1, 1, 0, true));
        assertEquals(0.0, HumanSurrender.chance("looter", 0.30F, 3, 1, 0));
        assertEquals(0.0, HumanSurrender.chance("cannibal", 0.10F, 1, 1, 0));

        Mob a = spawn("looter", 4, 0), b = spawn("looter_2", 5, 2), c = spawn("looter_3", 5, -2);
        run("hit " + id(a) + " 10"); // 50%: no roll yet
        assertFalse(HumanEncounters.data(a).m_128471_("SurrenderRolled"));
        run("hit " + id(a) + " 4"); // 30%, three against one: the roll is spent at chance 0
        assertTrue(HumanEncounters.data(a).m_128471_("SurrenderRolled"));
        run("hit " + id(b) + " 100");
        run("hit " + id(c) + " 100");
        for (int i = 0; i < 4; i++) run("hit " + id(a) + " 1"); // alone now, but never rolls again
        assertFalse(HumanSurrender.surrendered(a));
    }

    @Test
    void soldiersHoldTheirPostRallyAlliesAndLeashBack() {
        for (int dx = -3; dx <= 3; dx++) for (int y = 64; y <= 66; y++) run("block " + (x + dx) + " " + y + " 261 minecraft:stone");
        Mob guard = spawn("soldier", 6, 0), hidden = spawn("soldiers_02", 0, 8), far = spawn("soldier", -15, 0);
        String out = run("tick 220");
        assertTrue(out.contains("[actionbar] Rogue soldier: \"Contact! On me!\""), out);
        assertSame(p, guard.m_5448_());
        assertSame(p, hidden.m_5448_()); // behind the wall: rallied, not seen
        assertNull(far.m_5448_()); // the player is outside its post
        run("tp " + x + " 64 286");
        run("tick 20");
        assertNull(guard.m_5448_()); // beyond 24 blocks of its post
        run("tick 200");
        assertTrue(guard.m_20275_(x + 6.5, 64, 256.5) < 25);
    }

    @Test
    void cannibalsHideByDayAndStalkThenAmbushByNight() {
        Mob day = spawn("cannibal", 0, -10);
        run("tick 200");
        assertNull(day.m_5448_());
        assertFalse(HumanEncounters.data(day).m_128441_("Prey"));
        assertTrue(Stealth.aware(day, p)); // without Gartelio Stealth every mob counts as aware
        day.m_146870_();
        run("time 14000");
        Mob cannibal = spawn("cannibal", 0, -20);
        assertFalse(HumanEncounters.daylightCannibal(cannibal, "cannibal"));
        String out = run("tick 500");
        assertTrue(out.contains("[actionbar] You hear footsteps behind you."), out);
        assertTrue(out.contains("[actionbar] A twig snaps somewhere close."), out);
        assertTrue(out.contains("Something is following you. Get away now!"), out);
        assertFalse(out.contains(": \"")); // nothing is voiced without Stealth
        assertSame(p, cannibal.m_5448_());
    }

    @Test
    void idleHuntersTurnOnAnInfectedThatHurtsThePlayer() {
        for (int z = 250; z <= 262; z++) for (int y = 64; y <= 66; y++) run("block " + (x - 5) + " " + y + " " + z + " minecraft:stone");
        Mob hunter = spawn("hunter", -12, 0); // behind a wall: it cannot see the walker itself
        Mob walker = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("apocalypsenow", "walker_1"))
                .m_262496_(h.level, new BlockPos(x + 3, 64, 256), MobSpawnType.COMMAND);
        for (int i = 0; i < 60 && hunter.m_5448_() == null; i++) run("tick 5");
        assertSame(walker, hunter.m_5448_());
        assertTrue(p.m_21223_() < 20); // it turned when the walker hurt the player
    }
}
