/*
 * Keeps a player city's fixed identity (name, mayor, world, centre) and its changeable treasury,
 * tax rate, radius, plot limit and level. It also holds in-memory collections of member roles,
 * plots and one Department per type. The constructor adds the mayor as the first member and
 * creates a Department for every type, so a lookup by type finds an entry from creation on. Area
 * checks use a circle of the current radius around the centre column.
 */
package de.tormetia.city;

import de.tormetia.city.department.Department;
import de.tormetia.city.department.DepartmentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A player city; a row of {@code cities} with its members, plots and departments. */
public class City {

    /**
     * Zero until setId is called.
     */
    private int id;
    private final String name;
    private final UUID mayorUuid;
    private final String world;
    private final int centerX;
    private final int centerZ;
    private double treasury;
    private double taxRate = 0.05;
    private int radius = 100;
    private int maxPlots = 10;
    private int level = 1;
    /**
     * Keeps insertion order, so the mayor stays first when iterating; adding a known UUID again
     * only replaces its role.
     */
    private final Map<UUID, CityRole> members = new LinkedHashMap<>();
    private final List<CityPlot> plots = new ArrayList<>();
    /**
     * EnumMap iterates in the order in which the types are declared.
     */
    private final Map<DepartmentType, Department> departments = new EnumMap<>(DepartmentType.class);

    public City(String name, UUID mayorUuid, String world, int centerX, int centerZ) {
        this.name = name;
        this.mayorUuid = mayorUuid;
        this.world = world;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // CityManager.createCity stores the mayor's member row but never adds it in memory.
        members.put(mayorUuid, CityRole.MAYOR);
        // Every department exists from the start at level 0 (= not established).
        for (DepartmentType type : DepartmentType.values()) {
            departments.put(type, new Department(type));
        }
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public UUID getMayorUuid() { return mayorUuid; }
    public String getWorld() { return world; }
    public int getCenterX() { return centerX; }
    public int getCenterZ() { return centerZ; }

    public double getTreasury() { return treasury; }
    public void setTreasury(double treasury) { this.treasury = treasury; }
    /** Adds to the treasury; a negative amount spends from it. */
    public void addTreasury(double amount) { this.treasury += amount; }
    public double getTaxRate() { return taxRate; }
    public void setTaxRate(double taxRate) { this.taxRate = taxRate; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
    public int getMaxPlots() { return maxPlots; }
    public void setMaxPlots(int maxPlots) { this.maxPlots = maxPlots; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void levelUp() { this.level++; }

    /**
     * These return the live map and list rather than copies, so changes made through them change
     * the city itself.
     */
    public Map<UUID, CityRole> getMembers() { return members; }
    public int getMemberCount() { return members.size(); }
    public void addMember(UUID uuid, CityRole role) { members.put(uuid, role); }
    public void removeMember(UUID uuid) { members.remove(uuid); }
    public boolean isMember(UUID uuid) { return members.containsKey(uuid); }

    public List<CityPlot> getPlots() { return plots; }
    public void addPlot(CityPlot plot) { plots.add(plot); }

    /**
     * Never null for a non-null type, because the constructor filled in every type.
     */
    public Department getDepartment(DepartmentType type) { return departments.get(type); }

    /** Whether the block column x/z of the given world lies within the radius around the centre. */
    public boolean isInside(String world, int x, int z) {
        // World names are compared first; a null world argument gives false.
        if (!this.world.equals(world)) return false;
        // The squares are taken as long so that large offsets and radii do not overflow int. With
        // radius 100 around 0/0, column 60/80 gives 3600 + 6400 = 10000 and is inside; column
        // 61/80 gives 10121 and is outside.
        long dx = x - centerX;
        long dz = z - centerZ;
        return dx * dx + dz * dz <= (long) radius * radius;
    }
}
