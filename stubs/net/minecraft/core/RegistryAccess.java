// Stand-in for Minecraft's RegistryAccess (no registry serves Minecraft): the server's registries (the built-in ones).
package net.minecraft.core;

public class RegistryAccess implements HolderLookup.Provider {
}
