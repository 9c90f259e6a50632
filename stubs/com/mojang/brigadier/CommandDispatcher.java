// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs input, suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses and runs input along Brigadier's lines, keeping the parse that got furthest. It follows
 * no redirects or forks, and its errors carry its own texts rather than Brigadier's built-in
 * unknown-command and unknown-argument exceptions.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    /** How far one parse got: the node reached, its arguments, where it stopped and why. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int cursor, List<CommandSyntaxException> errors) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw new CommandSyntaxException(parse.node == root ? "No command matches this, or it is not finished" : "This part does not fit the command here", input, parse.cursor);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) throw new CommandSyntaxException("No command matches this, or it is not finished", input, parse.cursor);
        return command.run(new CommandContext<>(source, parse.args));
    }

    /** Suggestions for the argument being typed (after the last space) from the providers of the node the text before it reaches. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Only custom providers are asked for suggestions. Unlike Brigadier, a literal child never
        // suggests its own name, and an argument without a provider suggests nothing instead of
        // falling back to its argument type. Brigadier's method also takes parse results, not raw
        // text and a source.
        int start = input.lastIndexOf(' ') + 1;
        Parse<S> parse = parse(root, new StringReader(input.substring(0, Math.max(start - 1, 0))), source, new LinkedHashMap<>());
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(start));
        if (parse.cursor < start - 1) return builder.buildFuture();
        for (CommandNode<S> child : parse.node.getChildren()) {
            SuggestionProvider<S> provider = child.getCustomSuggestions();
            if (provider != null && child.canUse(source)) provider.getSuggestions(new CommandContext<>(source, parse.args), builder);
        }
        return builder.buildFuture();
    }

    private Parse<S> parse(CommandNode<S> node, StringReader original, S source, Map<String, Object> args) {
        int start = original.getCursor();
        List<CommandNode<S>> candidates = relevant(node, original);
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(start);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (!child.isLiteral()) childArgs.put(child.getName(), value);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("A space must follow each argument");
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parse(child, reader, source, childArgs);
            } else result = new Parse<>(child, childArgs, reader.getCursor(), List.of());
            if (best == null || better(result, best, original.getString().length())) best = result;
        }
        return best != null ? best : new Parse<>(node, args, start, errors);
    }

    /** As Brigadier: a literal matching the next word is the only candidate, otherwise every argument. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        int space = reader.getString().indexOf(' ', reader.getCursor());
        String word = reader.getString().substring(reader.getCursor(), space < 0 ? reader.getString().length() : space);
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> out = new ArrayList<>();
        if (literal != null && literal.isLiteral()) { out.add(literal); return out; }
        for (CommandNode<S> child : node.getChildren()) if (!child.isLiteral()) out.add(child);
        return out;
    }

    private boolean better(Parse<S> a, Parse<S> b, int length) {
        boolean aDone = a.cursor >= length && a.errors.isEmpty(), bDone = b.cursor >= length && b.errors.isEmpty();
        if (aDone != bDone) return aDone;
        return a.cursor > b.cursor;
    }
}
