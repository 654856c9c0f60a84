// Stand-in for Minecraft's Attribute (no registry serves Minecraft).
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue) {
}
