// Stand-in for Minecraft's ObjectiveCriteria (no registry serves Minecraft).
package net.minecraft.world.scores.criteria;

public final class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria();

    private ObjectiveCriteria() {}

    /**
     * Only INTEGER here; Minecraft also has HEARTS.
     */
    public enum RenderType { INTEGER }
}
