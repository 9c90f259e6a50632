/*
 * Exercises NPC movement and AI against a scripted world: combat fallback and dropping a hidden
 * target, picking cover, looting and claiming chests, sheltering at night, handling doors, and the
 * path-type, ladder and skin hooks. Each test builds its scene with Boot.run text commands (block,
 * tick, tp, time, hit) and the statically imported helpers (spawn, walker, goals, host, reset),
 * then reads world state back. The static block registers three extra blocks before any test runs,
 * so the hazard and door checks can place them by id. reset after each test keeps one scene from
 * leaking into the next.
 */
package com.gartelio.npcs;

import static com.gartelio.npcs.GunsTest.*;
import static net.minecraft.world.level.pathfinder.BlockPathTypes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartelio.npcs.ai.*;
import com.gartelio.npcs.api.ai.Doctrine;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;

class NpcMovementTest {
    static {
        // Other mods' blocks: a hazard (in the test's lazarusnpcs:npc_hazards tag), a lock, a door with a block entity.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("test", "spikes"), new Block(false, false, null));
        ForgeRegistries.BLOCKS.register(new ResourceLocation("locks", "padlock"), new Block(true, true, null));
        // The door test puts this door in its third lane and expects it never to open, unlike the
        // plain oak door in the first lane.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("test", "vault_door"), new DoorBlock() {
            @Override public boolean hasEntity() { return true; }
        });
    }

    /**
     * All bounds are inclusive and each cell costs one block command, so the stone box used below,
     * (19,63,-21) to (21,66,-19), issues 3 × 4 × 3 = 36 commands; if a lower bound exceeds its
     * upper bound, nothing is placed.
     */
    static void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            Boot.run("block " + x + " " + y + " " + z + " " + block);
    }

    /** A chest with the vanilla loot table the stand-in ships (stubs/data): 3 rolls. */
    static void chest(int x, int z) {
        // The chest always sits at y 64, the same height untouched() reads back.
        Boot.run("block " + x + " 64 " + z + " minecraft:chest {LootTable:\"minecraft:chests/simple_dungeon\"}");
    }

    /**
     * Reads the LootTable entry that chest() wrote; the looting test expects it gone from the
     * opened chest and still present on the one left alone.
     */
    static boolean untouched(int x, int z) {
        return host.level.m_7702_(new BlockPos(x, 64, z)).m_187482_().m_128441_("LootTable");
    }

    /**
     * Turns each stack into a text pair from m_41613_ and m_41720_ and sorts the list, so a pack
     * and the dropped items compare equal whatever order they come in.
     */
    static String describe(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.m_41613_() + " " + s.m_41720_()).sorted().toList().toString();
    }

    @AfterEach
    void clear() {
        // Runs after every test, so each scene starts from an empty world.
        reset();
    }

    @Test
    void armedNpcFallsBackFightsCloseAndDropsATargetItCannotSee() {
        // The far walker starts 12 blocks away; with health set to 4 the soldier is expected to
        // fall back rather than close in.
        Mob soldier = spawn("soldier", 10, 10, true), far = walker(10, 22);
        soldier.m_6710_(far);
        soldier.setHealth(4);
        String out = Boot.run("tick 150");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // number of "Falling back!" lines in 150 ticks, which must be one.
        assertEquals(1, out.split("\\] Falling back!", -1).length - 1, out);
        assertTrue(soldier.m_20270_(far) > 16);

        // This walker stands one block from its soldier, so a single tick is enough for the
        // close-range attack to show as 998.
        Mob close = walker(-10, 10);
        spawn("soldier", -10, 9, true).m_6710_(close);
        Boot.run("tick 1");
        assertEquals(998, close.m_21223_());

        // The stone fills a 3 × 4 × 3 box around the walker and then its own cell at y 64 is
        // cleared again, leaving it enclosed; the hunter starts 10 blocks south.
        Mob hidden = walker(20, -20); // shut in stone up to its eyes
        fill(19, 63, -21, 21, 66, -19, "minecraft:stone");
        Boot.run("block 20 64 -20 minecraft:air");
        Mob hunter = spawn("soldier", 20, -30, true);
        hunter.m_6710_(hidden);
        // The target is still held after 195 ticks but gone by 205, pinning when an unseen target
        // is dropped.
        Boot.run("tick 195");
        assertSame(hidden, hunter.m_5448_());
        Boot.run("tick 10");
        assertNull(hunter.m_5448_());

        Mob idle = spawn("soldier", 10, -10, true), still = walker(10, -2);
        idle.m_21530_();
        still.m_21530_();
        idle.m_6710_(still);
        // The soldier at (10,-10) is then about 140 blocks from the player at (150,0), over the
        // 128-block limit, so its CombatMoveGoal must not be running; one tick after moving back
        // it is.
        Boot.run("tp 150 64 0");
        Boot.run("tick 5");
        assertEquals(0, goals(idle, CombatMoveGoal.class, true), "beyond 128 blocks of every player");
        Boot.run("tp 0.5 64 0.5");
        Boot.run("tick 1");
        assertEquals(1, goals(idle, CombatMoveGoal.class, true));
    }

    @Test
    void coverHidesFromTheMostThreatsAndIsReservedForOneNpc() {
        // Threats stand 12 blocks north and 12 blocks east of where each survivor spawns at
        // (40,40).
        Mob north = walker(40, 28), east = walker(52, 40);
        List<Mob> threats = List.of(north, east);
        // With no blocks between the survivor and the threats, no cover point is returned.
        assertNull(CoverFinder.find(spawn("survivor", 40, 40), threats, List.of(), Doctrine.DEFAULT), "open field");
        // A wall along z 38 screens the north threat only, so the chosen point hides from one of
        // the two; 1.53 is added to test at eye height.
        fill(30, 64, 38, 50, 66, 38, "minecraft:stone");
        Vec3 eye = CoverFinder.find(spawn("survivor", 40, 40), threats, List.of(), Doctrine.DEFAULT).m_82520_(0, 1.53, 0);
        assertFalse(Exposure.visible(north, eye));
        assertTrue(Exposure.visible(east, eye));
        // A second wall along x 42 also screens the east threat, so the best point now hides from
        // both.
        fill(42, 64, 30, 42, 66, 50, "minecraft:stone");
        Vec3 full = CoverFinder.find(spawn("survivor", 40, 40), threats, List.of(), Doctrine.DEFAULT);
        eye = full.m_82520_(0, 1.53, 0);
        assertFalse(Exposure.visible(north, eye) || Exposure.visible(east, eye));
        // A fresh survivor asking again gets a different point, because the one just found is
        // reserved for the survivor that found it.
        assertNotEquals(full, CoverFinder.find(spawn("survivor", 40, 40), threats, List.of(), Doctrine.DEFAULT));
    }

    @Test
    void anIdleSurvivorTakesOneOrTwoStacksFromAnUntouchedChestAndDropsThemWhenKilled() {
        // The first chest is the one expected to be looted; the other two are each ruled out, one
        // by the spawn distance and one by the infected beside it.
        chest(26, 0);
        chest(14, 0); // within 16 blocks of the world spawn
        chest(24, 10);
        walker(24, 14); // infected beside it
        Mob first = spawn("survivor", 20, 0), second = spawn("survivor", 22, 0);
        String out = Boot.run("tick 400");
        Boot.run("block 24 64 10 minecraft:air");
        // The sound is reported at the block centre, so 26.5 64.5 0.5 proves the chest at (26,0)
        // was opened.
        assertTrue(out.contains("[sound] minecraft:block.chest.open at 26.5 64.5 0.5"), out);
        List<ItemStack> pack = Pack.items(first);
        assertTrue(pack.size() == 1 || pack.size() == 2, pack.toString());
        // The second survivor's empty pack shows a chest claimed by one NPC is not looted by
        // another.
        assertTrue(Pack.items(second).isEmpty(), "the claimed chest is not shared");
        assertTrue(!untouched(26, 0) && untouched(14, 0));
        // 100 damage kills the looter, and everything it took must then lie in the world as item
        // entities with the same counts.
        Boot.run("hit " + first.m_19879_() + " 100");
        assertEquals(describe(pack), describe(host.level.entities.stream()
                .filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).m_32055_()).toList()));
    }

    @Test
    void aClaimOutlivesAVanishedClaimerFor520Ticks() {
        // The claimer has one tick to claim the chest and is then removed; the second survivor's
        // pack is still empty after 600 ticks but not after 1100.
        chest(-20, -20); // all within 32 blocks of the player, where idle mobs never despawn
        Mob claimer = spawn("survivor", -24, -20);
        Boot.run("tick 1");
        claimer.m_146870_();
        Mob other = spawn("survivor", -16, -20);
        Boot.run("tick 600");
        assertTrue(Pack.items(other).isEmpty());
        Boot.run("tick 500");
        assertFalse(Pack.items(other).isEmpty());
    }

    @Test
    void atNightAnIdleSurvivorWalksUnderARoofInItsSearchGrid() {
        // A single stone block two above ground at (38,-36) is the only roof in the search grid.
        Boot.run("block 38 66 -36 minecraft:stone");
        Mob survivor = spawn("survivor", 30, -40);
        Boot.run("tick 60");
        // By day the survivor has not moved off its spawn x of 30.5.
        assertEquals(30.5, survivor.m_20185_());
        // 18000 makes it night, and within 100 ticks the survivor must stand close to the cell
        // under the roof.
        Boot.run("time 18000");
        Boot.run("tick 100");
        assertTrue(survivor.m_20275_(38.5, 64, -35.5) < 4, survivor.toString());
    }

    @Test
    void scavengersOpenPlainDoorsOnTheirWayButNotLockedOrModdedOnes() {
        String[] doors = {"minecraft:oak_door", "minecraft:oak_door", "test:vault_door"};
        boolean[] opened = new boolean[3];
        Mob[] survivors = new Mob[3];
        // Lanes sit 6 blocks apart at z 50, 56 and 62, each with a two-block door at x 34, a chest
        // at x 37 and a survivor at x 30.
        Boot.run("tp 20 64 56"); // within 64 blocks of every lane, where scavengers' AI runs
        for (int lane = 0; lane < 3; lane++) {
            fill(34, 64, 50 + 6 * lane, 34, 65, 50 + 6 * lane, doors[lane]);
            chest(37, 50 + 6 * lane);
            survivors[lane] = spawn("survivor", 30, 50 + 6 * lane);
        }
        // The padlock beside lane one's door marks that door as locked.
        Boot.run("block 35 64 57 locks:padlock");
        for (int t = 0; t < 360; t++) { // a third search in one tick is refused and waits 200 to 299 ticks
            Boot.run("tick 1");
            for (int lane = 0; lane < 3; lane++)
                opened[lane] |= host.level.m_8055_(new BlockPos(34, 64, 50 + 6 * lane)).get(DoorBlock.OPEN) == Boolean.TRUE;
        }
        assertArrayEquals(new boolean[]{true, false, false}, opened);
        // The survivors in lanes one and two still walk up to their doors, past x 33, even though
        // the doors stay shut.
        for (int lane = 1; lane < 3; lane++) assertTrue(survivors[lane].m_20185_() > 33, survivors[lane].toString());
    }

    @Test
    void hooksAnswerPathTypesLaddersAndSkins() {
        Mob survivor = spawn("survivor", -30, 30), military = spawn("military", -31, 30), walker = walker(-30, 34);
        Boot.run("block -20 64 20 test:spikes");
        Boot.run("block -20 63 22 test:spikes");
        // The second spike block lies one level lower two blocks along z, so a path cell can be
        // tested above a hazard as well as on one.
        BlockPos spikes = new BlockPos(-20, 64, 20), beside = spikes.m_122029_(), open = new BlockPos(-26, 64, 20);
        BlockPos door = new BlockPos(-26, 64, 26), lock = new BlockPos(-25, 66, 27);
        fill(-26, 64, 26, -26, 65, 26, "minecraft:oak_door");
        // Each pair holds the type the hook returns for a given input type and the type expected:
        // hazard cells become BLOCKED, the cell beside one becomes DANGER_OTHER, plain ground and
        // an unlocked door keep their type, and the walker is left unchanged on spikes.
        BlockPathTypes[][] cases = {
                {type(spikes, survivor, WALKABLE), BLOCKED}, {type(spikes.m_122019_().m_122019_(), survivor, WALKABLE), BLOCKED},
                {type(beside, survivor, OPEN), DANGER_OTHER}, {type(beside.m_7494_(), survivor, BLOCKED), BLOCKED},
                {type(open, survivor, WALKABLE), WALKABLE}, {type(spikes, walker, WALKABLE), WALKABLE},
                {type(door, survivor, OPEN), OPEN}};
        for (BlockPathTypes[] c : cases) assertEquals(c[1], c[0]);
        assertFalse(PointPicker.standable(survivor, beside));
        assertTrue(PointPicker.standable(survivor, open));
        // With a padlock placed near the door, both the door and the lock's own cell now come back
        // BLOCKED.
        Boot.run("block -25 66 27 locks:padlock");
        assertEquals(BLOCKED, type(door, survivor, OPEN));
        assertEquals(BLOCKED, type(lock, survivor, OPEN));

        assertTrue(NpcAiHooks.climbsLadders(survivor) && !NpcAiHooks.climbsLadders(walker));
        // A military NPC gets one of three numbered profession textures, while a survivor gets
        // none.
        assertTrue(ProfessionSkins.texture(military).toString()
                .matches("lazarusnpcs:textures/entity/profession/military_[123]\\.png"));
        assertNull(ProfessionSkins.texture(survivor));
    }

    /**
     * Passes the given type through NpcHazards.pathType in the host's level and returns the type
     * it decides on.
     */
    static BlockPathTypes type(BlockPos pos, Mob mob, BlockPathTypes original) {
        return NpcHazards.pathType(host.level, pos, mob, original);
    }
}
