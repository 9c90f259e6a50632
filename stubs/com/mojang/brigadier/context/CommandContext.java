// Stand-in for Brigadier's CommandContext: only what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source; this.arguments = arguments;
    }
    public S getSource() { return source; }
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("The command has no argument called '" + name + "'");
        if (!type.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' holds a " + value.getClass().getSimpleName() + ", which is not a " + type.getSimpleName());
        return type.cast(value);
    }
}
