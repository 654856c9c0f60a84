// Stand-in for Minecraft's SoundSource (no registry serves Minecraft).
package net.minecraft.sounds;

public enum SoundSource { BLOCKS, PLAYERS }
