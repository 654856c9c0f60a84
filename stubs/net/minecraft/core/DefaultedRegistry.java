// Stand-in for Minecraft's DefaultedRegistry (no registry serves Minecraft): unknown ids give the default (air).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultId;

    public DefaultedRegistry(String defaultId) { this.defaultId = ResourceLocation.withDefaultNamespace(defaultId); }

    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value != null ? value : super.get(defaultId);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultId;
    }
}
