/*
 * Builds chest menus for the particle and title cosmetic catalogues and handles clicks on their
 * entries. openMain leads to openParticles or openTitles, which render one slot per enum constant
 * and mark the player's current choice. A click goes to selectParticle or selectTitle. These turn
 * off an already active choice, or else charge, unlock and activate a new one, then reopen the
 * same list so the markers are redrawn. Per-player state lives in the plugin's particle, title,
 * cosmetic and economy managers, reached through the TormeTia instance passed into every method.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.cosmetic.CosmeticType;
import de.tormetia.cosmetic.ParticleEffect;
import de.tormetia.cosmetic.TitleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** GUI-based purchase/equip flows for AURA (particles) and TITLE cosmetics. */
public final class CosmeticGUI {

    private CosmeticGUI() {}

    /**
     * Three-row hub with entries at slots 11, 13 and 15; the entries at 11 and 15 both route to
     * openParticles, and 13 routes to openTitles.
     */
    public static void openMain(TormeTia plugin, ServerPlayer player) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.main"), 3);
        gui.setItem(11, new ItemBuilder(Items.f_42593_)
                .name(lm.legacy("gui.cosmetic.menu.particles.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.particles.lore-click"))
                .build(), click -> openParticles(plugin, player));
        gui.setItem(13, new ItemBuilder(Items.f_42656_)
                .name(lm.legacy("gui.cosmetic.menu.titles.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.titles.lore-click"))
                .build(), click -> openTitles(plugin, player));
        gui.setItem(15, new ItemBuilder(Items.f_151049_)
                .name(lm.legacy("gui.cosmetic.menu.auras.name"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-1"))
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.cosmetic.menu.auras.lore-click"))
                .build(), click -> openParticles(plugin, player));
        gui.open(player);
    }

    public static void openParticles(TormeTia plugin, ServerPlayer player) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.particles"), 4);
        // Fetched once before the loop, so every entry is compared against the same current
        // effect; since enum constants are unique, the == test below marks at most one entry as
        // active.
        ParticleEffect.CosmeticParticle active = plugin.getParticleEffect().getEffect(player.m_20148_());

        // Slots follow the declaration order of CosmeticParticle, starting at 0, one per constant.
        int slot = 0;
        for (ParticleEffect.CosmeticParticle cp : ParticleEffect.CosmeticParticle.values()) {
            boolean isActive = active == cp;
            // The prefix is a legacy colour code placed before the display name: green with a
            // check mark for the active entry, yellow otherwise.
            String status = isActive ? "§a✓ " : "§e";

            // The lambda captures cp per iteration, so each slot toggles or buys its own particle.
            gui.setItem(slot, new ItemBuilder(particleIcon(cp))
                    .name(status + cp.getDisplayName())
                    .loreLine("§7" + cp.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.cosmetic.particle.cost",
                            "cost", plugin.getEconomyManager().formatBalance(cp.getCost())))
                    .loreLine("")
                    .loreLine(isActive ? lm.legacy("gui.cosmetic.particle.active") : lm.legacy("gui.cosmetic.particle.equip"))
                    .build(), click -> selectParticle(plugin, player, cp));
            slot++;
        }
        gui.open(player);
    }

    /**
     * Same layout as openParticles but over PlayerTitle, with an extra branch that shows a free
     * line instead of a price.
     */
    public static void openTitles(TormeTia plugin, ServerPlayer player) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.cosmetic.title.titles"), 4);
        TitleManager.PlayerTitle active = plugin.getTitleManager().getActiveTitle(player.m_20148_());

        int slot = 0;
        for (TitleManager.PlayerTitle title : TitleManager.PlayerTitle.values()) {
            boolean isActive = active == title;
            // A cost of zero or less counts as free; selectTitle charges only when cost > 0, so
            // the label shown here and the charging agree.
            boolean free = title.getCost() <= 0.0;
            String status = isActive ? "§a✓ " : "§e";

            ItemBuilder builder = new ItemBuilder(Items.f_42656_)
                    .name(status + title.getDisplayName())
                    .loreLine(lm.legacy("gui.cosmetic.title.prefix", "name", title.getDisplayName()))
                    .loreLine("");

            if (free) {
                builder.loreLine(lm.legacy("gui.cosmetic.title.free"));
            } else {
                builder.loreLine(lm.legacy("gui.cosmetic.title.cost",
                        "cost", plugin.getEconomyManager().formatBalance(title.getCost())));
            }

            builder.loreLine("")
                    .loreLine(isActive ? lm.legacy("gui.cosmetic.title.active") : lm.legacy("gui.cosmetic.title.select"));

            gui.setItem(slot, builder.build(), click -> selectTitle(plugin, player, title));
            slot++;
        }
        gui.open(player);
    }

    /**
     * Toggle handler. Clicking the particle that is already active removes it. Clicking any other
     * particle withdraws the cost first if the particle costs more than zero and is not yet owned.
     * It then records the unlock and equips the particle. Free particles are equipped with no
     * ownership check.
     */
    private static void selectParticle(TormeTia plugin, ServerPlayer player, ParticleEffect.CosmeticParticle selected) {
        UUID uuid = player.m_20148_();
        ParticleEffect.CosmeticParticle current = plugin.getParticleEffect().getEffect(uuid);

        // The active particle is cleared in both the effect manager and the cosmetic manager's
        // active record, so the two stay in step.
        if (current == selected) {
            plugin.getParticleEffect().removeEffect(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.AURA);
            plugin.getLocaleManager().send(player, "cosmetic.particle.removed");
        } else {
            // Paid cosmetic — check ownership first, then attempt to purchase if needed.
            if (selected.getCost() > 0.0) {
                // Ownership is looked up by the enum name alone; once unlocked, later equips of
                // the same particle skip the withdrawal.
                if (!plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                    // Attempt to deduct from the account balance.
                    boolean ok = plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost());
                    // On a failed withdrawal the method returns before equipping and before
                    // reopening the menu, so the previous effect stays and the GUI is not redrawn.
                    if (!ok) {
                        plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount",
                                "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                        return;
                    }
                    // The unlock is recorded only after the withdrawal succeeded and before
                    // activation, so the purchase is kept even if the player later switches to
                    // another particle.
                    plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.AURA, selected.name());
                }
            }
            plugin.getParticleEffect().setEffect(uuid, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.AURA, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.particle.equipped", "name", selected.getDisplayName());
        }
        // Reopening rebuilds the list so the check mark and the active or equip lines reflect the
        // new state.
        openParticles(plugin, player);
    }

    /**
     * Mirrors selectParticle for titles, with TitleManager in place of the particle effect. It
     * keeps the same toggle and the same pay-once ownership rule. It also returns early, with no
     * refresh, when the withdrawal fails.
     */
    private static void selectTitle(TormeTia plugin, ServerPlayer player, TitleManager.PlayerTitle selected) {
        UUID uuid = player.m_20148_();
        TitleManager.PlayerTitle current = plugin.getTitleManager().getActiveTitle(uuid);

        if (current == selected) {
            plugin.getTitleManager().removeTitle(uuid);
            plugin.getCosmeticManager().deactivateCosmetic(uuid, CosmeticType.TITLE);
            plugin.getLocaleManager().send(player, "cosmetic.title.removed");
        } else {
            if (selected.getCost() > 0.0) {
                if (!plugin.getCosmeticManager().hasCosmetic(uuid, selected.name())) {
                    boolean ok = plugin.getEconomyManager().withdrawAccount(uuid, selected.getCost());
                    if (!ok) {
                        plugin.getLocaleManager().send(player, "cosmetic.not-enough-amount",
                                "amount", plugin.getEconomyManager().formatBalance(selected.getCost()));
                        return;
                    }
                    plugin.getCosmeticManager().unlockCosmetic(uuid, CosmeticType.TITLE, selected.name());
                }
            }
            plugin.getTitleManager().setTitle(uuid, selected);
            plugin.getCosmeticManager().activateCosmetic(uuid, CosmeticType.TITLE, selected.name());
            plugin.getLocaleManager().send(player, "cosmetic.title.set", "name", selected.getDisplayName());
        }
        openTitles(plugin, player);
    }

    /**
     * The switch expression has no default branch, so adding a CosmeticParticle constant without a
     * matching case stops this from compiling.
     */
    private static Item particleIcon(ParticleEffect.CosmeticParticle particle) {
        return switch (particle) {
            case FLAME_AURA -> Items.f_42593_;
            case ENCHANT_AURA -> Items.f_42612_;
            case HEART_TRAIL -> Items.f_42497_;
            case SMOKE_TRAIL -> Items.f_42781_;
            case SPARKLE -> Items.f_42001_;
            case SNOW_AURA -> Items.f_42452_;
            case ELECTRIC -> Items.f_151041_;
            case TOTEM -> Items.f_42747_;
        };
    }
}
