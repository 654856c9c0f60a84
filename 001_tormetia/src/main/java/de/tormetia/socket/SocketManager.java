/*
 * Manages gem sockets on weapons and armor, keeping all socket data in the item's lore text. A
 * registry of gem types, each with a material, color and bonus map, is filled at construction.
 * insertGem appends a marker line plus display lines for the gem's bonuses; getEquippedBonuses
 * later finds the marker lines on the main-hand item and armor, maps each back to a registered gem
 * and sums that gem's registry bonuses. Because bonuses come from the registry rather than from
 * the numbers in the lore, changing a gem's values here changes items that already carry it.
 */
package de.tormetia.socket;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class SocketManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Keyed by lowercase id; every lookup lowercases its argument to match.
     */
    private final Map<String, GemType> gemTypes = new HashMap<>();

    /**
     * bonuses maps stat keys to amounts; SkillManager reads the xp_bonus key as a fraction added
     * to its XP multiplier.
     */
    public record GemType(String name, Item material, TextColor color, Map<String, Double> bonuses) {}

    public SocketManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        registerDefaultGems();
    }

    private void registerDefaultGems() {
        gemTypes.put("ruby", new GemType("Ruby", Items.REDSTONE,
            TextColor.fromRgb(0xFF5555),
            Map.of("damage", 2.0, "strength", 1.0)));
        gemTypes.put("sapphire", new GemType("Sapphire", Items.LAPIS_LAZULI,
            TextColor.fromRgb(0x5555FF),
            Map.of("mana", 10.0, "magic_power", 1.5)));
        gemTypes.put("emerald", new GemType("Emerald", Items.EMERALD,
            TextColor.fromRgb(0x55FF55),
            Map.of("health", 4.0, "regen", 0.5)));
        gemTypes.put("diamond", new GemType("Diamond", Items.DIAMOND,
            TextColor.fromRgb(0x55FFFF),
            Map.of("defense", 3.0, "resistance", 1.0)));
        gemTypes.put("topaz", new GemType("Topaz", Items.GOLD_NUGGET,
            TextColor.fromRgb(0xFFFF55),
            Map.of("speed", 0.05, "stamina", 5.0)));
        // Amethyst is the only default gem with xp_bonus; its 0.1 raises skill XP gains by ten
        // percent per socketed amethyst.
        gemTypes.put("amethyst", new GemType("Amethyst", Items.AMETHYST_SHARD,
            TextColor.fromRgb(0xFF55FF),
            Map.of("luck", 2.0, "xp_bonus", 0.1)));
    }

    public boolean insertGem(ItemStack item, String gemId) {
        GemType gem = gemTypes.get(gemId.toLowerCase());
        if (gem == null) return false;
        if (!canSocket(item)) return false;

        // Copied into an ArrayList so new lines can be appended; an item without lore starts from
        // an empty list.
        List<Component> lore = new ArrayList<>(
            item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());

        // Counts every lore line that begins with the marker, so such lines count toward the limit
        // whether or not this method wrote them.
        int socketCount = getSocketCount(lore);
        int maxSockets = getMaxSockets(item);
        // Example: a diamond chestplate already showing three marker lines holds 3 of 3 sockets
        // and is refused.
        if (socketCount >= maxSockets) return false;

        // The bracketed lowercase id lets resolveGemFromLoreLine find the gem by id, as in "⬡ Ruby
        // [ruby]"; the cast selects the UnaryOperator<Style> overload of withStyle.
        lore.add(Component.literal("\u2b21 " + gem.name() + " [" + gemId.toLowerCase() + "]")
            .withStyle((UnaryOperator<Style>) s -> s.withColor(gem.color())));
        for (Map.Entry<String, Double> entry : gem.bonuses().entrySet()) {
            // Bonus lines are for display only and never read back; they print Double values such
            // as "+2.0 damage", in Map.of iteration order, which is unspecified.
            lore.add(Component.literal("  +" + entry.getValue() + " " + entry.getKey())
                .withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(0xAAAAAA))));
        }

        // Setting the component is what changes the item; until then only the copied list holds
        // the new lines.
        item.set(DataComponents.LORE, new ItemLore(lore));
        return true;
    }

    public Map<String, Double> getEquippedBonuses(ServerPlayer player) {
        // Only the main hand and the armor slots contribute; the off hand and the rest of the
        // inventory are not scanned.
        Map<String, Double> totals = new HashMap<>();

        // Main hand
        mergeBonuses(totals, parseBonusesFromItem(player.getMainHandItem()));

        // Armor slots
        for (ItemStack armor : player.getInventory().armor) {
            // Keys present on several pieces are summed, so two ruby-socketed items give damage
            // 4.0.
            mergeBonuses(totals, parseBonusesFromItem(armor));
        }

        return totals;
    }

    /**
     * Scan a single item for socketed-gem bonuses by walking its vanilla
     * lore line-by-line and matching against the registered gem types.
     *
     * Identification is purely by lore text — there's no persistent gem ID
     * stored on the ItemStack. The gem-ID in brackets (e.g. "[ruby]") is
     * preferred when present; if a lore line doesn't match any
     * known gem, the bonuses are silently dropped.
     */
    public Map<String, Double> parseBonusesFromItem(ItemStack item) {
        Map<String, Double> totals = new HashMap<>();
        if (item == null || item.isEmpty()) return totals;
        ItemLore lore = item.get(DataComponents.LORE);
        if (lore == null) return totals;

        for (Component line : lore.lines()) {
            String plain = line.getString();
            // Only marker lines identify gems; the indented bonus lines fail this check and are
            // skipped.
            if (!plain.startsWith("\u2b21")) continue;
            GemType gem = resolveGemFromLoreLine(plain);
            if (gem != null) mergeBonuses(totals, gem.bonuses());
        }
        return totals;
    }

    /**
     * Find the GemType that a "⬡ ..." lore line refers to. Tries the
     * "[gem-id]" bracket form first, then falls back to
     * substring-matching the GemType's display name.
     */
    private GemType resolveGemFromLoreLine(String plain) {
        int start = plain.indexOf('[');
        int end = plain.indexOf(']');
        // Needs a ']' after the first '['; without one, or when the id is unknown, the
        // display-name search runs.
        if (start >= 0 && end > start) {
            GemType byId = gemTypes.get(plain.substring(start + 1, end).toLowerCase());
            if (byId != null) return byId;
        }
        // HashMap order decides which gem wins when a line contains more than one display name.
        for (GemType gem : gemTypes.values()) {
            if (plain.contains(gem.name())) return gem;
        }
        return null;
    }

    private void mergeBonuses(Map<String, Double> target, Map<String, Double> source) {
        for (Map.Entry<String, Double> entry : source.entrySet()) {
            // Double::sum adds the value to a key already present; a new key is copied as is.
            target.merge(entry.getKey(), entry.getValue(), Double::sum);
        }
    }

    public boolean canSocket(ItemStack item) {
        if (item == null || item.isEmpty()) return false;
        String type = itemName(item);
        // Matching is by substring of the uppercased registry path, so IRON_PICKAXE also qualifies
        // through AXE.
        return type.contains("SWORD") ||
               type.contains("AXE") ||
               type.contains("CHESTPLATE") ||
               type.contains("HELMET") ||
               type.contains("LEGGINGS") ||
               type.contains("BOOTS") ||
               type.contains("BOW") ||
               type.contains("CROSSBOW");
    }

    private int getSocketCount(List<Component> lore) {
        int count = 0;
        for (Component line : lore) {
            if (line.getString().startsWith("\u2b21")) count++;
        }
        return count;
    }

    private int getMaxSockets(ItemStack item) {
        String type = itemName(item);
        // Checks run from the highest tier down; an item without these material words, such as a
        // bow or leather boots, gets one socket.
        if (type.contains("NETHERITE")) return 4;
        if (type.contains("DIAMOND")) return 3;
        if (type.contains("IRON")) return 2;
        return 1;
    }

    private static String itemName(ItemStack item) {
        // Drops the namespace and uppercases the path, so minecraft:diamond_sword becomes
        // DIAMOND_SWORD.
        return BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().toUpperCase();
    }

    public GemType getGemType(String id) {
        return gemTypes.get(id.toLowerCase());
    }

    /**
     * Returns the live registry map, so changes made by callers alter which gems insertGem and the
     * lore parsing recognize.
     */
    public Map<String, GemType> getAllGems() { return gemTypes; }
}
