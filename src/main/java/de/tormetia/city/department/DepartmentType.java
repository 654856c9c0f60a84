/*
 * Names the five city departments, each with a display name and a short description of its effect.
 * City creates one Department for each constant, and its EnumMap keeps them in this declaration
 * order.
 */
package de.tormetia.city.department;

public enum DepartmentType {

    POLICE("Police", "Members take less damage inside the city"),
    HOSPITAL("Hospital", "Cheaper healing and regeneration inside the city"),
    FIRE_DEPARTMENT("Fire Department", "Members take less fire damage inside the city"),
    TREASURY("Treasury", "Bonus on deposits into the city treasury"),
    UTILITIES("Utilities", "Lower power consumption in the city");

    private final String displayName;
    private final String description;

    DepartmentType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
