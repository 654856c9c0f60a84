// Stand-in for Minecraft's SimpleParticleType (no registry serves Minecraft).
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
