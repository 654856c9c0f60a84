// Stand-in for Mojang's Brigadier DoubleArgumentType (no registry serves Brigadier).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min, max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        // The whole word goes to Double.parseDouble, so NaN passes both bounds; Brigadier reads
        // only digits, '.' and '-'.
        double value = reader.readDouble();
        if (value < min) throw new CommandSyntaxException("Double must not be less than " + min + ", found " + value);
        if (value > max) throw new CommandSyntaxException("Double must not be more than " + max + ", found " + value);
        return value;
    }
}
