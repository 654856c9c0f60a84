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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class CityManager {

    /**
     * This is both the period and the first delay of the tax timer. At the nominal 20 ticks per
     * second, 6000 ticks are five minutes.
     */
    private static final long TAX_INTERVAL_TICKS = 6000;

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    private final Map<Integer, City> cities = new HashMap<>();
    /**
     * Maps the lower-cased name to the id, for case-insensitive lookup in getCityByName.
     */
    private final Map<String, Integer> cityNameMap = new HashMap<>();

    public CityManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        // Cities are loaded before the timer starts, so the first collection sees them.
        loadCities();
        startTaxCollectionTask();
    }

    private void loadCities() {
        try (Connection conn = db.getConnection();
             var query = db.executeQuery(conn, "SELECT * FROM cities");
             ResultSet rs = query.get()) {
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
                city.setMaxPlots(rs.getInt("max_plots"));
                city.setLevel(rs.getInt("level"));

                // The city is registered before its members, departments and plots are read. An
                // SQLException from loadMembers or loadPlots ends the whole load, and the cities
                // read so far stay in the maps.
                cities.put(city.getId(), city);
                cityNameMap.put(city.getName().toLowerCase(), city.getId());

                // The child queries reuse this connection while the outer result set is still
                // open.
                loadMembers(conn, city);
                loadDepartments(conn, city);
                loadPlots(conn, city);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load cities: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + cities.size() + " city/cities");
    }

    private void loadMembers(Connection conn, City city) throws SQLException {
        try (var query = db.executeQuery(conn, "SELECT * FROM city_members WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                // Roles are stored as enum names; toUpperCase also accepts lower-case rows.
                CityRole role = CityRole.valueOf(rs.getString("role").toUpperCase());
                city.addMember(uuid, role);
            }
        }
    }

    /**
     * Rows exist only for departments that were saved; absent types keep level 0 from the City
     * constructor. The catch below keeps a missing table from stopping the city load.
     */
    private void loadDepartments(Connection conn, City city) throws SQLException {
        try (var query = db.executeQuery(conn, "SELECT * FROM city_departments WHERE city_id = ?", city.getId());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                // No case folding here, since saveDepartment writes type.name() exactly.
                DepartmentType type = DepartmentType.valueOf(rs.getString("department_type"));
                Department dept = city.getDepartment(type);
                if (dept == null) continue;
                dept.setLevel(rs.getInt("level"));
                dept.setBudget(rs.getDouble("budget"));
                String headUuid = rs.getString("head_uuid");
                // Null and empty both mean no head, matching the null that saveDepartment writes.
                if (headUuid != null && !headUuid.isEmpty()) {
                    dept.setHeadUuid(UUID.fromString(headUuid));
                }
            }
        } catch (SQLException e) {
            // A missing table is ignored silently; other errors are logged
            if (e.getMessage() == null || !e.getMessage().contains("no such table")) {
                plugin.getLogger().warning("Failed to load city departments: " + e.getMessage());
            }
        }
    }

    private void loadPlots(Connection conn, City city) throws SQLException {
        try (var query = db.executeQuery(conn, "SELECT * FROM city_plots WHERE city_id = ?", city.getId());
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
                if (ownerStr != null && !ownerStr.isEmpty()) {
                    plot.setOwnerUuid(UUID.fromString(ownerStr));
                }
                plot.setPlotType(CityPlot.PlotType.valueOf(rs.getString("plot_type").toUpperCase()));
                plot.setPrice(rs.getDouble("price"));
                city.addPlot(plot);
            }
        }
    }

    /**
     * Returns a locale key for the first failed check, or null when creation is allowed. The order
     * matters: a player already in a city gets that key even without funds.
     */
    public String getCityCreationBlockReason(UUID mayorUuid, ServerPlayer player) {
        if (getPlayerCity(mayorUuid) != null) {
            return "city.already-member";
        }
        if (plugin.getEconomyManager().getAccountBalance(mayorUuid) < configManager.getCityCreationCost()) {
            return "city.insufficient-personal-funds";
        }
        if (isTooCloseToOtherCity(worldId(player),
                player.blockPosition().getX(),
                player.blockPosition().getZ())) {
            return "city.too-close";
        }
        return null;
    }

    /**
     * Compares centres only, not radii. The test is strict, so with 500, offsets 300 and 400 give
     * 250000 and are allowed. Coordinates are widened before subtracting.
     */
    private boolean isTooCloseToOtherCity(String world, int x, int z) {
        int minDistance = configManager.getCityMinDistance();
        long minDistSq = (long) minDistance * minDistance;
        for (City other : cities.values()) {
            if (!other.getWorld().equals(world)) continue;
            long dx = (long) x - other.getCenterX();
            long dz = (long) z - other.getCenterZ();
            if (dx * dx + dz * dz < minDistSq) {
                return true;
            }
        }
        return false;
    }

    public City createCity(String name, ServerPlayer mayor) {
        UUID mayorUuid = mayor.getUUID();
        if (getCityCreationBlockReason(mayorUuid, mayor) != null) {
            return null;
        }
        // The city is stored first and paid for afterwards. The balance may have changed since the
        // check, so the withdrawal decides, and a failure removes the city again.
        City city = createCity(name, mayorUuid,
                worldId(mayor),
                mayor.blockPosition().getX(),
                mayor.blockPosition().getZ());
        if (city == null) {
            return null;
        }
        if (!plugin.getEconomyManager().withdrawAccount(mayorUuid, configManager.getCityCreationCost())) {
            deleteCity(city.getId());
            return null;
        }
        return city;
    }

    /**
     * Skips every creation check and the cost. Treasury, tax rate, max plots and level are not
     * inserted.
     */
    public City createCity(String name, UUID mayorUuid, String world, int centerX, int centerZ) {
        City city = new City(name, mayorUuid, world, centerX, centerZ);
        city.setRadius(configManager.getCityDefaultRadius());

        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO cities (name, mayor_uuid, world, center_x, center_z, radius) VALUES (?, ?, ?, ?, ?, ?)",
                     PreparedStatement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, name);
            stmt.setString(2, mayorUuid.toString());
            stmt.setString(3, world);
            stmt.setInt(4, centerX);
            stmt.setInt(5, centerZ);
            stmt.setInt(6, city.getRadius());
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    // Without a generated key the id stays 0, and the member row and map entry
                    // below use that id.
                    city.setId(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create city: " + e.getMessage());
            return null;
        }

        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), mayorUuid.toString(), CityRole.MAYOR.name());

        cities.put(city.getId(), city);
        cityNameMap.put(name.toLowerCase(), city.getId());
        return city;
    }

    // ── Department persistence ────────────────────────────────────────────────

    public void saveDepartment(City city, DepartmentType type) {
        Department dept = city.getDepartment(type);
        if (dept == null) return;

        String head = dept.getHeadUuid() != null ? dept.getHeadUuid().toString() : null;
        // The upsert syntax differs per dialect. The ON CONFLICT form needs a unique key on
        // (city_id, department_type).
        if (db.isMySql()) {
            db.executeUpdate("INSERT INTO city_departments (city_id, department_type, level, budget, head_uuid) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE level = VALUES(level), budget = VALUES(budget), head_uuid = VALUES(head_uuid)",
                    city.getId(), type.name(), dept.getLevel(), dept.getBudget(), head);
        } else {
            db.executeUpdate("INSERT INTO city_departments (city_id, department_type, level, budget, head_uuid) VALUES (?, ?, ?, ?, ?) ON CONFLICT(city_id, department_type) DO UPDATE SET level = excluded.level, budget = excluded.budget, head_uuid = excluded.head_uuid",
                    city.getId(), type.name(), dept.getLevel(), dept.getBudget(), head);
        }
    }

    public void saveAllDepartments(City city) {
        for (DepartmentType type : DepartmentType.values()) {
            Department dept = city.getDepartment(type);
            // Level-0 departments are not written; on load they come back at level 0 from the City
            // constructor.
            if (dept != null && dept.getLevel() > 0) {
                saveDepartment(city, type);
            }
        }
    }

    // ── Plot management ───────────────────────────────────────────────────────

    /** Returns the plot at the given position, or null if there is none. */
    public CityPlot getPlotAt(String world, int x, int z) {
        City city = getCityAt(world, x, z);
        if (city == null) return null;
        for (CityPlot plot : city.getPlots()) {
            if (plot.isInside(x, z)) {
                return plot;
            }
        }
        return null;
    }

    /**
     * Creates a new 9×9 plot at the player's position.
     * Returns the plot, or null if the city is full, the position is outside city bounds,
     * the position overlaps an existing plot, or the plot could not be stored.
     */
    public CityPlot createPlot(City city, ServerPlayer player, double price) {
        // Counts the in-memory plots against maxPlots.
        if (city.getPlots().size() >= city.getMaxPlots()) return null;
        String world = worldId(player);
        int px = player.blockPosition().getX();
        int pz = player.blockPosition().getZ();

        // Only the player's column must lie inside the city; the plot corners may reach past the
        // radius.
        if (!city.isInside(world, px, pz)) return null;

        // 9×9 plot centered on player
        int half = 4;
        // Bounds are inclusive, so half 4 gives 9 blocks: a player at x 10 gets 6 to 14.
        int minX = px - half;
        int maxX = px + half;
        int minZ = pz - half;
        int maxZ = pz + half;

        // Check for overlap with any existing plot
        for (CityPlot existing : city.getPlots()) {
            if (plotsOverlap(existing, minX, minZ, maxX, maxZ)) return null;
        }

        CityPlot plot = new CityPlot(city.getId(), minX, minZ, maxX, maxZ);
        plot.setPrice(price);

        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO city_plots (city_id, min_x, min_z, max_x, max_z, plot_type, price) VALUES (?, ?, ?, ?, ?, ?, ?)",
                     PreparedStatement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, city.getId());
            stmt.setInt(2, minX);
            stmt.setInt(3, minZ);
            stmt.setInt(4, maxX);
            stmt.setInt(5, maxZ);
            // Stores the type the new CityPlot already holds, as none is set before this.
            stmt.setString(6, plot.getPlotType().name());
            stmt.setDouble(7, price);
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) plot.setId(rs.getInt(1));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create plot: " + e.getMessage());
            return null;
        }

        // The plot is added only after its row exists, so a failed insert leaves memory unchanged.
        city.addPlot(plot);
        return plot;
    }

    public void savePlot(CityPlot plot) {
        db.executeUpdate("UPDATE city_plots SET owner_uuid = ?, plot_type = ?, price = ? WHERE id = ?",
                plot.getOwnerUuid() != null ? plot.getOwnerUuid().toString() : null,
                plot.getPlotType().name(),
                plot.getPrice(),
                plot.getId());
    }

    public void deletePlot(City city, CityPlot plot) {
        city.getPlots().remove(plot);
        db.executeUpdate("DELETE FROM city_plots WHERE id = ?", plot.getId());
    }

    private boolean plotsOverlap(CityPlot a, int minX, int minZ, int maxX, int maxZ) {
        // Inclusive on both axes, so plots sharing an edge column overlap, for example an existing
        // maxX 14 and a new minX 14.
        return a.getMinX() <= maxX && a.getMaxX() >= minX
                && a.getMinZ() <= maxZ && a.getMaxZ() >= minZ;
    }

    // ── Query methods ─────────────────────────────────────────────────────────

    public City getCity(int id) {
        return cities.get(id);
    }

    public City getCityByName(String name) {
        Integer id = cityNameMap.get(name.toLowerCase());
        return id != null ? cities.get(id) : null;
    }

    /**
     * If cities overlap, the first match in HashMap order wins, and that order is unspecified.
     */
    public City getCityAt(String world, int x, int z) {
        for (City city : cities.values()) {
            if (city.isInside(world, x, z)) {
                return city;
            }
        }
        return null;
    }

    public City getPlayerCity(UUID uuid) {
        for (City city : cities.values()) {
            if (city.isMember(uuid)) {
                return city;
            }
        }
        return null;
    }

    public Collection<City> getAllCities() {
        return cities.values();
    }

    /** Returns the configured maximum city radius in blocks. */
    public int getMaxRadius() {
        return configManager.getCityMaxRadius();
    }

    // ── Member management ─────────────────────────────────────────────────────

    public void addMember(City city, UUID uuid, CityRole role) {
        // An existing member is left as is, so this cannot change a role.
        if (city.isMember(uuid)) return;
        city.addMember(uuid, role);
        db.executeUpdate("INSERT INTO city_members (city_id, uuid, role) VALUES (?, ?, ?)",
                city.getId(), uuid.toString(), role.name());
    }

    public void removeMember(City city, UUID uuid) {
        if (!city.isMember(uuid)) return;
        city.removeMember(uuid);
        db.executeUpdate("DELETE FROM city_members WHERE city_id = ? AND uuid = ?",
                city.getId(), uuid.toString());
    }

    public void deleteCity(int cityId) {
        // Memory is cleared at once; the rows are deleted later through executeAsync, child tables
        // first and the cities row last.
        City city = cities.remove(cityId);
        if (city != null) {
            cityNameMap.remove(city.getName().toLowerCase());
            db.executeAsync(() -> {
                db.executeUpdate("DELETE FROM city_departments WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM city_plots WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM city_members WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM power_grid WHERE city_id = ?", cityId);
                db.executeUpdate("DELETE FROM cities WHERE id = ?", cityId);
            });
        }
    }

    /** Drops the cities held and reads them again from the tables (after a database migration). */
    public void reload() {
        // City objects held elsewhere are no longer in the maps after this and must be looked up
        // again.
        cities.clear();
        cityNameMap.clear();
        loadCities();
    }

    public void saveAll() {
        for (City city : cities.values()) {
            saveCity(city);
            saveAllDepartments(city);
        }
    }

    public void saveCity(City city) {
        // Name, mayor, world and centre are fixed at insert and are not written here.
        db.executeUpdate("UPDATE cities SET treasury = ?, tax_rate = ?, radius = ?, max_plots = ?, level = ? WHERE id = ?",
                city.getTreasury(), city.getTaxRate(), city.getRadius(), city.getMaxPlots(), city.getLevel(), city.getId());
    }

    private void startTaxCollectionTask() {
        plugin.getScheduler().runTimer(this::collectTaxes, TAX_INTERVAL_TICKS, TAX_INTERVAL_TICKS);
    }

    private void collectTaxes() {
        if (cities.isEmpty()) return;

        for (City city : cities.values()) {
            if (city.getTaxRate() <= 0) continue;

            // A flat amount per online member of rate × 50, at least 1. Rate 0.05 gives 2.5; rate
            // 0.01 gives 0.5, which is raised to 1.
            double taxAmount = Math.max(1, city.getTaxRate() * 50);
            double totalCollected = 0;

            for (UUID memberUuid : city.getMembers().keySet()) {
                // Only online members are charged, the mayor included. A failed withdrawal is
                // skipped without notice.
                ServerPlayer member = plugin.getServer().getPlayerList().getPlayer(memberUuid);
                if (member != null && plugin.getEconomyManager().withdrawAccount(memberUuid, taxAmount)) {
                    totalCollected += taxAmount;
                }
            }

            // The row is written and the mayor told only when something was collected.
            if (totalCollected > 0) {
                city.addTreasury(totalCollected);
                saveCity(city);

                ServerPlayer mayor = plugin.getServer().getPlayerList().getPlayer(city.getMayorUuid());
                if (mayor != null) {
                    plugin.getLocaleManager().send(mayor, "city.tax.collected",
                            "amount", plugin.getEconomyManager().formatBalance(totalCollected));
                }
            }
        }
    }

    /** Returns the dimension string for the player. */
    private static String worldId(ServerPlayer player) {
        // A namespaced dimension id such as minecraft:overworld. This string goes into the world
        // column and is compared with equals.
        return player.level().dimension().location().toString();
    }
}
