package de.tormetia.kit;

import java.util.List;

/**
 * A kit from {@code kits.yml}: {@code kits.<name>.cooldown} in seconds (0 = once only) and
 * {@code kits.<name>.items} as "item-id amount" entries.
 */
public record Kit(String name, long cooldownSeconds, List<KitItem> items) {

    /**
     * One item entry. The id is only resolved to an item when the kit is claimed.
     */
    public record KitItem(String itemId, int amount) {}
}
