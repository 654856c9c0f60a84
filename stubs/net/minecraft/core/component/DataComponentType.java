// Stand-in for Minecraft's DataComponentType (no registry serves Minecraft): a typed item component with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    final Function<T, Tag> write;
    final Function<Tag, T> read;

    DataComponentType(String name, Function<T, Tag> write, Function<Tag, T> read) {
        this.name = name;
        this.write = write;
        this.read = read;
    }

    public String name() { return name; }

    @SuppressWarnings("unchecked")
    public Tag save(Object value) { return write.apply((T) value); }
    public T load(Tag tag) { return read.apply(tag); }
}
