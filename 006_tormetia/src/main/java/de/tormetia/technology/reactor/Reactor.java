/*
 * Simulates a city reactor whose tick moves heat, fuel and core stability forward depending on
 * whether it is running or scrammed. startup switches it on at half output, and setOutputLevel and
 * setCoolantFlow tune the heat balance. Each running tick uses fuel, heats or cools the core, and
 * scrams it when heat reaches the maximum or stability runs out. A scram blocks startup until
 * resetScram finds the core cool and stable enough. applyPersistedState restores every field at
 * once and clamps none of them.
 */
package de.tormetia.technology.reactor;

public class Reactor {

    private final int cityId;
    private double heat;
    private double maxHeat;
    private double coreStability;
    private double energyOutput;
    private double maxEnergyOutput;
    private boolean active;
    private boolean scrammed;
    private int fuelLevel;
    private int maxFuel;
    private double coolantFlow;

    public Reactor(int cityId) {
        this.cityId = cityId;
        this.heat = 0.0;
        this.maxHeat = 1000.0;
        this.coreStability = 100.0;
        this.energyOutput = 0.0;
        this.maxEnergyOutput = 500.0;
        this.active = false;
        this.scrammed = false;
        this.fuelLevel = 100;
        this.maxFuel = 100;
        this.coolantFlow = 50.0;
    }

    public void tick() {
        // An idle or scrammed reactor only sheds heat and uses no fuel.
        if (!active || scrammed) {
            coolDown();
            return;
        }

        // Checked before fuel is used, so a reactor with 1 fuel still runs one more tick and is
        // shut down on the next one.
        if (fuelLevel <= 0) {
            shutdown();
            return;
        }

        // Consume one unit of fuel per tick
        fuelLevel = Math.max(0, fuelLevel - 1);

        // Heat generation based on output
        double heatGeneration = (energyOutput / maxEnergyOutput) * 20.0;

        // Coolant reduces heat
        double cooling = coolantFlow * 0.3;

        // With the defaults, half output makes 10 heat against 15 cooling, so heat stays at 0.
        // Full output makes 20 against 15, so heat rises by 5 per tick.
        heat = Math.max(0, heat + heatGeneration - cooling);

        // Overheating damages core stability
        if (heat > maxHeat * 0.8) {
            // Applies only above 80 percent of max heat; at 900 of 1000, stability drops by 1.8
            // per tick.
            coreStability -= (heat / maxHeat) * 2.0;
        }

        // SCRAM if critical
        if (heat >= maxHeat || coreStability <= 0) {
            // The rest of this tick still runs after a scram.
            scram();
        }

        // Stability slowly recovers during normal operation
        if (coreStability < 50.0) {
            // Adds 0.1 only while stability is below 50, and caps it at 100.
            coreStability = Math.min(100.0, coreStability + 0.1);
        }
    }

    public void startup() {
        // A scrammed or empty reactor cannot start, and output is reset to half the maximum
        // whatever setOutputLevel set before.
        if (scrammed || fuelLevel <= 0) return;
        active = true;
        energyOutput = maxEnergyOutput * 0.5;
    }

    public void shutdown() {
        active = false;
        energyOutput = 0.0;
    }

    public void scram() {
        scrammed = true;
        active = false;
        energyOutput = 0.0;
    }

    public void resetScram() {
        // Can only reset if heat is below 30% and stability above 50
        if (heat < maxHeat * 0.3 && coreStability > 50.0) {
            scrammed = false;
        }
    }

    private void coolDown() {
        // The default coolant flow of 50 removes 25 heat per tick here.
        heat = Math.max(0, heat - (coolantFlow * 0.5));
        if (!active) {
            coreStability = Math.min(100.0, coreStability + 0.5);
        }
    }

    public void setOutputLevel(double percentage) {
        // Clamped to 0..100, so with the default maximum, 150 gives 500 and -5 gives 0.
        percentage = Math.max(0, Math.min(100, percentage));
        energyOutput = maxEnergyOutput * (percentage / 100.0);
    }

    public void refuel() {
        this.fuelLevel = maxFuel;
    }

    public int getCityId() {
        return cityId;
    }

    public double getHeat() {
        return heat;
    }

    public double getMaxHeat() {
        return maxHeat;
    }

    public double getHeatPercentage() {
        return (heat / maxHeat) * 100.0;
    }

    public double getCoreStability() {
        return coreStability;
    }

    public double getEnergyOutput() {
        // Reports zero while inactive even though the set level is kept; getStoredEnergyOutput
        // returns that stored level.
        return active ? energyOutput : 0.0;
    }

    public double getStoredEnergyOutput() {
        return energyOutput;
    }

    public double getMaxEnergyOutput() {
        return maxEnergyOutput;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isScrammed() {
        return scrammed;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public int getMaxFuel() {
        return maxFuel;
    }

    public double getCoolantFlow() {
        return coolantFlow;
    }

    public void setCoolantFlow(double coolantFlow) {
        this.coolantFlow = Math.max(0, coolantFlow);
    }

    public void applyPersistedState(double heat, double maxHeat, double coreStability,
            double energyOutput, double maxEnergyOutput,
            boolean active, boolean scrammed,
            int fuelLevel, int maxFuel, double coolantFlow) {
        this.heat = heat;
        this.maxHeat = maxHeat;
        this.coreStability = coreStability;
        this.energyOutput = energyOutput;
        this.maxEnergyOutput = maxEnergyOutput;
        this.active = active;
        this.scrammed = scrammed;
        this.fuelLevel = fuelLevel;
        this.maxFuel = maxFuel;
        this.coolantFlow = coolantFlow;
    }
}
