/*
 * Builds the chest-style city menus for one player and runs the actions their buttons trigger.
 * Every open method looks up the viewer's city again by UUID, fills a fresh Gui with items and
 * click handlers, and opens it. Each action handler re-checks city membership and, where required,
 * mayor status at click time. It then changes the City, persists it with saveCity, sends a
 * localized message, and reopens the menu it came from so the shown values refresh. The class
 * keeps no state of its own: everything flows through the plugin's managers and the player passed
 * in.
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

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * City UI. Opened via {@link #openEntry}: shows the create-city screen if the
 * player has no city, otherwise the city management main menu.
 */
public final class CityGUI {

    /**
     * Static helpers only, so instances are never created.
     */
    private CityGUI() {}

    /**
     * Entry point: dispatches to create-city or city main by membership.
     */
    public static void openEntry(TormeTia plugin, ServerPlayer player) {
        // A null result means the player belongs to no city, and that is the only thing the
        // dispatch branches on.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) openNoCity(plugin, player);
        else openMain(plugin, player);
    }

    /** Player has no city yet — offer to establish one. */
    public static void openNoCity(TormeTia plugin, ServerPlayer player) {
        // Menu texts come from locale keys through legacy(), and the extra arguments are
        // placeholder name/value pairs. Some labels in this class are written as literal strings
        // instead.
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.create"), 3);

        // The single create button sits in slot 13. Clicking it does not create the city directly
        // but goes through createCity, which re-checks membership first.
        gui.setItem(13, new ItemBuilder(Items.f_42781_)
                .name(lm.legacy("gui.city.create.name"))
                .loreLine(lm.legacy("gui.city.create.lore-1"))
                .loreLine(lm.legacy("gui.city.create.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.city.create.lore-click"))
                .build(), click -> createCity(plugin, player));

        gui.open(player);
    }

    /**
     * Creates a city named after the player; players already in a city are
     * rejected with a message. Opens the city main menu on success.
     */
    private static void createCity(TormeTia plugin, ServerPlayer player) {
        // Re-checked here because the player may have joined or founded a city after the create
        // menu was opened.
        if (plugin.getCityManager().getPlayerCity(player.m_20148_()) != null) {
            plugin.getLocaleManager().send(player, "city.already-member");
            return;
        }
        // The city name is always derived from the player's profile name, e.g. a player named Alex
        // gets "Alexs Stadt". The player cannot choose the name here.
        String name = player.m_36316_().getName() + "s Stadt";
        City city = plugin.getCityManager().createCity(name, player);
        // createCity on the manager may return null. In that case no message is sent and no menu
        // is reopened, so the click appears to do nothing.
        if (city != null) {
            plugin.getLocaleManager().send(player, "city.created", "name", name);
            openMain(plugin, player);
        }
    }

