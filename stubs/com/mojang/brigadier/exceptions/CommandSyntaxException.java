// Stand-in for Mojang's Brigadier CommandSyntaxException (no registry serves Brigadier).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * No stack trace, unlike Brigadier's default.
     */
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
