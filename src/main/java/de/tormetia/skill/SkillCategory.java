/*
 * Lists the skill categories, each with an English display name that getDisplayName returns
 * unchanged.
 */
package de.tormetia.skill;

public enum SkillCategory {

    COMBAT("Combat"),
    GATHERING("Gathering"),
    CRAFTING("Crafting"),
    SOCIAL("Social"),
    MAGIC("Magic"),
    TECHNOLOGY("Technology");

    private final String displayName;

    SkillCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
