// Stand-in for Minecraft's IntegerProperty (no registry serves Minecraft).
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    /**
     * No range is kept here, unlike Minecraft's property, which has a minimum and a maximum.
     */
    public IntegerProperty(String name) { super(name); }
}
