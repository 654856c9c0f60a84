/*
 * Holds one block position of a grid together with its type, energy output and consumption, where
 * the constructor fills in per-type defaults and the setters can replace them. Turning a node
 * inactive makes both energy getters return 0 without losing the stored values.
 */
package de.tormetia.technology.power;

public class PowerNode {

    private final String world;
    private final int x, y, z;
    private final PowerNodeType type;
    private double energyOutput;
    private double energyConsumption;
    /**
     * Starts true, and while it is false the setters still store the raw values that the getters
     * hide.
     */
    private boolean active;

    public PowerNode(String world, int x, int y, int z, PowerNodeType type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.active = true;
        applyDefaults();
    }

    private void applyDefaults() {
        switch (type) {
            // Producers get only output and every other type only consumption, so a type missing
            // from this switch would keep both at 0.
            case GENERATOR -> { energyOutput = 100; energyConsumption = 0; }
            case SOLAR_PANEL -> { energyOutput = 25; energyConsumption = 0; }
            case CABLE -> { energyOutput = 0; energyConsumption = 0.5; }
            case CONSUMER -> { energyOutput = 0; energyConsumption = 10; }
            case FACTORY -> { energyOutput = 0; energyConsumption = 50; }
            case WATER_PUMP -> { energyOutput = 0; energyConsumption = 15; }
            case TRANSFORMER -> { energyOutput = 0; energyConsumption = 5; }
        }
    }

    // Getters and Setters
    public String getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public PowerNodeType getType() { return type; }
    public double getEnergyOutput() { return active ? energyOutput : 0; }
    public void setEnergyOutput(double energyOutput) { this.energyOutput = energyOutput; }
    public double getEnergyConsumption() { return active ? energyConsumption : 0; }
    public void setEnergyConsumption(double energyConsumption) { this.energyConsumption = energyConsumption; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
