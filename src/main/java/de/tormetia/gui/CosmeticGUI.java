/*
 * Builds the inventory menus through which a player buys, equips and removes cosmetic particle
 * trails, auras, titles and hats. openMain shows four category icons that open the category menus;
 * each of those lists every option, marks the active one with a check prefix and offers a back
 * arrow to openMain. A click goes to a select method that removes the option if it is already
 * active; otherwise it charges once for a paid option not yet owned, equips and records it, then
 * reopens the same menu so the markers update. Trails and auras share one fill and select path,
 * switched by the auraMenu flag.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.cosmetic.CosmeticType;
import de.tormetia.cosmetic.HatManager;
import de.tormetia.cosmetic.ParticleEffect;
import de.tormetia.cosmetic.TitleManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class CosmeticGUI {

    /**
     * Slot of the back arrow shared by the trail, aura, title and hat menus; their option entries
     * are placed from slot 0 upward before the arrow is set.
     */
    private static final int BACK_SLOT = 31;

    private CosmeticGUI() {
    }

    /**
     * Each icon's click handler opens one category menu, and all four category menus come back
     * here through their back arrow.
     */
    public static void openMain(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.main"), 3);
        gui.setItem(11, new ItemBuilder(Items.BLAZE_POWDER)
                .name(lm.legacy("gui.cosmetic.menu.particles.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-click"))
                .build(), click -> openParticles(plugin, player));
        gui.setItem(13, new ItemBuilder(Items.NAME_TAG)
                .name(lm.legacy("gui.cosmetic.menu.titles.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-click"))
                .build(), click -> openTitles(plugin, player));
        gui.setItem(15, new ItemBuilder(Items.AMETHYST_SHARD)
                .name(lm.legacy("gui.cosmetic.menu.auras.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-click"))
                .build(), click -> openAuras(plugin, player));
        gui.setItem(17, new ItemBuilder(Items.LEATHER_HELMET)
                .name(lm.legacy("gui.cosmetic.menu.hats.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.hats.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.hats.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.hats.lore-click"))
                .build(), click -> openHats(plugin, player));
        gui.open(player);
    }

    public static void openParticles(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.particles"), 4);
        // Passes the trail list and the player's current trail, which fillParticleMenu compares by
        // identity to mark the active entry; false sends clicks down the trail branches of
        // selectParticle.
        fillParticleMenu(plugin, lm, gui, player, ParticleEffect.CosmeticParticle.trails(),
                plugin.getParticleEffect().getTrail(player.getUUID()), CosmeticType.TRAIL, false);
        gui.setItem(BACK_SLOT, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.cosmetic.back"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openMain(plugin, player));
        gui.open(player);
    }

    public static void openAuras(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.auras"), 4);
        // Same path as openParticles but with the aura list and current aura; true makes
        // selectParticle read, set and remove the aura slot instead of the trail and reopen this
        // menu.
        fillParticleMenu(plugin, lm, gui, player, ParticleEffect.CosmeticParticle.auras(),
                plugin.getParticleEffect().getAura(player.getUUID()), CosmeticType.AURA, true);
        gui.setItem(BACK_SLOT, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.cosmetic.back"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openMain(plugin, player));
        gui.open(player);
    }

    public static void openTitles(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.titles"), 4);

        // Looked up once before the loop; each entry compares against it with == to choose the
        // check prefix and the active or select lore line.
        TitleManager.PlayerTitle active = plugin.getTitleManager().getActiveTitle(player.getUUID());
        int slot = 0;

        for (TitleManager.PlayerTitle title : TitleManager.PlayerTitle.values()) {
            boolean isActive = active == title;
            // A cost of zero or below counts as free, matching selectTitle, which only charges
            // when the cost is above zero.
            boolean isFree = title.getCost() <= 0;
            // The active title gets a "§a✓ " prefix and every other title gets "§e"; the §
            // sequences are legacy color codes.
            String prefix = isActive ? "§a✓ " : "§e";

            ItemBuilder builder = new ItemBuilder(Items.NAME_TAG)
                    .name(prefix + title.getDisplayName())
                    .loreLine(lm.legacy("gui.cosmetic.title-select.prefix", "name", title.getDisplayName()))
                    .loreLine("");

            if (isFree) {
                builder.loreLine(lm.legacy("gui.cosmetic.title-select.free"));
            } else {
                builder.loreLine(lm.legacy("gui.cosmetic.title-select.cost", "cost", plugin.getEconomyManager().formatBalance(title.getCost())));
            }

            builder.loreLine("")
                    .loreLine(isActive ? lm.legacy("gui.cosmetic.title-select.active") : lm.legacy("gui.cosmetic.title-select.select"));

            // Slots follow enum declaration order from 0, so the order of the PlayerTitle
            // constants decides the layout; each handler captures its own title.
            gui.setItem(slot, builder.build(), click -> selectTitle(plugin, player, title));
            slot++;
        }

        gui.setItem(BACK_SLOT, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.cosmetic.back"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openMain(plugin, player));
        gui.open(player);
    }

    public static void openHats(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.hats"), 4);

        // Unlike titles, hat entries always show the cost line, even for a hat whose cost is zero,
        // although selectHat charges nothing in that case.
        HatManager.PlayerHat active = plugin.getHatManager().getHat(player.getUUID());
        int slot = 0;

        for (HatManager.PlayerHat hat : HatManager.PlayerHat.values()) {
            boolean isActive = active == hat;
            String prefix = isActive ? "§a✓ " : "§e";

            gui.setItem(slot, new ItemBuilder(hat.getMaterial())
                    .name(prefix + hat.getDisplayName())
                    .loreLine(lm.legacy("gui.cosmetic.particle.cost", "cost", plugin.getEconomyManager().formatBalance(hat.getCost())))
                    .loreLine("")
                    .loreLine(isActive
                            ? lm.legacy("gui.cosmetic.particle.active")
                            : lm.legacy("gui.cosmetic.particle.equip"))
                    .build(), click -> selectHat(plugin, player, hat));
            slot++;
        }

        gui.setItem(BACK_SLOT, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.cosmetic.back"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openMain(plugin, player));
        gui.open(player);
    }

    /**
     * Clicking the hat already worn takes it off; clicking another pays if needed, then puts it
     * on. Ownership is checked per name through the cosmetic manager, so a bought hat costs
     * nothing on later selections.
     */
    private static void selectHat(TormeTia plugin, ServerPlayer player, HatManager.PlayerHat selected) {
        UUID uuid = player.getUUID();
        HatManager.PlayerHat current = plugin.getHatManager().getHat(uuid);

        // Identity comparison works because PlayerHat is an enum; a null current (no hat) never
        // equals a selected constant, so that case falls to the equip branch.
        if (current == selected) {
            plugin.getHatManager().removeHat(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.HAT);
            plugin.getLocaleManager().send(player, "cosmetic.hat.removed");
        } else {
            // Only paid, unowned hats reach the withdrawal; owned or free hats skip straight to
            // equipping.
            if (selected.getCost() > 0 && !plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                // On a failed withdrawal the method returns before unlocking, equipping or
                // reopening, so nothing is recorded and the menu is left as it was.
                if (!plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost())) {
                    plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount", "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                    return;
                }
                // Unlocked only after the withdrawal succeeded, so the next hasCosmetic check for
                // this name skips payment.
                plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.HAT, selected.name());
            }
            // Both the hat manager and the cosmetic manager are updated, so the worn hat and the
            // recorded active cosmetic stay in step; the removal branch clears both in the same
            // way.
            plugin.getHatManager().setHat(player, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.HAT, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.hat.equipped", "name", selected.getDisplayName());
        }

        // Reopened after either branch so the check prefix and the active or equip lines show the
        // new state.
        openHats(plugin, player);
    }

    /**
     * Fills slots from 0 upward with one entry per particle in array order; active is compared by
     * identity, and type and auraMenu are carried into each click handler for selectParticle.
     */
    private static void fillParticleMenu(TormeTia plugin, LocaleManager lm, Gui gui, ServerPlayer player,
                                         ParticleEffect.CosmeticParticle[] particles, ParticleEffect.CosmeticParticle active,
                                         CosmeticType type, boolean auraMenu) {
        int slot = 0;
        for (ParticleEffect.CosmeticParticle particle : particles) {
            // A null active (nothing equipped) matches no entry, so every entry then shows the
            // equip line.
            boolean isActive = active == particle;
            String prefix = isActive ? "§a✓ " : "§e";

            // The icon is chosen by particleIcon; the description gets a §7 legacy color prefix
            // because it is raw text rather than a locale key.
            gui.setItem(slot, new ItemBuilder(particleIcon(particle))
                    .name(prefix + particle.getDisplayName())
                    .loreLine("§7" + particle.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.cosmetic.particle.cost", "cost", plugin.getEconomyManager().formatBalance(particle.getCost())))
                    .loreLine("")
                    .loreLine(isActive
                            ? lm.legacy("gui.cosmetic.particle.active")
                            : lm.legacy("gui.cosmetic.particle.equip"))
                    .build(), click -> selectParticle(plugin, player, particle, type, auraMenu));
            slot++;
        }
    }

    /**
     * Follows the same toggle, pay, equip and reopen sequence as selectHat. auraMenu chooses
     * whether the aura or the trail slot of the particle effect is read, changed and reopened, and
     * type chooses the category recorded in the cosmetic manager.
     */
    private static void selectParticle(TormeTia plugin, ServerPlayer player, ParticleEffect.CosmeticParticle selected,
                                       CosmeticType type, boolean auraMenu) {
        UUID uuid = player.getUUID();
        // Compares only against the slot of the menu that was clicked, so removal triggers only
        // for the item active in that same menu.
        ParticleEffect.CosmeticParticle current = auraMenu
                ? plugin.getParticleEffect().getAura(uuid)
                : plugin.getParticleEffect().getTrail(uuid);

        if (current == selected) {
            if (auraMenu) {
                plugin.getParticleEffect().removeAura(uuid);
                plugin.getLocaleManager().send(player, "cosmetic.aura.removed");
            } else {
                plugin.getParticleEffect().removeTrail(uuid);
                plugin.getLocaleManager().send(player, "cosmetic.particle.removed");
            }
            // Deactivated by type alone, clearing whichever cosmetic of this category was
            // recorded.
            plugin.getCosmeticManager().deactivateCosmetic(uuid, type);
        } else {
            // hasCosmetic is queried by name without the type; a particle unlocked once stays free
            // in later selections.
            if (selected.getCost() > 0 && !plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                if (!plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost())) {
                    plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount", "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                    return;
                }
                plugin.getCosmeticManager().unlockCosmetic(uuid, type, selected.name());
            }

            if (auraMenu) {
                plugin.getParticleEffect().setAura(uuid, selected);
                plugin.getLocaleManager().send(player, "cosmetic.aura.equipped", "name", selected.getDisplayName());
            } else {
                plugin.getParticleEffect().setTrail(uuid, selected);
                plugin.getLocaleManager().send(player, "cosmetic.particle.equipped", "name", selected.getDisplayName());
            }
            plugin.getCosmeticManager().activateCosmetic(uuid, type, selected.name());
        }

        // Returns the player to the menu they clicked in; the failed-payment path above returns
        // earlier and does not reopen.
        if (auraMenu) {
            openAuras(plugin, player);
        } else {
            openParticles(plugin, player);
        }
    }

    /**
     * Uses the same order as selectHat: remove the title when it is already active, otherwise pay
     * once for an unowned paid title, set it, record it, confirm, then reopen the title menu.
     */
    private static void selectTitle(TormeTia plugin, ServerPlayer player, TitleManager.PlayerTitle selected) {
        UUID uuid = player.getUUID();
        TitleManager.PlayerTitle current = plugin.getTitleManager().getActiveTitle(uuid);
        if (current == selected) {
            plugin.getTitleManager().removeTitle(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.TITLE);
            plugin.getLocaleManager().send(player, "cosmetic.title.removed");
        } else {
            if (selected.getCost() > 0 && !plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                if (!plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost())) {
                    plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount", "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                    return;
                }
                plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.TITLE, selected.name());
            }
            plugin.getTitleManager().setTitle(uuid, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.TITLE, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.title.set", "name", selected.getDisplayName());
        }
        // Runs after both branches so the check prefix moves to the new title or disappears.
        openTitles(plugin, player);
    }

    /**
     * Maps each particle constant to its menu icon item.
     */
    private static Item particleIcon(ParticleEffect.CosmeticParticle particle) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // CosmeticParticle constant without a case here fails to compile.
        return switch (particle) {
            case FLAME_AURA -> Items.BLAZE_POWDER;
            case ENCHANT_AURA -> Items.EXPERIENCE_BOTTLE;
            case HEART_TRAIL -> Items.RED_DYE;
            case SMOKE_TRAIL -> Items.CAMPFIRE;
            case NOTE_TRAIL -> Items.NOTE_BLOCK;
            case CLOUD_TRAIL -> Items.WHITE_WOOL;
            case SPARKLE -> Items.END_ROD;
            case SNOW_AURA -> Items.SNOWBALL;
            case ELECTRIC -> Items.LIGHTNING_ROD;
            case TOTEM -> Items.TOTEM_OF_UNDYING;
            case SOUL_AURA -> Items.SOUL_LANTERN;
            case NATURE_AURA -> Items.OAK_SAPLING;
            case DRAGON_AURA -> Items.DRAGON_BREATH;
            case HOLY_AURA -> Items.GLOWSTONE_DUST;
            case SHADOW_AURA -> Items.ENDER_EYE;
            case CHERRY_AURA -> Items.CHERRY_SAPLING;
            case RAINBOW_AURA -> Items.FIREWORK_STAR;
        };
    }
}
