/*
 * Exercises stories through console commands and reads their progress from the player's persistent
 * data under GartelioStories, one compound per story id holding Stage and the site's X, Y and Z.
 * Helpers turn that data into a BlockPos, fetch the chest block entity there and summarise its
 * items. Each test teleports to its own x (1000, 3000, 5000, 7000 or 9000) and uses its own story
 * id. The tests follow stage 1 after a signal or note, stage 2 on reaching the site and stage 3 on
 * completion. They also check that the state survives the return from the End and death.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/** Stories: signals, notes, the site's stages, the journal page and death (issue 10). */
class StoryTest {
    private static CompoundTag state(String id) {
        // Fetched through Boot.host() on every call because the host player can be replaced, as
        // after the respawn in storyProgressSurvivesDeath.
        return Boot.host().player.getPersistentData().m_128469_("GartelioStories").m_128469_(id);
    }

    private static BlockPos site(String id) {
        CompoundTag s = state(id);
        // The site is stored as three separate integer entries, X, Y and Z.
        return new BlockPos(s.m_128451_("X"), s.m_128451_("Y"), s.m_128451_("Z"));
    }

    private static ChestBlockEntity chest(BlockPos pos) {
        // The cast expects a chest at pos; any other block entity there throws ClassCastException.
        return (ChestBlockEntity) Boot.host().level.m_7702_(pos);
    }

    /** Counts of each item id in the chest, e.g. "minecraft:written_book=1". */
    private static String contents(BlockPos pos) {
        StringBuilder b = new StringBuilder();
        ChestBlockEntity chest = chest(pos);
        // Empty slots are skipped, so an empty chest gives the empty string, as checked for the
        // chest without a loot table.
        for (int i = 0; i < chest.m_6643_(); i++) if (!chest.m_8020_(i).m_41619_())
            b.append(ForgeRegistries.ITEMS.getKey(chest.m_8020_(i).m_41720_())).append('=').append(chest.m_8020_(i).m_41613_()).append(' ');
        return b.toString().strip();
    }

    /** Teleports the player dz blocks south of the site. */
    private static void tpNear(BlockPos site, int dz) {
        // Aims at the block centre (+0.5) and always uses y 64, not the site's own y.
        Boot.run("tp " + (site.m_123341_() + 0.5) + " 64 " + (site.m_123343_() + dz + 0.5));
    }

    /** The player takes the ending record out of the site's chest into the main hand. */
    private static void takeRecord(BlockPos pos) {
        ChestBlockEntity chest = chest(pos);
        // Every stack whose tag holds GartelioStoryEnd is moved, and its chest slot is emptied so
        // the record is not left in both places.
        for (int i = 0; i < chest.m_6643_(); i++) if (chest.m_8020_(i).m_41782_() && chest.m_8020_(i).m_41783_().m_128441_("GartelioStoryEnd")) {
            Inventory inv = Boot.host().player.m_150109_();
            // This overwrites whatever was in the selected hotbar slot.
            inv.items.set(inv.selected, chest.m_8020_(i));
            chest.m_6836_(i, ItemStack.f_41583_);
        }
    }