    /** City main menu — info header + section buttons (members/treasury/departments/upgrades). */
    public static void openMain(TormeTia plugin, ServerPlayer player) {
        // Falls back to the create screen if membership vanished, for example after the player was
        // removed, so the main menu never renders without a city.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) {
            openNoCity(plugin, player);
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();

        // The header reads live values: the mayor's name, the member count, the formatted treasury
        // and the tax rate. A menu opened earlier shows stale numbers until it is reopened.
        Gui gui = new Gui(lm.legacy("gui.city.title.main"), 6);

        // Info header
        gui.setItem(4, item(Items.f_42781_,
                "§6" + city.getName(),
                lm.legacy("gui.city.info.mayor", "mayor",
                        resolveName(plugin, city.getMayorUuid(), lm)),
                lm.legacy("gui.city.info.members", "count", String.valueOf(city.getMemberCount())),
                lm.legacy("gui.city.info.treasury", "amount",
                        plugin.getEconomyManager().formatBalance(city.getTreasury())),
                lm.legacy("gui.city.info.tax", "rate",
                        FormatUtil.format("%.0f%%", city.getTaxRate() * 100))));

        // Members button
        gui.setItem(19, item(Items.f_42680_,
                lm.legacy("gui.city.menu.members.name"),
                lm.legacy("gui.city.menu.members.lore-1"),
                "",
                lm.legacy("gui.city.menu.members.lore-click")),
                click -> openMembers(plugin, player));

        // Treasury button
        gui.setItem(21, item(Items.f_41912_,
                lm.legacy("gui.city.menu.treasury.name"),
                lm.legacy("gui.city.menu.treasury.lore-balance", "amount",
                        plugin.getEconomyManager().formatBalance(city.getTreasury())),
                "",
                lm.legacy("gui.city.menu.treasury.lore-click")),
                click -> openTreasury(plugin, player));

        // Departments button
        gui.setItem(23, item(Items.f_41997_,
                lm.legacy("gui.city.menu.departments.name"),
                lm.legacy("gui.city.menu.departments.lore-1"),
                lm.legacy("gui.city.menu.departments.lore-2"),
                lm.legacy("gui.city.menu.departments.lore-3"),
                "",
                lm.legacy("gui.city.menu.departments.lore-click")),
                click -> openDepartments(plugin, player));

        // Upgrades button
        gui.setItem(25, item(Items.f_42612_,
                lm.legacy("gui.city.menu.upgrades.name"),
                lm.legacy("gui.city.menu.upgrades.lore-1"),
                lm.legacy("gui.city.menu.upgrades.lore-2"),
                "",
                lm.legacy("gui.city.menu.upgrades.lore-click")),
                click -> openUpgrades(plugin, player));

        // Invite and settings buttons (mayor only)
        if (city.getMayorUuid().equals(player.m_20148_())) {
            // The invite and settings buttons are only placed when the viewer is the mayor. Their
            // handlers still re-check mayor status, because a button click does not prove the
            // viewer's role at the time of the click.
            gui.setItem(28, item(Items.f_42616_,
                    "§aInvite Player",
                    "§7Invite an online player",
                    "§7who is not in a city",
                    "",
                    "§eClick to open invite list"),
                    click -> openInvite(plugin, player));
            gui.setItem(31, item(Items.f_42351_,
                    lm.legacy("gui.city.settings.name"),
                    lm.legacy("gui.city.settings.lore-1"),
                    lm.legacy("gui.city.settings.lore-2"),
                    "",
                    lm.legacy("gui.city.settings.lore-mayor")),
                    click -> openSettings(plugin, player));
        }

        // Non-mayors see the same layout without slots 28 and 31.
        gui.open(player);
    }

