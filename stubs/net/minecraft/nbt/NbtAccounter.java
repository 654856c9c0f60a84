// Stand-in for Minecraft's NbtAccounter (no registry serves Minecraft): the read quota (here unlimited).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