    @Test
    void signalPlacesTheRecordInANewChestOutOfSightOnce() {
        Boot.run("tp 1000.5 64 0.5");
        String out = Boot.run("/lazarusnpcs story signal clinic Player");
        BlockPos site = site("clinic");
        assertEquals(1, state("clinic").m_128451_("Stage"));
        // The hint rounds each coordinate to the nearest multiple of 25: a site x of 1087 gives
        // 1087 / 25 = 43.48, which rounds to 43, times 25 is 1075.
        assertEquals("[chat] Journal updated: The Last Clinic. Search near X " + Math.round(site.m_123341_() / 25.0F) * 25
                + ", Z " + Math.round(site.m_123343_() / 25.0F) * 25 + ".", out.strip());
        // 72 to 112 blocks away, outside the view (the player looks south, +Z), on the ground.
        double dx = site.m_123341_() - 1000.5, dz = site.m_123343_() - 0.5, distance = Math.sqrt(dx * dx + dz * dz);
        // The bounds allow one block either side of 72 to 112. dz / distance is the cosine of the
        // angle from due south, so a limit of 0.26 keeps the site about 75 degrees or more off the
        // view direction.
        assertTrue(distance >= 71 && distance <= 113 && dz / distance <= 0.26, site.toString());
        assertEquals(64, site.m_123342_());
        assertEquals("minecraft:written_book=1", contents(site));
        assertEquals("clinic", chest(site).m_8020_(0).m_41783_().m_128461_("GartelioStoryEnd"));
        assertTrue(chest(site).m_187482_().m_128461_("CustomName").contains("The Last Clinic"));

        // The snapshot taken here lets the next comparison show that a repeated signal changes
        // nothing.
        CompoundTag before = state("clinic").m_6426_();
        assertEquals("", Boot.run("/lazarusnpcs story signal clinic Player"));
        assertEquals(before, state("clinic"));
        // A signal for an unknown story id prints nothing and creates no entry.
        assertEquals("", Boot.run("/lazarusnpcs story signal nobody Player"));
        assertFalse(Boot.host().player.getPersistentData().m_128469_("GartelioStories").m_128441_("nobody"));
    }

    @Test
    void anUnseenLootChestAtTheRightDistanceIsPreferred() {
        Boot.run("tp 3000.5 64 0.5");
        // Each chest placed with this NBT carries the village loot table.
        String loot = " minecraft:chest {LootTable:\"minecraft:chests/village\"}";
        Boot.run("block 2950 64 70" + loot);   // in view
        Boot.run("block 3000 64 -40" + loot);  // too near
        Boot.run("block 2905 64 -50 minecraft:chest"); // no loot table
        Boot.run("block 3090 64 -10" + loot);  // the one
        // Of the four chests, only the one at 3090, 64, -10 passes every check. The chest at 2950,
        // 70 is about 86 blocks away but in view (dz / distance about 0.81), 3000, -40 is 40 away,
        // and 2905, -50 has no loot table.
        assertTrue(Boot.run("/lazarusnpcs story signal convoy Player").contains("Journal updated: Broken Convoy."));
        assertEquals(new BlockPos(3090, 64, -10), site("convoy"));
        assertEquals("convoy", chest(site("convoy")).m_8020_(0).m_41783_().m_128461_("GartelioStoryEnd"));
        // The reused loot chest gets no CustomName, unlike the new chest in the clinic test.
        assertFalse(chest(site("convoy")).m_187482_().m_128441_("CustomName"));
        // The rejected loot chests still hold their loot table, so they were left untouched.
        assertTrue(chest(new BlockPos(2950, 64, 70)).m_187482_().m_128441_("LootTable"));
        assertTrue(chest(new BlockPos(3000, 64, -40)).m_187482_().m_128441_("LootTable"));
        assertEquals("", contents(new BlockPos(2905, 64, -50)));
    }