    /**
     * City settings (mayor only) — adjust tax rate in steps of 1%.
     */
    public static void openSettings(TormeTia plugin, ServerPlayer player) {
        // If the player has no city, openMain runs and then redirects to the create screen itself.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) { openMain(plugin, player); return; }
        // Rejects non-mayors with the same message key the upgrade actions use, then sends them
        // back to the main menu.
        if (!city.getMayorUuid().equals(player.m_20148_())) {
            plugin.getLocaleManager().send(player, "city.upgrades.mayor-only");
            openMain(plugin, player);
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.city.settings.name"), 4);

        // Display only: no click handler is bound, so clicking the tax info does nothing.
        gui.setItem(4, item(Items.f_42516_,
                lm.legacy("gui.city.treasury.tax-info.name"),
                lm.legacy("gui.city.info.tax", "rate",
                        FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.treasury.tax-info.lore-1"),
                lm.legacy("gui.city.treasury.tax-info.lore-2")));

        // The tax rate is stored as a fraction, so -0.01 is one percentage point, e.g. 0.15
        // becomes 0.14 (shown as 14%).
        gui.setItem(11, item(Items.f_42451_,
                "§c- Decrease Tax (1%)",
                "§7Lower the city tax rate by 1%",
                "",
                "§eClick to decrease"),
                click -> adjustTax(plugin, player, -0.01));

        gui.setItem(15, item(Items.f_42525_,
                "§a+ Increase Tax (1%)",
                "§7Raise the city tax rate by 1%",
                "",
                "§eClick to increase"),
                click -> adjustTax(plugin, player, 0.01));

        // Returns to the main menu. openMain rebuilds the menu, so no earlier Gui is reused.
        gui.setItem(22, item(Items.f_42412_,
                lm.legacy("gui.common.back-main"),
                lm.legacy("gui.common.click")),
                click -> openMain(plugin, player));

        gui.open(player);
    }

    /** Adjust city tax rate by delta. Mayor only. */
    private static void adjustTax(TormeTia plugin, ServerPlayer player, double delta) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        // Silently ignores clicks from anyone who is no longer mayor or no longer in a city,
        // because the settings menu could have been opened before a role change.
        if (city == null || !city.getMayorUuid().equals(player.m_20148_())) return;
        // Whatever the sum is, it goes straight to setTaxRate with no bounds applied in this
        // method.
        city.setTaxRate(city.getTaxRate() + delta);
        // Persist before reopening so the refreshed menu and any later read reflect the new rate.
        plugin.getCityManager().saveCity(city);
        // Reopening re-reads the rate, e.g. two clicks on increase from 0.10 show 11% and then
        // 12%.
        openSettings(plugin, player);
    }

    /** Members list — each member with rank and online status. */
    public static void openMembers(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        // Returns without opening anything, so the player is left with no menu rather than being
        // redirected.
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();

        // The member heads fill slots from 0 upward, and the bottom row holds the invite (45) and
        // back (49) buttons.
        Gui gui = new Gui(lm.legacy("gui.city.title.members"), 6);

        int slot = 0;
        for (var entry : city.getMembers().entrySet()) {
            // At most 45 members are listed, slots 0 to 44. Members after the 45th in map
            // iteration order are not shown.
            if (slot >= 45) break;
            // The UUID is captured per iteration so each click handler removes the member it was
            // drawn for.
            UUID memberUuid = entry.getKey();
            // The role is shown as the raw enum constant name, not a localized label.
            String roleName = entry.getValue().name();

            boolean isMayor = memberUuid.equals(city.getMayorUuid());
            // The mayor gets a different item so the mayor can be told apart at a glance.
            var mat = isMayor ? Items.f_42476_ : Items.f_42468_;

            // Only players currently on the server count as online. Offline members still appear,
            // with the "no" status.
            boolean online = plugin.getServer().m_6846_().m_11259_(memberUuid) != null;
            String onlineStatus = online ? lm.legacy("gui.common.yes") : lm.legacy("gui.common.no");

            // Every member head, including the mayor's own, is bound to removeMember. Whether the
            // removal happens is decided there.
            gui.setItem(slot, new ItemBuilder(mat)
                    .name("§e" + resolveName(plugin, memberUuid, lm))
                    .loreLine(lm.legacy("gui.city.members.role", "role", roleName))
                    .loreLine(lm.legacy("gui.city.members.online", "status", onlineStatus))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.city.members.remove"))
                    .build(),
                    click -> removeMember(plugin, player, memberUuid));
            slot++;
        }

        // Only the mayor gets the invite shortcut, matching the main menu.
        if (city.getMayorUuid().equals(player.m_20148_())) {
            gui.setItem(45, item(Items.f_42616_,
                    "§aInvite Player",
                    "§7Invite an online player",
                    "§7who is not in a city",
                    "",
                    "§eClick to open invite list"),
                    click -> openInvite(plugin, player));
        }

        gui.setItem(49, item(Items.f_42412_,
                lm.legacy("gui.common.back-main"),
                lm.legacy("gui.common.click")),
                click -> openMain(plugin, player));

        gui.open(player);
    }

    /** Invite online players who are not in a city — mayor-only. */
    public static void openInvite(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        // Non-mayors and city-less players get no menu at all.
        if (city == null || !city.getMayorUuid().equals(player.m_20148_())) return;
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.city.title.invite"), 6);

        int slot = 0;
        // Lists the currently online players in server list order.
        for (ServerPlayer target : plugin.getServer().m_6846_().m_11314_()) {
            // The filters run before the slot check, so skipped players do not use up any of the
            // 45 slots.
            if (target.m_20148_().equals(player.m_20148_())) continue; // skip self
            // Only players without a city can be invited, which keeps a player in at most one city
            // through this path.
            if (plugin.getCityManager().getPlayerCity(target.m_20148_()) != null) continue; // already in a city
            if (slot >= 45) break;

            UUID targetUuid = target.m_20148_();
            gui.setItem(slot, new ItemBuilder(Items.f_42680_)
                    .name("§a" + target.m_36316_().getName())
                    .loreLine("§7Click to invite to")
                    .loreLine("§7" + city.getName())
                    .loreLine("")
                    .loreLine("§eClick to invite")
                    .build(),
                    click -> invitePlayer(plugin, player, targetUuid));
            slot++;
        }

        // The back button here leads to the members list, not the main menu, despite its label
        // key.
        gui.setItem(49, item(Items.f_42412_,
                lm.legacy("gui.common.back-main"),
                lm.legacy("gui.common.click")),
                click -> openMembers(plugin, player));

        gui.open(player);
    }

    /** Add target player to city — mayor-only. */
    private static void invitePlayer(TormeTia plugin, ServerPlayer mayor, UUID targetUuid) {
        City city = plugin.getCityManager().getPlayerCity(mayor.m_20148_());
        // Re-validated at click time, since the mayor may have lost the role while the invite list
        // stayed open.
        if (city == null || !city.getMayorUuid().equals(mayor.m_20148_())) return;
        // The target could have joined or founded another city since the list was built. In that
        // case the click is ignored without a message.
        if (plugin.getCityManager().getPlayerCity(targetUuid) != null) return;

        // The member is added immediately as CITIZEN. There is no acceptance step for the target
        // in this method.
        plugin.getCityManager().addMember(city, targetUuid, CityRole.CITIZEN);
        plugin.getLocaleManager().send(mayor, "city.invited", "name",
                resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        // Notify the invited player if online
        ServerPlayer target = plugin.getServer().m_6846_().m_11259_(targetUuid);
        // Only online targets get a message. An offline target (possible if they logged out after
        // the list was built) is still added but not told.
        if (target != null) {
            plugin.getLocaleManager().send(target, "city.joined", "name", city.getName());
        }
        // Reopening rebuilds the list, and the new member is filtered out by the city check.
        openInvite(plugin, mayor); // refresh invite list
    }

    /** Remove a member from the city (mayor only; the mayor cannot be removed). */
    private static void removeMember(TormeTia plugin, ServerPlayer player, UUID targetUuid) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        // Non-mayors clicking a member head in the members list end here without any message.
        if (!city.getMayorUuid().equals(player.m_20148_())) return;
        // The mayor entry cannot be removed, which keeps the city's mayor among its members.
        if (targetUuid.equals(city.getMayorUuid())) {
            plugin.getLocaleManager().send(player, "city.cannot-remove-self");
            return;
        }
        // The name is resolved after removal. It uses the profile lookup, not city data, so the
        // name is still found.
        plugin.getCityManager().removeMember(city, targetUuid);
        plugin.getLocaleManager().send(player, "city.member-removed", "name",
                resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        // The refreshed list no longer contains the removed member, and the remaining heads shift
        // down to fill the slots.
        openMembers(plugin, player); // refresh
    }

    /** Treasury menu — view balance, deposit, withdraw, tax info. */
    public static void openTreasury(TormeTia plugin, ServerPlayer player) {
        // Any member can open the treasury. Only withdraw restricts itself to the mayor.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.city.title.treasury"), 3);

        // Balance display
        gui.setItem(4, item(Items.f_41912_,
                lm.legacy("gui.city.treasury.balance.name"),
                lm.legacy("gui.city.treasury.balance.amount", "amount",
                        plugin.getEconomyManager().formatBalance(city.getTreasury()))));

        // Deposit
        gui.setItem(11, item(Items.f_42155_,
                lm.legacy("gui.city.treasury.deposit.name", "amount", "100G"),
                lm.legacy("gui.city.treasury.deposit.lore-1"),
                lm.legacy("gui.city.treasury.deposit.lore-click")),
                click -> deposit(plugin, player));

        // Withdraw
        gui.setItem(15, item(Items.f_41855_,
                lm.legacy("gui.city.treasury.withdraw.name", "amount", "100G"),
                lm.legacy("gui.city.treasury.withdraw.lore-1"),
                lm.legacy("gui.city.treasury.withdraw.lore-mayor")),
                click -> withdraw(plugin, player));

        // Tax info
        gui.setItem(22, item(Items.f_42516_,
                lm.legacy("gui.city.treasury.tax-info.name"),
                lm.legacy("gui.city.treasury.tax-info.lore-rate", "rate",
                        FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.treasury.tax-info.lore-1"),
                lm.legacy("gui.city.treasury.tax-info.lore-2")));

        // The balance and tax items have no handler and serve only as displays.
        gui.open(player);
    }

    /** Deposit 100 gold from player to city treasury. */
    private static void deposit(TormeTia plugin, ServerPlayer player) {
        // Deposits are open to every member of the city.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;

        // The player's account is charged first. The treasury is credited only if that withdrawal
        // reports success, so a failed charge leaves both balances untouched.
        if (plugin.getEconomyManager().withdrawAccount(player.m_20148_(), 100.0)) {
            // The deposit amount is fixed at 100 and is not taken from the button or any input.
            city.addTreasury(100.0);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.deposited", "amount", "100G");
            openTreasury(plugin, player); // refresh
        } else {
            plugin.getLocaleManager().send(player, "economy.not-enough");
        }
    }

    /** Withdraw 100 gold from city treasury (mayor only). */
    private static void withdraw(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        // Checked before any money moves, so a non-mayor's click changes nothing.
        if (!city.getMayorUuid().equals(player.m_20148_())) {
            plugin.getLocaleManager().send(player, "city.treasury.mayor-only-withdraw");
            return;
        }

        // The treasury must hold at least the full 100, e.g. 99.5 is rejected with the
        // insufficient message.
        if (city.getTreasury() >= 100.0) {
            // The treasury is debited before the player is credited. The result of depositAccount
            // is not checked here.
            city.addTreasury(-100.0);
            plugin.getEconomyManager().depositAccount(player.m_20148_(), 100.0);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.withdrew", "amount", "100G");
            openTreasury(plugin, player); // refresh
        } else {
            plugin.getLocaleManager().send(player, "city.treasury.insufficient");
        }
    }

    /** Departments menu — list all departments with upgrade buttons. */
    public static void openDepartments(TormeTia plugin, ServerPlayer player) {
        // Any member may view departments. The mayor check happens in upgradeDepartment.
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.city.title.departments"), 3);

        // Departments go in slots 10, 12, 14 and 16, one gap apart in the middle row.
        int slot = 10;
        // Types are laid out in enum declaration order.
        for (DepartmentType type : DepartmentType.values()) {
            var mat = getDepartmentMaterial(type);
            Department dept = city.getDepartment(type);
            // A department counts as active only with level above zero. A missing entry and a
            // level-0 entry look the same here.
            boolean hasDepart = dept != null && dept.getLevel() > 0;
            String status = hasDepart ? lm.legacy("gui.city.departments.active") : lm.legacy("gui.city.departments.inactive");
            // Level is forced to 0 when inactive, so the lore never reads a null department.
            int level = hasDepart ? dept.getLevel() : 0;

            // The last lore line shows either the upgrade hint or the fixed 500G establish cost,
            // depending on the active state.
            gui.setItem(slot, item(mat,
                    "§e" + type.getDisplayName() + " " + status,
                    "§7" + type.getDescription(),
                    lm.legacy("gui.city.departments.level", "level", String.valueOf(level)),
                    "",
                    hasDepart ? lm.legacy("gui.city.departments.upgrade") : lm.legacy("gui.city.departments.establish", "cost", "500G")),
                    click -> upgradeDepartment(plugin, player, type));
            slot += 2;
            // After the fourth type, slot becomes 18, which exceeds 16, so at most four types are
            // placed.
            if (slot > 16) break;
        }

        gui.open(player);
    }

    /** Establish a department (500G) or upgrade an existing one (costs level * 250G from the treasury). */
    private static void upgradeDepartment(TormeTia plugin, ServerPlayer player, DepartmentType type) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        // requireMayor sends its own message, so this line only needs to return.
        if (city == null || !requireMayor(plugin, player, city)) return;

        Department dept = city.getDepartment(type);
        // The upgrade price scales with the current level, e.g. level 3 costs 3 * 250 = 750 and
        // leaves the department at level 4.
        if (dept != null && dept.getLevel() > 0) {
            // Upgrade: level * 250G
            double cost = dept.getLevel() * 250.0;
            // The comparison is inclusive, so a treasury exactly equal to the cost is enough and
            // ends at zero.
            if (city.getTreasury() >= cost) {
                city.addTreasury(-cost);
                // The level rises only after the treasury is debited, and both changes are saved
                // together below.
                dept.levelUp();
                plugin.getCityManager().saveCity(city);
                plugin.getLocaleManager().send(player, "city.department.upgraded", "department", type.getDisplayName(), "level", String.valueOf(dept.getLevel()));
            } else {
                plugin.getLocaleManager().send(player, "city.insufficient-funds", "amount", plugin.getEconomyManager().formatBalance(cost));
            }
        } else if (dept != null) {
            // Establish: 500G
            double establishCost = 500.0;
            // This branch covers an existing department at level 0 or below. A null department
            // falls through both branches, so nothing is charged and only the refresh happens.
            if (city.getTreasury() >= establishCost) {
                city.addTreasury(-establishCost);
                // Establishing sets the level straight to 1, so the next upgrade costs 1 * 250 =
                // 250.
                dept.setLevel(1);
                plugin.getCityManager().saveCity(city);
                plugin.getLocaleManager().send(player, "city.department.established", "department", type.getDisplayName());
            } else {
                plugin.getLocaleManager().send(player, "city.insufficient-funds", "amount", plugin.getEconomyManager().formatBalance(establishCost));
            }
        }
        // Refreshes after success, after an insufficient-funds message, and after the
        // null-department case alike.
        openDepartments(plugin, player); // refresh
    }

    /** Upgrades menu — city-level upgrades. */
    public static void openUpgrades(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        EconomyManager eco = plugin.getEconomyManager();

        // All four upgrade prices shown scale with this level. For example, at level 2 the prices
        // are plots 1000, tax 2000, defense 1500 and slot 4000.
        int cityLevel = city.getLevel();

        // Every button here is visible to all members. The upgrade handlers reject non-mayors at
        // click time.
        Gui gui = new Gui(lm.legacy("gui.city.title.upgrades"), 3);

        // City level info
        gui.setItem(4, item(Items.f_42686_,
                lm.legacy("gui.city.upgrades.level.name", "level", String.valueOf(cityLevel)),
                lm.legacy("gui.city.upgrades.level.lore-1"),
                lm.legacy("gui.city.upgrades.level.lore-2")));

        // Expand plots (+1 plot)
        gui.setItem(10, item(Items.f_41913_,
                lm.legacy("gui.city.upgrades.plots.name"),
                lm.legacy("gui.city.upgrades.plots.lore-current", "count", String.valueOf(city.getMaxPlots())),
                lm.legacy("gui.city.upgrades.plots.lore-cost", "cost", eco.formatBalance(cityLevel * 500.0)),
                "",
                lm.legacy("gui.city.upgrades.plots.lore-click")),
                click -> upgradePlots(plugin, player));

        // Reduce tax rate
        double taxCost = cityLevel * 1000.0;
        // The tax button shows the current rate, and the cost uses the same multiplier that
        // upgradeTax charges.
        gui.setItem(12, item(Items.f_42065_,
                lm.legacy("gui.city.upgrades.tax.name"),
                lm.legacy("gui.city.upgrades.tax.lore-current", "rate",
                        FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.upgrades.tax.lore-cost", "cost", eco.formatBalance(taxCost)),
                "",
                lm.legacy("gui.city.upgrades.tax.lore-click")),
                click -> upgradeTax(plugin, player));

        // Increase defense (+10 radius)
        double defenseCost = cityLevel * 750.0;
        // The defense cost is shown from the same cityLevel * 750 formula that upgradeDefense
        // uses.
        gui.setItem(14, item(Items.f_41959_,
                lm.legacy("gui.city.upgrades.defense.name"),
                lm.legacy("gui.city.upgrades.defense.lore-1"),
                lm.legacy("gui.city.upgrades.defense.lore-cost", "cost", eco.formatBalance(defenseCost)),
                "",
                lm.legacy("gui.city.upgrades.defense.lore-click")),
                click -> upgradeDefense(plugin, player));

        // Department slot (city level +1, +2 max plots, +25 radius)
        double departSlotCost = cityLevel * 2000.0;
        // The department-slot price grows fastest with level, 2000 per level.
        gui.setItem(16, item(Items.f_42729_,
                lm.legacy("gui.city.upgrades.department-slot.name"),
                lm.legacy("gui.city.upgrades.department-slot.lore-1"),
                lm.legacy("gui.city.upgrades.department-slot.lore-cost", "cost", eco.formatBalance(departSlotCost)),
                "",
                lm.legacy("gui.city.upgrades.department-slot.lore-click")),
                click -> upgradeDepartmentSlot(plugin, player));

        // The level header item at slot 4 has no handler and is display only.
        gui.open(player);
    }

    /** Buy a department slot (level up, +2 max_plots, +25 radius, costs cityLevel * 2000G). Mayor only. */
    private static void upgradeDepartmentSlot(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        // The membership check comes before requireMayor, so a city-less player gets no message at
        // all.
        if (!requireMayor(plugin, player, city)) return;
        // The cost is computed from the level before levelUp, e.g. level 2 pays 4000 and ends at
        // level 3.
        double cost = city.getLevel() * 2000.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Levelling up raises the price of every upgrade in this menu for the next purchase.
            city.levelUp();
            // One purchase adds two plots and 25 radius on top of the level, all saved in one
            // saveCity call.
            city.setMaxPlots(city.getMaxPlots() + 2);
            city.setRadius(city.getRadius() + 25);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.department-slot", "level", String.valueOf(city.getLevel()));
        } else {
            plugin.getLocaleManager().send(player, "city.insufficient-funds", "amount", plugin.getEconomyManager().formatBalance(cost));
        }
        // Reopened in both outcomes, so the menu always shows the post-click prices.
        openUpgrades(plugin, player);
    }

    /** Rejects the action (sends the mayor-only message) if the player isn't the mayor. */
    private static boolean requireMayor(TormeTia plugin, ServerPlayer player, City city) {
        // Shared by the department and upgrade actions. It sends the mayor-only message on
        // failure, so callers only return.
        if (!city.getMayorUuid().equals(player.m_20148_())) {
            plugin.getLocaleManager().send(player, "city.upgrades.mayor-only");
            return false;
        }
        return true;
    }

    /** Buy 1 additional plot (costs cityLevel * 500G). Mayor only. */
    private static void upgradePlots(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        // The cost uses the current level, e.g. a level 1 city pays 500 for one extra plot.
        double cost = city.getLevel() * 500.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Only the plot limit grows. The level is unchanged, so the price stays the same for
            // the next plot.
            city.setMaxPlots(city.getMaxPlots() + 1);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.plots", "count", String.valueOf(city.getMaxPlots()));
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player); // refresh
    }

    /** Lower tax rate by 5% (costs cityLevel * 1000G). Mayor only. */
    private static void upgradeTax(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        // The cost is cityLevel * 1000, matching the price displayed in openUpgrades.
        double cost = city.getLevel() * 1000.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // The reduction is relative, not in percentage points: 0.20 becomes 0.19, and 0.10
            // becomes 0.095 (shown as 10% after rounding to whole percents).
            city.setTaxRate(city.getTaxRate() * 0.95); // 5% reduction
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.tax");
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player); // refresh
    }

