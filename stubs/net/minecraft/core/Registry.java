// Stand-in for Minecraft's Registry (no registry serves Minecraft): ids to values, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Duplicate ids overwrite silently here; Minecraft's registries reject them and can be frozen.
 */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void add(ResourceLocation id, Object value) {
        byId.put(id, (T) value);
        byValue.put((T) value, id);
    }

    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public T get(ResourceLocation id) { return byId.get(id); }
}
