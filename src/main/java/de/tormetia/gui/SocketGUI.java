/*
 * Builds and drives a chest menu for adding gems to the item in the player's main hand, charging a
 * per-gem cost to the active character's balance. open lays out an info anvil in slot 4, a centre
 * slot at 22 and one button per gem in slots 37 to 43. A gem button calls attemptSocket and then
 * removes one matching gem item from the inventory. The centre slot sockets the gem whose material
 * matches the off-hand item, or otherwise reopens the menu with a copy of the main-hand item on
 * display. Every path rereads the main hand at click time, so the item shown in the menu is never
 * the one modified.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.socket.SocketManager;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Socket menu: the middle slot works on the main-hand item; clicking a gem sockets it immediately.
 */
public final class SocketGUI {

    private SocketGUI() {}

    /**
     * Opens the menu with the grey placeholder pane in the centre slot rather than an item
     * preview.
     */
    public static void open(TormeTia plugin, ServerPlayer player) {
        open(plugin, player, null);
    }

    /**
     * Builds a fresh six-row (54-slot) Gui on every call; the centre slot keeps its click handler
     * whether it shows the preview or the placeholder.
     */
    private static void open(TormeTia plugin, ServerPlayer player, ItemStack preview) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.socket.title"), 6);

        gui.setItem(4, new ItemBuilder(Items.ANVIL).name(lm.legacy("gui.socket.info.name"))
                .loreLine(lm.legacy("gui.socket.info.lore-1"))
                .loreLine(lm.legacy("gui.socket.info.lore-2"))
                .loreLine(lm.legacy("gui.socket.info.lore-3"))
                .loreLine("")
                .loreLine(lm.legacy("gui.socket.info.lore-tiers"))
                .loreLine(lm.legacy("gui.socket.info.lore-tier-list"))
                .loreLine(lm.legacy("gui.socket.info.lore-tier-other"))
                .build());

        if (preview != null && !preview.isEmpty()) {
            // The copy is only for display; clicking it calls handleCenterSlot, which works on the
            // live main-hand stack again.
            gui.setItem(22, preview.copy(), click -> handleCenterSlot(plugin, player));
        } else {
            gui.setItem(22, new ItemBuilder(Items.LIGHT_GRAY_STAINED_GLASS_PANE)
                            .name(lm.legacy("gui.socket.slot.name"))
                            .loreLine(lm.legacy("gui.socket.slot.lore-1"))
                            .loreLine(lm.legacy("gui.socket.slot.lore-2"))
                            .build(),
                    click -> handleCenterSlot(plugin, player));
        }

        // Gems fill slots 37 to 43 in the iteration order of getAllGems, so at most seven gems are
        // shown and any further entries get no button.
        int slot = 37;
        for (Map.Entry<String, SocketManager.GemType> entry
                : plugin.getSocketManager().getAllGems().entrySet()) {
            if (slot > 43) break;
            String gemId = entry.getKey();
            SocketManager.GemType gem = entry.getValue();

            ItemBuilder b = new ItemBuilder(gem.material())
                    .name("§" + colorChar(gem) + lm.legacy("gui.socket.gem.name", "gem", gem.name()))
                    .loreLine(lm.legacy("gui.socket.gem.bonuses"));
            for (Map.Entry<String, Double> bonus : gem.bonuses().entrySet()) {
                b.loreLine(lm.legacy("gui.socket.gem.bonus-line",
                        "value", String.valueOf(bonus.getValue()),
                        "stat", capitalize(bonus.getKey())));
            }
            b.loreLine("")
                    .loreLine(lm.legacy("gui.socket.gem.cost", "cost", String.valueOf((int) gem.cost())))
                    .loreLine(lm.legacy("gui.socket.gem.click"));

            // gemId is captured per iteration so each button sockets its own gem.
            gui.setItem(slot, b.build(), click -> socket(plugin, player, gemId));
            slot++;
        }

