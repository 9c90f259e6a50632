/*
 * Runs a short per-player side quest: reading a clue book hides or reuses a chest 72 to 112 blocks
 * away, writes rough coordinates to a journal, and later rewards the player for reaching it.
 * Progress lives in the player's persistent data under DATA, with one sub-tag per story id whose
 * Stage moves from 1 (clue read, chest placed) to 2 (site reached) to 3 (completed). read starts
 * or completes a story from a right-clicked book, approach checks players every 40 ticks to move
 * stage 1 to 2 and to finish stage 2, and summary renders the journal. clonePlayer carries the tag
 * across respawns.
 */
package com.gartelio.npcs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcStories {
    private static final String DATA = "GartelioStories";
    /**
     * 12000 ticks, ten minutes at the standard 20 ticks per second; a site reached within this
     * many ticks of reading the clue counts as early.
     */
    private static final long DEADLINE = 20L * 60L * 10L;

    /**
     * reward and supply are item ids that go into the chest on arrival, and faction is the
     * reputation key that complete adjusts.
     */
    private record Story(String id, String title, String clue, String ending, String reward, String supply, String faction) {}

    /**
     * Array order sets the order of summary lines; ids must stay unique because find returns the
     * first match.
     */
    private static final Story[] STORIES = {
            new Story("clinic", "The Last Clinic", "The clinic's last medic left a marked emergency kit outside the evacuation route. A second note says not everyone boarded the truck.", "The clinic ran out of medicine before it ran out of patients. One medic stayed behind with the remaining bandages.", "marbledsfirstaid:bandages", "apocalypsenow:canned_water", "haven"),
            new Story("convoy", "Broken Convoy", "The convoy's final log mentions a vehicle failure and a fallback cache. No further radio check-in was recorded.", "The soldiers abandoned the vehicle to draw infected away from the road. Their spare kit remained at the fallback point.", "apocalypsenow:army_helmet", "minecraft:iron_ingot", "military"),
            new Story("market", "The Market Ledger", "A shopkeeper split the last food shipment and hid one crate. The ledger lists a rendezvous that never happened.", "The family left with what they could carry. This crate was meant for anyone who reached the rendezvous later.", "apocalypsenow:canned_food", "apocalypsenow:canned_water", "rovers"),
            new Story("ranger", "Ranger's Trail", "A hunter marked a supply cache along an old trail. The final mark warns that the route is no longer quiet.", "The hunter used this place between trips into the city. Fresh tracks suggest someone still follows the route.", "apocalypsenow:canned_food", "minecraft:arrow", "independent"),
            new Story("shelter", "Shelter Twelve", "Shelter Twelve sent a request for water and bandages. The reply never arrived, but the shelter's cache was marked.", "The shelter doors were shut after the last supply run. The people inside left a record for anyone who found their cache.", "legendarysurvivaloverhaul:bandage", "apocalypsenow:canned_food", "wardens")
    };

    private NpcStories() {}

    /**
     * Builds the journal text, one line per started story; stories with no Stage key are left out,
     * and if none has started a hint line is returned instead.
     */
    static String summary(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().m_128469_(DATA);
        StringBuilder result = new StringBuilder();
        for (Story story : STORIES) {
            CompoundTag state = data.m_128469_(story.id);
            if (!state.m_128441_("Stage")) continue;
            if (!result.isEmpty()) result.append('\n');
            int stage = state.m_128451_("Stage");
            result.append(story.title).append(" | ");
            // Stage 1 shows coordinates rounded to the nearest multiple of 25: X 137 gives 137 /
            // 25 = 5.48, which rounds to 5 and shows as 125; X -137 shows -125.
            if (stage == 3) result.append("Completed");
            else if (stage == 2) result.append("Site found");
            else result.append("Search near X ").append(Math.round(state.m_128451_("X") / 25.0F) * 25)
                    .append(", Z ").append(Math.round(state.m_128451_("Z") / 25.0F) * 25);
        }
        return result.isEmpty() ? "No stories discovered. Read notes found while scavenging." : result.toString();
    }

    /**
     * Builds a written book for a story. The clue note carries the GartelioStory tag and the ending
     * record carries GartelioStoryEnd; read checks those tags to decide what reading does. An
     * unknown id gives an empty stack.
     */
    static ItemStack note(String id, boolean ending) {
        Story story = find(id);
        if (story == null) return ItemStack.f_41583_;
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", ending ? story.title + " - Record" : story.title);
        tag.m_128359_("author", "Project Gartelio");
        tag.m_128359_(ending ? "GartelioStoryEnd" : "GartelioStory", id);
        ListTag pages = new ListTag();
        // The clue page adds an instruction to open the note, while the record page holds only the
        // ending text; both are stored as serialized component JSON, the form written book pages
        // use.
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(ending ? story.ending : story.clue + " Open this note to record an approximate location in your journal."))));
        tag.m_128365_("pages", pages);
        return book;
    }

    /**
     * Linear search that returns null for an unknown id; every caller checks for that null.
     */
    private static Story find(String id) {
        for (Story story : STORIES) if (story.id.equals(id)) return story;
        return null;
    }

    @SubscribeEvent
    public static void read(PlayerInteractEvent.RightClickItem event) {
        // Only server-side players holding the same written-book item that note builds are
        // handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getItemStack().m_150930_(Items.f_42615_)) return;
        CompoundTag tag = event.getItemStack().m_41783_();
        if (tag == null) return;
        // The ending tag is checked first, so a book carrying both tags completes a story rather
        // than starting one.
        if (tag.m_128441_("GartelioStoryEnd")) complete(player, tag.m_128461_("GartelioStoryEnd"));
        else if (tag.m_128441_("GartelioStory")) start(player, tag.m_128461_("GartelioStory"));
    }

    /**
     * Starts a story and returns whether it did; it refuses unknown ids, players outside the
     * overworld and stories that already have a Stage, so reading the same clue twice does
     * nothing.
     */
    static boolean start(ServerPlayer player, String id) {
        Story story = find(id);
        if (story == null || player.m_9236_() != player.f_8924_.m_129783_()) return false;

        CompoundTag data = player.getPersistentData().m_128469_(DATA);
        if (data.m_128469_(id).m_128441_("Stage")) return false;

        ServerLevel level = player.m_284548_();
        // An existing loot chest in range is preferred, and only when none qualifies is a new
        // chest placed at a searched site.
        BlockPos site = existingCache(player);
        boolean created = site == null;
        if (created) site = safeSite(player);
        if (site == null) {
            player.m_5661_(Component.m_237113_("No suitable site nearby. Read the note again elsewhere."), true);
            return false;
        }

        if (created) {
            // Re-checked just before placing so a new chest never replaces a block.
            if (!level.m_8055_(site).m_60795_()) return false;
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.m_7731_(site, Blocks.f_50087_.m_49966_(), 3);
        }

        if (!(level.m_7702_(site) instanceof ChestBlockEntity chest)) {
            // If the placed block has no chest block entity, the new block is removed again.
            if (created) level.m_7471_(site, false);
            return false;
        }
        // Only new chests get the story title as their name; a reused loot chest keeps its own.
        if (created) chest.m_58638_(Component.m_237113_(story.title));
        // The ending record goes into the chest, so finding the cache also yields the book whose
        // reading completes the story.
        if (!addToChest(chest, note(id, true))) return false;
        chest.m_6596_();

        // FoundAt holds game time and FoundDayTime holds day time; approach measures the deadline
        // against both.
        CompoundTag state = new CompoundTag();
        state.m_128405_("Stage", 1);
        state.m_128405_("X", site.m_123341_());
        state.m_128405_("Y", site.m_123342_());
        state.m_128405_("Z", site.m_123343_());
        state.m_128356_("FoundAt", level.m_46467_());
        state.m_128356_("FoundDayTime", level.m_46468_());
        data.m_128365_(id, state);
        // The write-back is needed because a lookup of a missing DATA key returns a detached tag,
        // and without this put the new state would be lost.
        player.getPersistentData().m_128365_(DATA, data);
        player.m_5661_(Component.m_237113_("Journal updated: " + story.title
                + ". Search near X " + Math.round(site.m_123341_() / 25.0F) * 25
                + ", Z " + Math.round(site.m_123343_() / 25.0F) * 25 + "."), false);
        return true;
    }

    /**
     * Samples up to 80 random points on a ring 72 to 112 blocks from the player (72 plus 0 to 40)
     * and returns the first that passes every check, or null.
     */
    private static BlockPos safeSite(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RandomSource random = level.f_46441_;
        Vec3 look = player.m_20252_(1.0F);
        for (int attempt = 0; attempt < 80; attempt++) {
            // The view test uses the unnormalized horizontal part of the look vector, so the 0.25
            // limit rejects about 75 degrees either side of a level gaze, and fewer directions
            // when the player looks steeply up or down.
            double angle = random.m_188500_() * Math.PI * 2.0;
            double distance = 72 + random.m_188503_(41);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            // Keep the site out of the player's current view direction.
            if (look.f_82479_ * Math.cos(angle) + look.f_82481_ * Math.sin(angle) > 0.25) continue;
            BlockPos ground = new BlockPos(x, 64, z);
            // Unloaded chunks are skipped rather than loaded; y 64 only selects the chunk.
            if (!level.m_46805_(ground)) continue;
            // The heightmap gives the first free block above the surface, ignoring leaves.
            BlockPos site = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ground);
            if (!level.m_8055_(site).m_60795_() || !level.m_8055_(site.m_7494_()).m_60795_()) continue;
            BlockState below = level.m_8055_(site.m_7495_());
            // The block under the chest must be one of six listed block types.
            if (!(below.m_60713_(Blocks.f_50440_) || below.m_60713_(Blocks.f_50493_)
                    || below.m_60713_(Blocks.f_50069_) || below.m_60713_(Blocks.f_49994_)
                    || below.m_60713_(Blocks.f_50546_) || below.m_60713_(Blocks.f_49992_))) continue;
            // A site is rejected when any player stands within 48 blocks (squared distance under
            // 2304), or when the 7 by 7 area around it, at its level or one below, holds a block
            // entity or reaches into an unloaded chunk.
            boolean occupied = false;
            for (ServerPlayer other : level.m_6907_()) {
                if (other.m_20183_().m_123331_(site) < 48.0 * 48.0) { occupied = true; break; }
            }
            for (int dx = -3; dx <= 3 && !occupied; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos near = site.m_7918_(dx, 0, dz);
                    if (!level.m_46805_(near) || level.m_7702_(near) != null
                            || level.m_7702_(near.m_7495_()) != null) {
                        occupied = true;
                        break;
                    }
                }
            }
            if (!occupied) return site;
        }
        return null;
    }

    /**
     * Looks for a loot chest among the block entities of the 15 by 15 chunks around the player,
     * using the same 72 to 112 block ring, view test and 48 block player clearance as safeSite,
     * and returns the first chest with an empty slot.
     */
    private static BlockPos existingCache(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        Vec3 look = player.m_20252_(1.0F);
        // Chunk indices come from an arithmetic shift, which floors negative values: x -5 gives
        // chunk -1, so chunks -8 through 6 are scanned.
        for (int cx = (origin.m_123341_() >> 4) - 7; cx <= (origin.m_123341_() >> 4) + 7; cx++) {
            for (int cz = (origin.m_123343_() >> 4) - 7; cz <= (origin.m_123343_() >> 4) + 7; cz++) {
                BlockPos probe = new BlockPos(cx << 4, 64, cz << 4);
                if (!level.m_46805_(probe)) continue;
                LevelChunk chunk = level.m_6325_(cx, cz);
                for (var entry : chunk.m_62954_().entrySet()) {
                    // Only chests whose saved data still lists a LootTable qualify.
                    if (!(entry.getValue() instanceof ChestBlockEntity chest) || !chest.m_187482_().m_128441_("LootTable")) continue;
                    BlockPos pos = entry.getKey();
                    double distance = origin.m_123331_(pos);
                    // These are squared distances, so the accepted window is 5184 to 12544.
                    if (distance < 72.0 * 72.0 || distance > 112.0 * 112.0) continue;
                    double dx = pos.m_123341_() - player.m_20185_(), dz = pos.m_123343_() - player.m_20189_();
                    // The offset is not normalized beforehand, so it is scaled by its length to
                    // compare the cosine with 0.25 as safeSite does.
                    if (look.f_82479_ * dx + look.f_82481_ * dz > 0.25 * Math.sqrt(dx * dx + dz * dz)) continue;
                    boolean occupied = false;
                    for (ServerPlayer other : level.m_6907_()) {
                        if (other.m_20183_().m_123331_(pos) < 48.0 * 48.0) { occupied = true; break; }
                    }
                    if (occupied) continue;
                    for (int slot = 0; slot < chest.m_6643_(); slot++) if (chest.m_8020_(slot).m_41619_()) return pos;
                }
            }
        }
        return null;
    }

    /**
     * Puts the whole stack into the first empty slot and returns false when no slot is free; it
     * never merges with existing stacks.
     */
    private static boolean addToChest(ChestBlockEntity chest, ItemStack stack) {
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (chest.m_8020_(slot).m_41619_()) {
                chest.m_6836_(slot, stack);
                chest.m_6596_();
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void approach(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 40 != 0 || player.m_9236_() != player.f_8924_.m_129783_()) return;
        CompoundTag data = player.getPersistentData().m_128469_(DATA);
        for (Story story : STORIES) {
            CompoundTag state = data.m_128469_(story.id);
            int stage = state.m_128451_("Stage");
            // A missing Stage reads as 0, so both unstarted and completed stories are skipped.
            if (stage != 1 && stage != 2) continue;
            BlockPos site = new BlockPos(state.m_128451_("X"), state.m_128451_("Y"), state.m_128451_("Z"));
            if (stage == 2) {
                // Stage 2 completes once the player stands within 5 blocks (squared 25); complete
                // then applies its own 32 block check.
                if (player.m_20183_().m_123331_(site) <= 25) complete(player, story.id);
                continue;
            }
            // Stage 1 turns into stage 2 once the player comes within 48 blocks.
            if (player.m_20183_().m_123331_(site) > 48.0 * 48.0) continue;
            // Day time also counts, so sleeping through the night uses up the deadline.
            long elapsed = Math.max(player.m_284548_().m_46467_() - state.m_128454_("FoundAt"),
                    player.m_284548_().m_46468_() - state.m_128454_("FoundDayTime"));
            // Example: a clue read at game time 1000 and a site reached at 9000 gives 8000
            // elapsed, which is early, but skipping a night in between can push the day time delta
            // past 12000 and make the arrival late.
            boolean early = elapsed <= DEADLINE;
            // Stage and Early are saved before the chest is filled, so the story advances even
            // when the chest is gone, and the rewards are added only once.
            state.m_128405_("Stage", 2);
            state.m_128379_("Early", early);
            data.m_128365_(story.id, state);
            player.getPersistentData().m_128365_(DATA, data);
            if (player.m_284548_().m_7702_(site) instanceof ChestBlockEntity chest) {
                // An early arrival doubles both item counts.
                addToChest(chest, item(story.reward, early ? 2 : 1));
                addToChest(chest, item(story.supply, early ? 4 : 2));
            }
            if (early) {
                // The market and shelter stories use the default role.
                String role = switch (story.id) {
                    case "clinic" -> "military_medic";
                    case "convoy" -> "military_01";
                    case "ranger" -> "hunter";
                    default -> "survivor_1";
                };
                spawn(player.m_284548_(), site, "apocalypsenow:" + role, story.title + " survivor", 1);
            } else spawn(player.m_284548_(), site, "apocalypsenow:walker_1", null, 2);
            player.m_5661_(Component.m_237113_(early
                    ? "You reached " + story.title + " in time. Someone is still here; search the cache."
                    : "You reached " + story.title + " too late. Infected found the site first."), false);
        }
    }

    /**
     * An unknown id resolves to Items.f_41852_, which is turned into an empty stack.
     */
    private static ItemStack item(String id, int count) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item, count);
    }

    /**
     * Places up to count entities beside the site: the first two blocks east and one south, the
     * second two blocks west; later indices would reuse the west cell. A cell without two blocks
     * of clear height is skipped, and an unknown type or failed creation ends spawning without any
     * message.
     */
    private static void spawn(ServerLevel level, BlockPos site, String id, String name, int count) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        if (type == null) return;
        for (int i = 0; i < count; i++) {
            BlockPos pos = site.m_7918_(i == 0 ? 2 : -2, 0, 1);
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            Entity entity = type.m_20615_(level);
            if (entity == null) return;
            entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            if (entity instanceof Mob mob) mob.m_21530_();
            if (name != null) entity.m_6593_(Component.m_237113_(name));
            level.m_7967_(entity);
        }
    }

    /**
     * Finishes a stage 2 story when the player is within 32 blocks (squared 1024); in any other
     * case it returns without changes, so both read and approach can call it repeatedly.
     */
    private static void complete(ServerPlayer player, String id) {
        Story story = find(id);
        if (story == null) return;
        CompoundTag data = player.getPersistentData().m_128469_(DATA);
        CompoundTag state = data.m_128469_(id);
        if (state.m_128451_("Stage") != 2) return;
        BlockPos site = new BlockPos(state.m_128451_("X"), state.m_128451_("Y"), state.m_128451_("Z"));
        if (player.m_20183_().m_123331_(site) > 32.0 * 32.0) return;
        state.m_128405_("Stage", 3);
        data.m_128365_(id, state);
        player.getPersistentData().m_128365_(DATA, data);
        // Only early arrivals raise reputation, by 2 with the story's faction; the independent
        // faction of the ranger story never gains.
        if (state.m_128471_("Early") && !"independent".equals(story.faction)) {
            NpcReputation.adjust(player, story.faction, 2);
        }
        player.m_5661_(Component.m_237113_("Story completed: " + story.title
                + (state.m_128471_("Early") ? " (arrived in time)" : " (arrived too late)")), false);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The story data is copied to the new player on every clone, so progress survives a
        // respawn and the way back from the End.
        event.getEntity().getPersistentData().m_128365_(DATA, event.getOriginal().getPersistentData().m_128469_(DATA).m_6426_());
    }
}
