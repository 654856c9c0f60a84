// Stand-in for Minecraft's player Abilities (no registry serves Minecraft).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