        gui.open(player);
    }

    /**
     * Runs when the centre slot is clicked; an empty main hand only sends a message and leaves the
     * menu open.
     */
    private static void handleCenterSlot(TormeTia plugin, ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        SocketManager sm = plugin.getSocketManager();
        if (mainHand.isEmpty()) {
            plugin.getLocaleManager().send(player, "socket.need-item");
            return;
        }

        ItemStack offhand = player.getOffhandItem();
        String gemId = null;
        if (!offhand.isEmpty()) {
            // Takes the first gem whose material equals the off-hand item, in map iteration order;
            // if several gems share a material, the earlier one wins.
            for (Map.Entry<String, SocketManager.GemType> e : sm.getAllGems().entrySet()) {
                if (e.getValue().material() == offhand.getItem()) {
                    gemId = e.getKey();
                    break;
                }
            }
        }

        if (gemId != null) {
            // The gem comes from the off hand, so consumeMaterial is false to skip the inventory
            // scan; the off-hand stack shrinks only after a successful socket and not in creative
            // (instabuild).
            if (attemptSocket(plugin, player, gemId, false) && !player.getAbilities().instabuild) {
                offhand.shrink(1);
            }
            return;
        }

        // No off-hand gem was found, so the menu is rebuilt with the main-hand item previewed in
        // slot 22.
        open(plugin, player, mainHand);
    }

    private static void socket(TormeTia plugin, ServerPlayer player, String gemId) {
        // Gem-button path: the player pays the cost and one gem item is taken from the inventory.
        attemptSocket(plugin, player, gemId, true);
    }

    /**
     * Checks run in a fixed order (socketable item, active character, known gem, payment,
     * insertion), and each failure returns false before anything later happens; true means the
     * cost was charged and the gem inserted.
     */
    private static boolean attemptSocket(TormeTia plugin, ServerPlayer player, String gemId, boolean consumeMaterial) {
        ItemStack mainHand = player.getMainHandItem();
        SocketManager sm = plugin.getSocketManager();
        if (!sm.canSocket(mainHand)) {
            plugin.getLocaleManager().send(player, "socket.need-item");
            return false;
        }
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return false;
        }

        SocketManager.GemType gem = sm.getGemType(gemId);
        if (gem == null) return false;
        double cost = gem.cost();
        // Payment is taken before insertGem, so a failed insertion must refund the same amount to
        // the same character, as the next block does.
        if (!plugin.getEconomyManager().withdrawCharacter(character.getId(), cost)) {
            plugin.getLocaleManager().send(player, "socket.need-gold",
                    "amount", plugin.getEconomyManager().formatBalance(cost));
            return false;
        }
        if (!sm.insertGem(mainHand, gemId)) {
            plugin.getEconomyManager().depositCharacter(character.getId(), cost);
            plugin.getLocaleManager().send(player, "socket.failed");
            return false;
        }
        // Material is consumed only after payment and insertion both succeeded, so a failed
        // attempt never costs the player a gem item.
        if (consumeMaterial) consumeGemMaterial(player, gem);

        plugin.getLocaleManager().send(player, "socket.paid",
                "gem", gem.name(), "amount", plugin.getEconomyManager().formatBalance(cost));
        plugin.getLocaleManager().send(player, "socket.success", "gem", gem.name());
        // Closing on success stops repeated clicks from charging again while the stale menu is
        // still open.
        player.closeContainer();
        return true;
    }

    /** Take one gem item of the matching type from the player's inventory (best-effort). */
    private static void consumeGemMaterial(ServerPlayer player, SocketManager.GemType gem) {
        // Creative players keep their items; otherwise the scan starts at inventory slot 0 and
        // shrinks the first matching stack by one, and if none matches the socket still stands.
        if (player.getAbilities().instabuild) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == gem.material()) {
                stack.shrink(1);
                return;
            }
        }
    }

    private static char colorChar(SocketManager.GemType gem) {
        // Lower-cases the gem name and maps six known names to fixed formatting-code characters;
        // any other name falls back to 'f'.
        return switch (gem.name().toLowerCase()) {
            case "ruby" -> 'c';
            case "emerald" -> 'a';
            case "diamond" -> 'b';
            case "sapphire" -> '9';
            case "amethyst" -> 'd';
            case "topaz" -> 'e';
            default -> 'f';
        };
    }

    private static String capitalize(String s) {
        // Upper-cases the first character and turns underscores into spaces, e.g. "max_health"
        // becomes "Max health".
        return s.substring(0, 1).toUpperCase() + s.substring(1).replace('_', ' ');
    }
}
