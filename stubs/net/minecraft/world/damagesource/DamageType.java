// Stand-in for Minecraft's DamageType (no registry serves Minecraft).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
