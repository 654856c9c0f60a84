// Stand-in for Minecraft's TagKey (no registry serves Minecraft): the name of a tag of blocks or damage types.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
    public static <T> TagKey<T> of(String path) { return new TagKey<>(ResourceLocation.withDefaultNamespace(path)); }
}
