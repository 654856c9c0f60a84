package de.tormetia.city.department;

import de.tormetia.city.City;

/**
 * Derives {@link DepartmentType} efficiency into practical gameplay modifiers.
 *
 * <p>Each getter returns a <em>multiplier</em> to apply to a base value, so {@code 1.0}
 * means "no effect":
 *
 * <ul>
 *   <li>{@link DepartmentType#HOSPITAL} -> healing cost discount.</li>
 *   <li>{@link DepartmentType#UTILITIES} -> power-consumption reduction.</li>
 *   <li>{@link DepartmentType#TREASURY} -> treasury deposit bonus.</li>
 * </ul>
 */
public final class DepartmentBonus {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private DepartmentBonus() { }

    /**
     * Effectiveness of a department in a city, {@code 0.0} when the city or department is
     * absent or the department is at level 0.
     */
    public static double getEfficiency(City city, DepartmentType type) {
        if (city == null) return 0.0;
        Department dept = city.getDepartment(type);
        // Level 0 counts as no department. An unupgraded department therefore gives no bonus, even
        // though its own getEfficiency never drops below 0.5 at level 0.
        return (dept != null && dept.getLevel() > 0) ? dept.getEfficiency() : 0.0;
    }

    /**
     * Multiplier applied to healing costs in the city: {@code 1.0} (no discount)
     * down to {@code 0.65} (35% cheaper) at full Hospital efficiency.
     */
    public static double healCostMultiplier(City city) {
        // Example: Hospital efficiency 0.85 gives 1.0 - 0.2975 = 0.7025.
        return 1.0 - getEfficiency(city, DepartmentType.HOSPITAL) * 0.35;
    }

    /**
     * Multiplier applied to power consumption: {@code 1.0} (no reduction) down to
     * {@code 0.75} (25% less) at full Utilities efficiency.
     */
    public static double powerConsumptionMultiplier(City city) {
        // Example: Utilities efficiency 0.6 gives 1.0 - 0.15 = 0.85.
        return 1.0 - getEfficiency(city, DepartmentType.UTILITIES) * 0.25;
    }

    /**
     * Bonus multiplier applied to treasury deposits: {@code 1.0} (no bonus) up to
     * {@code 1.15} (+15%) at full Treasury efficiency.
     */
    public static double treasuryDepositMultiplier(City city) {
        // Example: Treasury efficiency 0.5 gives 1.075.
        return 1.0 + getEfficiency(city, DepartmentType.TREASURY) * 0.15;
    }
}
