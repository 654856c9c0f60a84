/*
 * Adds up a city's power nodes into two totals that are rebuilt on each tick. Supply checks,
 * surplus and load percentage are read from those totals. Callers add or remove nodes, call tick,
 * then query, so the getters show the last tick and not the current node list. Water flow and the
 * tariff rate are only stored and returned here.
 */
package de.tormetia.technology.power;

import de.tormetia.TormeTia;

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
    /**
     * When false, tick returns early and the totals keep their last computed values.
     */
    private boolean active;

    public PowerGrid(int cityId, TormeTia plugin) {
        this.cityId = cityId;
        this.plugin = plugin;
        this.tariffRate = 0.10;
        this.active = true;
    }

    public void addNode(PowerNode node) {
        nodes.add(node);
    }

    public void removeNode(PowerNode node) {
        nodes.remove(node);
    }

    public void tick() {
        if (!active) return;

        // Both totals are reset before summing so they count only the current nodes; a node of any
        // other type adds to neither.
        totalProduction = 0;
        totalConsumption = 0;

        for (PowerNode node : nodes) {
            if (node.getType() == PowerNodeType.GENERATOR
                    || node.getType() == PowerNodeType.SOLAR_PANEL) {
                totalProduction += node.getEnergyOutput();
            } else if (node.getType() == PowerNodeType.CONSUMER
                    || node.getType() == PowerNodeType.FACTORY) {
                totalConsumption += node.getEnergyConsumption();
            }
        }
    }

    public boolean hasSufficientPower() {
        return totalProduction >= totalConsumption;
    }

    public double getSurplusPower() {
        return totalProduction - totalConsumption;
    }

    public double getLoadPercentage() {
        // Zero production reports 100 even when nothing is consumed. Otherwise production 200 and
        // consumption 150 give 75, and consumption above production gives more than 100.
        if (totalProduction <= 0) return 100.0;
        return (totalConsumption / totalProduction) * 100.0;
    }

    public int getCityId() {
        return cityId;
    }

    public List<PowerNode> getNodes() {
        // Returns the live list, so changes made through it skip addNode and removeNode but still
        // count on the next tick.
        return nodes;
    }

    public double getTotalProduction() {
        return totalProduction;
    }

    public double getTotalConsumption() {
        return totalConsumption;
    }

    public double getWaterFlow() {
        return waterFlow;
    }

    public void setWaterFlow(double waterFlow) {
        this.waterFlow = waterFlow;
    }

    public double getTariffRate() {
        return tariffRate;
    }

    public void setTariffRate(double tariffRate) {
        this.tariffRate = tariffRate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
