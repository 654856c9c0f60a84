/*
 * Reads kit definitions from the kits config into an ordered map and hands a kit's items to a
 * player, limited by a per-player cooldown kept in the kit_claims table. claim resolves the kit
 * and asks cooldownRemaining whether it may be given. It then adds or drops the items and records
 * the current time, which the next cooldown check reads back. Kits are loaded once, in the
 * constructor.
 */
package de.tormetia.kit;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.ItemUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class KitManager {

    /**
     * ALREADY_CLAIMED applies to kits without a positive cooldown, which can be claimed only once.
     */
    public enum ClaimResult { GRANTED, UNKNOWN_KIT, ON_COOLDOWN, ALREADY_CLAIMED }

    private final TormeTia plugin;
    private final DatabaseManager db;

    /**
     * Keys are lowercased kit names. Insertion order follows the config, so getKitNames lists kits
     * in that order.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();

    public KitManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        load(configManager);
    }

    private void load(ConfigManager configManager) {
        kits.clear();
        YamlConfig cfg = configManager.get("kits");
        for (String name : cfg.getKeys("kits")) {
            String base = "kits." + name;
            // A missing cooldown defaults to 0, which makes the kit one-time.
            long cooldown = cfg.getLong(base + ".cooldown", 0L);
            List<Kit.KitItem> items = new ArrayList<>();
            for (String entry : cfg.getStringList(base + ".items")) {
                // Each entry is an item id, optionally followed by an amount, separated by
                // whitespace. Example: "minecraft:bread 16" gives amount 16, while
                // "minecraft:bread x" or plain "minecraft:bread" gives 1. Tokens after the amount
                // are ignored.
                String[] parts = entry.trim().split("\\s+");
                if (parts.length == 0 || parts[0].isBlank()) continue;
                int amount = 1;
                if (parts.length > 1) {
                    try { amount = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) {}
                }
                items.add(new Kit.KitItem(parts[0], amount));
            }
            // Names that differ only in case map to one key, and the later entry replaces the
            // earlier one.
            kits.put(name.toLowerCase(), new Kit(name.toLowerCase(), cooldown, items));
        }
        plugin.getLogger().info("Loaded " + kits.size() + " kit(s)");
    }

    public Set<String> getKitNames() { return kits.keySet(); }

    public Kit getKit(String name) {
        return name == null ? null : kits.get(name.toLowerCase());
    }

    /** Remaining cooldown in seconds, or 0 if available. */
    public long cooldownRemaining(ServerPlayer player, Kit kit) {
        Long last = db.queryLong(
                "SELECT last_claim FROM kit_claims WHERE uuid = ? AND kit_name = ?",
                player.getUUID().toString(), kit.name());
        if (last == null) return 0;
        if (kit.cooldownSeconds() <= 0) return -1; // -1 == one-time, already claimed
        // last_claim holds milliseconds, so the difference is divided down to whole seconds.
        // Example: a cooldown of 3600 with a claim 1000 s ago gives 2600. Once elapsed passes the
        // cooldown, the result clamps to 0.
        long elapsed = (System.currentTimeMillis() - last) / 1000L;
        long remaining = kit.cooldownSeconds() - elapsed;
        return Math.max(0, remaining);
    }

    public ClaimResult claim(ServerPlayer player, String name) {
        Kit kit = getKit(name);
        if (kit == null) return ClaimResult.UNKNOWN_KIT;
        long remaining = cooldownRemaining(player, kit);
        if (remaining < 0) return ClaimResult.ALREADY_CLAIMED;
        if (remaining > 0) return ClaimResult.ON_COOLDOWN;

        for (Kit.KitItem item : kit.items()) {
            ItemStack stack = ItemUtil.stack(item.itemId(), item.amount());
            if (stack.isEmpty()) continue;
            // The isEmpty check after a failed add means only what remains of the stack is
            // dropped.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }

        String uuid = player.getUUID().toString();
        long now = System.currentTimeMillis();
        // Written at once: the cooldown is read back from the table (menu refresh, next claim).
        if (db.isMySql()) {
            db.executeUpdate("REPLACE INTO kit_claims (uuid, kit_name, last_claim) VALUES (?, ?, ?)",
                    uuid, kit.name(), now);
        } else {
            db.executeUpdate("INSERT OR REPLACE INTO kit_claims (uuid, kit_name, last_claim) VALUES (?, ?, ?)",
                    uuid, kit.name(), now);
        }
        return ClaimResult.GRANTED;
    }
}
