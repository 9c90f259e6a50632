/*
 * Sells two kinds of timed NPC contracts, a personal escort and a guard who holds a post, and
 * enforces them on the server until they run out. The hire methods check limits and price, take
 * items from the player, build a Contract and put it in the world-saved Store, which is the only
 * shared state; the Store is cached in a static field and dropped when the server stops. Every 20
 * ticks the server tick ends expired contracts, tracks whether an escort has lost its owner and
 * has guards reach their post and pick threats. ContractGoal, added to role NPCs as they join a
 * level, does the walking. Event handlers filter and redirect targets, end contracts on death or a
 * dimension change, block despawning and hand out pending refunds at login.
 */
package com.gartelio.npcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All members are static and Forge calls the handlers; contract state lives only in the Store,
 * never on the entities.
 */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcContracts {
    /**
     * Durations are in game ticks at 20 per second, so 6000 ticks is the five minutes promised in
     * the hire message.
     */
    static final long ESCORT_DURATION = 6000L;
    /**
     * One in-game day; each guard payment, for a new hire or a renewal, adds exactly this much.
     */
    static final long GUARD_DURATION = 24000L;
    /**
     * Cap on paid time still ahead after a renewal: with 50000 ticks left, 50000 + 24000 = 74000
     * exceeds 72000 and is refused, while 40000 left becomes 64000 and is allowed.
     */
    static final long GUARD_MAX_REMAINING = 72000L;
    /**
     * hireGuard accepts only these radii; any other value makes it return without sending a
     * message.
     */
    static final int[] GUARD_RADII = {6, 10, 14};
    /**
     * Base per-player guard limit; the command tag raises it by one.
     */
    static final int GUARDS_PER_PLAYER = 2;
    /**
     * Entity tag checked on the hiring player; it lengthens escorts and adds a guard slot.
     */
    static final String TAG_COMMAND = "gartelio_comandante";
    /**
     * Limit over the guards of all players together, counted by guards(null).
     */
    static final int GUARDS_PER_SERVER = 12;
    static final int GUARD_REPUTATION = 10;
    /**
     * Compared against the squared distance, so the check allows exactly 32 blocks and rejects
     * anything farther.
     */
    static final double GUARD_HIRE_DISTANCE = 32.0D;
    /**
     * Each row is an item id and a count written as a decimal string; has, pay, refund and
     * costText all parse it this way.
     */
    static final String[][] ESCORT_COST = {{"apocalypsenow:canned_food", "3"}, {"minecraft:iron_ingot", "2"}};
    static final String[][] GUARD_COST = {{"apocalypsenow:canned_food", "4"}, {"apocalypsenow:canned_water", "2"}, {"minecraft:iron_ingot", "3"}};
    /**
     * Ticks a new guard has, counted from hiredAt, to get within 3 blocks of its post before the
     * payment is returned and the contract ends.
     */
    private static final long ARRIVAL_LIMIT = 1200L;
    /**
     * These four counters are in ticks and grow by 20 per check, since checks run once every 20
     * ticks; 400 means 20 checks in a row.
     */
    private static final int STUCK_WARNING = 400;
    private static final int STUCK_LIMIT = 900;
    private static final int FAR_LIMIT = 600;
    private static final int MISSING_LIMIT = 600;
    /**
     * Loaded lazily by store(); stopped() resets it so the next server in the same process reads
     * its own world's data.
     */
    private static Store cached;

    private NpcContracts() {
    }

    /**
     * One record per hired NPC, keyed by NPC UUID in the Store; save writes only the non-transient
     * fields, so after a reload the transient counters start at their defaults.
     */
    static final class Contract {
        /**
         * Either "guard" or "escort", as passed to create; guard() compares against the first.
         */
        String type;
        UUID npc;
        UUID owner;
        String ownerName;
        String npcName;
        /**
         * Dimension id string; level() finds the matching ServerLevel by comparing it to each
         * level's id.
         */
        String dim;
        /**
         * Faction of the NPC at hire time; endForFaction ends the player's contracts that match
         * it.
         */
        String faction = "";
        /**
         * Absolute overworld game time at which the contract expires.
         */
        long until;
        /**
         * Game time at the first hire; renewals leave it unchanged, so guardTick's arrival timeout
         * is always counted from the first hire.
         */
        long hiredAt;
        /**
         * For a guard, the post, set from where the player stood; for an escort, the NPC's last
         * known position, refreshed at each check while it is loaded and alive.
         */
        double x;
        double y;
        double z;
        /**
         * Guard area radius, one of GUARD_RADII; it stays 0 for escorts.
         */
        int radius;
        /**
         * Saved with the contract, so once a guard has reached its post the arrival timeout no
         * longer applies, even after a restart.
         */
        boolean arrived;
        /**
         * Ticks the escort has spent more than 10 blocks away without closing in.
         */
        transient int stuck;
        /**
         * Ticks the escort has spent more than 64 blocks from its owner.
         */
        transient int far;
        /**
         * Ticks the owner has been online while the escort NPC was not found alive.
         */
        transient int missing;
        /**
         * Starting at the maximum means the first comparison in escortTick never counts as stuck,
         * because no real distance can reach MAX_VALUE - 0.5.
         */
        transient double lastDistance = Double.MAX_VALUE;
        /**
         * Set by ContractGoal while it is following the owner; wanted() then keeps the goal
         * running down to 3.5 blocks instead of needing 6.
         */
        transient boolean following;
        /**
         * Makes sure the "cannot find a way" action-bar warning is sent only once per stuck
         * stretch.
         */
        transient boolean warned;

        boolean guard() {
            return "guard".equals(this.type);
        }

        Vec3 post() {
            return new Vec3(this.x, this.y, this.z);
        }

        /**
         * Writes every persistent field under a fixed key; load reads the same keys, so renaming
         * one would drop that value from existing saves.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", this.type);
            tag.m_128362_("Npc", this.npc);
            tag.m_128362_("Owner", this.owner);
            tag.m_128359_("OwnerName", this.ownerName);
            tag.m_128359_("NpcName", this.npcName);
            tag.m_128359_("Dim", this.dim);
            tag.m_128359_("Faction", this.faction);
            tag.m_128356_("Until", this.until);
            tag.m_128356_("HiredAt", this.hiredAt);
            tag.m_128347_("X", this.x);
            tag.m_128347_("Y", this.y);
            tag.m_128347_("Z", this.z);
            tag.m_128405_("Radius", this.radius);
            tag.m_128379_("Arrived", this.arrived);
            return tag;
        }

        /**
         * Rebuilds a contract from the keys save wrote; the transient fields keep their declared
         * defaults.
         */
        static Contract load(CompoundTag tag) {
            Contract contract = new Contract();
            contract.type = tag.m_128461_("Type");
            contract.npc = tag.m_128342_("Npc");
            contract.owner = tag.m_128342_("Owner");
            contract.ownerName = tag.m_128461_("OwnerName");
            contract.npcName = tag.m_128461_("NpcName");
            contract.dim = tag.m_128461_("Dim");
            contract.faction = tag.m_128461_("Faction");
            contract.until = tag.m_128454_("Until");
            contract.hiredAt = tag.m_128454_("HiredAt");
            contract.x = tag.m_128459_("X");
            contract.y = tag.m_128459_("Y");
            contract.z = tag.m_128459_("Z");
            contract.radius = tag.m_128451_("Radius");
            contract.arrived = tag.m_128471_("Arrived");
            return contract;
        }
    }

    /**
     * World saved data holding all contracts by NPC UUID, in insertion order, plus items owed to
     * offline owners as saved item tags; every change must be followed by marking it dirty, or it
     * is not written to disk.
     */
    static final class Store extends SavedData {
        final Map<UUID, Contract> byNpc = new LinkedHashMap<>();
        final Map<UUID, ListTag> refunds = new LinkedHashMap<>();

        static Store load(CompoundTag tag) {
            Store store = new Store();

            // 10 is the NBT id for compound tags, and the list getter returns an empty list when
            // the stored list holds another type.
            for (Tag entry : tag.m_128437_("Contracts", 10)) {
                Contract contract = Contract.load((CompoundTag) entry);
                // If two entries share an NPC UUID, the later one replaces the earlier.
                store.byNpc.put(contract.npc, contract);
            }

            CompoundTag refunds = tag.m_128469_("Refunds");

            // Keys are owner UUID strings written by save; UUID.fromString throws on a malformed
            // key.
            for (String key : refunds.m_128431_()) {
                store.refunds.put(UUID.fromString(key), refunds.m_128437_(key, 10));
            }

            return store;
        }

        /**
         * Rebuilds the contract list and the refund compound from the maps each time the data is
         * saved.
         */
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();

            for (Contract contract : this.byNpc.values()) {
                list.add(contract.save());
            }

            tag.m_128365_("Contracts", list);
            CompoundTag refunds = new CompoundTag();
            this.refunds.forEach((owner, items) -> {
                refunds.m_128365_(owner.toString(), items);
            });
            tag.m_128365_("Refunds", refunds);
            return tag;
        }

        /**
         * A null owner counts every guard on the server, which hireGuard uses for the server-wide
         * cap.
         */
        long guards(UUID owner) {
            return this.byNpc.values().stream().filter(contract -> contract.guard() && (owner == null || owner.equals(contract.owner))).count();
        }

        /**
         * Returns the first escort the owner has, in insertion order; hireEscort refuses a second,
         * so callers treat this as the player's only escort.
         */
        Contract escortOf(UUID owner) {
            return this.byNpc.values().stream().filter(contract -> !contract.guard() && owner.equals(contract.owner)).findFirst().orElse(null);
        }
    }

    /**
     * Created empty if the overworld has no saved data under this name; later calls return the
     * same object until stopped() clears it.
     */
    static Store store(MinecraftServer server) {
        if (cached == null) {
            cached = server.m_129783_().m_8895_().m_164861_(Store::load, Store::new, "lazarusnpcs_contracts");
        }

        return cached;
    }

    /**
     * Returns null on the client or when the entity has no server, so client-side callers never
     * reach the Store.
     */
    static Contract contract(Entity npc) {
        MinecraftServer server = npc.m_20194_();
        return server != null && !npc.m_9236_().m_5776_() ? store(server).byNpc.get(npc.m_20148_()) : null;
    }

    /**
     * Overworld game time is the one clock for until and hiredAt, wherever the NPC is.
     */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Without this, a second server started in the same process would keep using the first
        // world's contracts.
        cached = null;
    }

    /**
     * NPCs with a base profession never guard; military NPCs guard for any faction, survivors only
     * for wardens or haven.
     */
    static boolean canGuard(LivingEntity npc) {
        if (NpcProfessions.base(npc) != null) {
            return false;
        } else {
            String role = NpcIdentity.role(npc);
            String faction = NpcIdentity.faction(npc);
            return "military".equals(role) || "survivor".equals(role) && ("wardens".equals(faction) || "haven".equals(faction));
        }
    }

    /**
     * Checks run in this order: the NPC is already under contract, the player already has an
     * escort, then payment; items are taken only after every other check passes, so a refusal
     * costs nothing.
     */
    static void hireEscort(ServerPlayer player, Mob npc) {
        MinecraftServer server = player.m_20194_();
        Store store = store(server);
        Contract current = store.byNpc.get(npc.m_20148_());
        if (current != null) {
            say(player, current.owner.equals(player.m_20148_()) ? "This soldier is already under contract with you." : "This soldier is working for " + current.ownerName + ".");
        } else if (store.escortOf(player.m_20148_()) != null) {
            say(player, "You already have an active escort (" + store.escortOf(player.m_20148_()).npcName + ").");
        } else if (!pay(player, ESCORT_COST)) {
            say(player, "Escort costs " + costText(ESCORT_COST) + ".");
        } else {
            boolean command = player.m_19880_().contains(TAG_COMMAND);
            // Holders of the gartelio_comandante tag get 9600 ticks (eight minutes) instead of 6000
            // (five).
            Contract contract = create("escort", player, npc, command ? 9600L : ESCORT_DURATION);
            // An escort's stored position starts where the NPC stands when hired.
            contract.x = npc.m_20185_();
            contract.y = npc.m_20186_();
            contract.z = npc.m_20189_();
            store.byNpc.put(contract.npc, contract);
            // Marks the Store dirty so the new contract is saved.
            store.m_77762_();
            say(player, "Escort hired for " + (command ? "eight" : "five") + " minutes. The soldier keeps a few steps behind you, defends you and ends the contract if it loses you.");
            NpcDialogue.action(player, npc, "service");
        }
    }

    /**
     * After the role, radius and trust checks, an existing guard contract by the same player is
     * renewed: a day is added and the radius may change, but the post and arrival state stay as
     * they were.
     */
    static void hireGuard(ServerPlayer player, Mob npc, int radius) {
        if (!canGuard(npc)) {
            say(player, "Only military NPCs and Wardens or Haven survivors take guard duty.");
        } else {
            boolean allowedRadius = false;

            // Checks the requested radius against each option, e.g. 10 matches the second entry
            // and allows the hire.
            for (int option : GUARD_RADII) {
                allowedRadius |= option == radius;
            }

            if (allowedRadius) {
                String faction = NpcIdentity.faction(npc);
                if (NpcReputation.get(player, faction) < GUARD_REPUTATION) {
                    say(player, "Guard duty needs 10 trust with " + NpcIdentity.label(faction) + ".");
                } else {
                    MinecraftServer server = player.m_20194_();
                    Store store = store(server);
                    long now = now(server);
                    Contract current = store.byNpc.get(npc.m_20148_());
                    // Another player's guard is handled here and gets a refusal; another player's
                    // escort falls through to the next branch.
                    if (current != null && current.guard()) {
                        if (!current.owner.equals(player.m_20148_())) {
                            say(player, "Only " + current.ownerName + " can renew or change this guard.");
                        } else if (current.until - now + GUARD_DURATION > GUARD_MAX_REMAINING) {
                            say(player, "This guard is already paid for the maximum of three days.");
                        } else if (!pay(player, GUARD_COST)) {
                            say(player, "Renewal costs " + costText(GUARD_COST) + ".");
                        } else {
                            current.until += GUARD_DURATION;
                            current.radius = radius;
                            store.m_77762_();
                            say(player, npcName(npc) + " stays on duty for another day. Area: " + radius + " blocks.");
                        }
                    } else if (current != null && !current.owner.equals(player.m_20148_())) {
                        say(player, "This NPC is working for " + current.ownerName + ".");
                    } else {
                        boolean command = player.m_19880_().contains(TAG_COMMAND);
                        // Two guards per player, or three with the command tag.
                        int guardLimit = GUARDS_PER_PLAYER + (command ? 1 : 0);
                        if (store.guards(player.m_20148_()) >= guardLimit) {
                            say(player, "You already have " + guardLimit + " guards on duty.");
                        } else if (store.guards(null) >= GUARDS_PER_SERVER) {
                            say(player, "No more guards are available on this server right now (12 on duty).");
                        } else if (npc.m_9236_() == player.m_9236_() && !(npc.m_20280_(player) > GUARD_HIRE_DISTANCE * GUARD_HIRE_DISTANCE)) {
                            if (!pay(player, GUARD_COST)) {
                                say(player, "Guard duty costs " + costText(GUARD_COST) + " per day.");
                            } else {
                                // an escort of this player is converted into the guard contract
                                if (current != null) {
                                    // Removed directly rather than through end(), so the owner
                                    // gets no end message and the new guard contract takes its
                                    // place at once.
                                    store.byNpc.remove(current.npc);
                                }

                                Contract contract = create("guard", player, npc, GUARD_DURATION);
                                // The post is the centre of the player's block horizontally and
                                // the player's exact height.
                                contract.x = player.m_146903_() + 0.5D;
                                contract.y = player.m_20186_();
                                contract.z = player.m_146907_() + 0.5D;
                                contract.radius = radius;
                                store.byNpc.put(contract.npc, contract);
                                store.m_77762_();
                                say(player, npcName(npc) + " will guard a " + radius + "-block area around this spot for one day.");
                                NpcDialogue.action(player, npc, "service");
                            }
                        } else {
                            say(player, "Stand at the post you want guarded, within 32 blocks of the NPC.");
                        }
                    }
                }
            }
        }
    }

    /**
     * The owner or a player with permission level 2 may dismiss; if the NPC has no contract
     * nothing happens, and no refund is made.
     */
    static void dismiss(ServerPlayer player, LivingEntity npc) {
        Store store = store(player.m_20194_());
        Contract contract = store.byNpc.get(npc.m_20148_());
        if (contract != null) {
            if (!contract.owner.equals(player.m_20148_()) && !player.m_20310_(2)) {
                say(player, "Only " + contract.ownerName + " can dismiss this NPC.");
            } else {
                end(player.m_20194_(), contract, "Contract with " + contract.npcName + " ended. No refund for unused time.");
            }
        }
    }

    /**
     * Collects the list before ending anything, since end() removes entries from byNpc; the null
     * message means only the summary line is sent.
     */
    static void releaseAll(ServerPlayer player) {
        Store store = store(player.m_20194_());
        List<Contract> mine = store.byNpc.values().stream().filter(contract -> contract.owner.equals(player.m_20148_())).toList();

        for (Contract contract : mine) {
            end(player.m_20194_(), contract, null);
        }

        say(player, mine.isEmpty() ? "You have no active contracts." : "Released " + mine.size() + " contract(s).");
    }

    static void endForFaction(ServerPlayer player, String faction) {
        // Iterates over a copy because end() removes from the map being walked.
        for (Contract contract : new ArrayList<>(store(player.m_20194_()).byNpc.values())) {
            if (contract.owner.equals(player.m_20148_()) && faction.equals(contract.faction)) {
                end(player.m_20194_(), contract, contract.npcName + " will no longer work for you.");
            }
        }

    }

    /**
     * Fills the fields both contract types share; callers set the position and radius. Hired at
     * 100000 with 6000 ticks, until becomes 106000.
     */
    private static Contract create(String type, ServerPlayer player, Mob npc, long duration) {
        Contract contract = new Contract();
        contract.type = type;
        contract.npc = npc.m_20148_();
        contract.owner = player.m_20148_();
        contract.ownerName = player.m_36316_().getName();
        contract.npcName = npcName(npc);
        contract.dim = npc.m_9236_().m_46472_().m_135782_().toString();
        contract.faction = NpcIdentity.faction(npc);
        contract.hiredAt = now(player.m_20194_());
        contract.until = contract.hiredAt + duration;
        return contract;
    }

    /**
     * Does nothing if the contract is no longer stored, so a second end for the same contract,
     * such as a death followed by a tick, sends no duplicate message; otherwise it stops the NPC's
     * path if loaded and tells an online owner.
     */
    static void end(MinecraftServer server, Contract contract, String message) {
        Store store = store(server);
        if (store.byNpc.remove(contract.npc) != null) {
            store.m_77762_();
            ServerLevel level = level(server, contract);
            Entity npc = level == null ? null : level.m_8791_(contract.npc);
            if (npc instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }

            ServerPlayer owner = server.m_6846_().m_11259_(contract.owner);
            if (owner != null && message != null) {
                say(owner, message);
            }

        }
    }

    /**
     * Builds the refund from the current cost table for the contract type and skips ids with no
     * registered item; an online owner gets it at once, an offline owner later through login.
     */
    private static void refund(MinecraftServer server, Contract contract) {
        ServerPlayer owner = server.m_6846_().m_11259_(contract.owner);
        ListTag items = new ListTag();

        for (String[] cost : contract.guard() ? GUARD_COST : ESCORT_COST) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(cost[0]));
            if (item != null) {
                // Stacks are kept as saved item tags so they can be stored in the Store and
                // restored with ItemStack's loader.
                items.add(new ItemStack(item, Integer.parseInt(cost[1])).m_41739_(new CompoundTag()));
            }
        }

        if (owner != null) {
            give(owner, items);
        } else {
            // offline owners collect every pending refund on their next login
            store(server).refunds.computeIfAbsent(contract.owner, key -> new ListTag()).addAll(items);
            store(server).m_77762_();
        }

    }

    /**
     * Each stack goes into the inventory; whatever does not fit is dropped at the player.
     */
    private static void give(ServerPlayer player, ListTag items) {
        for (Tag tag : items) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) tag);
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }

    }

    /**
     * Three answers: free to hire (with the player's guard count and price), under someone else's
     * contract, or the player's own contract with time left and, for a guard, whether it has
     * reached its post.
     */
    static String npcStatus(ServerPlayer player, LivingEntity npc) {
        Contract contract = contract(npc);
        long now = now(player.m_20194_());
        String cost = "Cost: " + costText(GUARD_COST) + " per day (max 3). Needs 10 trust.";
        if (contract == null) {
            return "Available. Your guards: " + store(player.m_20194_()).guards(player.m_20148_()) + "/" + GUARDS_PER_PLAYER + ". " + cost;
        } else if (!contract.owner.equals(player.m_20148_())) {
            return "Under contract with " + contract.ownerName + ".";
        } else {
            String left = minutes(contract.until - now);
            return !contract.guard() ? "Escorting you, " + left + " left. Hiring guard duty here converts the escort." : (contract.arrived ? "On duty" : "Walking to the post") + ", " + left + " left, area " + contract.radius + " blocks, post " + (int) Math.floor(contract.x) + " " + (int) Math.floor(contract.y) + " " + (int) Math.floor(contract.z) + ".";
        }
    }

    /**
     * One segment per contract the player owns, joined with " | "; NPCs whose level has no entity
     * with that UUID are marked out of range.
     */
    static String playerSummary(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        long now = now(server);
        StringBuilder text = new StringBuilder();

        for (Contract contract : store(server).byNpc.values()) {
            if (contract.owner.equals(player.m_20148_())) {
                ServerLevel level = level(server, contract);
                boolean loaded = level != null && level.m_8791_(contract.npc) != null;
                if (text.length() > 0) {
                    text.append(" | ");
                }

                text.append(contract.guard() ? "Guard " : "Escort ").append(contract.npcName).append(": ").append(minutes(contract.until - now)).append(contract.guard() ? ", area " + contract.radius + " at " + (int) Math.floor(contract.x) + " " + (int) Math.floor(contract.z) : "").append(loaded ? "" : " (out of range)");
            }
        }

        String result = text.length() == 0 ? "No active escorts or guards." : text.toString();
        // Long summaries are cut to 387 characters plus "...", 390 in all.
        return result.length() > 390 ? result.substring(0, 387) + "..." : result;
    }

    /**
     * Checks run in order: someone else's contract, the player's own contract, the player already
     * has an escort elsewhere, then whether the escort price can be paid.
     */
    static String escortStatus(ServerPlayer player, LivingEntity npc) {
        Contract contract = contract(npc);
        if (contract != null && !contract.owner.equals(player.m_20148_())) {
            return "This soldier is working for " + contract.ownerName + ".";
        } else if (contract != null) {
            String duty = contract.guard() ? "Guarding for you" : "Escorting you";
            return duty + ", " + minutes(contract.until - now(player.m_20194_())) + " left.";
        } else if (store(player.m_20194_()).escortOf(player.m_20148_()) != null) {
            return "You already have an escort.";
        } else {
            return has(player, ESCORT_COST) ? "Ready" : "Need " + costText(ESCORT_COST) + ".";
        }
    }

    /**
     * Rounds ticks up to whole minutes of 1200 ticks with a minimum of 1: 1201 ticks gives (1201 +
     * 1199) / 1200 = 2 min, and 0 or negative gives 1 min.
     */
    private static String minutes(long ticks) {
        return Math.max(1L, (ticks + 1199L) / 1200L) + " min";
    }

    /**
     * Joins the entries with commas and puts " and " before the last one, so three entries read
     * "a, b and c"; only names ending in "ingot" get a plural s.
     */
    static String costText(String[][] cost) {
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < cost.length; ++i) {
            if (i > 0) {
                text.append(i == cost.length - 1 ? " and " : ", ");
            }

            // The namespace is removed and underscores become spaces, so "minecraft:iron_ingot" with
            // count 2 reads "2 iron ingots".
            String id = cost[i][0].substring(cost[i][0].indexOf(':') + 1).replace('_', ' ');
            text.append(cost[i][1]).append(' ').append(id).append(id.endsWith("ingot") ? "s" : "");
        }

        return text.toString();
    }

    /**
     * Runs at the end of each server tick but does work only once every 20 overworld ticks; it
     * walks a copy of the contracts because end() removes entries, and records the time spent.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            MinecraftServer server = event.getServer();
            if (now(server) % 20L == 0L) {
                long start = System.nanoTime();
                Store store = store(server);
                long now = now(server);

                for (Contract contract : new ArrayList<>(store.byNpc.values())) {
                    // Expiry is checked even when the NPC is not loaded or the owner is offline.
                    if (now >= contract.until) {
                        end(server, contract, contract.guard() ? contract.npcName + " finished guard duty and goes back to their own business." : "Your escort " + contract.npcName + " has ended.");
                    } else {
                        ServerLevel level = level(server, contract);
                        Entity entity = level == null ? null : level.m_8791_(contract.npc);
                        // Guards are handled only while their NPC is loaded and alive; otherwise
                        // nothing happens to them until they expire.
                        if (contract.guard()) {
                            if (entity instanceof Mob mob) {
                                if (mob.m_6084_()) {
                                    guardTick(server, contract, mob, now);
                                }
                            }
                        } else {
                            // With the owner offline the escort is skipped completely, so its
                            // missing counter does not grow.
                            ServerPlayer owner = server.m_6846_().m_11259_(contract.owner);
                            if (owner != null) {
                                if (entity instanceof Mob mob) {
                                    if (mob.m_6084_()) {
                                        contract.missing = 0;
                                        contract.x = mob.m_20185_();
                                        contract.y = mob.m_20186_();
                                        contract.z = mob.m_20189_();
                                        escortTick(server, contract, mob, owner);
                                        // Skips the missing counter below, which only runs when
                                        // the NPC was not found alive.
                                        continue;
                                    }
                                }

                                // 600 ticks means 30 checks in a row, about 30 seconds, with the
                                // owner online and the escort absent or dead.
                                contract.missing += 20;
                                if (contract.missing >= MISSING_LIMIT) {
                                    end(server, contract, "You lost contact with your escort. The contract is over.");
                                }
                            }
                        }
                    }
                }

                NpcPerf.record("contracts", System.nanoTime() - start);
            }
        }
    }

    /**
     * Does nothing unless owner and escort share a level. An escort with a target drops it once
     * the target is more than 16 blocks from the owner, unless the target is a mob attacking the
     * owner, and the stuck counter is reset.
     */
    private static void escortTick(MinecraftServer server, Contract contract, Mob mob, ServerPlayer owner) {
        if (owner.m_9236_() == mob.m_9236_()) {
            double distance = mob.m_20270_(owner);
            LivingEntity target = mob.m_5448_();
            if (target != null) {
                if (target.m_20270_(owner) > 16.0F && (!(target instanceof Mob attacker) || attacker.m_5448_() != owner)) {
                    mob.m_6710_(null);
                }

                contract.stuck = 0;
                contract.lastDistance = distance;
            } else {
                // The far counter resets as soon as the escort is within 64 blocks.
                contract.far = distance > 64.0D ? contract.far + 20 : 0;
                // Counts as stuck when more than 10 blocks away and not at least half a block
                // closer than last check, e.g. 12.0 then 11.8: 11.8 >= 11.5, so 20 ticks are
                // added.
                contract.stuck = distance > 10.0D && distance >= contract.lastDistance - 0.5D ? contract.stuck + 20 : 0;
                contract.lastDistance = distance;
                // Ends after 600 ticks far away or 900 ticks stuck.
                if (contract.far >= FAR_LIMIT || contract.stuck >= STUCK_LIMIT) {
                    end(server, contract, "Your escort " + contract.npcName + " could not keep up and ended the contract.");
                } else {
                    // The warning goes to the action bar after 400 stuck ticks.
                    if (contract.stuck >= STUCK_WARNING && !contract.warned) {
                        contract.warned = true;
                        owner.m_5661_(Component.m_237113_(contract.npcName + " cannot find a way to you."), true);
                    }

                    // The warning flag is reset only once the stuck counter is back to zero.
                    if (contract.stuck == 0) {
                        contract.warned = false;
                    }

                }
            }
        }
    }

    /**
     * A guard that has not arrived is marked arrived within 3 blocks of the post, or refunded and
     * released once ARRIVAL_LIMIT passes. It then drops a target that is dead, more than radius +
     * 6 from the post, or when the guard itself is more than radius + 8 away; with radius 10,
     * those limits are 16 and 18 blocks.
     */
    private static void guardTick(MinecraftServer server, Contract contract, Mob mob, long now) {
        Vec3 post = contract.post();
        double fromPost = mob.m_20182_().m_82554_(post);
        if (!contract.arrived) {
            if (fromPost <= 3.0D) {
                contract.arrived = true;
                store(server).m_77762_();
                ServerPlayer owner = server.m_6846_().m_11259_(contract.owner);
                if (owner != null) {
                    say(owner, contract.npcName + " reached the post and is on duty.");
                }
            } else if (now - contract.hiredAt > ARRIVAL_LIMIT) {
                refund(server, contract);
                end(server, contract, contract.npcName + " could not reach the post. Payment returned.");
                // The contract is gone at this point, so the target handling below must not run.
                return;
            }
        }

        LivingEntity target = mob.m_5448_();
        if (target != null) {
            if (!target.m_6084_() || target.m_20182_().m_82554_(post) > contract.radius + 6 || fromPost > contract.radius + 8) {
                mob.m_6710_(null);
            }

        } else if (contract.arrived) {
            long start = System.nanoTime();
            // Searches a box radius + 2 wide on each side and 6 blocks up and down around the
            // post, keeps live threats within radius + 2 of the post, and picks the one nearest
            // the post.
            LivingEntity threat = mob.m_9236_().m_6443_(LivingEntity.class, new AABB(post, post).m_82377_(contract.radius + 2, 6.0D, contract.radius + 2),
                    entity -> entity.m_6084_() && isThreat(entity) && entity.m_20182_().m_82554_(post) <= contract.radius + 2)
                    .stream().min(Comparator.comparingDouble(entity -> entity.m_20238_(post))).orElse(null);
            NpcPerf.record("guard scan", System.nanoTime() - start);
            if (threat != null) {
                mob.m_6710_(threat);
            }

        }
    }

    /**
     * Players, creepers, surrendered entities and entities with an NPC role are never threats;
     * anything else counts if it is infected, has a human encounter kind or implements Enemy.
     */
    static boolean isThreat(LivingEntity entity) {
        if (!(entity instanceof Player) && !(entity instanceof Creeper) && !HumanSurrender.surrendered(entity)) {
            if (NpcIdentity.role(entity) != null) {
                return false;
            } else {
                return NpcServices.isInfected(entity) || HumanEncounters.kind(entity) != null || entity instanceof Enemy;
            }
        } else {
            return false;
        }
    }

    /**
     * Linear search by dimension id; returns null if no loaded server level has that id.
     */
    private static ServerLevel level(MinecraftServer server, Contract contract) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(contract.dim)) {
                return level;
            }
        }

        return null;
    }

    /**
     * For server-side mobs with any role except hunter: clears an old persistent key, then returns
     * if a ContractGoal is already present, which also skips the melee check, so rejoining adds
     * nothing twice.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) {
            String role = NpcIdentity.role(mob);
            if (role != null && !"hunter".equals(role)) {
                mob.getPersistentData().m_128473_("GartelioNpcsEscort");

                for (WrappedGoal goal : mob.f_21345_.m_148105_()) {
                    if (goal.m_26015_() instanceof ContractGoal) {
                        return;
                    }
                }

                // Military and medic pathfinders get a melee goal at priority 0 only if they have
                // none, so guards and escorts can fight.
                if (("military".equals(role) || "medic".equals(role)) && mob instanceof PathfinderMob pathfinder
                        && mob.f_21345_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof MeleeAttackGoal)) {
                    mob.f_21345_.m_25352_(0, new MeleeAttackGoal(pathfinder, 1.2D, false));
                }

                // Only military and survivor NPCs get the contract movement goal.
                if ("military".equals(role) || "survivor".equals(role)) {
                    mob.f_21345_.m_25352_(0, new ContractGoal(mob));
                }

            }
        }
    }

    @SubscribeEvent
    public static void despawn(MobSpawnEvent.AllowDespawn event) {
        // Natural despawning is denied for as long as the mob has a contract.
        if (contract(event.getEntity()) != null) {
            event.setResult(Event.Result.DENY);
        }

    }

    /**
     * Player targets are left alone. A guard's new target is cancelled if it is more than radius +
     * 6 from the post, and an escort's if it is more than 16 blocks from the owner on the same
     * level, unless it is a mob targeting the owner.
     */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob && event.getNewTarget() != null) {
            Contract contract = contract(mob);
            if (contract != null) {
                LivingEntity target = event.getNewTarget();
                if (!(target instanceof Player)) {
                    if (contract.guard()) {
                        if (target.m_20182_().m_82554_(contract.post()) > contract.radius + 6) {
                            event.setNewTarget(null);
                        }

                    } else {
                        ServerPlayer owner = mob.m_20194_().m_6846_().m_11259_(contract.owner);
                        if (owner != null && owner.m_9236_() == mob.m_9236_() && target.m_20270_(owner) > 16.0F && (!(target instanceof Mob attacker) || attacker.m_5448_() != owner)) {
                            event.setNewTarget(null);
                        }

                    }
                }
            }
        }
    }

    /**
     * Two cases: the owner is hurt by a living non-player, which calls an escort within 24 blocks,
     * or a player hurts a threat, which calls an escort within 16 blocks.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            Entity source = event.getSource().m_7639_();
            if (event.getEntity() instanceof ServerPlayer owner && source instanceof LivingEntity attacker && !(source instanceof Player)) {
                defend(owner, attacker, 24.0D);
            } else if (source instanceof ServerPlayer player && event.getEntity() != source && !(event.getEntity() instanceof Player) && isThreat(event.getEntity())) {
                defend(player, event.getEntity(), 16.0D);
            }

        }
    }

    /**
     * Only escorts defend; threats under contract themselves are ignored, and so are role NPCs not
     * hostile to the owner. The escort is looked up in the owner's current level and retargets
     * only if it has no live target.
     */
    private static void defend(ServerPlayer owner, LivingEntity threat, double range) {
        Store store = store(owner.m_20194_());
        Contract contract = store.escortOf(owner.m_20148_());
        if (contract != null && contract(threat) == null) {
            if (NpcIdentity.role(threat) != null && !NpcHostility.hostileTo(threat, owner)) {
                return;
            }

            Entity entity = owner.m_284548_().m_8791_(contract.npc);
            if (entity instanceof Mob escort) {
                if (escort != threat && escort.m_6084_() && escort.m_20270_(owner) <= range && (escort.m_5448_() == null || !escort.m_5448_().m_6084_())) {
                    escort.m_6710_(threat);
                }
            }

        }
    }

    /**
     * A player's death ends only their escort, and guards keep working; a contracted NPC's death
     * ends its own contract, with no refund either way.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_9236_().m_5776_()) {
            MinecraftServer server = entity.m_20194_();
            if (entity instanceof ServerPlayer player) {
                Contract escort = store(server).escortOf(player.m_20148_());
                if (escort != null) {
                    end(server, escort, "Your escort contract ended with your death.");
                }
            } else {
                Contract contract = contract(entity);
                if (contract != null) {
                    end(server, contract, contract.npcName + " was killed. The contract is over.");
                }

            }
        }
    }

    /**
     * Only the escort ends; guards stay at their posts in the other dimension.
     */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Store store = store(player.m_20194_());
            Contract escort = store.escortOf(player.m_20148_());
            if (escort != null) {
                end(player.m_20194_(), escort, "Your escort cannot follow you there. The contract is over.");
            }

        }
    }

    /**
     * Removes old escort keys from the player's persistent data, hands over any pending refund
     * once (the entry is removed from the Store) and shows a summary if the player owns contracts.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Store store = store(player.m_20194_());
            CompoundTag legacy = player.getPersistentData().m_128469_("GartelioNpcsServices");
            legacy.m_128473_("EscortUntil");
            legacy.m_128473_("EscortNpc");
            ListTag refund = store.refunds.remove(player.m_20148_());
            if (refund != null) {
                give(player, refund);
                store.m_77762_();
                say(player, "A guard who never reached the post returned your payment.");
            }

            if (store.byNpc.values().stream().anyMatch(contract -> contract.owner.equals(player.m_20148_()))) {
                say(player, "Contracts: " + playerSummary(player));
            }

        }
    }

    /**
     * True only if every row is covered; an unregistered id counts as 0 items.
     */
    static boolean has(ServerPlayer player, String[][] cost) {
        for (String[] entry : cost) {
            if (count(player, entry[0]) < Integer.parseInt(entry[1])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls has() first, so no items are taken unless the whole price is there; it then takes from
     * slots 0 to 35 in order, marks the inventory changed and syncs the open menu.
     */
    private static boolean pay(ServerPlayer player, String[][] cost) {
        if (!has(player, cost)) {
            return false;
        } else {
            for (String[] entry : cost) {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry[0]));
                int remaining = Integer.parseInt(entry[1]);

                // main inventory and hotbar only
                for (int slot = 0; slot < 36 && remaining > 0; ++slot) {
                    ItemStack stack = player.m_150109_().m_8020_(slot);
                    if (stack.m_150930_(item)) {
                        int taken = Math.min(remaining, stack.m_41613_());
                        stack.m_41774_(taken);
                        remaining -= taken;
                    }
                }
            }

            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            return true;
        }
    }

    /**
     * Counts the same 36 slots pay() takes from, so has() and pay() always agree on what is
     * available.
     */
    private static int count(ServerPlayer player, String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) {
            return 0;
        } else {
            int total = 0;

            for (int slot = 0; slot < 36; ++slot) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(item)) {
                    total += stack.m_41613_();
                }
            }

            return total;
        }
    }

    private static String npcName(LivingEntity npc) {
        return NpcIdentity.name(npc);
    }

    private static void say(ServerPlayer player, String message) {
        // Sent as a plain system chat message.
        player.m_213846_(Component.m_237113_(message));
    }

    // Walks guards back to their post and keeps escorts a few steps behind their owner.
    static final class ContractGoal extends Goal {
        private final Mob mob;
        /**
         * Countdown in goal ticks between path requests: 20 for guards and 10 for escorts.
         */
        private int repath;
        /**
         * Set while the escort retreats after coming closer than 2 blocks to its owner.
         */
        private boolean backingOff;

        ContractGoal(Mob mob) {
            this.mob = mob;
            // Only movement is claimed; looking at the owner is set directly in the tick.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        public boolean m_8036_() {
            return this.wanted(false);
        }

        public boolean m_8045_() {
            return this.wanted(true);
        }

        /**
         * Yields while the mob has a target so combat goals can act. Guards always want the goal.
         * Escorts start beyond 6 blocks and, once following, continue down to 3.5; e.g. starting
         * at 6.1, it runs until within 3.5. Closer than 2, or closer than 3 while backing off,
         * also keeps it active.
         */
        private boolean wanted(boolean running) {
            Contract contract = contract(this.mob);
            if (contract == null || this.mob.m_5448_() != null) {
                return false;
            } else if (contract.guard()) {
                return true;
            } else {
                ServerPlayer owner = this.mob.m_20194_().m_6846_().m_11259_(contract.owner);
                if (owner != null && owner.m_9236_() == this.mob.m_9236_()) {
                    double distance = this.mob.m_20270_(owner);
                    if (distance < 2.0D || this.backingOff && distance < 3.0D) {
                        return true;
                    } else {
                        return contract.following && running ? distance > 3.5D : distance > 6.0D;
                    }
                } else {
                    // An absent owner, or one on another level, keeps the goal active so the tick
                    // can halt the mob's navigation.
                    return true;
                }
            }
        }

        public void m_8056_() {
            this.repath = 0;
        }

        /**
         * Clears following and backing off and stops the path, so the next start begins from a
         * clean state.
         */
        public void m_8041_() {
            Contract contract = contract(this.mob);
            if (contract != null) {
                contract.following = false;
            }

            this.backingOff = false;
            this.mob.m_21573_().m_26573_();
        }

        /**
         * Guards walk back when more than 2.5 blocks from the post (6.25 squared) and stop inside
         * that range. Escorts look at the owner, back away when closer than 2 blocks, and
         * otherwise follow: through HumanTactics at speed 1.2 beyond 12 blocks, else by direct
         * navigation.
         */
        public void m_8037_() {
            Contract contract = contract(this.mob);
            if (contract != null) {
                if (contract.guard()) {
                    Vec3 post = contract.post();
                    if (this.mob.m_20182_().m_82557_(post) > 6.25D) {
                        if (this.repath-- <= 0) {
                            this.repath = 20;
                            HumanTactics.walk(this.mob, post, 1.0D);
                        }
                    } else {
                        this.mob.m_21573_().m_26573_();
                    }

                } else {
                    ServerPlayer owner = this.mob.m_20194_().m_6846_().m_11259_(contract.owner);
                    if (owner != null && owner.m_9236_() == this.mob.m_9236_()) {
                        this.mob.m_21563_().m_24960_(owner, 10.0F, this.mob.m_8132_());
                        double distance = this.mob.m_20270_(owner);
                        if (distance < 2.0D && !this.backingOff && this.mob instanceof PathfinderMob pathfinder) {
                            this.backingOff = true;
                            // Picks a spot up to 4 blocks horizontally and 2 vertically away from
                            // the owner; if it returns null no path is set, so the finished-path
                            // check ends backing off on the next tick.
                            Vec3 away = DefaultRandomPos.m_148407_(pathfinder, 4, 2, owner.m_20182_());
                            if (away != null) {
                                this.mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0D);
                            }

                        } else if (this.backingOff) {
                            if (distance >= 3.0D || this.mob.m_21573_().m_26571_()) {
                                this.backingOff = false;
                            }

                        } else {
                            contract.following = true;
                            if (this.repath-- <= 0) {
                                this.repath = 10;
                                if (distance > 12.0D) {
                                    HumanTactics.walk(this.mob, owner.m_20182_(), 1.2D);
                                } else {
                                    this.mob.m_21573_().m_5624_(owner, 1.0D);
                                }

                            }
                        }
                    } else {
                        // Halts the escort while its owner is absent or on another level.
                        this.mob.m_21573_().m_26573_();
                    }
                }
            }
        }
    }
}
