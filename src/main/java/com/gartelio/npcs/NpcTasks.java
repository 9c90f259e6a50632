/*
 * Runs a per-player NPC task system whose whole state lives in one compound under DATA_KEY in the
 * player's persistent data: an "Active" task, "Completed_" cooldown timestamps and "Assigned_"
 * counters per faction. interact assigns, checks and turns in tasks, onKill advances kill-based
 * tasks, and status, summary, location, preview and turnInHint turn the stored task into chat
 * text. Time is overworld game time, and the expiry check in active() runs on most reads; because
 * active() only removes the expired task from the compound it was given, callers write that
 * compound back with save. clonePlayer copies the compound to the respawned player and drops the
 * active task on death.
 */
package com.gartelio.npcs;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcTasks {
    private static final String DATA_KEY = "GartelioNpcsTasks";
    private static final String ACTIVE = "Active";
    /**
     * At 20 ticks per second this is 48000 ticks, 40 minutes of overworld game time, which only
     * advances while the server runs.
     */
    private static final long EXPIRE_TICKS = 20L * 60 * 40;
    /**
     * 6000 ticks, five minutes, between finishing one group's task and getting that group's next
     * one.
     */
    private static final long COOLDOWN_TICKS = 20L * 60 * 5;
    /**
     * Used in blocks both for the description text and as a spherical radius in onKill, where it
     * is compared squared (4096).
     */
    private static final int PATROL_RADIUS = 64;

    private NpcTasks() {}

    /**
     * Has three outcomes: an active task is refused, reported or turned in; a group on cooldown is
     * reported; otherwise a new task is built from the NPC and stored. Every early return saves,
     * because active() may have just removed an expired task.
     */
    static void interact(ServerPlayer player, LivingEntity npc, String role) {
        String faction = NpcIdentity.faction(npc);
        long now = time(player);
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        CompoundTag active = active(data, now);
        if (!active.isEmpty()) {
            String activeRole = active.getString("Role");
            // Because && binds tighter than ||, a task is refused when the role differs, or when
            // it stores a Faction that differs from this NPC's; a task without a Faction key
            // matches on role alone.
            if (!activeRole.equals(role) || active.contains("Faction") && !active.getString("Faction").equals(faction)) {
                say(player, "You have an active task for a " + activeRole + ". Use /lazarusnpcs task.");
                save(player, data);
                return;
            }
            // Item tasks have a kill goal of 0 and so count as ready here, leaving the real check
            // to consumeRequiredItems.
            if (!ready(active)) {
                say(player, description(active) + " Use /lazarusnpcs task for progress.");
                save(player, data);
                return;
            }
            String kind = active.getString("Kind");
            // Items are removed only when the full amount is present, so a failure here leaves the
            // inventory as it was.
            if (!consumeRequiredItems(player, kind)) {
                say(player, "You need the requested supplies in your inventory.");
                save(player, data);
                return;
            }
            // The amount comes from this NPC's faction, while the reputation goes to the faction
            // stored on the task when it has one.
            int gained = reputationReward(kind, faction);
            String credited = active.contains("Faction") ? active.getString("Faction") : faction;
            // The task is removed and the cooldown stamped and saved before any reward items or
            // reputation are handed out.
            data.remove(ACTIVE);
            data.putLong("Completed_" + faction, now);
            save(player, data);
            giveReward(player, kind);
            int reputation = NpcReputation.adjustPolitical(player, credited, gained,
                    new ResourceLocation("lazarusnpcs", "task_" + kind));
            say(player, "Task complete. Received " + rewardDescription(kind) + "."
                    + (gained == 0 ? "" : " Reputation +" + gained + " (now " + reputation + ")."));
            NpcDialogue.action(player, npc, "complete");
            return;
        }
        // The faction cooldown key wins when present; the role key is looked up only when this
        // faction has no completion recorded.
        String cooldownKey = data.contains("Completed_" + faction) ? "Completed_" + faction : "Completed_" + role;
        long completed = data.getLong(cooldownKey);
        // Elapsed time is measured only when the stamp is not in the future, so a stamp later than
        // now gives no cooldown. Example: completed 1000, now 4000, elapsed 3000 < 6000, so the
        // group is still on cooldown.
        if (data.contains(cooldownKey) && now - completed < COOLDOWN_TICKS && now >= completed) {
            // Rounds the remaining ticks up to whole minutes of 1200 ticks: 3000 remaining gives
            // (3000 + 1199) / 1200 = 3.
            long minutes = (COOLDOWN_TICKS - (now - completed) + 1199) / 1200;
            say(player, "This group has no new task for you yet. Try again in about " + minutes + " minutes.");
            save(player, data);
            return;
        }
        // The kind is picked before the counter is raised, so the current count decides this task
        // and the next assignment moves one step along the list.
        String kind = nextKind(player, npc, data);
        data.putInt("Assigned_" + faction, data.getInt("Assigned_" + faction) + 1);
        CompoundTag task = new CompoundTag();
        task.putString("Kind", kind);
        task.putString("Role", role);
        task.putString("Faction", faction);
        task.putLong("StartedAt", now);
        task.putInt("Progress", 0);
        // Dimension and block position of the giver bound the kill area in onKill and feed
        // location().
        task.putString("Dimension", npc.level().dimension().location().toString());
        task.putInt("X", npc.blockPosition().getX());
        task.putInt("Y", npc.blockPosition().getY());
        task.putInt("Z", npc.blockPosition().getZ());
        task.putString("Giver", NpcIdentity.name(npc));
        // Lets location() look up a death record for this giver and lets giverId() return it.
        task.putUUID("GiverId", npc.getUUID());
        data.put(ACTIVE, task);
        save(player, data);
        say(player, "New encounter: " + description(task)
                + " Sneak and interact with any " + role + " NPC to turn it in. Expires after 40 minutes of active play.");
        NpcDialogue.action(player, npc, "task");
    }

    static void status(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        // The expired task removed by active() is only made permanent by the following save.
        CompoundTag task = active(data, time(player));
        save(player, data);
        say(player, task.isEmpty() ? "No active NPC task. Sneak and interact with a friendly NPC to get one."
                : description(task) + " " + location(player).replace("\n", ", ") + ".");
    }

    /**
     * Builds a one-line status with the owner, objective, reward and whole minutes left.
     */
    static String summary(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        CompoundTag task = active(data, time(player));
        save(player, data);
        if (task.isEmpty())
            return "No active task";
        // Floors to minutes: StartedAt 0 and now 30000 give (48000 - 30000) / 1200 = 15; Math.max
        // keeps the value from going below zero.
        long remaining = Math.max(0, (EXPIRE_TICKS - (time(player) - task.getLong("StartedAt"))) / 1200);
        String owner = task.contains("Faction") ? NpcIdentity.label(task.getString("Faction")) : task.getString("Role");
        return owner + ": " + objective(task) + ". Reward: " + rewardDescription(task.getString("Kind"))
                + reputationLabel(task.getString("Kind"), task.getString("Faction")) + ". " + remaining + "m left";
    }

    /**
     * Reads the stored task without the expiry check and returns up to two lines: the giver with
     * coordinates, then either the giver's death cause, the other dimension, or distance and
     * direction.
     */
    static String location(ServerPlayer player) {
        CompoundTag task = player.getPersistentData().getCompound(DATA_KEY).getCompound(ACTIVE);
        if (task.isEmpty() || !task.contains("X"))
            return "";
        int x = task.getInt("X"), y = task.getInt("Y"), z = task.getInt("Z");
        String dimension = task.getString("Dimension");
        String giver = task.getString("Giver");
        String owner = task.contains("Faction") && !"independent".equals(task.getString("Faction"))
                ? " (" + NpcIdentity.label(task.getString("Faction")) + ")" : "";
        String first = (giver.isEmpty() ? "Task giver" : giver + owner) + ": "
                + x + ", " + y + ", " + z;
        // A non-null death record for the giver takes priority over any distance line, with its
        // Cause text shown with a capital first letter.
        CompoundTag death = task.hasUUID("GiverId") ? NpcDeaths.death(player.getServer(), task.getUUID("GiverId")) : null;
        if (death != null) {
            String cause = death.getString("Cause");
            return first + "\n" + Character.toUpperCase(cause.charAt(0)) + cause.substring(1);
        }
        // In another dimension only the id's path is shown with underscores as spaces, so
        // "minecraft:the_nether" becomes "the nether".
        if (!dimension.equals(player.level().dimension().location().toString()))
            return first + "\nIn " + dimension.substring(dimension.indexOf(':') + 1).replace('_', ' ');
        // Horizontal distance to the centre of the giver's block, ignoring height: dx 6 and dz 8
        // round to 10 blocks; under 8 blocks reads "You are here".
        double dx = x + 0.5 - player.getX(), dz = z + 0.5 - player.getZ();
        int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        return first + "\n" + (distance < 8 ? "You are here"
                : distance + " blocks " + NpcServices.direction(dx, dz));
    }

    /**
     * Null when no task or no giver id is stored; expiry is not checked here.
     */
    static UUID giverId(ServerPlayer player) {
        CompoundTag task = player.getPersistentData().getCompound(DATA_KEY).getCompound(ACTIVE);
        return task.hasUUID("GiverId") ? task.getUUID("GiverId") : null;
    }

    /**
     * Reads the raw task, so a missing task gives empty role and faction and a hint ending in "any
     * other ."
     */
    static String turnInHint(ServerPlayer player) {
        CompoundTag task = player.getPersistentData().getCompound(DATA_KEY).getCompound(ACTIVE);
        String role = task.getString("Role");
        String faction = task.getString("Faction");
        String group = faction.isEmpty() || "independent".equals(faction) || "military".equals(faction)
                ? "" : NpcIdentity.label(faction) + " ";
        // An independent survivor's task names the survivor type instead of the role; other roles
        // (a hunter) name their role. Military and independent drop the faction label.
        String kind = "independent".equals(faction) && "survivor".equals(role) ? "independent survivor" : role;
        return "The task can still be turned in to any other " + group + kind + ".";
    }

    /** Previews an NPC task without accepting it or changing cooldowns. */
    static String preview(ServerPlayer player, LivingEntity npc) {
        // With an active task the preview is its summary; only that path saves, since active() may
        // have removed an expired task.
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        CompoundTag active = active(data, time(player));
        if (!active.isEmpty()) {
            save(player, data);
            return summary(player);
        }
        String role = NpcIdentity.role(npc);
        String faction = NpcIdentity.faction(npc);
        // Uses the same cooldown key choice and window as interact, without the minutes estimate.
        String key = data.contains("Completed_" + faction) ? "Completed_" + faction : "Completed_" + role;
        if (data.contains(key) && time(player) >= data.getLong(key)
                && time(player) - data.getLong(key) < COOLDOWN_TICKS)
            return "This group has no task available yet.";
        // A scratch tag with only Kind, so objective() shows kill tasks as 0 of their goal.
        // nextKind reads the counter without raising it, so the preview names the same kind
        // interact would assign to this NPC next.
        CompoundTag preview = new CompoundTag();
        preview.putString("Kind", nextKind(player, npc, data));
        String kind = preview.getString("Kind");
        return "Objective: " + objective(preview) + ". Reward: " + rewardDescription(kind) + reputationLabel(kind, faction) + ".";
    }

    /**
     * Checks the raw key, so a task past expiry but not yet removed is still reported as
     * abandoned. No completion stamp is written, so no cooldown follows, but the assignment
     * counter stays raised.
     */
    static void abandon(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        if (!data.contains(ACTIVE)) {
            say(player, "No active NPC task.");
            return;
        }
        data.remove(ACTIVE);
        save(player, data);
        say(player, "NPC task abandoned.");
    }

    /**
     * Drops the whole compound, including cooldowns and assignment counters.
     */
    static void resetForTesting(ServerPlayer player) {
        player.getPersistentData().remove(DATA_KEY);
        say(player, "NPC tasks and their cooldowns reset for testing.");
    }

    private static boolean ready(CompoundTag task) {
        String kind = task.getString("Kind");
        return killGoal(kind) == 0 || task.getInt("Progress") >= killGoal(kind);
    }

    /**
     * The NPC's role list is used first; only roles other than medic, military and hunter fall
     * back to a list picked by faction.
     */
    private static String nextKind(ServerPlayer player, LivingEntity npc, CompoundTag data) {
        String faction = NpcIdentity.faction(npc);
        String[] choices = switch (NpcIdentity.role(npc)) {
            case "medic" -> new String[] { "medical", "sanitation", "antiseptic" };
            case "military" -> new String[] { "perimeter", "radio", "armory", "sweep" };
            case "hunter" -> new String[] { "trail", "provisions", "salvage" };
            default -> switch (faction) {
                case "haven" -> new String[] { "food", "water", "cloth", "watch" };
                case "rovers" -> new String[] { "food", "water", "parts", "salvage" };
                case "wardens" -> new String[] { "water", "cloth", "watch", "salvage" };
                default -> new String[] { "food", "water", "cloth", "parts" };
            };
        };
        // Rotates through the choices per NPC/player pair and per task already assigned by this faction
        int offset = (int) (npc.getUUID().getLeastSignificantBits() ^ player.getUUID().getMostSignificantBits());
        return choices[Math.floorMod(offset + data.getInt("Assigned_" + faction), choices.length)];
    }

    /**
     * A nonzero goal marks a kill task; ready, onKill, description and reputationReward all branch
     * on it.
     */
    private static int killGoal(String kind) {
        return switch (kind) {
            case "watch" -> 3;
            case "trail" -> 4;
            case "perimeter" -> 5;
            case "sweep" -> 8;
            default -> 0;
        };
    }

    /**
     * Independent tasks give no reputation; kill tasks, medical and antiseptic give 4 and the rest
     * 3.
     */
    private static int reputationReward(String kind, String faction) {
        if ("independent".equals(faction)) return 0;
        return killGoal(kind) > 0 || "medical".equals(kind) || "antiseptic".equals(kind) ? 4 : 3;
    }

    private static String reputationLabel(String kind, String faction) {
        int gained = reputationReward(kind, faction);
        return gained == 0 ? "" : ", +" + gained + " reputation";
    }

    /**
     * The amounts named here match the counts consumeRequiredItems removes for each kind.
     */
    private static String objective(CompoundTag task) {
        String kind = task.getString("Kind");
        return switch (kind) {
            case "food" -> "Bring 3 canned food";
            case "water" -> "Bring 3 canned water";
            case "cloth" -> "Bring 5 cloth";
            case "parts" -> "Bring 5 copper ingots";
            case "salvage" -> "Bring 1 broken radio";
            case "medical" -> "Bring 2 bandages";
            case "sanitation" -> "Bring 3 clean rags";
            case "antiseptic" -> "Bring 2 alcohol";
            case "radio" -> "Bring 1 broken military radio";
            case "armory" -> "Bring 8 iron ingots";
            case "provisions" -> "Bring 3 cooked beef";
            case "watch", "trail", "perimeter", "sweep" ->
                    "Kill infected near NPC: " + task.getInt("Progress") + "/" + killGoal(kind);
            default -> "Unknown task";
        };
    }

    /**
     * Only kill tasks append the patrol area around the giver's position.
     */
    private static String description(CompoundTag task) {
        String location = killGoal(task.getString("Kind")) > 0
                ? " Within " + PATROL_RADIUS + " blocks of " + task.getInt("X") + ", "
                        + task.getInt("Y") + ", " + task.getInt("Z") + "."
                : ".";
        String kind = task.getString("Kind");
        return "Objective: " + objective(task) + location + " Reward: "
                + rewardDescription(kind) + reputationLabel(kind, task.getString("Faction")) + ".";
    }

    /**
     * Each line mirrors the items giveReward hands out for the same kind, including the
     * two-bandage default.
     */
    private static String rewardDescription(String kind) {
        return switch (kind) {
            case "medical", "sanitation" -> "1 medical kit";
            case "cloth", "watch", "perimeter" -> "2 canned food + 1 bandage";
            case "parts" -> "1 survival knife + 1 canned water";
            case "salvage" -> "2 canned food + 2 bandages";
            case "antiseptic" -> "2 bandages + 1 morphine";
            case "radio" -> "16x 9mm ammo + 1 canned food";
            case "armory" -> "24x 9mm ammo + 2 canned food";
            case "sweep" -> "16x 7.62 ammo + 2 bandages";
            case "trail" -> "1 bushcraft knife + 2 bandages";
            case "provisions" -> "2 canned food + 1 canned water";
            default -> "2 bandages";
        };
    }

    /**
     * Kill kinds map to no item and pass at once; an item id missing from the registry makes the
     * task impossible to turn in.
     */
    private static boolean consumeRequiredItems(ServerPlayer player, String kind) {
        String id = switch (kind) {
            case "food" -> "apocalypsenow:canned_food";
            case "water" -> "apocalypsenow:canned_water";
            case "medical" -> "apocalypsenow:bandage";
            case "cloth" -> "apocalypsenow:cloth";
            case "parts", "armory" -> "minecraft:" + ("armory".equals(kind) ? "iron_ingot" : "copper_ingot");
            case "salvage" -> "apocalypsenow:broken_radio";
            case "sanitation" -> "apocalypsenow:cleanrags";
            case "antiseptic" -> "apocalypsenow:alcohol";
            case "radio" -> "apocalypsenow:broken_military_radio";
            case "provisions" -> "minecraft:cooked_beef";
            default -> null;
        };
        if (id == null)
            return true;
        Item item = item(id);
        if (item == null)
            return false;
        int required = switch (kind) {
            case "cloth", "parts" -> 5;
            case "armory" -> 8;
            case "salvage", "radio" -> 1;
            case "medical", "antiseptic" -> 2;
            default -> 3;
        };
        // Two passes over slots 0 to 35, the hotbar and main inventory, so nothing is removed
        // unless the full amount is there; armor and offhand slots are not searched.
        int available = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item))
                available += stack.getCount();
        }
        if (available < required)
            return false;
        int remaining = required;
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                // Takes from stacks in slot order: 5 required from stacks of 3 and 4 takes 3, then
                // 2.
                int taken = Math.min(stack.getCount(), remaining);
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // Marks the inventory changed and pushes the new slot contents to the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    private static void giveReward(ServerPlayer player, String kind) {
        switch (kind) {
            case "medical", "sanitation" -> give(player, "apocalypsenow:medicalkit", 1);
            case "cloth", "watch", "perimeter" -> {
                give(player, "apocalypsenow:canned_food", 2);
                give(player, "apocalypsenow:bandage", 1);
            }
            case "parts" -> {
                give(player, "apocalypsenow:cheap_survival_knife", 1);
                give(player, "apocalypsenow:canned_water", 1);
            }
            case "salvage" -> {
                give(player, "apocalypsenow:canned_food", 2);
                give(player, "apocalypsenow:bandage", 2);
            }
            case "antiseptic" -> {
                give(player, "apocalypsenow:bandage", 2);
                give(player, "apocalypsenow:morphine", 1);
            }
            case "radio", "armory" -> {
                // Radio gives 16 rounds and one canned food; armory gives 24 rounds and two.
                giveAmmo(player, "tacz:9mm", "radio".equals(kind) ? 16 : 24);
                give(player, "apocalypsenow:canned_food", "radio".equals(kind) ? 1 : 2);
            }
            case "sweep" -> {
                giveAmmo(player, "tacz:762x39", 16);
                give(player, "apocalypsenow:bandage", 2);
            }
            case "trail" -> {
                give(player, "apocalypsenow:bushcraft_knife", 1);
                give(player, "apocalypsenow:bandage", 2);
            }
            case "provisions" -> {
                give(player, "apocalypsenow:canned_food", 2);
                give(player, "apocalypsenow:canned_water", 1);
            }
            default -> give(player, "apocalypsenow:bandage", 2);
        }
    }

    /**
     * Gives one generic ammo item, with the caliber carried as an AmmoId string in the stack's
     * NBT.
     */
    private static void giveAmmo(ServerPlayer player, String ammoId, int count) {
        Item item = item("tacz:ammo");
        if (item == null) {
            GartelioNpcs.LOGGER.error("Missing TaCZ ammunition for NPC task reward");
            return;
        }
        ItemStack reward = new ItemStack(item, count);
        reward.getOrCreateTag().putString("AmmoId", ammoId);
        // addItem shrinks the stack by what fits; whatever is left is dropped at the player.
        if (!player.addItem(reward) && !reward.isEmpty())
            player.drop(reward, false);
    }

    private static void give(ServerPlayer player, String id, int count) {
        Item item = item(id);
        if (item == null) {
            GartelioNpcs.LOGGER.error("Missing NPC task reward item {}", id);
            return;
        }
        ItemStack reward = new ItemStack(item, count);
        if (!player.addItem(reward) && !reward.isEmpty())
            player.drop(reward, false);
    }

    /**
     * tryParse yields null for a malformed id, and the containsKey check keeps unknown ids from
     * resolving to the registry's default entry.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : ForgeRegistries.ITEMS.getValue(key);
    }

    /**
     * Treats a task as expired when now is before its start or 48000 or more ticks after it:
     * StartedAt 100000 expires at now 148000. The removal only touches the given compound, so
     * callers must save it.
     */
    private static CompoundTag active(CompoundTag data, long now) {
        CompoundTag task = data.getCompound(ACTIVE);
        if (!task.isEmpty() && (now < task.getLong("StartedAt") || now - task.getLong("StartedAt") >= EXPIRE_TICKS)) {
            data.remove(ACTIVE);
            return new CompoundTag();
        }
        return task;
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(DATA_KEY, data);
    }

    /**
     * Overworld time is shared by all dimensions, so elapsed times do not depend on where the
     * player stands.
     */
    private static long time(ServerPlayer player) {
        return player.serverLevel().getServer().overworld().getGameTime();
    }

    private static void say(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
    }

    /**
     * Counts vanilla zombies and subclasses, every entity of one namespace, walker, runner and
     * crawler entities of another, and any other id whose path contains "zombie" or "infected".
     */
    private static boolean zombie(LivingEntity target) {
        if (target instanceof Zombie)
            return true;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.getType());
        if (id == null)
            return false;
        if ("undead_revamp2".equals(id.getNamespace()))
            return true;
        if ("apocalypsenow".equals(id.getNamespace()))
            return id.getPath().startsWith("walker_") || id.getPath().startsWith("runner_")
                    || id.getPath().startsWith("crawler_");
        return id.getPath().contains("zombie") || id.getPath().contains("infected");
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Credit goes to the source entity, then to a projectile's owner, then to the victim's
        // last recorded killer, stopping at the first that is a ServerPlayer.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer) && event.getSource().getDirectEntity() instanceof Projectile projectile)
            attacker = projectile.getOwner();
        if (!(attacker instanceof ServerPlayer))
            attacker = event.getEntity().getKillCredit();
        if (!(attacker instanceof ServerPlayer player) || !zombie(event.getEntity()))
            return;
        CompoundTag data = player.getPersistentData().getCompound(DATA_KEY);
        CompoundTag task = active(data, time(player));
        // With no active task the Kind is empty and its goal 0, so this returns; the save keeps
        // any expiry removal.
        if (killGoal(task.getString("Kind")) == 0) {
            save(player, data);
            return;
        }
        if (!event.getEntity().level().dimension().location().toString().equals(task.getString("Dimension")))
            return;
        // Offsets run from the centre of the giver's block horizontally and from its base
        // vertically, then are checked against a sphere of PATROL_RADIUS.
        double x = event.getEntity().getX() - (task.getInt("X") + 0.5);
        double y = event.getEntity().getY() - task.getInt("Y");
        double z = event.getEntity().getZ() - (task.getInt("Z") + 0.5);
        if (x * x + y * y + z * z > PATROL_RADIUS * PATROL_RADIUS)
            return;
        int progress = task.getInt("Progress");
        int goal = killGoal(task.getString("Kind"));
        // Progress stops at the goal, so later kills neither count nor show a message.
        if (progress < goal) {
            task.putInt("Progress", ++progress);
            data.put(ACTIVE, task);
            save(player, data);
            // The true flag shows the count in the action bar rather than in chat.
            player.displayClientMessage(Component.literal("Infected cleared: " + progress + "/" + goal), true);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (!old.contains(DATA_KEY))
            return;
        // The copy gives the new player its own compound instead of sharing the old player's tag.
        CompoundTag tasks = old.getCompound(DATA_KEY).copy();
        // Dying abandons the active task but keeps cooldowns and assignment counters; any other
        // clone keeps the data unchanged.
        if (event.isWasDeath())
            tasks.remove(ACTIVE);
        event.getEntity().getPersistentData().put(DATA_KEY, tasks);
    }
}
