/*
 * Keeps every city in memory and mirrors each change back to the database. The constructor loads
 * cities from the cities table, along with their members, plots and department levels. Two maps
 * share the state: cities by database id, and lower-cased names to ids, so name lookups ignore
 * case. Loading, creating and deleting update both maps together. Position and membership lookups
 * scan all cities and return the first match. A repeating timer charges members of taxed cities,
 * credits each treasury and saves the city.
 */
package de.tormetia.city;

import de.tormetia.TormeTia;
import de.tormetia.city.department.Department;
import de.tormetia.city.department.DepartmentType;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class CityManager {

    /**
     * Used as both the initial delay and the period of the tax timer, so the first collection
     * comes one full interval after construction.
     */
    private static final long TAX_INTERVAL_TICKS = 6000;

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;
    /**
     * Keyed by the database id, so a city must have its id set before it is stored here.
     */
    private final Map<Integer, City> cities = new HashMap<>();
    /**
     * Lower-cased city name to id; getCityByName lower-cases its argument so that lookups match
     * regardless of case.
     */
    private final Map<String, Integer> cityNameMap = new HashMap<>();

    public CityManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        // Cities are loaded before the timer starts, so the first tax run already sees them.
        loadCities();
        startTaxCollectionTask();
    }

    private void loadCities() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM cities");
             ResultSet rs = query.get()) {

            // Members, plots and departments are read for each city on the same open connection,
            // while the outer result set is still being iterated. A SQLException at any point ends
            // the whole load, and cities added before it stay in the maps.
            while (rs.next()) {
                City city = new City(
                        rs.getString("name"),
                        UUID.fromString(rs.getString("mayor_uuid")),
                        rs.getString("world"),
                        rs.getInt("center_x"),
                        rs.getInt("center_z")
                );
                city.setId(rs.getInt("id"));
                city.setTreasury(rs.getDouble("treasury"));
                city.setTaxRate(rs.getDouble("tax_rate"));
                city.setRadius(rs.getInt("radius"));
                city.setLevel(rs.getInt("level"));
                city.setMaxPlots(rs.getInt("max_plots"));

                cities.put(city.getId(), city);
                // The key is lower-cased to match getCityByName, and createCity and deleteCity use
                // the same form.
                cityNameMap.put(city.getName().toLowerCase(), city.getId());

                loadMembers(conn, city);
                loadPlots(conn, city);
                loadDepartments(conn, city);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load cities: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + cities.size() + " city/cities");
    }

    private void loadMembers(Connection conn, City city) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM city_members WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                CityRole role = CityRole.valueOf(rs.getString("role"));
                city.addMember(uuid, role);
            }
        }
    }

    private void loadPlots(Connection conn, City city) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM city_plots WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                CityPlot plot = new CityPlot(
                        city.getId(),
                        rs.getInt("min_x"),
                        rs.getInt("min_z"),
                        rs.getInt("max_x"),
                        rs.getInt("max_z")
                );
                plot.setId(rs.getInt("id"));
                String ownerStr = rs.getString("owner_uuid");
                // A null or empty owner_uuid leaves the plot without an owner.
                if (ownerStr != null && !ownerStr.isEmpty()) {
                    plot.setOwnerUuid(UUID.fromString(ownerStr));
                }
                plot.setPlotType(CityPlot.PlotType.valueOf(rs.getString("plot_type")));
                plot.setPrice(rs.getDouble("price"));
                city.addPlot(plot);
            }
        }
    }

    private void loadDepartments(Connection conn, City city) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT dept_type, level FROM city_departments WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                DepartmentType type = DepartmentType.valueOf(rs.getString("dept_type"));
                // Only departments the City object already provides get a stored level; rows whose
                // type yields null from getDepartment are skipped.
                Department dept = city.getDepartment(type);
                if (dept != null) {
                    dept.setLevel(rs.getInt("level"));
                }
            }
        }
    }

    /**
     * Passes the values read from the player as the mayor UUID, the world string from worldId and
     * the centre X/Z of the other overload.
     */
    public City createCity(String name, ServerPlayer mayor) {
        return createCity(name,
                mayor.m_20148_(),
                worldId(mayor),
                mayor.m_20183_().m_123341_(),
                mayor.m_20183_().m_123343_());
    }

    public City createCity(String name, UUID mayorUuid, String world, int centerX, int centerZ) {
        City city = new City(name, mayorUuid, world, centerX, centerZ);

        // The insert sets only name, mayor, world and centre; the generated key becomes the city's
        // id. On SQLException no member row is written, nothing is cached and null is returned.
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO cities (name, mayor_uuid, world, center_x, center_z) VALUES (?, ?, ?, ?, ?)",
                     Statement.RETURN_GENERATED_KEYS)) {

            stmt.setString(1, name);
            stmt.setString(2, mayorUuid.toString());
            stmt.setString(3, world);
            stmt.setInt(4, centerX);
            stmt.setInt(5, centerZ);
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    city.setId(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create city: " + e.getMessage());
            return null;
        }

        // The mayor's membership row is written with the id just obtained, so it has to come after
        // the insert.
        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), mayorUuid.toString(), CityRole.MAYOR.name());

        cities.put(city.getId(), city);
        cityNameMap.put(name.toLowerCase(), city.getId());

        // The insert left treasury, tax rate, radius, level, max plots and departments at their
        // column defaults; saveCity writes the in-memory values over them.
        saveCity(city);
        return city;
    }

    public City getCity(int id) {
        return cities.get(id);
    }

    public City getCityByName(String name) {
        Integer id = cityNameMap.get(name.toLowerCase());
        return id != null ? cities.get(id) : null;
    }

    /**
     * Cities are tested in map iteration order, and the first one whose isInside accepts the point
     * wins.
     */
    public City getCityAt(String world, int x, int z) {
        for (City city : cities.values()) {
            if (city.isInside(world, x, z)) {
                return city;
            }
        }
        return null;
    }

    /**
     * Linear scan over all cities; returns the first city listing the UUID as a member, or null.
     */
    public City getPlayerCity(UUID uuid) {
        for (City city : cities.values()) {
            if (city.isMember(uuid)) {
                return city;
            }
        }
        return null;
    }

    public Collection<City> getAllCities() {
        // A live view of the map's values, so later creations and deletions show through it.
        return cities.values();
    }

    public void addMember(City city, UUID uuid, CityRole role) {
        // Returns early for an existing member, so no duplicate member row is inserted.
        if (city.isMember(uuid)) return;
        city.addMember(uuid, role);
        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), uuid.toString(), role.name());
    }

    public void removeMember(City city, UUID uuid) {
        // Does nothing for a non-member, so no DELETE is issued.
        if (!city.isMember(uuid)) return;
        city.removeMember(uuid);
        db.executeUpdate("DELETE FROM city_members WHERE city_id = ? AND uuid = ?", city.getId(), uuid.toString());
    }

    public void deleteCity(int cityId) {
        // The city leaves both maps at once, while the database rows are removed later on the
        // async executor.
        City city = cities.remove(cityId);
        if (city != null) {
            cityNameMap.remove(city.getName().toLowerCase());
            db.executeAsync(() -> {
                // Rows in tables keyed by city_id are deleted first and the cities row last.
                db.executeUpdate("DELETE FROM city_departments WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM city_plots WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM city_members WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM power_grid WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM cities WHERE id = ?", cityId);
            });
        }
    }

    public void saveAll() {
        for (City city : cities.values()) {
            saveCity(city);
        }
    }

    public void saveCity(City city) {
        // Writes only the mutable columns; name, mayor, world and centre are not updated here.
        db.executeUpdate(
                "UPDATE cities SET treasury = ?, tax_rate = ?, radius = ?, level = ?, max_plots = ? WHERE id = ?",
                city.getTreasury(), city.getTaxRate(), city.getRadius(), city.getLevel(), city.getMaxPlots(), city.getId()
        );
        saveDepartments(city);
    }

    private void saveDepartments(City city) {
        // Replaces rather than updates: all department rows for the city are deleted, then one row
        // is inserted per type that getDepartment returns non-null for.
        db.executeUpdate("DELETE FROM city_departments WHERE city_id = ?", city.getId());
        for (DepartmentType type : DepartmentType.values()) {
            Department dept = city.getDepartment(type);
            if (dept != null) {
                db.executeUpdate(
                        "INSERT INTO city_departments (city_id, dept_type, level) VALUES (?, ?, ?)",
                        city.getId(), type.name(), dept.getLevel()
                );
            }
        }
    }

    private void startTaxCollectionTask() {
        plugin.getScheduler().runTimer(this::collectTaxes, TAX_INTERVAL_TICKS, TAX_INTERVAL_TICKS);
    }

    private void collectTaxes() {
        // Returns early when no cities are loaded.
        if (cities.isEmpty()) return;

        for (City city : cities.values()) {
            // A tax rate of zero or below exempts the city.
            if (city.getTaxRate() <= 0) continue;

            // The per-member charge is the rate times 50, with a floor of 1. A rate of 0.1 gives
            // 5, and 0.01 gives 0.5, which is raised to 1.
            double taxAmount = Math.max(1, city.getTaxRate() * 50);
            double totalCollected = 0;

            for (UUID memberUuid : city.getMembers().keySet()) {
                ServerPlayer member = plugin.getServer().m_6846_().m_11259_(memberUuid);
                // Members count only if the server lookup returns a player and the withdrawal
                // succeeds; each success adds one charge to the total.
                if (member != null && plugin.getEconomyManager().withdrawAccount(memberUuid, taxAmount)) {
                    totalCollected += taxAmount;
                }
            }

            // The city is saved and the mayor told only when something was collected. The notice
            // needs the mayor's lookup to return a player.
            if (totalCollected > 0) {
                city.addTreasury(totalCollected);
                saveCity(city);

                ServerPlayer mayor = plugin.getServer().m_6846_().m_11259_(city.getMayorUuid());
                if (mayor != null) {
                    plugin.getLocaleManager().send(mayor, "city.tax.collected",
                            "amount", plugin.getEconomyManager().formatBalance(totalCollected));
                }
            }
        }
    }

    /**
     * Produces the world string that createCity stores for cities founded by a player.
     */
    private static String worldId(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }
}
