/*
 * Turns a server player's inventory, single item stacks and the player's position into strings and
 * back. Inventories and items use the same pipeline: build an NBT compound, write it
 * gzip-compressed, then Base64-encode it. Reading reverses those steps. Positions use a plain
 * semicolon-separated text line instead. Write methods return null on failure, and read methods
 * fall back to doing nothing or to an empty stack, logging a warning when a logger is given.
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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Hilfsklasse zum Serialisieren/Deserialisieren von Spielerinventaren.
 */
public final class InventorySerializer {
    private InventorySerializer() {
    }

    /**
     * Wraps the inventory list under the key "inv" so deserializePlayerInventory can find it. Any
     * exception during saving or compression makes the result null instead of propagating.
     */
    public static String serializePlayerInventory(ServerPlayer player) {
        try {
            ListTag list = new ListTag();
            player.getInventory().save(list);
            CompoundTag root = new CompoundTag();
            root.put("inv", list);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null or blank string leaves the inventory untouched.
     */
    public static void deserializePlayerInventory(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) {
            return;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
            ListTag list = root.getList("inv", Tag.TAG_COMPOUND);
            // Clearing happens only after decoding has succeeded, so a corrupt string keeps the
            // current inventory. Clearing before load means slots missing from the saved list end
            // up empty instead of keeping old items.
            player.getInventory().clearContent();
            player.getInventory().load(list);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore inventory for " + player.getGameProfile().getName(), e);
            }
        }
    }

    /**
     * An empty or null stack produces null instead of an encoded string. deserializeItem maps null
     * back to ItemStack.EMPTY, so an empty stack still round-trips.
     */
    public static String serializeItem(ItemStack stack, HolderLookup.Provider provider) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        try {
            CompoundTag tag = (CompoundTag) stack.save(provider, new CompoundTag());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static ItemStack deserializeItem(String data, HolderLookup.Provider provider, Logger logger) {
        if (data == null || data.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
            // The provider supplies the registry lookups used to resolve the entries stored in the
            // tag. Undecodable Base64 or NBT is caught below and also yields ItemStack.EMPTY.
            return ItemStack.parseOptional(provider, tag);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to deserialize item attachment", e);
            }
            return ItemStack.EMPTY;
        }
    }

    /**
     * Produces dimension;x;y;z;yaw;pitch, for example
     * minecraft:overworld;10.5000;64.0000;-3.2500;90.00;0.00, with four decimals for coordinates
     * and two for rotation.
     */
    public static String serializeLocation(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        return FormatUtil.format("%s;%.4f;%.4f;%.4f;%.2f;%.2f",
            level.dimension().location().toString(),
            player.getX(),
            player.getY(),
            player.getZ(),
            player.getYRot(),
            player.getXRot());
    }

    public static void applyLocation(ServerPlayer player, String data, Logger logger) {
        if (data == null || data.isBlank()) {
            return;
        }
        try {
            String[] parts = data.split(";");
            // Fewer than four fields (dimension plus x, y, z) are ignored without logging. Yaw and
            // pitch are optional and default to 0.
            if (parts.length < 4) {
                return;
            }
            // Starts from the player's current level, so an unparsable or unloaded dimension id
            // still teleports the player within that level.
            ServerLevel target = player.serverLevel();
            ResourceLocation dimId = ResourceLocation.tryParse(parts[0]);
            if (dimId != null) {
                ServerLevel byKey = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
                if (byKey != null) {
                    target = byKey;
                }
            }
            double x = parseDouble(parts[1]);
            double y = parseDouble(parts[2]);
            double z = parseDouble(parts[3]);
            float yaw = parts.length > 4 ? parseFloat(parts[4]) : 0.0f;
            float pitch = parts.length > 5 ? parseFloat(parts[5]) : 0.0f;
            player.teleportTo(target, x, y, z, yaw, pitch);
        } catch (Exception e) {
            // Number parse errors from the coordinate fields land here and are logged together
            // with the raw string.
            if (logger != null) {
                logger.log(Level.WARNING, "Failed to restore location: " + data, e);
            }
        }
    }

    // Akzeptiert auch Komma als Dezimaltrennzeichen
    private static double parseDouble(String value) {
        // For example, "12,5" becomes "12.5" and parses to 12.5. Commas cannot clash with fields
        // because fields are split on semicolons.
        return Double.parseDouble(value.replace(',', '.'));
    }

    private static float parseFloat(String value) {
        return Float.parseFloat(value.replace(',', '.'));
    }
}
