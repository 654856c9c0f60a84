// Stand-in for Mojang's Brigadier StringReader (no registry serves Brigadier): reads a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /**
     * Takes all up to a space; Brigadier stops at any character but letters, digits and _ - . +.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A word, or a "quoted string" with spaces. */
    public String readString() throws CommandSyntaxException {
        // Double quotes only, no escapes; Brigadier also takes single quotes and backslash
        // escapes.
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        int start = cursor;
        while (canRead() && peek() != '"') cursor++;
        if (!canRead()) throw new CommandSyntaxException("Unclosed quoted string");
        String s = string.substring(start, cursor);
        skip();
        return s;
    }

    public int readInt() throws CommandSyntaxException {
        String s = readUnquotedString();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + s + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String s = readUnquotedString();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid double '" + s + "'");
        }
    }
}
