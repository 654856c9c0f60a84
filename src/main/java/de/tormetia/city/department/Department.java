/*
 * Holds one city department's mutable state (type, optional head, worker ids, level, budget) and
 * turns its level and staff count into an efficiency value.
 */
package de.tormetia.city.department;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Department {

    private final DepartmentType type;
    private UUID headUuid;
    private final List<UUID> workers = new ArrayList<>();
    private int level;
    private double budget;

    public Department(DepartmentType type) {
        this.type = type;
        this.level = 0;
        this.budget = 0;
    }

    public DepartmentType getType() { return type; }
    public UUID getHeadUuid() { return headUuid; }
    public void setHeadUuid(UUID headUuid) { this.headUuid = headUuid; }
    public List<UUID> getWorkers() { return workers; }
    public void addWorker(UUID uuid) { workers.add(uuid); }
    public void removeWorker(UUID uuid) { workers.remove(uuid); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void levelUp() { this.level++; }
    public double getBudget() { return budget; }
    public void setBudget(double budget) { this.budget = budget; }
    public void addBudget(double amount) { this.budget += amount; }
    /**
     * The head counts as one extra staff member only when set, and every list entry counts,
     * including repeated worker ids.
     */
    public int getStaffCount() { return workers.size() + (headUuid != null ? 1 : 0); }

    /**
     * Effectiveness of this department, 0.0 to 1.0. Improves with level and staff count.
     *
     * <p>Used by the bonus getters in {@link DepartmentBonus}.
     */
    public double getEfficiency() {
        double base = 0.5 + level * 0.1;
        // Staff adds 0.05 each, capped at 0.25. Example: level 2 with three staff gives 0.5 + 0.2
        // + 0.15 = 0.85. Level 5 alone already reaches the 1.0 cap.
        base += Math.min(getStaffCount() * 0.05, 0.25);
        return Math.min(base, 1.0);
    }
}
