// Stand-in for Minecraft's Objective (no registry serves Minecraft): a named scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    /**
     * Every argument is dropped here, unlike Minecraft's objective, which keeps its name, criteria
     * and display name.
     */
    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, BlankFormat numberFormat) {
    }
}