    @Test
    void notesStartAndEndAStoryAndAnEarlyArrivalIsRewarded() {
        Boot.run("tp 5000.5 64 0.5");
        // Empties the held slot so that the useitem calls act on the note, and later the record.
        Boot.run("hold minecraft:air");
        Boot.run("/lazarusnpcs story note market");
        assertTrue(Boot.run("inv").contains("GartelioStory:\"market\""));
        // Using the note starts the story at stage 1 with the same journal message as a signal.
        assertTrue(Boot.run("useitem").contains("[chat] Journal updated: The Market Ledger. Search near X "));
        BlockPos site = site("market");

        takeRecord(site);
        assertEquals("", Boot.run("useitem"));   // the record counts only once the site is found
        assertEquals(1, state("market").m_128451_("Stage"));

        // Reaching the site is noticed while the server ticks, so the arrival message appears in
        // the output of tick 40.
        tpNear(site, 30);
        // An arrival before the deadline moves the story to stage 2, stocks the chest and spawns a
        // named survivor two blocks east of the site, hence the x of site + 2.5.
        assertTrue(Boot.run("tick 40").contains("[chat] You reached The Market Ledger in time. Someone is still here; search the cache."));
        assertEquals(2, state("market").m_128451_("Stage"));
        assertEquals("apocalypsenow:canned_food=2 apocalypsenow:canned_water=4", contents(site));
        assertTrue(Boot.run("list").contains("apocalypsenow:survivor_1 \"The Market Ledger survivor\" at " + (site.m_123341_() + 2.5)));

        // With the site found, using the held record completes the story at stage 3 and adds 2 to
        // Rovers standing.
        assertEquals("[chat] Story completed: The Market Ledger (arrived in time)", Boot.run("useitem").strip());
        assertEquals(3, state("market").m_128451_("Stage"));
        assertTrue(Boot.run("/lazarusnpcs reputation").contains("Rovers: 2/100"));

        Boot.run("inventory");
        // Opens the journal, then turns the page twice, to the third page, the discovered stories.
        Boot.run("press 1");
        Boot.run("press 2");
        Boot.run("press 2");
        assertTrue(Boot.run("screen").contains("The Market Ledger | Completed"));
        Boot.run("close");
    }

    @Test
    void aLateArrivalFindsInfectedAndStandingAtTheSiteEndsTheStory() {
        Boot.run("tp 7000.5 64 0.5");
        Boot.run("/lazarusnpcs story signal ranger Player");
        BlockPos site = site("ranger");
        // Setting the time to 12001 ticks past the current game time puts the arrival after the
        // deadline.
        Boot.run("time " + (Boot.host().level.m_46468_() + 12001));   // sleeping counts against the deadline
        tpNear(site, 20);
        assertTrue(Boot.run("tick 40").contains("[chat] You reached Ranger's Trail too late. Infected found the site first."));
        assertFalse(state("ranger").m_128471_("Early"));
        // A late site keeps the record and holds less than an early one: one canned food and two
        // arrows.
        assertEquals("minecraft:written_book=1 apocalypsenow:canned_food=1 minecraft:arrow=2", contents(site));
        // Counts only walker_1 entities near the site, so no other entity is counted.
        assertEquals(2, Boot.host().level.entities.stream().filter(e -> e.m_6095_() == ForgeRegistries.ENTITY_TYPES
                .getValue(new net.minecraft.resources.ResourceLocation("apocalypsenow:walker_1")) && e.m_20183_().m_123331_(site) < 16).count());

        // Standing 3 blocks from the site, closer than the 20 used above, ends a late story
        // without the record being used.
        tpNear(site, 3);
        assertTrue(Boot.run("tick 40").contains("[chat] Story completed: Ranger's Trail (arrived too late)"));
        assertEquals(3, state("ranger").m_128451_("Stage"));
    }

    @Test
    void storyProgressSurvivesDeath() {
        Boot.run("tp 9000.5 64 0.5");
        Boot.run("/lazarusnpcs story signal shelter Player");
        CompoundTag before = state("shelter").m_6426_();
        // The state after leaving the End must equal the snapshot.
        Boot.leaveTheEnd();
        assertEquals(before, state("shelter"));
        ServerPlayer dead = Boot.host().player;
        // 1000 damage kills the player; the respawn builds a new player object, which
        // assertNotSame checks.
        Boot.run("hit " + dead.m_19879_() + " 1000");
        Boot.run("respawn");
        assertNotSame(dead, Boot.host().player);
        assertEquals(before, state("shelter"));
        // The respawned player still has the shelter story, so a second signal is ignored.
        assertEquals("", Boot.run("/lazarusnpcs story signal shelter Player"));
    }
}
