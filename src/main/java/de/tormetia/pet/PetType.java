/*
 * Fixed set of eight pet kinds, each carrying a display name, a base damage, a base speed and a
 * short description, all read through getters. PetManager stores kinds by constant name and reads
 * them back with valueOf. Renaming a constant therefore stops rows saved under the old name from
 * loading.
 */
package de.tormetia.pet;

public enum PetType {
    WOLF("Wolf", 3.0, 0.1, "Combat companion"),
    CAT("Cat", 1.0, 0.15, "Agile scout"),
    PARROT("Parrot", 0.5, 0.05, "Flying scout"),
    HORSE("Horse", 2.0, 0.3, "Mount companion"),
    DRAGON("Dragon", 8.0, 0.2, "Legendary companion"),
    GOLEM("Golem", 5.0, 0.0, "Tank companion"),
    SPIRIT("Spirit", 2.0, 0.1, "Magical companion"),
    DRONE("Drone", 1.5, 0.25, "Tech companion");

    private final String displayName;
    private final double baseDamage;
    private final double baseSpeed;
    private final String description;

    PetType(String displayName, double baseDamage, double baseSpeed, String description) {
        this.displayName = displayName;
        this.baseDamage = baseDamage;
        this.baseSpeed = baseSpeed;
        this.description = description;
    }

    public String getDisplayName() { return displayName; }
    public double getBaseDamage() { return baseDamage; }
    public double getBaseSpeed() { return baseSpeed; }
    public String getDescription() { return description; }
}
