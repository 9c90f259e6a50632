/*
 * Builds the "lazarusnpcs" command tree when the register-commands event fires and hands each
 * branch (story, reputation, task, contracts, debug, services, service, spawn) to static methods
 * on other NPC classes. The spawn branch turns the typed name into a registry path through the
 * TYPES alias map, looks it up in the Forge entity registry under the "apocalypsenow" namespace,
 * and spawns it at a given position or at one derived from the source. Every executor returns 1
 * when it acts and 0 when it refuses, and several branches carry a requires predicate that passes
 * 2 to m_6761_.
 */
package com.gartelio.npcs;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class NpcCommands {
    /**
     * Built once when the class loads. Keys are the names a user may type and values are entity
     * registry paths. Map.copyOf makes the map immutable.
     */
    private static final Map<String, String> TYPES = types();

    private NpcCommands() {}

    /**
     * The story ids are suggested from a fixed list and the factions from NpcIdentity.FACTIONS.
     * Suggestions do not limit what may be typed, so executors must check the values themselves.
     * The reputation value is held to -100..100 by its argument type.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("lazarusnpcs")
                .then(Commands.m_82127_("story")
                        .then(Commands.m_82127_("signal").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(List.of("clinic","convoy","market","ranger","shelter"), builder))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(context -> NpcStories.start(EntityArgument.m_91474_(context, "player"), StringArgumentType.getString(context, "id")) ? 1 : 0))))
                        .then(Commands.m_82127_("note").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(List.of("clinic","convoy","market","ranger","shelter"), builder))
                                        .executes(context -> {ServerPlayer player = context.getSource().m_81375_(); ItemStack note = NpcStories.note(StringArgumentType.getString(context, "id"), false); if (note.m_41619_()) return 0; player.m_150109_().m_150079_(note); return 1;})))
                )
                .then(Commands.m_82127_("reputation")
                        .executes(context -> reputation(context.getSource()))
                        .then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("faction", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(NpcIdentity.FACTIONS, builder))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100))
                                                .executes(context -> {
                                                    // A faction that is not in NpcIdentity.FACTIONS gets
                                                    // an error and returns 0 before any reputation
                                                    // changes. For example, "Wardens" is refused if the
                                                    // array holds only a lowercase spelling, because
                                                    // contains compares strings exactly.
                                                    String faction = StringArgumentType.getString(context, "faction"); if (!Arrays.asList(NpcIdentity.FACTIONS).contains(faction)) {context.getSource().m_81352_(Component.m_237113_("Unknown faction: " + faction)); return 0;}
                                                    // Returning reputation's result echoes the updated
                                                    // summary after the set and yields 1.
                                                    NpcReputation.set(context.getSource().m_81375_(), faction, IntegerArgumentType.getInteger(context, "value")); return reputation(context.getSource()); })))))
                .then(Commands.m_82127_("task")
                        .executes(context -> {NpcTasks.status(context.getSource().m_81375_()); return 1;})
                        .then(Commands.m_82127_("abandon").executes(context -> {NpcTasks.abandon(context.getSource().m_81375_()); return 1;}))
                        .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2)).executes(context -> {NpcTasks.resetForTesting(context.getSource().m_81375_()); return 1;})))
                .then(Commands.m_82127_("contracts")
                        .executes(context -> {ServerPlayer player = context.getSource().m_81375_(); context.getSource().m_288197_(() -> Component.m_237113_(NpcContracts.playerSummary(player)), false); return 1;})
                        .then(Commands.m_82127_("release").executes(context -> {NpcContracts.releaseAll(context.getSource().m_81375_()); return 1;})))
                .then(Commands.m_82127_("debug").requires(source -> source.m_6761_(2))
                        .executes(context -> {NpcContracts.Store store=NpcContracts.store(context.getSource().m_81377_()); String report="Tracked hostile/hunter NPCs: "+HumanTactics.tracked()+", contracts: "+store.byNpc.size()+" (guards "+store.guards(null)+"/"+NpcContracts.GUARDS_PER_SERVER+")\n"+NpcPerf.report(); context.getSource().m_288197_(() -> Component.m_237113_(report), false); return 1;})
                        .then(Commands.m_82127_("reset").executes(context -> {NpcPerf.reset(); return 1;})))
                .then(Commands.m_82127_("services").executes(context -> {NpcServices.show(context.getSource().m_81375_()); return 1;}))
                .then(Commands.m_82127_("service")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(List.of("repair","stabilize","escort","scout"), builder))
                                .executes(context -> {NpcServices.use(context.getSource().m_81375_(), StringArgumentType.getString(context, "name")); return 1;})))
                .then(Commands.m_82127_("spawn").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(TYPES.keySet(), builder))
                                .executes(context -> spawn(context, defaultPosition(context.getSource())))
                                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                        .executes(context -> spawn(context, BlockPos.m_274446_(Vec3Argument.m_120844_(context, "pos"))))))));
    }

    /**
     * Shows one line for the player running the command, for example "NPC reputation | A: 10/100 |
     * B: -5/100", in the order of NpcIdentity.FACTIONS. The CommandSyntaxException from m_81375_
     * passes up to the dispatcher.
     */
    private static int reputation(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player=source.m_81375_(); StringBuilder summary=new StringBuilder("NPC reputation");
        for(String faction:NpcIdentity.FACTIONS) summary.append(" | ").append(NpcIdentity.label(faction)).append(": ").append(NpcReputation.get(player,faction)).append("/100");
        source.m_288197_(() -> Component.m_237113_(summary.toString()), false); return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> context, BlockPos pos) {
        CommandSourceStack source = context.getSource();
        // Locale.ROOT makes "SURVIVOR" match "survivor" whatever the default locale is, such as
        // one with a dotted capital I.
        String choice = StringArgumentType.getString(context, "type").toLowerCase(Locale.ROOT);
        String path = TYPES.get(choice);
        if (path == null) {
            source.m_81352_(Component.m_237113_("Unknown NPC type: " + choice + ". Use Tab to see the available types."));
            return 0;
        }
        // Every alias resolves inside the "apocalypsenow" namespace. For example, "medic" becomes
        // apocalypsenow:military_medic.
        ResourceLocation id = new ResourceLocation("apocalypsenow", path);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        // getValue may return the registry's default entry for an unknown id, so containsKey
        // confirms that the id itself is registered before spawning.
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            source.m_81352_(Component.m_237113_("NPC type is missing from Apocalypse Now: " + id));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        // The spawn can fail and return null; report that to the command source.
        Entity entity = type.m_262496_(level, pos, MobSpawnType.COMMAND);
        if (entity == null) {
            source.m_81352_(Component.m_237113_("Could not spawn " + id + " at " + pos.m_123344_()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Spawned " + id + " at " + pos.m_123344_()), true);
        return 1;
    }

    /**
     * A player source gets its block position offset by 3 along m_6350_(). Any other source uses
     * the position from m_81371_().
     */
    private static BlockPos defaultPosition(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) return player.m_20183_().m_5484_(player.m_6350_(), 3);
        return BlockPos.m_274446_(source.m_81371_());
    }

    /**
     * 27 aliases in all. Each explicit variant maps to itself, and a short name maps to one
     * variant: "survivor" to survivor_1, "military" to military_01, "medic" to military_medic,
     * "soldier" to soldiers, "looter" to looter_1.
     */
    private static Map<String, String> types() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("survivor", "survivor_1");
        // Adds survivor_1 through survivor_10. Keys differ from "survivor", so nothing is
        // overwritten.
        for (int i = 1; i <= 10; i++) result.put("survivor_" + i, "survivor_" + i);
        result.put("military", "military_01");
        result.put("military_01", "military_01");
        result.put("military_02", "military_02");
        result.put("medic", "military_medic");
        result.put("military_medic", "military_medic");
        result.put("soldier", "soldiers");
        result.put("soldiers", "soldiers");
        result.put("soldiers_02", "soldiers_02");
        result.put("looter", "looter_1");
        // Adds looter_1 through looter_5, each mapped to itself.
        for (int i = 1; i <= 5; i++) result.put("looter_" + i, "looter_" + i);
        result.put("hunter", "hunter");
        result.put("cannibal", "cannibal");
        // Map.copyOf gives no promise of iteration order, so Tab suggestions drawn from
        // TYPES.keySet() need not follow the insertion order above.
        return Map.copyOf(result);
    }
}
