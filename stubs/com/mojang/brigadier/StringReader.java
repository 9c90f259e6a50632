// Stand-in for Brigadier's StringReader: only what the commands and the SNBT reader use.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Moves the cursor as Brigadier's StringReader does, but each error is built from its own text
 * rather than from Brigadier's built-in exception types and messages.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }
    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Quoted text must begin with a quote");
        skip();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { setCursor(cursor - 1); throw error("Only a quote or a backslash may follow a backslash, not '" + c + "'"); }
                b.append(c); escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return b.toString();
            else b.append(c);
        }
        throw error("The quoted text is never closed");
    }
    private String number() {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) skip();
        return string.substring(start, cursor);
    }
    public int readInt() throws CommandSyntaxException {
        int start = cursor; String n = number();
        if (n.isEmpty()) throw error("A whole number is missing here");
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error("'" + n + "' is not a whole number"); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String n = number();
        if (n.isEmpty()) throw error("A number is missing here");
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw error("'" + n + "' is not a number"); }
    }
}
