/*
 * Builds the chest-style menus through which players create, inspect and run a city, and carries
 * out the action behind each clickable slot. Every open method reads the viewer's city fresh from
 * the city manager, fills a Gui with items from the item helper and localized text, and attaches
 * click handlers. Each handler checks membership and mayor rights again, changes the City,
 * persists it with saveCity, sends a localized message and then reopens a menu so it shows the new
 * values. Money moves between a player's economy account and the city treasury in fixed steps of
 * 100, while upgrade prices scale with the city level. Names are looked up first among online
 * players, then in the server's profile cache.
 */
package de.tormetia.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.city.CityRole;
import de.tormetia.city.department.Department;
import de.tormetia.city.department.DepartmentType;
import de.tormetia.economy.EconomyManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.util.FormatUtil;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, and all state
 * lives in the plugin's managers passed into each call.
 */
public final class CityGUI {

    private CityGUI() {
    }

    /** Top-level entry: members open the main menu, others only create allowed. */
    public static void openEntry(TormeTia plugin, ServerPlayer player) {
        // A null city means the player belongs to none, so only the creation view is offered.
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            openNoCity(plugin, player);
        } else {
            openMain(plugin, player);
        }
    }

    /** View shown when the player is not yet a member of any city. */
    public static void openNoCity(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.create"), 3);
        gui.setItem(13,
                new ItemBuilder(Items.CAMPFIRE)
                        .name(lm.legacy("gui.city.create.name"))
                        .loreLine(lm.legacy("gui.city.create.lore-1"))
                        .loreLine(lm.legacy("gui.city.create.lore-2"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.city.create.lore-click"))
                        .build(),
                click -> createCity(plugin, player));
        gui.open(player);
    }

    private static void createCity(TormeTia plugin, ServerPlayer player) {
        // Membership is checked again at click time because the click can come long after the menu
        // was built, when the state it showed may be stale.
        if (plugin.getCityManager().getPlayerCity(player.getUUID()) != null) {
            plugin.getLocaleManager().send(player, "city.already-member");
            return;
        }
        // The default name is the player's profile name followed by the fixed suffix, e.g. "Alex"
        // gives "Alexs Stadt"; no apostrophe is inserted.
        String name = player.getGameProfile().getName() + "s Stadt";
        City city = plugin.getCityManager().createCity(name, player);
        // A null result means the manager did not create a city; then neither the confirmation
        // message nor the main menu is shown.
        if (city != null) {
            plugin.getLocaleManager().send(player, "city.created", "name", name);
            openMain(plugin, player);
        }
    }

    /**
     * Falls back to the creation view when the player has no city, so handlers can reopen the main
     * menu without checking membership first.
     */
    public static void openMain(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            openNoCity(plugin, player);
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.main"), 6);

        // The tax rate is stored as a fraction and multiplied by 100 for display, so 0.05 is shown
        // as "5%" with no decimals.
        gui.setItem(4, item(Items.CAMPFIRE,
                "§6" + city.getName(),
                lm.legacy("gui.city.info.mayor", "mayor", resolveName(plugin, city.getMayorUuid(), lm)),
                lm.legacy("gui.city.info.members", "count", String.valueOf(city.getMemberCount())),
                lm.legacy("gui.city.info.treasury", "amount", plugin.getEconomyManager().formatBalance(city.getTreasury())),
                lm.legacy("gui.city.info.tax", "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100))));

        // The four navigation buttons in slots 19, 21, 23 and 25 are shown to every member; each
        // target method does its own checks.
        gui.setItem(19, item(Items.PLAYER_HEAD,
                        lm.legacy("gui.city.menu.members.name"),
                        lm.legacy("gui.city.menu.members.lore-1"),
                        "",
                        lm.legacy("gui.city.menu.members.lore-click")),
                click -> openMembers(plugin, player));

        gui.setItem(21, item(Items.GOLD_BLOCK,
                        lm.legacy("gui.city.menu.treasury.name"),
                        lm.legacy("gui.city.menu.treasury.lore-balance", "amount", plugin.getEconomyManager().formatBalance(city.getTreasury())),
                        "",
                        lm.legacy("gui.city.menu.treasury.lore-click")),
                click -> openTreasury(plugin, player));

        gui.setItem(23, item(Items.BOOKSHELF,
                        lm.legacy("gui.city.menu.departments.name"),
                        lm.legacy("gui.city.menu.departments.lore-1"),
                        lm.legacy("gui.city.menu.departments.lore-2"),
                        lm.legacy("gui.city.menu.departments.lore-3"),
                        "",
                        lm.legacy("gui.city.menu.departments.lore-click")),
                click -> openDepartments(plugin, player));

        gui.setItem(25, item(Items.EXPERIENCE_BOTTLE,
                        lm.legacy("gui.city.menu.upgrades.name"),
                        lm.legacy("gui.city.menu.upgrades.lore-1"),
                        lm.legacy("gui.city.menu.upgrades.lore-2"),
                        "",
                        lm.legacy("gui.city.menu.upgrades.lore-click")),
                click -> openUpgrades(plugin, player));

        // Only the mayor sees the invite and settings buttons; the target methods repeat the mayor
        // check on their own, so hiding a button is not the only guard.
        if (city.getMayorUuid().equals(player.getUUID())) {
            gui.setItem(28,
                    item(Items.EMERALD, "§aInvite Player",
                            "§7Invite an online player", "§7who is not in a city", "",
                            "§eClick to open invite list"),
                    click -> openInvite(plugin, player));

            gui.setItem(31,
                    item(Items.COMPARATOR,
                            lm.legacy("gui.city.settings.name"),
                            lm.legacy("gui.city.settings.lore-1"),
                            lm.legacy("gui.city.settings.lore-2"),
                            "",
                            lm.legacy("gui.city.settings.lore-mayor")),
                    click -> openSettings(plugin, player));
        }

        gui.open(player);
    }

    /** Mayor-only adjustment of the city tax rate. */
    public static void openSettings(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            openMain(plugin, player);
            return;
        }
        // Non-mayors get a message and are sent back to the main menu instead of seeing the tax
        // controls.
        if (!city.getMayorUuid().equals(player.getUUID())) {
            plugin.getLocaleManager().send(player, "city.upgrades.mayor-only");
            openMain(plugin, player);
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.settings.name"), 4);

        gui.setItem(4, item(Items.PAPER,
                lm.legacy("gui.city.treasury.tax-info.name"),
                lm.legacy("gui.city.info.tax", "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.treasury.tax-info.lore-1"),
                lm.legacy("gui.city.treasury.tax-info.lore-2")));

        // Each button shifts the rate by 0.01, one percentage point: 0.05 becomes 0.04 or 0.06.
        gui.setItem(11, item(Items.REDSTONE,
                "§c- Decrease Tax (1%)",
                "§7Lower the city tax rate by 1%",
                "",
                "§eClick to decrease"),
                click -> adjustTax(plugin, player, -0.01));

        gui.setItem(15, item(Items.GLOWSTONE_DUST,
                "§a+ Increase Tax (1%)",
                "§7Raise the city tax rate by 1%",
                "",
                "§eClick to increase"),
                click -> adjustTax(plugin, player, 0.01));

        gui.setItem(22, item(Items.ARROW, lm.legacy("gui.common.back-main"), lm.legacy("gui.common.click")),
                click -> openMain(plugin, player));

        gui.open(player);
    }

    /**
     * Re-validates mayor status, adds the delta to the current rate, saves, then reopens settings
     * so the info item in slot 4 shows the new rate.
     */
    private static void adjustTax(TormeTia plugin, ServerPlayer player, double delta) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !city.getMayorUuid().equals(player.getUUID())) {
            return;
        }
        city.setTaxRate(city.getTaxRate() + delta);
        plugin.getCityManager().saveCity(city);
        openSettings(plugin, player);
    }

    /**
     * Member heads fill slots 0 to 44; the invite button (45) and back button (49) use slots
     * outside that range.
     */
    public static void openMembers(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.members"), 6);

        int slot = 0;
        // Order follows whatever the members map yields; members past the 45th get no slot.
        for (Map.Entry<UUID, CityRole> entry : city.getMembers().entrySet()) {
            if (slot >= 45) break;
            // Copied into a final local so each slot's click lambda captures its own member.
            final UUID memberUuid = entry.getKey();
            final String roleName = entry.getValue().name();
            boolean isMayor = memberUuid.equals(city.getMayorUuid());
            // The mayor gets a golden helmet and everyone else an iron one, whatever role is
            // stored.
            Item mat = isMayor ? Items.GOLDEN_HELMET : Items.IRON_HELMET;
            // A member counts as online when the server's player list returns a player for the
            // UUID.
            boolean online = plugin.getServer().getPlayerList().getPlayer(memberUuid) != null;
            String onlineStatus = online ? lm.legacy("gui.common.yes") : lm.legacy("gui.common.no");

            // Every member slot carries the remove handler, but removeMember ignores clicks from
            // non-mayors and refuses to remove the mayor.
            gui.setItem(slot,
                    new ItemBuilder(mat)
                            .name("§e" + resolveName(plugin, memberUuid, lm))
                            .loreLine(lm.legacy("gui.city.members.role", "role", roleName))
                            .loreLine(lm.legacy("gui.city.members.online", "status", onlineStatus))
                            .loreLine("")
                            .loreLine(lm.legacy("gui.city.members.remove"))
                            .build(),
                    click -> removeMember(plugin, player, memberUuid));
            slot++;
        }

        if (city.getMayorUuid().equals(player.getUUID())) {
            gui.setItem(45,
                    item(Items.EMERALD, "§aInvite Player",
                            "§7Invite an online player", "§7who is not in a city", "",
                            "§eClick to open invite list"),
                    click -> openInvite(plugin, player));
        }

        gui.setItem(49, item(Items.ARROW, lm.legacy("gui.common.back-main"), lm.legacy("gui.common.click")),
                click -> openMain(plugin, player));
        gui.open(player);
    }

    /** Lists online players who are not yet in any city — clicking invites them. */
    public static void openInvite(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        // Only the mayor may open this list; anyone else gets neither a menu nor a message.
        if (city == null || !city.getMayorUuid().equals(player.getUUID())) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.invite"), 6);

        int slot = 0;
        for (ServerPlayer target : plugin.getServer().getPlayerList().getPlayers()) {
            // The clicker and players already in a city are skipped before the cap check, so they
            // never use up one of the 45 slots.
            if (target.getUUID().equals(player.getUUID())) {
                continue;
            }
            if (plugin.getCityManager().getPlayerCity(target.getUUID()) != null) {
                continue;
            }
            if (slot >= 45) break;
            final UUID targetUuid = target.getUUID();
            gui.setItem(slot,
                    new ItemBuilder(Items.PLAYER_HEAD)
                            .name("§a" + target.getGameProfile().getName())
                            .loreLine("§7Click to invite to")
                            .loreLine("§7" + city.getName())
                            .loreLine("")
                            .loreLine("§eClick to invite")
                            .build(),
                    click -> invitePlayer(plugin, player, targetUuid));
            slot++;
        }

        // Leads back to the member list rather than the main menu, whatever the locale key's text
        // says.
        gui.setItem(49, item(Items.ARROW, lm.legacy("gui.common.back-main"), lm.legacy("gui.common.click")),
                click -> openMembers(plugin, player));
        gui.open(player);
    }

    /**
     * Re-checks at click time that the clicker is still mayor and the target still has no city,
     * since either may have changed after the list was built. The target is added straight away as
     * CITIZEN; there is no acceptance step.
     */
    private static void invitePlayer(TormeTia plugin, ServerPlayer mayor, UUID targetUuid) {
        City city = plugin.getCityManager().getPlayerCity(mayor.getUUID());
        if (city == null || !city.getMayorUuid().equals(mayor.getUUID())) {
            return;
        }
        if (plugin.getCityManager().getPlayerCity(targetUuid) != null) {
            return;
        }
        plugin.getCityManager().addMember(city, targetUuid, CityRole.CITIZEN);
        plugin.getLocaleManager().send(mayor, "city.invited", "name", resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        // Only an online target is told; an offline one joins without a message.
        ServerPlayer target = plugin.getServer().getPlayerList().getPlayer(targetUuid);
        if (target != null) {
            plugin.getLocaleManager().send(target, "city.joined", "name", city.getName());
        }
        // Reopening rebuilds the list, so the invited player no longer appears in it.
        openInvite(plugin, mayor);
    }

    /**
     * Three guards in order: the clicker must have a city, must be its mayor, and the target must
     * not be the mayor; a non-mayor's click does nothing and sends no message.
     */
    private static void removeMember(TormeTia plugin, ServerPlayer player, UUID targetUuid) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        if (!city.getMayorUuid().equals(player.getUUID())) {
            return;
        }
        if (targetUuid.equals(city.getMayorUuid())) {
            plugin.getLocaleManager().send(player, "city.cannot-remove-self");
            return;
        }
        plugin.getCityManager().removeMember(city, targetUuid);
        // The name is resolved after removal; resolveName depends only on online state and the
        // profile cache, not on membership.
        plugin.getLocaleManager().send(player, "city.member-removed", "name", resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        openMembers(plugin, player);
    }

    /**
     * Any member can view the treasury and deposit; the withdraw handler enforces mayor rights
     * itself.
     */
    public static void openTreasury(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.treasury"), 3);

        gui.setItem(4, item(Items.GOLD_BLOCK,
                lm.legacy("gui.city.treasury.balance.name"),
                lm.legacy("gui.city.treasury.balance.amount", "amount", plugin.getEconomyManager().formatBalance(city.getTreasury()))));

        // Both buttons move a fixed 100; the "100G" text is a literal passed to the locale
        // template and must be changed together with the amounts in deposit and withdraw.
        gui.setItem(11, item(Items.HOPPER,
                        lm.legacy("gui.city.treasury.deposit.name", "amount", "100G"),
                        lm.legacy("gui.city.treasury.deposit.lore-1"),
                        lm.legacy("gui.city.treasury.deposit.lore-click")),
                click -> deposit(plugin, player));

        gui.setItem(15, item(Items.DISPENSER,
                        lm.legacy("gui.city.treasury.withdraw.name", "amount", "100G"),
                        lm.legacy("gui.city.treasury.withdraw.lore-1"),
                        lm.legacy("gui.city.treasury.withdraw.lore-mayor")),
                click -> withdraw(plugin, player));

        gui.setItem(22, item(Items.PAPER,
                lm.legacy("gui.city.treasury.tax-info.name"),
                lm.legacy("gui.city.treasury.tax-info.lore-rate", "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.treasury.tax-info.lore-1"),
                lm.legacy("gui.city.treasury.tax-info.lore-2")));

        gui.open(player);
    }

    private static void deposit(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        // The player's account is charged first and the treasury is credited only when that call
        // returns true; a false result credits nothing and reports insufficient money.
        if (plugin.getEconomyManager().withdrawAccount(player.getUUID(), 100.0)) {
            city.addTreasury(100.0);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.deposited", "amount", "100G");
            // Reopening refreshes the balance shown in slot 4.
            openTreasury(plugin, player);
        } else {
            plugin.getLocaleManager().send(player, "economy.not-enough");
        }
    }

    private static void withdraw(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        // Only the mayor may withdraw; others get a message and the menu stays as it was.
        if (!city.getMayorUuid().equals(player.getUUID())) {
            plugin.getLocaleManager().send(player, "city.treasury.mayor-only-withdraw");
            return;
        }
        // The treasury must hold at least 100, so this path never takes it below zero: 250 allows
        // two withdrawals (250, 150, 50) and the third reports insufficient funds.
        if (city.getTreasury() >= 100.0) {
            city.addTreasury(-100.0);
            plugin.getEconomyManager().depositAccount(player.getUUID(), 100.0);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.withdrew", "amount", "100G");
            openTreasury(plugin, player);
        } else {
            plugin.getLocaleManager().send(player, "city.treasury.insufficient");
        }
    }

    public static void openDepartments(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.departments"), 3);

        // With five types the slots are 10, 12, 14, 16 and 18; the break at 27 stops placement
        // once the next slot would lie past 26, the last index of a three-row menu.
        int slot = 10;
        for (DepartmentType type : DepartmentType.values()) {
            Item mat = getDepartmentMaterial(type);
            Department dept = city.getDepartment(type);
            // A department counts as active only when it exists and its level is above zero; one
            // at level 0 is shown as inactive with the 500G establish cost.
            boolean hasDepart = dept != null && dept.getLevel() > 0;
            String status = hasDepart ? lm.legacy("gui.city.departments.active") : lm.legacy("gui.city.departments.inactive");
            int level = hasDepart ? dept.getLevel() : 0;

            gui.setItem(slot,
                    item(mat,
                            "§e" + type.getDisplayName() + " " + status,
                            "§7" + type.getDescription(),
                            lm.legacy("gui.city.departments.level", "level", String.valueOf(level)),
                            "",
                            hasDepart
                                    ? lm.legacy("gui.city.departments.upgrade")
                                    : lm.legacy("gui.city.departments.establish", "cost", "500G")),
                    click -> upgradeDepartment(plugin, player, type));
            slot += 2;
            if (slot >= 27) break;
        }

        gui.open(player);
    }

    /**
     * Mayor-only. An existing department above level 0 is upgraded for level × 250, e.g. level 2
     * costs 500 and becomes level 3; one at level 0 is set to level 1 for a flat 500; a null
     * department changes nothing.
     */
    private static void upgradeDepartment(TormeTia plugin, ServerPlayer player, DepartmentType type) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !requireMayor(plugin, player, city)) {
            return;
        }
        Department dept = city.getDepartment(type);
        if (dept != null && dept.getLevel() > 0) {
            // The cost is taken from the level before levelUp, so the charge uses the old level.
            double cost = dept.getLevel() * 250.0;
            if (city.getTreasury() >= cost) {
                city.addTreasury(-cost);
                dept.levelUp();
                plugin.getCityManager().saveCity(city);
                plugin.getLocaleManager().send(player, "city.department.upgraded",
                        "department", type.getDisplayName(), "level", String.valueOf(dept.getLevel()));
            } else {
                plugin.getLocaleManager().send(player, "city.insufficient-funds",
                        "amount", plugin.getEconomyManager().formatBalance(cost));
            }
        } else if (dept != null) {
            double establishCost = 500.0;
            if (city.getTreasury() >= establishCost) {
                city.addTreasury(-establishCost);
                dept.setLevel(1);
                plugin.getCityManager().saveCity(city);
                plugin.getLocaleManager().send(player, "city.department.established",
                        "department", type.getDisplayName());
            } else {
                plugin.getLocaleManager().send(player, "city.insufficient-funds",
                        "amount", plugin.getEconomyManager().formatBalance(establishCost));
            }
        }
        // Reopened on success, on lack of funds and on a null department alike, so the menu always
        // reflects the current state.
        openDepartments(plugin, player);
    }

    /**
     * Displayed prices are level × 500 for plots, × 1000 for the tax upgrade, × 750 for defense
     * and × 2000 for the department slot; at city level 3 that is 1500, 3000, 2250 and 6000.
     */
    public static void openUpgrades(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        EconomyManager eco = plugin.getEconomyManager();
        // Read once for display; each upgrade handler reads the level again on click, so the
        // charged price follows the level at that moment.
        int cityLevel = city.getLevel();

        Gui gui = new Gui(lm.legacy("gui.city.title.upgrades"), 3);

        gui.setItem(4, item(Items.NETHER_STAR,
                lm.legacy("gui.city.upgrades.level.name", "level", String.valueOf(cityLevel)),
                lm.legacy("gui.city.upgrades.level.lore-1"),
                lm.legacy("gui.city.upgrades.level.lore-2")));

        gui.setItem(10, item(Items.IRON_BLOCK,
                lm.legacy("gui.city.upgrades.plots.name"),
                lm.legacy("gui.city.upgrades.plots.lore-current", "count", String.valueOf(city.getMaxPlots())),
                lm.legacy("gui.city.upgrades.plots.lore-cost", "cost", eco.formatBalance(cityLevel * 500.0)),
                "",
                lm.legacy("gui.city.upgrades.plots.lore-click")),
                click -> upgradePlots(plugin, player));

        gui.setItem(12, item(Items.BEACON,
                lm.legacy("gui.city.upgrades.tax.name"),
                lm.legacy("gui.city.upgrades.tax.lore-current", "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.upgrades.tax.lore-cost", "cost", eco.formatBalance(cityLevel * 1000.0)),
                "",
                lm.legacy("gui.city.upgrades.tax.lore-click")),
                click -> upgradeTax(plugin, player));

        gui.setItem(14, item(Items.DIAMOND_BLOCK,
                lm.legacy("gui.city.upgrades.defense.name"),
                lm.legacy("gui.city.upgrades.defense.lore-1"),
                lm.legacy("gui.city.upgrades.defense.lore-cost", "cost", eco.formatBalance(cityLevel * 750.0)),
                "",
                lm.legacy("gui.city.upgrades.defense.lore-click")),
                click -> upgradeDefense(plugin, player));

        gui.setItem(16, item(Items.END_CRYSTAL,
                        lm.legacy("gui.city.upgrades.department-slot.name"),
                        lm.legacy("gui.city.upgrades.department-slot.lore-1"),
                        lm.legacy("gui.city.upgrades.department-slot.lore-cost", "cost", eco.formatBalance(cityLevel * 2000.0)),
                        "",
                        lm.legacy("gui.city.upgrades.department-slot.lore-click")),
                click -> upgradeDepartmentSlot(plugin, player));

        gui.open(player);
    }

    /**
     * Costs level × 2000 and, besides raising the city level, adds 2 plots and 25 radius; since
     * every upgrade price scales with the level, later upgrades get dearer too, e.g. after a
     * level-1 purchase for 2000 a plot costs 1000 instead of 500.
     */
    private static void upgradeDepartmentSlot(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !requireMayor(plugin, player, city)) return;
        double cost = city.getLevel() * 2000.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost); city.levelUp(); city.setMaxPlots(city.getMaxPlots() + 2); city.setRadius(city.getRadius() + 25);
            plugin.getCityManager().saveCity(city);
            // Read after levelUp, so the message carries the new level.
            plugin.getLocaleManager().send(player, "city.upgrades.department-slot", "level", String.valueOf(city.getLevel()));
        } else plugin.getLocaleManager().send(player, "city.insufficient-funds", "amount", plugin.getEconomyManager().formatBalance(cost));
        openUpgrades(plugin, player);
    }

    /**
     * Sends the shared mayor-only message itself, so callers just return when it yields false.
     */
    private static boolean requireMayor(TormeTia plugin, ServerPlayer player, City city) {
        if (!city.getMayorUuid().equals(player.getUUID())) {
            plugin.getLocaleManager().send(player, "city.upgrades.mayor-only");
            return false;
        }
        return true;
    }

    /**
     * Costs level × 500 and adds one plot without changing the level, so repeated plot purchases
     * keep the same price.
     */
    private static void upgradePlots(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !requireMayor(plugin, player, city)) {
            return;
        }
        double cost = city.getLevel() * 500.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            city.setMaxPlots(city.getMaxPlots() + 1);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.plots", "count", String.valueOf(city.getMaxPlots()));
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player);
    }

    private static void upgradeTax(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !requireMayor(plugin, player, city)) {
            return;
        }
        double cost = city.getLevel() * 1000.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Each purchase multiplies the rate by 0.95, a relative cut of 5%: 0.10 becomes 0.095,
            // then 0.09025; the menus print it without decimals.
            city.setTaxRate(city.getTaxRate() * 0.95);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.tax");
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player);
    }

    /**
     * Costs level × 750, widens the radius by 10 and raises the city level, e.g. level 2 pays 1500
     * and becomes level 3.
     */
    private static void upgradeDefense(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !requireMayor(plugin, player, city)) {
            return;
        }
        double cost = city.getLevel() * 750.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            city.setRadius(city.getRadius() + 10);
            city.levelUp();
            plugin.getCityManager().saveCity(city);
            // Reports the radius read after the increase.
            plugin.getLocaleManager().send(player, "city.upgrades.expanded", "radius", String.valueOf(city.getRadius()));
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player);
    }

    /**
     * Shared insufficient-funds message carrying the required amount formatted by the economy
     * manager.
     */
    private static void insufficient(TormeTia plugin, ServerPlayer player, double cost) {
        plugin.getLocaleManager().send(player, "city.insufficient-funds",
                "amount", plugin.getEconomyManager().formatBalance(cost));
    }

    /**
     * The switch expression has no default, so it must name every DepartmentType constant; a new
     * constant needs a case here or the class no longer compiles.
     */
    private static Item getDepartmentMaterial(DepartmentType type) {
        return switch (type) {
            case POLICE -> Items.IRON_SWORD;
            case HOSPITAL -> Items.GOLDEN_APPLE;
            case FIRE_DEPARTMENT -> Items.FIRE_CHARGE;
            case TREASURY -> Items.GOLD_BLOCK;
            case UTILITIES -> Items.REDSTONE;
        };
    }

    // ---- Item helpers ----------------------------------------------------

    private static ItemStack item(Item mat, String name, String... lore) {
        // One lore line per vararg, in order; an empty string yields a blank spacer line.
        ItemBuilder b = new ItemBuilder(mat).name(name);
        for (String l : lore) {
            b.loreLine(l);
        }
        return b.build();
    }

    /**
     * An online player's live profile wins; otherwise the server's profile cache is asked, and
     * null is returned when neither knows the UUID.
     */
    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        ServerPlayer online = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile();
        }
        // getProfileCache() is checked for null before use, and a missing cache is treated like a
        // cache miss.
        Optional<GameProfile> cached = plugin.getServer().getProfileCache() != null
                ? plugin.getServer().getProfileCache().get(uuid)
                : Optional.empty();
        return cached.orElse(null);
    }

    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        GameProfile p = profile(plugin, uuid);
        // Falls back to the localized unknown text when no profile or no name is found, so callers
        // always get a string they can display.
        return p != null && p.getName() != null ? p.getName() : lm.legacy("gui.common.unknown");
    }
}
