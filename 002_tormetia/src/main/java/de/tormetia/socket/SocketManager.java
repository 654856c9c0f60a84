/*
 * Keeps a fixed table of six gem types, stores socketed gems directly in an item's lore, and reads
 * stat bonuses back by parsing that lore. insertGem checks the gem id and the item type, counts
 * existing gem lines against a tier limit, and appends one gem line plus one indented "+value key"
 * line per bonus. getBonuses later sums every line of that shape. getEquippedBonuses and getBonus
 * add these up over a player's main-hand item and armor list, which the survival tick uses for
 * passive regeneration. The lore text is the only socket state, so the written format and the
 * parsing must stay in step.
 */
package de.tormetia.socket;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * SocketManager — manages gem socketing for items.
 * Items can have a number of sockets (based on tier).
 * Each socket can hold one gem that provides stat bonuses.
 */
public class SocketManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Keyed by lower-case id; every lookup lower-cases its argument, so ids must be registered in
     * lower case.
     */
    private final Map<String, GemType> gemTypes;

    public SocketManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.gemTypes = new HashMap<>();
        registerDefaultGems();
    }

    private void registerDefaultGems() {
        // Each entry gives a display name, a material item, a lore colour, its bonuses and the
        // cost that getSocketCost returns; the bonus keys must match what callers pass to
        // getBonus, such as "mana" and "stamina".
        gemTypes.put("topaz", new GemType("Topaz", Items.f_42587_,
                TextColor.m_131266_(0xFFFF55), Map.of("speed", 0.05, "stamina", 5.0), 75));
        gemTypes.put("ruby", new GemType("Ruby", Items.f_42451_,
                TextColor.m_131266_(0xFF5555), Map.of("damage", 2.0, "strength", 1.0), 175));
        gemTypes.put("sapphire", new GemType("Sapphire", Items.f_42534_,
                TextColor.m_131266_(0x5555FF), Map.of("mana", 10.0, "magic_power", 1.5), 200));
        gemTypes.put("emerald", new GemType("Emerald", Items.f_42616_,
                TextColor.m_131266_(0x55FF55), Map.of("health", 4.0, "regen", 0.5), 225));
        gemTypes.put("diamond", new GemType("Diamond", Items.f_42415_,
                TextColor.m_131266_(0x55FFFF), Map.of("defense", 3.0, "resistance", 1.0), 400));
        gemTypes.put("amethyst", new GemType("Amethyst", Items.f_151049_,
                TextColor.m_131266_(0xFF55FF), Map.of("luck", 2.0, "xp_bonus", 0.1), 450));
    }

    public boolean insertGem(ItemStack item, String gemId) {
        // An unknown id fails before the item is checked; a null gemId throws at toLowerCase.
        GemType gem = gemTypes.get(gemId.toLowerCase());
        if (gem == null) return false;

        if (!canSocket(item)) return false;

        // Copied into a new list so it can be extended before being written back with setLore.
        List<Component> lore = new ArrayList<>(ItemBuilder.getLore(item));

        // Count existing sockets
        int socketCount = getSocketCount(lore);
        int maxSockets = getMaxSockets(item);

        // Example: an iron sword that already has two gem lines gives 2 >= 2 and is refused.
        if (socketCount >= maxSockets) return false;

        // Add gem line to lore
        lore.add(Component.m_237113_("⬡ " + gem.name())
                .m_130938_(s -> s.m_131148_(gem.color())));

        // Add bonus lines
        for (Map.Entry<String, Double> entry : gem.bonuses().entrySet()) {
            // Written as two spaces, "+", the value and the key, e.g. "  +2.0 damage", which is
            // exactly the shape getBonuses parses; Map.of has no fixed iteration order, so bonus
            // lines may come out in any order.
            lore.add(Component.m_237113_("  +" + entry.getValue() + " " + entry.getKey())
                    .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xAAAAAA))));
        }

        // Changes the passed stack in place; nothing is written on any of the false returns.
        ItemBuilder.setLore(item, lore);
        return true;
    }

    public Map<String, Double> getBonuses(ItemStack item) {
        Map<String, Double> totals = new HashMap<>();
        if (item == null || item.m_41619_()) return totals;
        List<Component> lore = ItemBuilder.getLore(item);
        for (Component line : lore) {
            String text = line.getString().trim();
            // Any lore line that starts with "+" after trimming is counted, not only lines written
            // by insertGem.
            if (!text.startsWith("+")) continue;
            // Example: "  +0.05 speed" trims to "+0.05 speed", splits into "0.05" and "speed", and
            // adds 0.05 under "speed"; a line whose number does not parse is skipped.
            String[] parts = text.substring(1).trim().split("\\s+", 2);
            if (parts.length < 2) continue;
            try {
                double value = Double.parseDouble(parts[0]);
                String key = parts[1].toLowerCase();
                totals.merge(key, value, Double::sum);
            } catch (NumberFormatException ignored) {}
        }
        return totals;
    }

    /** Summed socket bonuses across the player's held item and all armor pieces. */
    public Map<String, Double> getEquippedBonuses(ServerPlayer player) {
        Map<String, Double> totals = new HashMap<>();
        merge(totals, getBonuses(player.m_21205_())); // main hand
        // Every stack in this list goes through getBonuses, which returns an empty map for null
        // entries.
        for (ItemStack armor : player.m_150109_().f_35975_) {
            merge(totals, getBonuses(armor));
        }
        return totals;
    }

    private static void merge(Map<String, Double> into, Map<String, Double> from) {
        for (Map.Entry<String, Double> e : from.entrySet()) {
            into.merge(e.getKey(), e.getValue(), Double::sum);
        }
    }

    /**
     * Re-reads and parses the lore of every equipped item on each call; a key that no gem provides
     * gives 0.0.
     */
    public double getBonus(ServerPlayer player, String key) {
        return getEquippedBonuses(player).getOrDefault(key.toLowerCase(), 0.0);
    }

    public double getSocketCost(String gemId) {
        GemType gem = gemTypes.get(gemId.toLowerCase());
        // Unknown ids cost 0.
        return gem != null ? gem.cost() : 0;
    }

    public boolean canSocket(ItemStack item) {
        if (item == null || item.m_41619_()) return false;
        String type = itemName(item);
        // Matched by substring of the upper-cased name, so any name containing one of these words
        // qualifies.
        return type.contains("SWORD") || type.contains("AXE") ||
               type.contains("CHESTPLATE") || type.contains("HELMET") ||
               type.contains("LEGGINGS") || type.contains("BOOTS") ||
               type.contains("BOW") || type.contains("CROSSBOW");
    }

    private int getSocketCount(List<Component> lore) {
        int count = 0;
        for (Component line : lore) {
            // Only gem lines begin with this symbol; bonus lines begin with spaces and are not
            // counted.
            if (line.getString().startsWith("⬡")) count++;
        }
        return count;
    }

    private int getMaxSockets(ItemStack item) {
        String type = itemName(item);
        // Checked from the highest tier down; e.g. a name containing "DIAMOND" gets 3, and a name
        // with none of these materials gets 1.
        if (type.contains("NETHERITE")) return 4;
        if (type.contains("DIAMOND")) return 3;
        if (type.contains("IRON")) return 2;
        return 1;
    }

    private static String itemName(ItemStack item) {
        return BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().toUpperCase();
    }

    public GemType getGemType(String id) { return gemTypes.get(id.toLowerCase()); }
    /**
     * Returns the live map, so a caller's changes affect every later lookup.
     */
    public Map<String, GemType> getAllGems() { return gemTypes; }

    public record GemType(String name, Item material, TextColor color,
                          Map<String, Double> bonuses, double cost) {}
}
