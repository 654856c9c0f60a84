package de.tormetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Serializes and restores player inventories using compressed NBT + Base64.
 */
public final class InventorySerializer {

    private InventorySerializer() {
    }

    // ─── Full Player Inventory ──────────────────────────────────────────

    /**
     * Serializes a player's complete inventory (hotbar + main + armor + offhand)
     * to a Base64 string using compressed NBT format.
     *
     * @param player the server player
     * @return base64-encoded inventory NBT, or null on failure
     */
    public static String serializePlayerInventory(ServerPlayer player) {
        try {
            ListTag inventoryList = new ListTag();
            player.m_150109_().m_36026_(inventoryList);

            CompoundTag rootTag = new CompoundTag();
            rootTag.m_128365_("inv", inventoryList);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(rootTag, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception ignored) {
            // Null signals failure; deserializePlayerInventory treats null as "nothing to
            // restore".
            return null;
        }
    }

    /**
     * Restores a player's inventory from a Base64-encoded NBT string.
     *
     * @param player the server player
     * @param data   the base64-encoded inventory NBT
     */
    public static void deserializePlayerInventory(ServerPlayer player, String data, Logger logger) {
        // Null or blank data returns before any menu is closed or any slot touched, so a failed or
        // missing save leaves the current inventory as it is.
        if (data == null || data.isBlank()) {
            return;
        }
        try {
            // Close any open menu (crafting table, furnace, etc.) before restoring inventory
            if (player.f_36096_ != player.f_36095_) {
                player.m_6915_(); // closeContainer()
            }
            
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag rootTag = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
            // The key must match the "inv" key written in serializePlayerInventory.
            ListTag inventoryList = rootTag.m_128437_("inv", 10); // CompoundTag type

            // Clear current inventory and restore from NBT
            player.m_150109_().m_6211_();
            // Clearing first means slots absent from the saved list end up empty instead of
            // keeping their current items.
            player.m_150109_().m_36035_(inventoryList);
            
            // Force synchronization with the client
            player.f_36095_.m_182423_();
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore inventory for " + player.m_36316_().getName(), e);
            }
        }
    }

    // ─── Single Item ────────────────────────────────────────────────────

    /**
     * Serializes a single ItemStack to a Base64 NBT string using compressed format.
     */
    public static String serializeItem(ItemStack item) {
        // Empty stacks give null, and deserializeItem turns null back into ItemStack.f_41583_, so
        // the pair round-trips.
        if (item == null || item.m_41619_()) {
            return null;
        }
        try {
            CompoundTag tag = item.m_41739_(new CompoundTag());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(tag, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Overload that ignores the provider and delegates to the single-argument version.
     */
    public static String serializeItem(ItemStack item, Object provider) {
        return serializeItem(item);
    }

    /**
     * Deserializes a single ItemStack from a Base64 NBT string using compressed format.
     */
    public static ItemStack deserializeItem(String data, Logger logger) {
        if (data == null || data.isBlank()) {
            // Callers always get a stack back, never null, even on bad input.
            return ItemStack.f_41583_;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag tag = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
            return ItemStack.m_41712_(tag);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to deserialize item attachment", e);
            }
            return ItemStack.f_41583_;
        }
    }

    /**
     * Overload that ignores the provider.
     */
    public static ItemStack deserializeItem(String data, Object provider, Logger logger) {
        return deserializeItem(data, logger);
    }

    // ─── Player Location ────────────────────────────────────────────────

    /**
     * Serializes the player's current location as a string.
     * Format: world;x;y;z;yaw;pitch
     */
    public static String serializeLocation(ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        // Four decimals for coordinates and two for angles, so a round trip can move the player by
        // up to 0.00005 blocks.
        return FormatUtil.format("%s;%.4f;%.4f;%.4f;%.2f;%.2f",
                world.m_46472_().m_135782_().toString(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_()
        );
    }

    /**
     * Applies a "world;x;y;z;yaw;pitch" string back to the player.
     */
    public static void applyLocation(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) {
            return;
        }
        try {
            String[] parts = data.split(";");
            // World plus x, y and z are required; yaw and pitch are optional and default to 0.
            if (parts.length < 4) {
                return;
            }

            ServerLevel target = player.m_284548_();
            ResourceLocation dimLoc = ResourceLocation.m_135820_(parts[0]);
            // If the first field yields no location or no loaded level, the stored coordinates are
            // applied in the player's current level.
            if (dimLoc != null) {
                ServerLevel found = player.f_8924_.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, dimLoc));
                if (found != null) {
                    target = found;
                }
            }

            // A non-numeric field throws here; the catch below leaves the player in place and logs
            // only when a logger is given.
            double x = parseDouble(parts[1]);
            double y = parseDouble(parts[2]);
            double z = parseDouble(parts[3]);
            float yaw = parts.length > 4 ? parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? parseFloat(parts[5]) : 0f;

            player.m_8999_(target, x, y, z, yaw, pitch);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore location: " + data, e);
            }
        }
    }

    private static double parseDouble(String s) {
        // A decimal comma is accepted, e.g. "12,5000" parses as 12.5. Fields are split on ';', so
        // commas never break the split.
        return Double.parseDouble(s.replace(',', '.'));
    }

    private static float parseFloat(String s) {
        return Float.parseFloat(s.replace(',', '.'));
    }
}
