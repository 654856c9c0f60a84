// Stand-in for Minecraft's Objective (no registry serves Minecraft): a named scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final String name;
    private Component displayName;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, BlankFormat numberFormat) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    public void setDisplayName(Component displayName) { this.displayName = displayName; }
}
