// Stand-in for Minecraft's EnumProperty (no registry serves Minecraft).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    /**
     * The enum class is ignored here, while Minecraft's property keeps it and its allowed values.
     */
    public EnumProperty(String name, Class<T> type) { super(name); }
}