    /** Increase city radius by 10 blocks and level up (costs cityLevel * 750G). Mayor only. */
    private static void upgradeDefense(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        // The cost is read before levelUp below, e.g. level 1 pays 750 and the next defense
        // purchase then costs 1500.
        double cost = city.getLevel() * 750.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Besides adding 10 radius, this purchase also raises the city level.
            city.setRadius(city.getRadius() + 10);
            city.levelUp();
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.expanded", "radius", String.valueOf(city.getRadius()));
        } else {
            insufficient(plugin, player, cost);
        }
        openUpgrades(plugin, player); // refresh
    }

    /**
     * Shared insufficient-funds message showing the formatted amount that was needed, not the
     * shortfall.
     */
    private static void insufficient(TormeTia plugin, ServerPlayer player, double cost) {
        plugin.getLocaleManager().send(player, "city.insufficient-funds", "amount", plugin.getEconomyManager().formatBalance(cost));
    }

    /**
     * Maps each department type to the item shown for it in the departments menu.
     */
    private static Item getDepartmentMaterial(DepartmentType type) {
        // The switch has no default, so each DepartmentType constant must have a case for this to
        // compile.
        return switch (type) {
            case POLICE -> Items.f_42383_;
            case HOSPITAL -> Items.f_42436_;
            case FIRE_DEPARTMENT -> Items.f_42613_;
            case TREASURY -> Items.f_41912_;
            case UTILITIES -> Items.f_42451_;
        };
    }

    /** Builds an item with a name and lore lines via {@link ItemBuilder}. */
    private static ItemStack item(Item mat, String name, String... lore) {
        // Lore lines are added in argument order. Empty strings act as blank spacer lines between
        // sections.
        ItemBuilder b = new ItemBuilder(mat).name(name);
        for (String l : lore) b.loreLine(l);
        return b.build();
    }

    /** Resolve a profile for a UUID — online first, then the server's profile cache. */
    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        // An online player's profile is preferred over the cache because it is always at hand.
        var online = plugin.getServer().m_6846_().m_11259_(uuid);
        if (online != null) return online.m_36316_();
        // The profile cache accessor may return null, and an empty Optional then stands in so the
        // lookup falls through to null.
        Optional<GameProfile> cached = plugin.getServer().m_129927_() != null
                ? plugin.getServer().m_129927_().m_11002_(uuid) : Optional.empty();
        // Returns null when the player is neither online nor cached, so callers must handle null.
        return cached.orElse(null);
    }

    /**
     * Turns a UUID into a display name for menus and messages, using the localized unknown label
     * as the fallback.
     */
    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        GameProfile p = profile(plugin, uuid);
        // A profile that has no name is treated like a missing profile.
        return (p != null && p.getName() != null) ? p.getName() : lm.legacy("gui.common.unknown");
    }
}
