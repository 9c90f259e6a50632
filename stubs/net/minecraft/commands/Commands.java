// Stand-in for Minecraft's Commands: the dispatcher, its builders, and running a typed command.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** Vanilla's /summon <entity> [x y z], so the console can bring in any registered entity (e.g. apocalypsenow:walker_1). */
    public Commands() {
        // Only /summon is registered, unlike Minecraft, which registers every vanilla command
        // here. Its entity and position come from one greedy string rather than resource and
        // position arguments, so there are no suggestions, no NBT and no relative ~ coordinates.
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2)).then(m_82129_("args", StringArgumentType.greedyString())
                .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "args").split(" ")))));
    }

    private static int summon(CommandSourceStack source, String[] args) {
        ResourceLocation id = ResourceLocation.m_135820_(args[0]);
        Vec3 at = args.length >= 4 ? new Vec3(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])) : source.m_81371_();
        Entity entity = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(id).m_262496_(source.m_81372_(), BlockPos.m_274446_(at), MobSpawnType.COMMAND);
        if (entity == null) { source.m_81352_(Component.m_237113_("No entity could be made from that")); return 0; }
        source.m_288197_(() -> Component.m_237113_("Added " + id + " to the world"), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** Runs a command typed with or without its slash; a failure is told to the source with the typed line marked where it stopped. Returns the result count. */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            if (e.getContext() != null) source.m_81352_(Component.m_237113_("/" + e.getContext()));
        } catch (RuntimeException e) {
            LOGGER.error("/{} threw", input, e);
            source.m_81352_(Component.m_237113_("The command broke off with an internal error"));
        }
        return 0;
    }
}
