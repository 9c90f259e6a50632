// Stand-in for Brigadier's CommandSyntaxException: only what the mod and the commands use.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, true, false);
        this.message = message; this.input = input; this.cursor = cursor;
    }
    public String getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
    /** The whole input with a bar where reading stopped, e.g. "spawn survivor 2 64|". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return input.substring(0, at) + "|" + input.substring(at);
    }
    /**
     * Brigadier instead appends the position and at most ten preceding characters followed by
     * <--[HERE].
     */
    @Override public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " (stopped at the bar: " + context + ")";
    }
}
