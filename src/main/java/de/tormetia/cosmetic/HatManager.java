/*
 * Shows a hat by spawning an invisible, gravity-free armour stand that wears the hat item, then
 * moving it to 1.75 blocks above its player's position on every scheduled tick. Two maps share the
 * player UUID as key: stands holds the live entity and activeHats the chosen hat, which tickAll
 * needs to rebuild a stand after a level change. setHat always removes the old stand before
 * spawning a new one.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Hats: an invisible armour stand that follows the player every tick, with the hat item in its head slot.
 */
public class HatManager {

    private final TormeTia plugin;
    private final Map<UUID, ArmorStand> stands = new HashMap<>();
    private final Map<UUID, PlayerHat> activeHats = new HashMap<>();

    public HatManager(TormeTia plugin) {
        this.plugin = plugin;
        // Because tickAll is registered in the constructor, stands follow their players as soon as
        // a HatManager exists.
        plugin.getScheduler().runTimer(this::tickAll, 1L, 1L);
    }

    private void tickAll() {
        for (Map.Entry<UUID, ArmorStand> entry : stands.entrySet()) {
            ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(entry.getKey());
            ArmorStand stand = entry.getValue();
            // Stands of offline players are discarded here, and a stand that is already removed is
            // just skipped.
            if (player == null || stand.isRemoved()) {
                if (!stand.isRemoved()) stand.discard();
                continue;
            }
            if (stand.level() != player.serverLevel()) {
                stand.discard();
                // spawnStand puts a new value under a key that already exists, which leaves the
                // map's structure unchanged, so this iteration over entrySet continues without a
                // ConcurrentModificationException.
                spawnStand(player, activeHats.get(entry.getKey()));
                continue;
            }
            // Yaw follows the player and pitch stays 0; the 1.75 offset matches the one used at
            // spawn.
            stand.moveTo(player.getX(), player.getY() + 1.75, player.getZ(), player.getYRot(), 0);
        }
    }

    public void setHat(ServerPlayer player, PlayerHat hat) {
        // Removing first discards any previous stand, so a player does not end up with two.
        removeHat(player.getUUID());
        activeHats.put(player.getUUID(), hat);
        spawnStand(player, hat);
    }

    public void removeHat(UUID uuid) {
        activeHats.remove(uuid);
        ArmorStand stand = stands.remove(uuid);
        if (stand != null && !stand.isRemoved()) stand.discard();
    }

    public PlayerHat getHat(UUID uuid) {
        return activeHats.get(uuid);
    }

    private void spawnStand(ServerPlayer player, PlayerHat hat) {
        ServerLevel level = player.serverLevel();
        ArmorStand stand = new ArmorStand(level, player.getX(), player.getY() + 1.75, player.getZ());
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setShowArms(false);

        // The three bits are combined into one byte and written in a single call, replacing any
        // client flags the stand had.
        byte flags = 0x01 | 0x08 | 0x10;
        // Small, no base plate, marker
        stand.getEntityData().set(ArmorStand.DATA_CLIENT_FLAGS, flags);

        stand.setItemSlot(EquipmentSlot.HEAD, createHatItem(hat));

        level.addFreshEntity(stand);
        // Recording the stand lets removeHat and tickAll find it by player UUID.
        stands.put(player.getUUID(), stand);
    }

    private ItemStack createHatItem(PlayerHat hat) {
        ItemStack item = new ItemStack(hat.getMaterial());
        // Dye is applied only to leather helmets with a non-negative colour, and -1 marks an
        // undyed hat, so CROWN stays a plain golden helmet while WIZARD gets its 0x4B0082 tint.
        if (hat.getRgbColor() >= 0 && item.is(Items.LEATHER_HELMET)) {
            item.set(DataComponents.DYED_COLOR,
                    new DyedItemColor(hat.getRgbColor(), false));
        }
        return item;
    }

    public enum PlayerHat {
        CROWN("Crown", Items.GOLDEN_HELMET, -1, 800),
        WIZARD("Wizard Hat", Items.LEATHER_HELMET, 0x4B0082, 500),
        SANTA("Santa Hat", Items.LEATHER_HELMET, 0xFF0000, 400),
        COWBOY("Cowboy Hat", Items.LEATHER_HELMET, 0x8B4513, 350),
        HALO("Halo", Items.LIGHTNING_ROD, -1, 1200),
        FLOWER("Flower Crown", Items.POPPY, -1, 250);

        private final String displayName;
        private final Item material;
        private final int rgbColor;
        /**
         * Cost is stored for callers; nothing in this class reads it.
         */
        private final double cost;

        PlayerHat(String displayName,
                  Item material, int rgbColor, double cost) {
            this.displayName = displayName;
            this.material = material;
            this.rgbColor = rgbColor;
            this.cost = cost;
        }

        public String getDisplayName() { return displayName; }
        public Item getMaterial() { return material; }
        public int getRgbColor() { return rgbColor; }
        public double getCost() { return cost; }
    }
}
