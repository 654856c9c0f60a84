package de.tormetia.era;

/**
 * The two eras a character can live in; fixed at character creation.
 */
public enum Era {

    /**
     * Display names are fixed text, not locale keys.
     */
    MEDIEVAL("Medieval"),
    MODERN("Modern");

    private final String displayName;

    Era(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
