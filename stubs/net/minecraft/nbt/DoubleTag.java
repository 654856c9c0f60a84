// Stand-in for Minecraft's DoubleTag (no registry serves Minecraft).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public String toString() { return String.valueOf(value); }
    public double getAsDouble() { return value; }
    public int getAsInt() { return (int) value; }
}
