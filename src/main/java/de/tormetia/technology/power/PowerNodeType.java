/*
 * Lists the kinds of grid node, each with a display name and a description. The constant names are
 * stored in the power_grid table and read back with valueOf, so renaming one leaves stored rows
 * that use the old name unreadable.
 */
package de.tormetia.technology.power;

public enum PowerNodeType {
    GENERATOR("Generator", "Produces electrical energy"),
    SOLAR_PANEL("Solar Panel", "Produces energy from sunlight"),
    CABLE("Cable", "Transfers energy between nodes"),
    CONSUMER("Consumer", "Uses electrical energy"),
    FACTORY("Factory", "Industrial consumer with high energy needs"),
    WATER_PUMP("Water Pump", "Pumps water through the city"),
    TRANSFORMER("Transformer", "Converts energy between voltage levels");

    private final String displayName;
    private final String description;

    PowerNodeType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
}
