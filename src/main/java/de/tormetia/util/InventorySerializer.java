/*
 * Converts a player's inventory, a single item stack or a player's position into strings, and
 * applies such strings back. Inventories and items are written as gzip-compressed NBT encoded in
 * Base64. Locations are plain text fields separated by semicolons. The serialize methods return
 * null on failure. The restore methods swallow errors, logging a warning when a logger is given,
 * so a bad string never throws to the caller.
 */
package de.tormetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InventorySerializer {

    private InventorySerializer() {
    }

    // ─── Spieler-Inventar ──────────────────────────────────────────────────

    public static String serializePlayerInventory(ServerPlayer player) {
        try {
            ListTag list = new ListTag();
            // The inventory writes its slots into this list, which is then stored under the key
            // "inv"; deserializePlayerInventory reads back that same key.
            player.getInventory().save(list);
            CompoundTag root = new CompoundTag();
            root.put("inv", list);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            // Any failure yields null, so callers must treat null as nothing to store.
            return null;
        }
    }

    public static void deserializePlayerInventory(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) return;
        try {
            // Any open container other than the player's own inventory menu is closed first, so
            // broadcastFullState below sends the new contents through the inventory menu.
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            }
            byte[] bytes = Base64.getDecoder().decode(data);
            // unlimitedHeap puts no size limit on the decoded tag.
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
            // Type id 10 is the NBT compound tag type, so only compound entries (one per saved
            // slot) are read from the list.
            ListTag list = root.getList("inv", 10);
            // Clearing before load empties every slot that has no entry in the saved list.
            player.getInventory().clearContent();
            player.getInventory().load(list);
            player.inventoryMenu.broadcastFullState();
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore inventory for " + player.getGameProfile().getName(), e);
            }
        }
    }

    // ─── Einzelne Items ────────────────────────────────────────────────────

    public static String serializeItem(ItemStack stack, HolderLookup.Provider provider) {
        // An empty stack gives null, the same as a failed save, so the two cases look alike to the
        // caller.
        if (stack == null || stack.isEmpty()) return null;
        try {
            CompoundTag tag = (CompoundTag) stack.save(provider, new CompoundTag());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static ItemStack deserializeItem(String data, HolderLookup.Provider provider, Logger logger) {
        if (data == null || data.isBlank()) return ItemStack.EMPTY;
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
            // Every path, including blank input and any exception, returns EMPTY rather than null.
            return ItemStack.parseOptional(provider, tag);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to deserialize item attachment", e);
            }
            return ItemStack.EMPTY;
        }
    }

    // ─── Location ──────────────────────────────────────────────────────────

    public static String serializeLocation(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The fields are dimension id, x, y and z to four decimals, then yaw and pitch to two, for
        // example "minecraft:overworld;12.5000;64.0000;-3.2500;90.00;0.00".
        return FormatUtil.format("%s;%.4f;%.4f;%.4f;%.2f;%.2f",
            level.dimension().location().toString(),
            player.getX(), player.getY(), player.getZ(),
            player.getYRot(), player.getXRot());
    }

    public static void applyLocation(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) return;
        try {
            String[] parts = data.split(";");
            // Fewer than four fields is ignored without logging. Yaw and pitch are optional and
            // default to 0.
            if (parts.length < 4) return;
            ServerLevel target = player.serverLevel();
            ResourceLocation dimId = ResourceLocation.tryParse(parts[0]);
            // An unparsable or unloaded dimension keeps the player's current level, so only the
            // coordinates change.
            if (dimId != null) {
                ServerLevel byKey = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
                if (byKey != null) target = byKey;
            }
            double x = parseDouble(parts[1]);
            double y = parseDouble(parts[2]);
            double z = parseDouble(parts[3]);
            float yaw = parts.length > 4 ? parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? parseFloat(parts[5]) : 0f;
            player.teleportTo(target, x, y, z, yaw, pitch);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore location: " + data, e);
            }
        }
    }

    private static double parseDouble(String value) {
        // Commas are turned into dots so that locale-formatted numbers parse, for example "1,5"
        // becomes 1.5.
        return Double.parseDouble(value.replace(',', '.'));
    }

    private static float parseFloat(String value) {
        return Float.parseFloat(value.replace(',', '.'));
    }
}
