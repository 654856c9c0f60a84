package de.tormetia.combat;

public enum AbilityCategory {

    /**
     * These are legacy section-sign codes: §c red, §9 blue, §a green, §5 dark purple, §b aqua.
     */
    OFFENSIVE("Offensive", "§c"),
    DEFENSIVE("Defensive", "§9"),
    SUPPORT("Support", "§a"),
    CONTROL("Control", "§5"),
    MOBILITY("Mobility", "§b");

    private final String displayName;
    private final String colorCode;

    AbilityCategory(String displayName, String colorCode) {
        this.displayName = displayName;
        this.colorCode = colorCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Legacy colour code ({@code §x}) put in front of the display name in lore lines. */
    public String getColorCode() {
        return colorCode;
    }
}
