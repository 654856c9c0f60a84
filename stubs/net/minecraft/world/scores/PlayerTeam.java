// Stand-in for Minecraft's PlayerTeam (no registry serves Minecraft): a team with a name prefix.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private Component prefix = Component.empty();
    final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) { this.name = name; }

    public String getName() { return name; }
    public Component getPlayerPrefix() { return prefix; }
    public void setPlayerPrefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
}
