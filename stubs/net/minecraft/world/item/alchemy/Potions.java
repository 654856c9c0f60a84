// Stand-in for Minecraft's Potions (no registry serves Minecraft): the potion kinds TormeTia tells apart.
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    private static final Map<String, Holder<Potion>> BY_ID = new LinkedHashMap<>();
    private static final ResourceKey<Registry<Potion>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("potion"));

    /**
     * Only water is registered here, while Minecraft registers every potion.
     */
    public static final Holder<Potion> WATER = register("water");

    private Potions() {}

    private static Holder<Potion> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Holder<Potion> holder = new Holder.Reference<>(ResourceKey.create(REGISTRY, id), new Potion());
        BY_ID.put(id.toString(), holder);
        return holder;
    }

    /** The potion registered under this id, or null. */
    public static Holder<Potion> byId(String id) { return BY_ID.get(id); }
}
