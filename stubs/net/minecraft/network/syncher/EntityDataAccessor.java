// Stand-in for Minecraft's EntityDataAccessor (no registry serves Minecraft): the id of a synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
