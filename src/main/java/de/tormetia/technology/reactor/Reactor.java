/*
 * Simulates one city's reactor tick by tick. While running, each tick burns fuel, adds heat in
 * proportion to the output level, removes heat through coolant, and wears down core stability when
 * hot. startup, shutdown, scram and resetScram move it between running, stopped and
 * emergency-stopped states, and a scram blocks startup until resetScram succeeds. Limits come from
 * the constructor defaults, then from applyConfig. applyPersistedState restores saved values but
 * not coolant efficiency or fuel rate, and calling applyConfig afterwards overwrites the restored
 * maxHeat and maxEnergyOutput.
 */
package de.tormetia.technology.reactor;

import de.tormetia.config.ConfigManager;

/**
 * Represents a nuclear reactor that can power cities.
 */
public class Reactor {
    
    private final int cityId;
    
    // Reaktor-Zustand
    private double heat;
    private double maxHeat;
    private double coreStability; // 0-100%
    private double energyOutput;
    private double maxEnergyOutput;
    private boolean active;
    private boolean scrammed; // Notabschaltung
    
    // Brennstoff
    private int fuelLevel;
    private int maxFuel;
    
    // Kühlmittel
    private double coolantFlow;
    private double coolantEfficiency;

    /**
     * Fuel units used per running tick; applyConfig keeps this at least 1.
     */
    private int fuelConsumptionRate;
    
    public Reactor(int cityId) {
        this.cityId = cityId;
        this.heat = 0;
        this.maxHeat = 1000;
        this.coreStability = 100;
        this.energyOutput = 0;
        this.maxEnergyOutput = 500;
        this.active = false;
        this.scrammed = false;
        this.fuelLevel = 100;
        this.maxFuel = 100;
        this.coolantFlow = 50;
        this.coolantEfficiency = 0.3;
        this.fuelConsumptionRate = 1;
    }

    public void applyConfig(ConfigManager config) {
        this.maxHeat = config.getReactorMaxHeat();
        this.maxEnergyOutput = config.getReactorMaxEnergyOutput();
        this.coolantEfficiency = config.getCoolantEfficiency();
        this.fuelConsumptionRate = Math.max(1, config.getFuelConsumptionRate());
    }

    /**
     * Ticks the reactor
     */
    public void tick() {
        // Stopped or scrammed reactors only lose heat.
        if (!active || scrammed) {
            coolDown();
            return;
        }
        
        // Brennstoff verbrauchen
        if (fuelLevel <= 0) {
            // This check runs before consumption, so fuel that reaches zero on one tick triggers
            // the shutdown on the following tick.
            shutdown();
            return;
        }
        fuelLevel = Math.max(0, fuelLevel - fuelConsumptionRate);
        
        // Wärme generieren basierend auf Output
        double heatGeneration = energyOutput / maxEnergyOutput * 20;
        
        // Kühlung reduzieren Wärme
        double cooling = coolantFlow * coolantEfficiency;
        
        // Heat gain is the output share times 20. At the 50% startup level that is 10 per tick,
        // while default cooling is 50 * 0.3 = 15, so heat stays at 0. At full output the net
        // change is +5 per tick.
        heat = Math.max(0, heat + heatGeneration - cooling);
        
        // Core-Stabilität sinkt bei hoher Hitze
        if (heat > maxHeat * 0.8) {
            // Above 80% of maxHeat, stability drops by twice the heat ratio; for example, heat 900
            // of 1000 costs 1.8 per tick.
            coreStability -= (heat / maxHeat) * 2;
        }
        
        // Überhitzung = Meltdown-Risiko
        if (heat >= maxHeat || coreStability <= 0) {
            // Stability is not clamped here, so it can sit below zero on the tick that triggers
            // the scram.
            scram();
        }
        
        // Stabilität regeneriert langsam unter 50%
        if (coreStability < 50) {
            // Runs after the scram check, so the 0.1 recovery applies while running and also on
            // the tick of a scram.
            coreStability = Math.min(100, coreStability + 0.1);
        }
    }
    
    /**
     * Starts the reactor
     */
    public void startup() {
        // Refused while scrammed or out of fuel. Any output level set before startup is replaced
        // by 50%.
        if (scrammed || fuelLevel <= 0) return;
        
        active = true;
        energyOutput = maxEnergyOutput * 0.5; // Start at 50%
    }
    
    /**
     * Shuts down the reactor normally
     */
    public void shutdown() {
        active = false;
        energyOutput = 0;
    }
    
    /**
     * Emergency shutdown (notabschaltung)
     */
    public void scram() {
        scrammed = true;
        active = false;
        energyOutput = 0;
    }
    
    /**
     * Reset SCRAM (nach Abkühlung)
     */
    public void resetScram() {
        // Only clears the scram flag; with maxHeat 1000, heat must be under 300 and stability
        // above 50. The reactor stays stopped until startup is called.
        if (heat < maxHeat * 0.3 && coreStability > 50) {
            scrammed = false;
        }
    }
    
    /**
     * Kühlt den Reaktor ab
     */
    private void coolDown() {
        // With the default flow of 50, this removes 25 heat per tick.
        heat = Math.max(0, heat - coolantFlow * 0.5);
        
        // Stability recovers by 0.5 per tick only while not active.
        if (!active) {
            coreStability = Math.min(100, coreStability + 0.5);
        }
    }
    
    /**
     * Setzt die Ausgangsleistung in Prozent (0-100)
     */
    public void setOutputLevel(double percentage) {
        // Clamped to 0..100, so 150 gives full output. The value is stored even while stopped, but
        // getEnergyOutput reports 0 until the reactor is active.
        percentage = Math.max(0, Math.min(100, percentage));
        energyOutput = maxEnergyOutput * (percentage / 100.0);
    }
    
    /**
     * Nachfüllen von Brennstoff
     */
    public void refuel() {
        // Does not clear a scram or restart the reactor.
        fuelLevel = maxFuel;
    }

    // ===== Getters =====
    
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
        // Reports 0 while inactive, whereas getStoredEnergyOutput returns the set level regardless
        // of state.
        return active ? energyOutput : 0;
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

    /**
     * Writes the values as given, without clamping or checks, and leaves cityId, coolant
     * efficiency and fuel rate unchanged.
     */
    public void applyPersistedState(double heat, double maxHeat, double coreStability,
                                    double energyOutput, double maxEnergyOutput,
                                    boolean active, boolean scrammed, int fuelLevel,
                                    int maxFuel, double coolantFlow) {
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
