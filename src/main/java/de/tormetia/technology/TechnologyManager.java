/*
 * Keeps each city's power grid and reactor in memory, loads both from the power_grid and reactors
 * tables on construction, and then runs a repeating timer that ticks every grid and every reactor.
 * Grids and reactors sit in two maps keyed by city id, and a tick pairs each grid with the reactor
 * under the same key, passing that reactor's output into the grid. Node changes are written to the
 * database at once, while reactors are written on create and on saveReactor or saveAll. reload
 * empties both maps and loads again, and the whole-map getters hand out the live maps.
 */
package de.tormetia.technology;

import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.technology.power.PowerGrid;
import de.tormetia.technology.power.PowerNode;
import de.tormetia.technology.power.PowerNodeType;
import de.tormetia.technology.reactor.Reactor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TechnologyManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    /**
     * Keyed by city id, so each map holds at most one grid or one reactor per city, and tick pairs
     * them by that key.
     */
    private final Map<Integer, PowerGrid> powerGrids = new HashMap<>();
    private final Map<Integer, Reactor> reactors = new HashMap<>();

    public TechnologyManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        // Loading comes before the timer starts, so the first tick already sees the stored grids
        // and reactors.
        loadAll();
        startTickTask();
    }

    private void loadAll() {
        // Grids and reactors load in separate try blocks, so an SQLException while reading one
        // table is logged and the other table is still read.
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult gridQuery = db.executeQuery(conn, "SELECT * FROM power_grid");
             ResultSet gridRs = gridQuery.get()) {
            while (gridRs.next()) {
                int cityId = gridRs.getInt("city_id");
                City city = plugin.getCityManager().getCity(cityId);
                // Rows whose city the city manager does not know are skipped, and no grid is
                // created for them.
                if (city == null) continue;
                PowerGrid grid = powerGrids.computeIfAbsent(cityId, id -> new PowerGrid(id, plugin));
                // block_type must hold the exact name of a PowerNodeType constant, as persistNode
                // writes it.
                PowerNodeType type = PowerNodeType.valueOf(gridRs.getString("block_type"));
                // The world is not a column, so each node takes its city's world; the constructor
                // sets type defaults, which the stored output and consumption then replace.
                PowerNode node = new PowerNode(city.getWorld(), gridRs.getInt("block_x"), gridRs.getInt("block_y"), gridRs.getInt("block_z"), type);
                node.setEnergyOutput(gridRs.getDouble("energy_output"));
                node.setEnergyConsumption(gridRs.getDouble("energy_consumption"));
                grid.addNode(node);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load power grid: " + e.getMessage());
        }

        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult reactorQuery = db.executeQuery(conn, "SELECT * FROM reactors");
             ResultSet rs = reactorQuery.get()) {
            while (rs.next()) {
                int cityId = rs.getInt("city_id");
                Reactor reactor = new Reactor(cityId);
                // The stored row is applied after the config values.
                reactor.applyConfig(configManager);
                reactor.applyPersistedState(
                        rs.getDouble("heat"), rs.getDouble("max_heat"),
                        rs.getDouble("core_stability"), rs.getDouble("energy_output"),
                        rs.getDouble("max_energy_output"), rs.getBoolean("active"),
                        rs.getBoolean("scrammed"), rs.getInt("fuel_level"),
                        rs.getInt("max_fuel"), rs.getDouble("coolant_flow")
                );
                // A second row with the same city_id replaces the earlier reactor in the map.
                reactors.put(cityId, reactor);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load reactors: " + e.getMessage());
        }
    }

    private void startTickTask() {
        long interval = configManager.getPowerGridTickInterval();
        // The configured interval serves both as the delay before the first tick and as the period
        // between ticks.
        plugin.getScheduler().runTimer(this::tick, interval, interval);
    }

    private void tick() {
        for (Map.Entry<Integer, PowerGrid> entry : powerGrids.entrySet()) {
            Reactor reactor = reactors.get(entry.getKey());
            // A missing, inactive or scrammed reactor feeds 0 into its grid; an active, unscrammed
            // reactor reporting 200 adds 200 to that grid's production.
            double reactorOutput = (reactor != null && reactor.isActive() && !reactor.isScrammed())
                ? reactor.getEnergyOutput() : 0;
            entry.getValue().tick(reactorOutput);
        }
        // Reactors tick after the grids, so each grid uses the output its reactor reported before
        // this tick's reactor update, and reactors of cities without a grid still tick.
        for (Reactor reactor : reactors.values()) {
            reactor.tick();
        }
    }

    // Power grid methods
    public PowerGrid getOrCreateGrid(int cityId) {
        return powerGrids.computeIfAbsent(cityId, id -> new PowerGrid(id, plugin));
    }

    public PowerGrid getGrid(int cityId) {
        return powerGrids.get(cityId);
    }

    public void addPowerNode(int cityId, PowerNode node) {
        // The first node creates the grid, which from then on takes part in ticks.
        PowerGrid grid = getOrCreateGrid(cityId);
        grid.addNode(node);
        // Each call issues a plain INSERT with no upsert.
        persistNode(cityId, node);
    }

    public void removePowerNode(int cityId, PowerNode node) {
        PowerGrid grid = getGrid(cityId);
        // The in-memory removal matches by object identity, since PowerNode does not override
        // equals, while the DELETE matches city and coordinates and runs even when the city has no
        // grid.
        if (grid != null) grid.removeNode(node);
        db.executeUpdate("DELETE FROM power_grid WHERE city_id = ? AND block_x = ? AND block_y = ? AND block_z = ?",
            cityId, node.getX(), node.getY(), node.getZ());
    }

    private void persistNode(int cityId, PowerNode node) {
        // The type is stored by constant name so loadAll can rebuild it with valueOf, and the
        // energy values come from the getters, which give 0 for an inactive node.
        db.executeUpdate("INSERT INTO power_grid (city_id, block_x, block_y, block_z, block_type, energy_output, energy_consumption) VALUES (?, ?, ?, ?, ?, ?, ?)",
            cityId, node.getX(), node.getY(), node.getZ(), node.getType().name(),
            node.getEnergyOutput(), node.getEnergyConsumption());
    }

    // Reactor methods
    public Reactor createReactor(int cityId) {
        Reactor reactor = new Reactor(cityId);
        reactor.applyConfig(configManager);
        // Replaces any reactor already held for the city, and the save right after makes the
        // stored row match it.
        reactors.put(cityId, reactor);
        saveReactor(reactor);
        return reactor;
    }

    public Reactor getOrCreateReactor(int cityId) {
        Reactor reactor = reactors.get(cityId);
        // Creates, and therefore saves, only when no reactor is held for the city.
        return reactor != null ? reactor : createReactor(cityId);
    }

    public Reactor getReactor(int cityId) {
        return reactors.get(cityId);
    }

    public void saveReactor(Reactor reactor) {
        // Both branches upsert one row per city_id, with MySQL using ON DUPLICATE KEY UPDATE and
        // the other using ON CONFLICT(city_id), which needs a unique key on city_id; energy_output
        // is taken from getStoredEnergyOutput, not the getEnergyOutput that tick reads.
        if (db.isMySql()) {
            db.executeUpdate(
                "INSERT INTO reactors (city_id, heat, max_heat, core_stability, energy_output, max_energy_output, active, scrammed, fuel_level, max_fuel, coolant_flow) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE heat = VALUES(heat), max_heat = VALUES(max_heat), core_stability = VALUES(core_stability), " +
                "energy_output = VALUES(energy_output), max_energy_output = VALUES(max_energy_output), active = VALUES(active), " +
                "scrammed = VALUES(scrammed), fuel_level = VALUES(fuel_level), max_fuel = VALUES(max_fuel), coolant_flow = VALUES(coolant_flow)",
                reactor.getCityId(), reactor.getHeat(), reactor.getMaxHeat(), reactor.getCoreStability(),
                reactor.getStoredEnergyOutput(), reactor.getMaxEnergyOutput(), reactor.isActive(), reactor.isScrammed(),
                reactor.getFuelLevel(), reactor.getMaxFuel(), reactor.getCoolantFlow()
            );
        } else {
            db.executeUpdate(
                "INSERT INTO reactors (city_id, heat, max_heat, core_stability, energy_output, max_energy_output, active, scrammed, fuel_level, max_fuel, coolant_flow) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(city_id) DO UPDATE SET heat = excluded.heat, max_heat = excluded.max_heat, core_stability = excluded.core_stability, " +
                "energy_output = excluded.energy_output, max_energy_output = excluded.max_energy_output, active = excluded.active, " +
                "scrammed = excluded.scrammed, fuel_level = excluded.fuel_level, max_fuel = excluded.max_fuel, coolant_flow = excluded.coolant_flow",
                reactor.getCityId(), reactor.getHeat(), reactor.getMaxHeat(), reactor.getCoreStability(),
                reactor.getStoredEnergyOutput(), reactor.getMaxEnergyOutput(), reactor.isActive(), reactor.isScrammed(),
                reactor.getFuelLevel(), reactor.getMaxFuel(), reactor.getCoolantFlow()
            );
        }
    }

    /** Drops the grids and reactors held and reads them again from the tables (after a database migration). */
    public void reload() {
        // Clearing first matters, because loadAll uses computeIfAbsent and would otherwise add
        // every stored node a second time to the grids still held.
        powerGrids.clear();
        reactors.clear();
        loadAll();
    }

    public void saveAll() {
        // Only reactors are written here, because grid nodes are written as they are added or
        // removed.
        for (Reactor reactor : reactors.values()) {
            saveReactor(reactor);
        }
    }

    /**
     * Both return the live maps, so changes made by callers alter what tick processes.
     */
    public Map<Integer, PowerGrid> getAllGrids() { return powerGrids; }
    public Map<Integer, Reactor> getAllReactors() { return reactors; }
}
