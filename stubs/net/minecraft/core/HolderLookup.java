// Stand-in for Minecraft's HolderLookup (no registry serves Minecraft): what item (de)serialisation looks ids up in.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
