// Stand-in for Minecraft's ResolvableProfile (no registry serves Minecraft): the skin owner of a player head.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/**
 * Only the game profile is kept here, while Minecraft's record also holds an optional name, id and
 * properties.
 */
public record ResolvableProfile(GameProfile gameProfile) {
}
