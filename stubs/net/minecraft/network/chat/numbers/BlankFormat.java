// Stand-in for Minecraft's BlankFormat (no registry serves Minecraft): a score shown without its number.
package net.minecraft.network.chat.numbers;

public final class BlankFormat {
    public static final BlankFormat INSTANCE = new BlankFormat();

    private BlankFormat() {}
}
