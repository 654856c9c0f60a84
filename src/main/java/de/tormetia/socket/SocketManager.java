package de.tormetia.socket;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Gems live only in item lore. Bonuses are read back by parsing that text, so the lore format is
 * the stored format.
 */
public class SocketManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final Map<String, GemType> gemTypes = new HashMap<>();

    public SocketManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        registerDefaultGems();
    }

    private void registerDefaultGems() {
        // Bonus keys such as speed, health and xp_bonus must match the keys callers pass to
        // getBonus.
        gemTypes.put("topaz", new GemType("Topaz", Items.GOLD_NUGGET, TextColor.fromRgb(0xFFFF55),
                Map.of("speed", 0.05, "stamina", 5.0), 75.0));
        gemTypes.put("ruby", new GemType("Ruby", Items.REDSTONE, TextColor.fromRgb(0xFF5555),
                Map.of("damage", 2.0, "strength", 1.0), 175.0));
        gemTypes.put("sapphire", new GemType("Sapphire", Items.LAPIS_LAZULI, TextColor.fromRgb(0x5555FF),
                Map.of("mana", 10.0, "magic_power", 1.5), 200.0));
        gemTypes.put("emerald", new GemType("Emerald", Items.EMERALD, TextColor.fromRgb(0x55FF55),
                Map.of("health", 4.0, "regen", 0.5), 225.0));
        gemTypes.put("diamond", new GemType("Diamond", Items.DIAMOND, TextColor.fromRgb(0x55FFFF),
                Map.of("defense", 3.0, "resistance", 1.0), 400.0));
        gemTypes.put("amethyst", new GemType("Amethyst", Items.AMETHYST_SHARD, TextColor.fromRgb(0xFF55FF),
                Map.of("luck", 2.0, "xp_bonus", 0.1), 450.0));
    }

    /**
     * Socket a gem into {@code item}. Mutates the item in place (gem appears in
     * its lore line, stats are stored as {@code +N key} lines) and returns true
     * on success, false if the gem doesn't exist, the item can't be socketed,
     * or all sockets are already filled.
     */
    public boolean insertGem(ItemStack item, String gemId) {
        GemType gem = gemTypes.get(gemId.toLowerCase());
        if (gem == null) return false;
        if (!canSocket(item)) return false;

        List<Component> lore = new ArrayList<>(item.getOrDefault(DataComponents.LORE,
                ItemLore.EMPTY).lines());
        int filled = getSocketCount(lore);
        int maxSlots = getMaxSockets(item);
        // Socket slots depend on the item material, see getMaxSockets.
        if (filled >= maxSlots) return false;

        // The hexagon prefix marks a socket line, and getSocketCount counts these lines.
        lore.add(Component.literal("⬡ " + gem.name())
                .withStyle(s -> s.withColor(gem.color())));
        for (var e : gem.bonuses().entrySet()) {
            // Written as "+4.0 health" through Double's string form, which getBonuses parses back.
            lore.add(Component.literal("  +" + e.getValue() + " " + e.getKey())
                    .withStyle(s -> s.withColor(TextColor.fromRgb(0xAAAAAA))));
        }
        item.set(DataComponents.LORE, new ItemLore(lore));
        return true;
    }

    /**
     * Parse the socket bonus lines out of an item's lore and sum them in a
     * single pass. Bonus lines have the format {@code +N key}; other lines are ignored.
     */
    public Map<String, Double> getBonuses(ItemStack item) {
        Map<String, Double> totals = new HashMap<>();
        if (item == null || item.isEmpty()) return totals;
        List<Component> lore = item.getOrDefault(DataComponents.LORE,
                ItemLore.EMPTY).lines();
        for (Component line : lore) {
            String text = line.getString().trim();
            // Any lore line that starts with + counts, including lines not written by insertGem.
            if (!text.startsWith("+")) continue;
            // "+0.05 speed" splits into "0.05" and "speed". The key is everything after the first
            // whitespace.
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

    /** Total socket bonuses across all currently equipped items (main + armor). */
    public Map<String, Double> getEquippedBonuses(ServerPlayer player) {
        Map<String, Double> totals = new HashMap<>();
        merge(totals, getBonuses(player.getMainHandItem()));
        // Main hand plus the armor slots. The off-hand is not included.
        for (ItemStack armor : player.getInventory().armor) {
            merge(totals, getBonuses(armor));
        }
        return totals;
    }

    private static void merge(Map<String, Double> into, Map<String, Double> from) {
        for (var e : from.entrySet()) into.merge(e.getKey(), e.getValue(), Double::sum);
    }

    /** Total bonus value for a specific stat key across equipped gear, or 0. */
    public double getBonus(ServerPlayer player, String key) {
        // The key is lower-cased, and 0 is returned when no equipped item has it.
        return getEquippedBonuses(player).getOrDefault(key.toLowerCase(), 0.0);
    }

    public double getSocketCost(String gemId) {
        GemType gem = gemTypes.get(gemId.toLowerCase());
        // An unknown gem costs 0.
        return gem != null ? gem.cost() : 0.0;
    }

    /**
     * Whether the item can take a gem, matched by substrings of the item's
     * upper-cased registry path (e.g. {@code IRON_SWORD} matches {@code SWORD}).
     */
    public boolean canSocket(ItemStack item) {
        if (item == null || item.isEmpty()) return false;
        String type = itemName(item);
        // IRON_SWORD and DIAMOND_AXE match. IRON_PICKAXE does not, because it lacks "_AXE" at the
        // end. endsWith("BOW") already covers CROSSBOW.
        return type.contains("SWORD") || type.endsWith("_AXE") || type.contains("CHESTPLATE")
                || type.contains("HELMET") || type.contains("LEGGINGS") || type.contains("BOOTS")
                || type.endsWith("BOW") || type.contains("CROSSBOW");
    }

    /** Count socket lines (lore lines starting with the hexagon {@code ⬡}). */
    private int getSocketCount(List<Component> lore) {
        int count = 0;
        for (Component line : lore) {
            if (line.getString().startsWith("⬡")) count++;
        }
        return count;
    }

    private int getMaxSockets(ItemStack item) {
        String type = itemName(item);
        // Checked in order. NETHERITE_SWORD gets 4, DIAMOND_HELMET 3, IRON_BOOTS 2, and gold or
        // chainmail items 1.
        if (type.contains("NETHERITE")) return 4;
        if (type.contains("DIAMOND")) return 3;
        if (type.contains("IRON")) return 2;
        return 1;
    }

    private static String itemName(ItemStack item) {
        // A registry path such as iron_sword becomes IRON_SWORD.
        return BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().toUpperCase();
    }

    public GemType getGemType(String id) { return gemTypes.get(id.toLowerCase()); }
    /**
     * Returns the live map, not a copy.
     */
    public Map<String, GemType> getAllGems() { return gemTypes; }

    public record GemType(String name, Item material, TextColor color,
                           Map<String, Double> bonuses, double cost) {}
}
