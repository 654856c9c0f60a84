// Stand-in for Minecraft's ParticleOptions (no registry serves Minecraft).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
