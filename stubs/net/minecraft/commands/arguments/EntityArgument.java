// Stand-in for Minecraft's EntityArgument (the single-player kind): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed selector: @s, @p, @r, or a player name. */
    public record Selector(String text) {
        ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (text.startsWith("@") && !source.m_6761_(2)) throw new CommandSyntaxException("Selectors need operator rights");
            List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
            ServerPlayer found = switch (text) {
                case "@s" -> source.m_81373_() instanceof ServerPlayer player ? player : null;
                case "@p" -> players.stream().filter(p -> p.m_9236_() == source.m_81372_())
                        .min(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_()))).orElse(null);
                case "@r" -> players.isEmpty() ? null : players.get(source.m_81372_().f_46441_.m_188503_(players.size()));
                default -> players.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(text)).findFirst().orElse(null);
            };
            if (found == null) throw new CommandSyntaxException("No player matches that");
            return found;
        }
    }

    private EntityArgument() {}
    public static EntityArgument m_91466_() { return new EntityArgument(); }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Bracketed selector options such as [limit=1] are not read, so @a[limit=1] is refused,
        // where Minecraft accepts it as a single-player selector.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind == 'a' || kind == 'e') { reader.setCursor(start); throw reader.error("That selector can match several players; one is needed here"); }
            if (kind != 's' && kind != 'p' && kind != 'r') { reader.setCursor(start); throw reader.error("'@" + kind + "' is not a selector here; use @s, @p or @r"); }
            return new Selector("@" + kind);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        // Longer text is refused here; Minecraft instead tries to read it as an entity UUID.
        if (name.isEmpty() || name.length() > 16) { reader.setCursor(start); throw reader.error("A player name of 1 to 16 characters is needed here"); }
        return new Selector(name);
    }
}
