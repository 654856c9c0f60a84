/*
 * Keeps a registry of gem types and records socketed gems in an item's lore text. The constructor
 * fills the registry with six gems under lowercase ids. insertGem looks a gem up, checks
 * canSocket, and compares the lore's socket count with a limit taken from the item's registry
 * name. It then appends a header line and one line per bonus. Socket state lives only in lore, and
 * nothing else records which gems an item holds.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SocketManager {

    // ─────────────────────────────────────────────────────────────
    // GEM REGISTRY
    // ─────────────────────────────────────────────────────────────
    public record GemType(String name, Item material, TextColor color, Map<String, Double> bonuses) {}

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Keys must be lowercase, because both lookups lower-case the requested id.
     */
    private final Map<String, GemType> gemTypes = new HashMap<>();

    public SocketManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin        = plugin;
        this.configManager = configManager;
        registerDefaultGems();
    }

    private void registerDefaultGems() {
        // Bonus maps come from Map.of, whose iteration order is unspecified, so the order of bonus
        // lines in lore is not fixed.
        gemTypes.put("ruby",     new GemType("Ruby",     Items.f_42451_, TextColor.m_131266_(0xFF5555), Map.of("damage",2.0,     "strength",1.0)));
        gemTypes.put("sapphire", new GemType("Sapphire", Items.f_42534_, TextColor.m_131266_(0x5555FF), Map.of("mana",10.0,     "magic_power",1.5)));
        gemTypes.put("emerald",  new GemType("Emerald",  Items.f_42616_, TextColor.m_131266_(0x55FF55), Map.of("health",4.0,     "regen",0.5)));
        gemTypes.put("diamond",  new GemType("Diamond",  Items.f_42415_, TextColor.m_131266_(0x55FFFF), Map.of("defense",3.0,    "resistance",1.0)));
        gemTypes.put("topaz",    new GemType("Topaz",    Items.f_42587_, TextColor.m_131266_(0xFFFF55), Map.of("speed",0.05,     "stamina",5.0)));
        gemTypes.put("amethyst", new GemType("Amethyst", Items.f_151049_, TextColor.m_131266_(0xFF55FF), Map.of("luck",2.0,       "xp_bonus",0.1)));
    }

    // ─────────────────────────────────────────────────────────────
    // SOCKET OPERATIONS
    // ─────────────────────────────────────────────────────────────

    public boolean insertGem(ItemStack item, String gemId) {
        // A null gemId throws here, because toLowerCase is called on it. An unknown id returns
        // false and leaves the item untouched.
        GemType gem = gemTypes.get(gemId.toLowerCase());
        if (gem == null) return false;
        if (!canSocket(item)) return false;

        // Works on a copy and writes it back only once every line is built, so a refused insert
        // never changes the item.
        List<Component> currentLore = new ArrayList<>(ItemBuilder.getLore(item));
        int currentSockets = getSocketCount(currentLore);
        int maxSockets     = getMaxSockets(item);

        // Example: an iron sword that already holds two gem headers is at 2 of 2 sockets and is
        // refused.
        if (currentSockets >= maxSockets) return false;

        // Only this header starts with the counted glyph, so each gem uses one socket however many
        // bonus lines follow it.
        currentLore.add(Component.m_237113_("⬡ " + gem.name())
            .m_130938_(s -> s.m_131148_(gem.color())));
        // Each bonus becomes an indented grey line; Ruby produces "  +2.0 damage" and "  +1.0
        // strength".
        for (var entry : gem.bonuses().entrySet()) {
            currentLore.add(Component.m_237113_(
                    "  +" + entry.getValue() + " " + entry.getKey())
                    .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xAAAAAA))));
        }
        ItemBuilder.setLore(item, currentLore);
        return true;
    }

    public boolean canSocket(ItemStack item) {
        if (item == null || item.m_41619_()) return false;
        // These are substring tests on the upper-cased registry name, so any name containing AXE,
        // including a pickaxe, qualifies.
        String name = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().toUpperCase();
        return name.contains("SWORD") || name.contains("AXE") || name.contains("CHESTPLATE")
            || name.contains("HELMET") || name.contains("LEGGINGS") || name.contains("BOOTS")
            || name.contains("BOW") || name.contains("CROSSBOW");
    }

    private int getSocketCount(List<Component> lore) {
        // Any lore line starting with the glyph counts, including lines not written by insertGem.
        return (int) lore.stream().filter(c -> c.getString().startsWith("⬡")).count();
    }

    private int getMaxSockets(ItemStack item) {
        String mat = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().toUpperCase();
        // The first match wins, checked from highest to lowest. A name containing none of these
        // words, such as a bow, gets one socket.
        if (mat.contains("NETHERITE")) return 4;
        if (mat.contains("DIAMOND"))   return 3;
        if (mat.contains("IRON"))      return 2;
        return 1;
    }

    public GemType getGemType(String id)             { return gemTypes.get(id.toLowerCase()); }
    /**
     * Returns the internal map itself, so any change made through it alters the registry.
     */
    public Map<String, GemType> getAllGems()          { return gemTypes; }
}
