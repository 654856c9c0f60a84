/*
 * Converts player inventories and single item stacks to Base64 text of NBT written by NbtIo, and a
 * player's position to a semicolon-separated string, and converts both back. Serializers return
 * null on failure. Deserializers log a warning when a logger is given and either leave the player
 * unchanged or return ItemStack.f_41583_. serializeLocation writes exactly the format that
 * applyLocation parses, and TeleportManager stores that string for homes and back locations.
 */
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
 * Serialisierung via NBT, Base64-kodiert.
 */
public final class InventorySerializer {
    private InventorySerializer() {}

    public static String serializePlayerInventory(ServerPlayer player) {
        try {
            ListTag list = new ListTag();
            // The list is wrapped under the key "inv" in a compound root, which is the key that
            // deserializePlayerInventory reads.
            player.m_150109_().m_36026_(list);
            CompoundTag root = new CompoundTag();
            root.m_128365_("inv", list);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(root, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void deserializePlayerInventory(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) return;
        // Base64 and NBT decoding both finish before the inventory is touched, so corrupt data
        // leaves the inventory as it was.
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag root = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
            // 10 = Compound-Tag-Typ
            ListTag list = root.m_128437_("inv", 10);
            player.m_150109_().m_6211_();
            player.m_150109_().m_36035_(list);
        } catch (Exception e) {
            if (logger != null) logger.log(Level.WARNING,
                    "Failed to restore inventory for " + player.m_36316_().getName(), e);
        }
    }

    public static String serializeItem(ItemStack stack) {
        // Null is returned both for an empty stack and on failure, so callers cannot tell these
        // cases apart.
        if (stack == null || stack.m_41619_()) return null;
        try {
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(tag, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Überladung – das {@code provider}-Argument wird ignoriert. */
    public static String serializeItem(ItemStack stack, Object provider) {
        return serializeItem(stack);
    }

    public static ItemStack deserializeItem(String data, Logger logger) {
        // Callers always get a stack, never null: f_41583_ is returned for blank input and for
        // decoding errors.
        if (data == null || data.isBlank()) return ItemStack.f_41583_;
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag tag = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
            return ItemStack.m_41712_(tag);
        } catch (Exception e) {
            if (logger != null) logger.log(Level.WARNING, "Failed to deserialize item attachment", e);
            return ItemStack.f_41583_;
        }
    }

    public static ItemStack deserializeItem(String data, Object provider, Logger logger) {
        return deserializeItem(data, logger);
    }

    /** Speichert {@code dimension;x;y;z;yaw;pitch}. */
    public static String serializeLocation(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Coordinates get 4 decimals and rotation 2, for example
        // "minecraft:overworld;12.5000;64.0000;-3.2500;90.00;0.00".
        return FormatUtil.format("%s;%.4f;%.4f;%.4f;%.2f;%.2f",
                level.m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
    }

    public static void applyLocation(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) return;
        try {
            String[] parts = data.split(";");
            // Fewer than 4 fields returns without moving the player and without logging.
            if (parts.length < 4) return;
            ServerLevel target = player.m_284548_();
            // If the id is invalid or no level is found for it, the player's current level is used
            // instead.
            ResourceLocation dimId = ResourceLocation.m_135820_(parts[0]);
            if (dimId != null) {
                ServerLevel byKey = player.f_8924_.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, dimId));
                if (byKey != null) target = byKey;
            }
            // A malformed number throws, the catch below logs it, and the player is not moved.
            double x = parseDouble(parts[1]);
            double y = parseDouble(parts[2]);
            double z = parseDouble(parts[3]);
            // Yaw and pitch are optional and default to 0 when absent.
            float yaw = parts.length > 4 ? parseFloat(parts[4]) : 0.0F;
            float pitch = parts.length > 5 ? parseFloat(parts[5]) : 0.0F;
            player.m_8999_(target, x, y, z, yaw, pitch);
        } catch (Exception e) {
            if (logger != null) logger.log(Level.WARNING, "Failed to restore location: " + data, e);
        }
    }

    private static double parseDouble(String value) {
        // Commas become dots, so a value written with a comma decimal separator, such as
        // "12,5000", parses as 12.5. Fields are split on ";", so such commas do not break the
        // field split.
        return Double.parseDouble(value.replace(',', '.'));
    }

    private static float parseFloat(String value) {
        return Float.parseFloat(value.replace(',', '.'));
    }
}
