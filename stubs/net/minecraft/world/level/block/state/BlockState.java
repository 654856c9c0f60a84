// Stand-in for Minecraft's BlockState (no registry serves Minecraft): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.hasTag(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.isSolid(); }
    public FluidState getFluidState() { return block == Blocks.WATER ? FluidState.WATER : FluidState.EMPTY; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property.getName() + " of " + block);
        return (T) values.get(property);
    }

    /**
     * Minecraft throws for a property the block lacks and returns a shared cached state; this
     * accepts any property and builds a new state each call, so compare states with equals.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString());
        if (!values.isEmpty()) {
            sb.append('[');
            values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase())
                    .sorted().forEach(s -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(s));
            sb.append(']');
        }
        return sb.toString();
    }
}
