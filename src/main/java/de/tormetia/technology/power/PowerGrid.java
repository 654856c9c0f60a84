/*
 * Sums one city's node production and consumption on each tick, adds the reactor output handed in,
 * scales consumption by the city's department bonus, works out water flow from the pumps and
 * charges the city treasury a tariff. The totals and water flow stay until the next active tick
 * and feed hasSufficientPower, getSurplusPower and getLoadPercentage. A grid whose city cannot pay
 * the tariff turns itself inactive, and its tick then does nothing until setActive(true).
 */
package de.tormetia.technology.power;

import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.city.department.DepartmentBonus;

import java.util.ArrayList;
import java.util.List;

public class PowerGrid {

    private final int cityId;
    private final TormeTia plugin;
    private final List<PowerNode> nodes = new ArrayList<>();
    private double totalProduction;
    private double totalConsumption;
    private double waterFlow;
    private double tariffRate;
    private boolean active;

    public PowerGrid(int cityId, TormeTia plugin) {
        this.cityId = cityId;
        this.plugin = plugin;
        this.tariffRate = plugin.getConfigManager().getDefaultTariff();
        this.active = true;
    }

    public void addNode(PowerNode node) {
        nodes.add(node);
    }

    public void removeNode(PowerNode node) {
        nodes.remove(node);
    }

    public void tick(double reactorProduction) {
        // An inactive grid returns before resetting, so the totals and water flow of its last
        // active tick stay visible.
        if (!active) return;

        totalProduction = 0;
        totalConsumption = 0;
        waterFlow = 0;

        int waterPumps = 0;

        for (PowerNode node : nodes) {
            switch (node.getType()) {
                case GENERATOR, SOLAR_PANEL -> totalProduction += node.getEnergyOutput();
                // Inactive nodes add 0 through their getters; a generator (100), a factory (50)
                // and a water pump (15) give production 100 and consumption 65.
                case CONSUMER, FACTORY, TRANSFORMER, CABLE -> totalConsumption += node.getEnergyConsumption();
                case WATER_PUMP -> {
                    totalConsumption += node.getEnergyConsumption();
                    waterPumps++;
                }
            }
        }
        if (reactorProduction > 0) {
            totalProduction += reactorProduction;
        }

        City city = plugin.getCityManager().getCity(cityId);
        // Applied after the node sum and before the water and tariff steps, so both use the scaled
        // consumption.
        totalConsumption *= DepartmentBonus.powerConsumptionMultiplier(city);

        if (waterPumps > 0 && hasSufficientPower()) {
            // Each pump adds 5.0 flow, but only when production covers the scaled consumption;
            // otherwise the flow stays 0.
            waterFlow = waterPumps * 5.0;
        }

        applyTariffCost(city);
    }

    /** Charges the city treasury for the current consumption at the tariff rate. */
    private void applyTariffCost(City city) {
        if (city == null || totalConsumption <= 0) return;
        // Consumption 65 at tariff 1.0 costs 1.3 per tick.
        double cost = totalConsumption * tariffRate * 0.02;
        if (cost <= 0) return;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            plugin.getCityManager().saveCity(city);
        } else {
            // Nothing is charged on this tick when the treasury is short.
            active = false; // deactivate when unable to pay tariff
        }
    }

    public boolean hasSufficientPower() {
        return totalProduction >= totalConsumption;
    }

    public double getSurplusPower() {
        return totalProduction - totalConsumption;
    }

    public double getLoadPercentage() {
        // With no production the load reads 100 whatever the consumption; otherwise a consumption
        // of 65 against a production of 100 gives 65.0.
        if (totalProduction <= 0) return 100.0;
        return (totalConsumption / totalProduction) * 100.0;
    }

    // Getters and Setters
    public int getCityId() { return cityId; }
    public List<PowerNode> getNodes() { return nodes; }
    public double getTotalProduction() { return totalProduction; }
    public double getTotalConsumption() { return totalConsumption; }
    public double getWaterFlow() { return waterFlow; }
    /**
     * An active tick resets the water flow, so a value set here lasts only until then.
     */
    public void setWaterFlow(double waterFlow) { this.waterFlow = waterFlow; }
    public double getTariffRate() { return tariffRate; }
    public void setTariffRate(double tariffRate) { this.tariffRate = tariffRate; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
