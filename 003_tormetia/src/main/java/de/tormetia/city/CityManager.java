/*
 * Keeps an in-memory cache of cities, indexed by database id and by lower-cased name, filled once
 * from the database when the manager is built. Each city is read first, then its members and plots
 * on the same connection. createCity inserts the city row, takes the generated id and then inserts
 * the mayor's member row. addMember, removeMember and deleteCity change the cache and the database
 * together, while saveAll writes back only treasury, tax rate and radius. Location and membership
 * lookups scan every cached city and return the first match.
 */
package de.tormetia.city;

import de.tormetia.TormeTia;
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

/**
 * Verwaltet alle Städte und deren Mitglieder.
 */
public class CityManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    /**
     * Keyed by the database id. cityNameMap maps each lower-cased name to that id, so both maps
     * must change together, as they do in loadCities, createCity and deleteCity.
     */
    private final Map<Integer, City> cities = new HashMap<>();
    private final Map<String, Integer> cityNameMap = new HashMap<>();

    public CityManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        // Loading runs inside the constructor, so the DatabaseManager must already be able to hand
        // out connections.
        loadCities();
    }

    /**
     * A SQLException ends loading. Cities already put into the cache stay there, and the log line
     * below still reports their count.
     */
    private void loadCities() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM cities");
             ResultSet rs = query.get()) {

            while (rs.next()) {
                City city = new City(
                        rs.getString("name"),
                        UUID.fromString(rs.getString("mayor_uuid")),
                        rs.getString("world"),
                        rs.getInt("center_x"),
                        rs.getInt("center_z")
                );
                // The id has to be set before caching, because it is the key in both maps.
                city.setId(rs.getInt("id"));
                city.setTreasury(rs.getDouble("treasury"));
                city.setTaxRate(rs.getDouble("tax_rate"));
                city.setRadius(rs.getInt("radius"));
                cities.put(city.getId(), city);
                cityNameMap.put(city.getName().toLowerCase(), city.getId());

                // The connection that is still reading the cities result set is passed on here, so
                // the member and plot queries run on it.
                loadMembers(conn, city);
                loadPlots(conn, city);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load cities: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + cities.size() + " city/cities");
    }

    private void loadMembers(Connection conn, City city) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn,
                "SELECT * FROM city_members WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                // The role column holds a CityRole constant name, which valueOf matches exactly,
                // case included.
                CityRole role = CityRole.valueOf(rs.getString("role"));
                city.addMember(uuid, role);
            }
        }
    }

    private void loadPlots(Connection conn, City city) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn,
                "SELECT * FROM city_plots WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                CityPlot plot = new CityPlot(city.getId(),
                        rs.getInt("min_x"), rs.getInt("min_z"),
                        rs.getInt("max_x"), rs.getInt("max_z"));
                plot.setId(rs.getInt("id"));
                String ownerStr = rs.getString("owner_uuid");
                // A null or empty owner_uuid means the plot has no owner, so the owner is left
                // unset.
                if (ownerStr != null && !ownerStr.isEmpty()) {
                    plot.setOwnerUuid(UUID.fromString(ownerStr));
                }
                // plot_type must hold the exact name of a PlotType constant.
                plot.setPlotType(CityPlot.PlotType.valueOf(rs.getString("plot_type")));
                plot.setPrice(rs.getDouble("price"));
                city.addPlot(plot);
            }
        }
    }

    /** Creates a city centred on the mayor's current position. */
    public City createCity(String name, net.minecraft.server.level.ServerPlayer mayor) {
        // The world string comes from worldId, which is the same form getCityAt receives as its
        // world argument.
        return createCity(name, mayor.m_20148_(),
                worldId(mayor), mayor.m_20183_().m_123341_(), mayor.m_20183_().m_123343_());
    }

    /**
     * Returns null when the insert fails. If the driver returns no generated key, the id keeps
     * whatever value City gives it by default.
     */
    public City createCity(String name, UUID mayorUuid, String world, int centerX, int centerZ) {
        City city = new City(name, mayorUuid, world, centerX, centerZ);

        try (Connection conn = db.getConnection();
             java.sql.PreparedStatement stmt = conn.prepareStatement(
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

        // This runs after the city insert because the member row needs the generated city id.
        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), mayorUuid.toString(), CityRole.MAYOR.name());

        // The city is cached only after the insert succeeds, so a failed creation leaves no entry
        // in either map.
        cities.put(city.getId(), city);
        cityNameMap.put(name.toLowerCase(), city.getId());
        return city;
    }

    /**
     * Returns the city with the given id, if loaded.
     *
     * @param id city id
     * @return city or null
     */
    public City getCity(int id) { return cities.get(id); }

    /**
     * Gibt eine Stadt nach Name zurück.
     */
    public City getCityByName(String name) {
        // Lower-casing makes the lookup case-insensitive, matching how names are stored in
        // cityNameMap. A null name throws NullPointerException.
        Integer id = cityNameMap.get(name.toLowerCase());
        return id != null ? cities.get(id) : null;
    }

    /**
     * Gibt eine Stadt am Standort zurück.
     */
    public City getCityAt(String world, int x, int z) {
        // Cities are visited in HashMap order, so where areas overlap, which city is returned does
        // not follow creation order.
        for (City city : cities.values()) {
            if (city.isInside(world, x, z)) return city;
        }
        return null;
    }

    /**
     * Gibt die Stadt eines Spielers zurück.
     */
    public City getPlayerCity(UUID uuid) {
        // A player who is a member of several cities gets whichever city the HashMap visits first.
        for (City city : cities.values()) {
            if (city.isMember(uuid)) return city;
        }
        return null;
    }

    /** Returns all loaded cities. */
    public Collection<City> getAllCities() { return cities.values(); }

    public void addMember(City city, UUID uuid, CityRole role) {
        // Existing members are ignored, which prevents a second member row for the same player.
        // Their role is not changed.
        if (city.isMember(uuid)) return;
        city.addMember(uuid, role);
        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), uuid.toString(), role.name());
    }

    public void removeMember(City city, UUID uuid) {
        // Non-members are ignored, so no DELETE is sent for them.
        if (!city.isMember(uuid)) return;
        city.removeMember(uuid);
        db.executeUpdate("DELETE FROM city_members WHERE city_id = ? AND uuid = ?",
                city.getId(), uuid.toString());
    }

    /** Deletes a city and its related rows asynchronously. */
    public void deleteCity(int cityId) {
        // The cache entries are removed at once, so lookups stop finding the city before its rows
        // are gone. Child tables are cleared before the cities row inside the async task.
        City city = cities.remove(cityId);
        if (city != null) {
            cityNameMap.remove(city.getName().toLowerCase());
            db.executeAsync(() -> {
                db.executeUpdate("DELETE FROM city_plots WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM city_members WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM power_grid WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM cities WHERE id = ?", cityId);
            });
        }
    }

    /** Persists all cities. */
    public void saveAll() {
        // Sends one UPDATE per cached city.
        for (City city : cities.values()) {
            saveCity(city);
        }
    }

    /** Persists a city's treasury, tax rate and radius. */
    public void saveCity(City city) {
        // Name, mayor, world and centre are never written back here. Only treasury, tax rate and
        // radius are.
        db.executeUpdate("UPDATE cities SET treasury = ?, tax_rate = ?, radius = ? WHERE id = ?",
                city.getTreasury(), city.getTaxRate(), city.getRadius(), city.getId());
    }

    private static String worldId(net.minecraft.server.level.ServerPlayer player) {
        // Gives the string form of a chain of calls on the player's level. This is the value
        // createCity stores in the world column.
        return player.m_9236_().m_46472_().m_135782_().toString();
    }
}
