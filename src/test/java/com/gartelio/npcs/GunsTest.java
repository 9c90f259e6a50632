/*
 * Tests guns on NPCs. Arsenal types roll a gun once when they join, scenario actors are armed on
 * request, and armed NPCs fire in bursts and pause after refilling. Bullets spare allies and
 * friendly players, dropped guns come out empty, the weighted pick wraps its roll, and
 * gun-crafting recipes need a skill tag outside creative mode. Each test is followed by reset(),
 * which removes every non-player entity and restores the player's health, position and time of
 * day.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.ai.CombatMoveGoal;
import com.gartelio.npcs.api.*;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.entity.EntityKineticBullet;
import host.Host;
import java.io.*;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;

class GunsTest {
    /**
     * Loading the class boots the shared host, so every test uses the same level.
     */
    static final Host host = Boot.host();

    static Mob spawn(String type, int x, int z) {
        return Boot.spawn(type, x, z);
    }

    /** Spawns until the join roll comes out armed (or unarmed); the others are discarded. */
    static Mob spawn(String type, int x, int z, boolean armed) {
        // Tries up to 300 spawns, removing each one with the wrong roll before the next try. It
        // throws with the type name if none matches.
        for (int i = 0; i < 300; i++) {
            Mob mob = spawn(type, x, z);
            if (NpcGuns.armed(mob) == armed) return mob;
            mob.m_146870_();
        }
        throw new AssertionError(type);
    }

    /** A still infected with 1000 health. */
    static Mob walker(int x, int z) {
        // Spawned from its entity type, with AI off and both max health and health at 1000, so it
        // stays put and survives long volleys.
        Mob walker = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("apocalypsenow", "walker_1"))
                .m_262496_(host.level, new BlockPos(x, 64, z), MobSpawnType.COMMAND);
        walker.setNoAi(true);
        walker.m_21051_(Attributes.f_22276_).m_22100_(1000);
        walker.setHealth(1000);
        return walker;
    }

    static long goals(Mob mob, Class<?> type, boolean running) {
        // Counts the mob's goals of the given type. With `running` true, only goals that are
        // running count.
        return mob.f_21345_.m_148105_().stream().filter(w -> type.isInstance(w.m_26015_()) && (w.m_7620_() || !running)).count();
    }

    @AfterEach
    void clear() {
        reset();
    }

    static void reset() {
        // Iterates a copy because the loop removes entities from the list it is reading.
        for (Entity e : List.copyOf(host.level.entities)) if (!(e instanceof Player)) e.m_146870_();
        host.player.setHealth(20);
        Boot.run("tp 0.5 64 0.5");
        Boot.run("time 1000");
    }

    @Test
    void arsenalNpcsRollOnceOnJoiningAndScenarioActorsAreArmedOnDemand() {
        Mob hunter = spawn("hunter", 5, 5, true);
        ItemStack gun = hunter.m_21205_();
        IGun iGun = IGun.getIGunOrNull(gun);
        // The rolled gun id is kept in the NPC's persistent data under NpcGuns.KEY. It must be one
        // of the hunter arsenal's guns and match the held gun's id.
        String id = hunter.getPersistentData().m_128461_(NpcGuns.KEY);
        assertTrue(NpcGuns.ARSENALS.get("hunter").guns().containsKey(id));
        assertEquals(new ResourceLocation("tacz", id), iGun.getGunId(gun));
        // A rolled gun comes with a full magazine and a round chambered.
        assertEquals(TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).get().getGunData().getAmmoAmount(),
                iGun.getCurrentAmmoCount(gun));
        assertTrue(iGun.hasBulletInBarrel(gun));
        assertEquals(24.0, hunter.m_21051_(Attributes.f_22277_).m_22115_());
        // Posting the join event again must not reroll: the same stack and id stay, and each goal
        // exists only once.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(hunter, host.level));
        assertSame(gun, hunter.m_21205_());
        assertEquals(id, hunter.getPersistentData().m_128461_(NpcGuns.KEY));
        assertEquals(1, goals(hunter, NpcGuns.FireControlGoal.class, false));
        assertEquals(1, goals(hunter, CombatMoveGoal.class, false));

        Mob looter = spawn("looter", 8, 5, false);
        // An unarmed roll is stored as "none", so joining again keeps the NPC unarmed.
        assertEquals("none", looter.getPersistentData().m_128461_(NpcGuns.KEY));
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(looter, host.level));
        assertFalse(NpcGuns.armed(looter));
        ResourceLocation owner = new ResourceLocation("apocalypsenow", "raid");
        UUID encounter = UUID.randomUUID();
        // Arming needs a scenario assignment from the same owner and encounter, so without one it
        // is INVALID_CONTEXT.
        assertEquals(ApiResult.Status.INVALID_CONTEXT, NpcApi.armScenarioActor(looter, owner, encounter).status());
        NpcApi.assign(looter, ScenarioAssignment.at(owner, encounter, ScenarioOrder.WAIT,
                GlobalPos.m_122643_(host.level.m_46472_(), new BlockPos(8, 64, 5)), 8, 1200));
        assertTrue(NpcApi.armScenarioActor(looter, owner, encounter).ok());
        assertTrue(NpcGuns.ARSENALS.get("looter").guns().containsKey(looter.getPersistentData().m_128461_(NpcGuns.KEY)));
        assertEquals(1, goals(looter, NpcGuns.FireControlGoal.class, false));
    }

    @Test
    void armedNpcFiresBurstsAtItsTargetAndReloadsAnEmptyMagazineAfterAPause() {
        Mob soldier = spawn("soldier", 20, 5, true), walker = walker(20, 14);
        soldier.m_6710_(walker);
        ItemStack gun = soldier.m_21205_();
        IGun iGun = IGun.getIGunOrNull(gun);
        List<Integer> shots = new ArrayList<>();
        // Rounds counts the magazine plus the chambered round. A drop between ticks records a shot
        // at that tick, and the first rise marks the refill. The loop stops once a shot comes
        // after the refill, or after 3000 ticks.
        int rounds = iGun.getCurrentAmmoCount(gun) + 1, reload = -1;
        for (int t = 0; t < 3000 && (reload < 0 || shots.get(shots.size() - 1) < reload); t++) {
            host.tick(1);
            int now = iGun.getCurrentAmmoCount(gun) + (iGun.hasBulletInBarrel(gun) ? 1 : 0);
            if (now < rounds) shots.add(t);
            if (now > rounds && reload < 0) reload = t;
            rounds = now;
        }
        assertTrue(walker.m_21223_() < 1000);
        // The first shot after the refill comes at least 50 ticks later.
        assertTrue(shots.get(shots.size() - 1) - reload >= 50, "a pause follows the refill");
        // Shots under 10 ticks apart make a burst; the last before the refill may be cut short.
        List<Integer> bursts = new ArrayList<>();
        // Groups shots before the refill by their gaps. For example, shots at ticks 0, 3, 6 and 20
        // give bursts [3, 1], since 20 - 6 = 14 is at least 10.
        for (int i = 0; shots.get(i) < reload; i++) {
            if (i == 0 || shots.get(i) - shots.get(i - 1) >= 10) bursts.add(0);
            bursts.set(bursts.size() - 1, bursts.get(bursts.size() - 1) + 1);
        }
        boolean auto = iGun.getFireMode(gun) == FireMode.AUTO;
        // The last burst is left out. Automatic guns fire 3 to 5 shots per burst, and other fire
        // modes fire at most 2.
        for (int burst : bursts.subList(0, bursts.size() - 1))
            assertTrue(auto ? burst >= 3 && burst <= 5 : burst <= 2, gun.m_41784_() + " " + bursts);
    }

    /** A TaCZ bullet due east from the shooter's eyes, as TaCZ fires one. */
    static void shoot(Mob shooter) {
        EntityKineticBullet.fire(shooter, 0F, -90F, 64, 8F);
    }

    @Test
    void bulletsSpareAlliesAndFriendlyPlayersHalveTheRestAndDroppedGunsAreEmpty() {
        // The ally stands three blocks east of the shooter and keeps its full 20 health.
        Mob soldier = spawn("soldier", 30, 20), ally = spawn("soldier", 33, 20);
        shoot(soldier);
        assertEquals(20, ally.m_21223_());
        // The looter west of the soldier shoots east, and the soldier goes from 20 to 12.
        shoot(spawn("looter", 27, 20));
        assertEquals(12, soldier.m_21223_());
        Mob survivor = spawn("survivor", -3, 0);
        // A survivor's shot leaves the player untouched at first. After the player hits it once,
        // its next shot takes 4 (20 to 16).
        shoot(survivor);
        assertEquals(20, host.player.m_21223_());
        Boot.run("hit " + survivor.m_19879_() + " 1");
        shoot(survivor);
        assertEquals(16, host.player.m_21223_());
        survivor.m_146870_();
        // A hunter at the same spot takes another 4, bringing the player from 16 to 12.
        shoot(spawn("hunter", -3, 0));
        assertEquals(12, host.player.m_21223_());

        Mob armed = spawn("soldier", 40, 20, true);
        armed.m_21409_(EquipmentSlot.MAINHAND, 2F); // a sure drop
        Boot.run("hit " + armed.m_19879_() + " 100");
        ItemStack dropped = host.level.entities.stream().filter(e -> e instanceof ItemEntity)
                .map(e -> ((ItemEntity) e).m_32055_()).findFirst().orElseThrow();
        // The dropped gun has no rounds in the magazine and none chambered.
        assertEquals(0, IGun.getIGunOrNull(dropped).getCurrentAmmoCount(dropped));
        assertFalse(IGun.getIGunOrNull(dropped).hasBulletInBarrel(dropped));
    }

    @Test
    void weightedPickWalksTheGunsByNameAndWrapsTheRoll() {
        Map<String, Integer> soldier = NpcGuns.ARSENALS.get("soldier").guns(); // total weight 13
        // Guns are walked by name, ak47 first. Rolls 0 to 3 land on ak47, so its weight is 4. -1
        // wraps to 12, the last slot (uzi), and 13 wraps to 0.
        assertEquals(List.of("ak47", "ak47", "m1911", "uzi", "ak47"), List.of(NpcGuns.pick(soldier, 0),
                NpcGuns.pick(soldier, 3), NpcGuns.pick(soldier, 4), NpcGuns.pick(soldier, -1), NpcGuns.pick(soldier, 13)));
        Map<String, Integer> shares = new TreeMap<>();
        // Rolling each value from 0 to 12 once must give each gun a share equal to its weight.
        for (int roll = 0; roll < 13; roll++) shares.merge(NpcGuns.pick(soldier, roll), 1, Integer::sum);
        assertEquals(new TreeMap<>(soldier), shares);
        // An empty arsenal has total weight 0, so the wrapping modulo divides by zero.
        assertThrows(ArithmeticException.class, () -> NpcGuns.pick(Map.of(), 1));
    }

    @Test
    void gunSmithRecipesNeedTheMatchingSkillTagOutsideCreative() {
        ResourceLocation rifle = new ResourceLocation("tacz", "gun/m4a1");
        ResourceLocation muzzle = new ResourceLocation("tacz", "attachment/muzzle_silencer_mirage");
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        // Refusals print an action-bar message and a sound to standard output, so the output is
        // captured to compare them exactly.
        System.setOut(new PrintStream(told, true));
        try {
            assertFalse(GunSkillLock.allowed(host.player, rifle));
            assertFalse(GunSkillLock.allowed(host.player, muzzle));
        } finally {
            System.setOut(out);
        }
        String villagerNo = "\n[sound] minecraft:entity.villager.no at 0.5 64.0 0.5 volume 0.60\n";
        assertEquals("[actionbar] Você ainda não sabe montar fuzis (Armeiro: Fuzis)." + villagerNo + "[actionbar] Você ainda"
                + " não sabe montar bocais (supressores, freios e baionetas) (Armeiro: Bocais)." + villagerNo, told.toString());
        // Ids outside the locked gun and attachment paths are allowed.
        assertTrue(GunSkillLock.allowed(host.player, new ResourceLocation("minecraft", "bread")));
        // The rifle tag unlocks rifles, and the muzzle attachment is allowed only after the
        // player's game mode is switched.
        Boot.run("tag gartelio_arma_fuzil");
        assertTrue(GunSkillLock.allowed(host.player, rifle));
        host.player.setGameMode(true, false);
        assertTrue(GunSkillLock.allowed(host.player, muzzle));
        host.player.setGameMode(false, false);
    }
}
