/*
 * Builds the chest menus for choosing cosmetics: a three-row hub that leads to a particle list or
 * a title list, and the two lists themselves. Each list places one button per enum constant, in
 * declaration order from slot 0, and marks the constant the player currently has active. Clicking
 * an entry toggles it. Picking the active entry removes it. Picking another entry charges its cost
 * once, if it is priced and not yet owned, then equips it and records it in the cosmetic manager.
 * Every toggle that gets past payment ends by rebuilding and reopening the same list, so the
 * checkmark and lore show the new state.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.cosmetic.CosmeticType;
import de.tormetia.cosmetic.ParticleEffect;
import de.tormetia.cosmetic.TitleManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class CosmeticGUI {

    private CosmeticGUI() {}

    /**
     * Three rows give 27 slots; the buttons sit at 11, 13 and 15, spaced across the middle row.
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

        // This third button routes to the particle list as well, and its click hint reuses the
        // particle lore key.
        gui.setItem(15, new ItemBuilder(Items.AMETHYST_SHARD)
                .name(lm.legacy("gui.cosmetic.menu.auras.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-click"))
                .build(), click -> openParticles(plugin, player));

        gui.open(player);
    }

    /**
     * Four rows give 36 slots. The player's current effect is looked up once so the matching entry
     * can be marked as active.
     */
    public static void openParticles(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.particles"), 4);

        // If this lookup yields null, no constant compares equal, so every entry is shown as
        // equippable.
        ParticleEffect.CosmeticParticle active = plugin.getParticleEffect().getEffect(player.getUUID());

        // Slots follow enum order. The exhaustive switch in particleIcon implies eight constants,
        // so they fill slots 0 to 7.
        int slot = 0;
        for (ParticleEffect.CosmeticParticle particle : ParticleEffect.CosmeticParticle.values()) {
            boolean isActive = active == particle;
            // Legacy colour codes: green with a checkmark for the active entry, yellow for the
            // rest.
            String prefix = isActive ? "§a✓ " : "§e";

            // The loop variable is effectively final, so each click handler captures the particle
            // for its own slot.
            gui.setItem(slot, new ItemBuilder(particleIcon(particle))
                    .name(prefix + particle.getDisplayName())
                    .loreLine("§7" + particle.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.cosmetic.particle.cost", "cost",
                            plugin.getEconomyManager().formatBalance(particle.getCost())))
                    .loreLine("")
                    .loreLine(isActive ? lm.legacy("gui.cosmetic.particle.active")
                            : lm.legacy("gui.cosmetic.particle.equip"))
                    .build(), click -> selectParticle(plugin, player, particle));
            slot++;
        }

        gui.open(player);
    }

    /**
     * Same layout as the particle list, but every entry uses a name tag icon and free titles get a
     * different cost line.
     */
    public static void openTitles(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.titles"), 4);

        TitleManager.PlayerTitle active = plugin.getTitleManager().getActiveTitle(player.getUUID());

        int slot = 0;
        for (TitleManager.PlayerTitle title : TitleManager.PlayerTitle.values()) {
            boolean isActive = active == title;
            // A cost of zero or less counts as free. This matches the getCost() > 0 test in
            // selectTitle, so a title shown as free is never charged.
            boolean isFree = title.getCost() <= 0;
            String prefix = isActive ? "§a✓ " : "§e";

            ItemBuilder builder = new ItemBuilder(Items.NAME_TAG)
                    .name(prefix + title.getDisplayName())
                    .loreLine(lm.legacy("gui.cosmetic.title.prefix", "name", title.getDisplayName()))
                    .loreLine("");

            if (isFree) {
                builder.loreLine(lm.legacy("gui.cosmetic.title.free"));
            } else {
                builder.loreLine(lm.legacy("gui.cosmetic.title.cost", "cost",
                        plugin.getEconomyManager().formatBalance(title.getCost())));
            }
            builder.loreLine("")
                    .loreLine(isActive ? lm.legacy("gui.cosmetic.title.active") : lm.legacy("gui.cosmetic.title.select"));

            gui.setItem(slot, builder.build(), click -> selectTitle(plugin, player, title));
            slot++;
        }

        gui.open(player);
    }

    /**
     * Toggles one particle effect for the player. The effect state lives in the particle effect
     * handler, while ownership and activation are stored in the cosmetic manager under the AURA
     * type.
     */
    private static void selectParticle(TormeTia plugin, ServerPlayer player,
                                       ParticleEffect.CosmeticParticle selected) {
        UUID uuid = player.getUUID();
        ParticleEffect.CosmeticParticle current = plugin.getParticleEffect().getEffect(uuid);

        // Choosing the effect that is already on unequips it and deactivates the AURA slot,
        // instead of equipping it again.
        if (current == selected) {
            plugin.getParticleEffect().removeEffect(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.AURA);
            plugin.getLocaleManager().send(player, "cosmetic.particle.removed");
        } else {
            // Payment happens only for a priced effect the player doesn't own yet. Ownership is
            // checked by the constant's name, so after one purchase, re-equipping is free.
            if (selected.getCost() > 0 && !plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                // If the withdrawal fails, the player gets the formatted price and the method
                // returns early, so the list is not reopened.
                if (!plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost())) {
                    plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount",
                            "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                    return;
                }
                // Ownership is recorded only after a successful withdrawal, so a failed payment
                // leaves nothing unlocked.
                plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.AURA, selected.name());
            }
            // The effect is applied first, then marked active under AURA, replacing any previous
            // effect.
            plugin.getParticleEffect().setEffect(uuid, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.AURA, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.particle.equipped", "name", selected.getDisplayName());
        }

        // Reopening rebuilds the list, so the checkmark moves to the new state.
        openParticles(plugin, player);
    }

    /**
     * Same toggle, payment and refresh flow as selectParticle, using the title manager and the
     * TITLE cosmetic type.
     */
    private static void selectTitle(TormeTia plugin, ServerPlayer player,
                                    TitleManager.PlayerTitle selected) {
        UUID uuid = player.getUUID();
        TitleManager.PlayerTitle current = plugin.getTitleManager().getActiveTitle(uuid);

        if (current == selected) {
            plugin.getTitleManager().removeTitle(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.TITLE);
            plugin.getLocaleManager().send(player, "cosmetic.title.removed");
        } else {
            if (selected.getCost() > 0 && !plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                if (!plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost())) {
                    plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount",
                            "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                    return;
                }
                plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.TITLE, selected.name());
            }
            plugin.getTitleManager().setTitle(uuid, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.TITLE, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.title.set", "name", selected.getDisplayName());
        }

        openTitles(plugin, player);
    }

    /**
     * A switch expression on an enum with no default must cover every constant. Adding a particle
     * constant therefore needs a case here, or the code won't compile.
     */
    private static Item particleIcon(ParticleEffect.CosmeticParticle particle) {
        return switch (particle) {
            case FLAME_AURA -> Items.BLAZE_POWDER;
            case ENCHANT_AURA -> Items.EXPERIENCE_BOTTLE;
            case HEART_TRAIL -> Items.RED_DYE;
            case SMOKE_TRAIL -> Items.CAMPFIRE;
            case SPARKLE -> Items.END_ROD;
            case SNOW_AURA -> Items.SNOWBALL;
            case ELECTRIC -> Items.LIGHTNING_ROD;
            case TOTEM -> Items.TOTEM_OF_UNDYING;
        };
    }
}
