/*
 * Builds the chest menus players use to create and manage a city, and runs the actions their
 * clicks trigger. Each entry point looks up the viewer's city through the city manager by the
 * player's id. When no city is found, it either falls back to the creation menu or returns without
 * opening anything. Click handlers re-read the city rather than using the one captured when the
 * menu was drawn, and check for the mayor where an action needs it. They then move money between
 * the player's account and the city treasury, persist the change with saveCity, and reopen the
 * same menu so it shows fresh values. Player names come from the online player list or the server
 * profile cache.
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

/** Chest-based city menus. */
public final class CityGUI {

    /**
     * Private constructor: the class holds only static menu builders and is not meant to be
     * instantiated.
     */
    private CityGUI() {
    }

    /**
     * Sends a player without a city to the creation menu and everyone else to the main menu;
     * openMain repeats the same lookup itself.
     */
    public static void openEntry(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) {
            openNoCity(plugin, player);
        } else {
            openMain(plugin, player);
        }
    }

    /**
     * Three-row menu with a single button in slot 13, the middle of the second row; clicking it
     * calls createCity.
     */
    public static void openNoCity(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.create"), 3);
        gui.setItem(13, new ItemBuilder(Items.f_42781_)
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
        // Checked again at click time because the player may have joined or created a city after
        // this menu was opened; without it, a second click could try to create a second city.
        if (plugin.getCityManager().getPlayerCity(player.m_20148_()) != null) {
            plugin.getLocaleManager().send(player, "city.already-member");
            return;
        }
        // The default name is the player's profile name followed by the literal suffix. When
        // createCity returns null, no message is sent and no menu is reopened.
        String name = player.m_36316_().getName() + "s Stadt";
        City city = plugin.getCityManager().createCity(name, player);
        if (city != null) {
            plugin.getLocaleManager().send(player, "city.created", "name", name);
            openMain(plugin, player);
        }
    }

    /**
     * Six-row main menu. Slot 4 summarizes the city, and slots 19, 21, 23 and 25 open the
     * sub-menus. When reached directly it still re-checks membership and shows the creation menu
     * instead if the player has no city.
     */
    public static void openMain(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) {
            openNoCity(plugin, player);
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.main"), 6);

        // The tax rate is stored as a fraction and scaled by 100 before the %.0f%% pattern, so
        // 0.15 shows as 15% and fractions of a percent are not shown.
        gui.setItem(4, item(Items.f_42781_, "§6" + city.getName(),
                lm.legacy("gui.city.info.mayor", "mayor", resolveName(plugin, city.getMayorUuid(), lm)),
                lm.legacy("gui.city.info.members", "count", String.valueOf(city.getMemberCount())),
                lm.legacy("gui.city.info.treasury",
                        "amount", plugin.getEconomyManager().formatBalance(city.getTreasury())),
                lm.legacy("gui.city.info.tax", "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100))));

        gui.setItem(19, item(Items.f_42680_,
                        lm.legacy("gui.city.menu.members.name"),
                        lm.legacy("gui.city.menu.members.lore-1"),
                        "", lm.legacy("gui.city.menu.members.lore-click")),
                click -> openMembers(plugin, player));

        gui.setItem(21, item(Items.f_41912_,
                        lm.legacy("gui.city.menu.treasury.name"),
                        lm.legacy("gui.city.menu.treasury.lore-balance",
                                "amount", plugin.getEconomyManager().formatBalance(city.getTreasury())),
                        "", lm.legacy("gui.city.menu.treasury.lore-click")),
                click -> openTreasury(plugin, player));

        gui.setItem(23, item(Items.f_41997_,
                        lm.legacy("gui.city.menu.departments.name"),
                        lm.legacy("gui.city.menu.departments.lore-1"),
                        lm.legacy("gui.city.menu.departments.lore-2"),
                        lm.legacy("gui.city.menu.departments.lore-3"),
                        "", lm.legacy("gui.city.menu.departments.lore-click")),
                click -> openDepartments(plugin, player));

        gui.setItem(25, item(Items.f_42612_,
                        lm.legacy("gui.city.menu.upgrades.name"),
                        lm.legacy("gui.city.menu.upgrades.lore-1"),
                        lm.legacy("gui.city.menu.upgrades.lore-2"),
                        "", lm.legacy("gui.city.menu.upgrades.lore-click")),
                click -> openUpgrades(plugin, player));

        // Only the mayor sees the settings item; for other members, slot 31 stays empty.
        if (city.getMayorUuid().equals(player.m_20148_())) {
            gui.setItem(31, item(Items.f_42351_,
                    lm.legacy("gui.city.settings.name"),
                    lm.legacy("gui.city.settings.lore-1"),
                    lm.legacy("gui.city.settings.lore-2"),
                    "", lm.legacy("gui.city.settings.lore-mayor")));
        }

        gui.open(player);
    }

    /**
     * Shows one item per member in slots 0 to 53, in the iteration order of the map returned by
     * getMembers, with a different item for the mayor. Every entry gets a click handler, but
     * removal itself is gated inside removeMember.
     */
    public static void openMembers(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.members"), 6);

        int slot = 0;
        for (Map.Entry<UUID, CityRole> entry : city.getMembers().entrySet()) {
            // A six-row menu has 54 slots, so members beyond the 54th are not shown.
            if (slot >= 54) break;
            UUID memberUuid = entry.getKey();
            String roleName = entry.getValue().name();
            boolean isMayor = memberUuid.equals(city.getMayorUuid());
            Item mat = isMayor ? Items.f_42476_ : Items.f_42468_;
            // Online means the server player list returns a player for this id, which is the same
            // lookup that profile tries first.
            boolean online = plugin.getServer().m_6846_().m_11259_(memberUuid) != null;
            String onlineStatus = online ? lm.legacy("gui.common.yes") : lm.legacy("gui.common.no");

            // memberUuid is a fresh local in each iteration, so each lambda targets its own
            // member. Whether shift was held is passed on because removal requires a shift-click.
            gui.setItem(slot, new ItemBuilder(mat)
                            .name("§e" + resolveName(plugin, memberUuid, lm))
                            .loreLine(lm.legacy("gui.city.members.role", "role", roleName))
                            .loreLine(lm.legacy("gui.city.members.online", "status", onlineStatus))
                            .loreLine("")
                            .loreLine(lm.legacy("gui.city.members.remove"))
                            .build(),
                    click -> removeMember(plugin, player, memberUuid, click.shift()));
            slot++;
        }
        gui.open(player);
    }

    /**
     * Removal needs three things, checked in this order: the clicker still has a city, is its
     * mayor, and shift-clicked. Any failure returns silently, with no message or refresh. The
     * mayor's own entry is refused with a message instead.
     */
    private static void removeMember(TormeTia plugin, ServerPlayer player, UUID targetUuid, boolean shift) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        if (!city.getMayorUuid().equals(player.m_20148_())) return;
        if (!shift) return;
        if (targetUuid.equals(city.getMayorUuid())) {
            plugin.getLocaleManager().send(player, "city.cannot-remove-self");
            return;
        }
        // After removal the list is rebuilt from the city, so the removed entry disappears from
        // the reopened menu.
        plugin.getCityManager().removeMember(city, targetUuid);
        plugin.getLocaleManager().send(player, "city.member-removed",
                "name", resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        openMembers(plugin, player);
    }

    /**
     * Three-row treasury menu: balance in slot 4, deposit in 11, withdraw in 15 and tax
     * information in 22.
     */
    public static void openTreasury(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.treasury"), 3);

        gui.setItem(4, item(Items.f_41912_,
                lm.legacy("gui.city.treasury.balance.name"),
                lm.legacy("gui.city.treasury.balance.amount",
                        "amount", plugin.getEconomyManager().formatBalance(city.getTreasury()))));

        // The labels show the literal 100G while deposit and withdraw move 100.0, so changing the
        // amount means editing both the labels and the handlers.
        gui.setItem(11, item(Items.f_42155_,
                        lm.legacy("gui.city.treasury.deposit.name", "amount", "100G"),
                        lm.legacy("gui.city.treasury.deposit.lore-1"),
                        lm.legacy("gui.city.treasury.deposit.lore-click")),
                click -> deposit(plugin, player));

        gui.setItem(15, item(Items.f_41855_,
                        lm.legacy("gui.city.treasury.withdraw.name", "amount", "100G"),
                        lm.legacy("gui.city.treasury.withdraw.lore-1"),
                        lm.legacy("gui.city.treasury.withdraw.lore-mayor")),
                click -> withdraw(plugin, player));

        gui.setItem(22, item(Items.f_42516_,
                lm.legacy("gui.city.treasury.tax-info.name"),
                lm.legacy("gui.city.treasury.tax-info.lore-rate",
                        "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                lm.legacy("gui.city.treasury.tax-info.lore-1"),
                lm.legacy("gui.city.treasury.tax-info.lore-2")));

        gui.open(player);
    }

    private static void deposit(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        // The player's account is charged first, and the treasury is credited only if
        // withdrawAccount reports success. A player who cannot pay changes nothing and is told
        // they lack funds.
        if (plugin.getEconomyManager().withdrawAccount(player.m_20148_(), 100.0)) {
            city.addTreasury(100.0);
            // saveCity persists the raised treasury before the menu is reopened with the new
            // balance.
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.deposited", "amount", "100G");
            openTreasury(plugin, player);
        } else {
            plugin.getLocaleManager().send(player, "economy.not-enough");
        }
    }

    private static void withdraw(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        // Only the mayor may withdraw; others get a message, and the menu is not reopened.
        if (!city.getMayorUuid().equals(player.m_20148_())) {
            plugin.getLocaleManager().send(player, "city.treasury.mayor-only-withdraw");
            return;
        }
        // The treasury must hold at least 100.0, so a balance of exactly 100.0 can be withdrawn
        // down to 0 while 99.5 is refused. The treasury is reduced before the player's account is
        // credited, and the city is then saved.
        if (city.getTreasury() >= 100.0) {
            city.addTreasury(-100.0);
            plugin.getEconomyManager().depositAccount(player.m_20148_(), 100.0);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.treasury.withdrew", "amount", "100G");
            openTreasury(plugin, player);
        } else {
            plugin.getLocaleManager().send(player, "city.treasury.insufficient");
        }
    }

    /**
     * Places one button per department type on every second slot from 10. The exhaustive switch in
     * getDepartmentMaterial means there are five types, which gives slots 10, 12, 14, 16 and 18.
     * The check after each step ends the loop once the next slot would pass 26, the last slot of a
     * three-row menu.
     */
    public static void openDepartments(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.departments"), 3);

        int slot = 10;
        for (DepartmentType type : DepartmentType.values()) {
            Item mat = getDepartmentMaterial(type);
            Department dept = city.getDepartment(type);
            // A department counts as active only when it exists and its level is above zero. A
            // null or level-0 department is shown as inactive, with level 0 and the 500G establish
            // label.
            boolean hasDepart = dept != null && dept.getLevel() > 0;
            String status = hasDepart
                    ? lm.legacy("gui.city.departments.active")
                    : lm.legacy("gui.city.departments.inactive");
            int level = hasDepart ? dept.getLevel() : 0;

            gui.setItem(slot, item(mat,
                            "§e" + type.getDisplayName() + " " + status,
                            "§7" + type.getDescription(),
                            lm.legacy("gui.city.departments.level", "level", String.valueOf(level)),
                            "",
                            hasDepart
                                    ? lm.legacy("gui.city.departments.upgrade")
                                    : lm.legacy("gui.city.departments.establish", "cost", "500G")),
                    click -> upgradeDepartment(plugin, player, type));
            slot += 2;
            if (slot > 26) break;
        }
        gui.open(player);
    }

    /**
     * Mayor-only. An active department levels up for its current level times 250.0, so going up
     * from level 2 costs 500.0. An existing level-0 department is established at level 1 for
     * 500.0. When getDepartment returns null, no money moves and the menu is simply reopened.
     */
    private static void upgradeDepartment(TormeTia plugin, ServerPlayer player, DepartmentType type) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        Department dept = city.getDepartment(type);
        if (dept != null && dept.getLevel() > 0) {
            double cost = dept.getLevel() * 250.0;
            if (city.getTreasury() >= cost) {
                city.addTreasury(-cost);
                // The treasury is debited before levelUp and the save. The message reads the level
                // after levelUp, so it reports the new level.
                dept.levelUp();
                plugin.getCityManager().saveCity(city);
                plugin.getLocaleManager().send(player, "city.department.upgraded",
                        "department", type.getDisplayName(),
                        "level", String.valueOf(dept.getLevel()));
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
        // Reached after success, refusal or the null case, so the button labels reflect the
        // current level and balance. A failed mayor check returns earlier and leaves the menu as
        // it was.
        openDepartments(plugin, player);
    }

    /**
     * Every upgrade price is a multiple of the current city level: 500 per level for plots, 1000
     * for tax, 750 for defense and 2000 for the department slot. At level 3, for example, a plot
     * costs 1500.0. The click handlers recompute the same products, so the shown and charged
     * prices match only while the multipliers here and there stay equal.
     */
    public static void openUpgrades(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        EconomyManager eco = plugin.getEconomyManager();
        int cityLevel = city.getLevel();

        Gui gui = new Gui(lm.legacy("gui.city.title.upgrades"), 3);

        gui.setItem(4, item(Items.f_42686_,
                lm.legacy("gui.city.upgrades.level.name", "level", String.valueOf(cityLevel)),
                lm.legacy("gui.city.upgrades.level.lore-1"),
                lm.legacy("gui.city.upgrades.level.lore-2")));

        gui.setItem(10, item(Items.f_41913_,
                        lm.legacy("gui.city.upgrades.plots.name"),
                        lm.legacy("gui.city.upgrades.plots.lore-current", "count", String.valueOf(city.getMaxPlots())),
                        lm.legacy("gui.city.upgrades.plots.lore-cost", "cost", eco.formatBalance(cityLevel * 500.0)),
                        "", lm.legacy("gui.city.upgrades.plots.lore-click")),
                click -> upgradePlots(plugin, player));

        gui.setItem(12, item(Items.f_42065_,
                        lm.legacy("gui.city.upgrades.tax.name"),
                        lm.legacy("gui.city.upgrades.tax.lore-current",
                                "rate", FormatUtil.format("%.0f%%", city.getTaxRate() * 100)),
                        lm.legacy("gui.city.upgrades.tax.lore-cost", "cost", eco.formatBalance(cityLevel * 1000.0)),
                        "", lm.legacy("gui.city.upgrades.tax.lore-click")),
                click -> upgradeTax(plugin, player));

        gui.setItem(14, item(Items.f_41959_,
                        lm.legacy("gui.city.upgrades.defense.name"),
                        lm.legacy("gui.city.upgrades.defense.lore-1"),
                        lm.legacy("gui.city.upgrades.defense.lore-cost", "cost", eco.formatBalance(cityLevel * 750.0)),
                        "", lm.legacy("gui.city.upgrades.defense.lore-click")),
                click -> upgradeDefense(plugin, player));

        gui.setItem(16, item(Items.f_42729_,
                lm.legacy("gui.city.upgrades.department-slot.name"),
                lm.legacy("gui.city.upgrades.department-slot.lore-1"),
                lm.legacy("gui.city.upgrades.department-slot.lore-cost", "cost", eco.formatBalance(cityLevel * 2000.0)),
                "", lm.legacy("gui.city.upgrades.department-slot.lore-click")));

        gui.open(player);
    }

    /**
     * Sends the mayor-only message and returns false for anyone but the mayor. Callers return
     * immediately on false, so a non-mayor gets no menu refresh.
     */
    private static boolean requireMayor(TormeTia plugin, ServerPlayer player, City city) {
        if (!city.getMayorUuid().equals(player.m_20148_())) {
            plugin.getLocaleManager().send(player, "city.upgrades.mayor-only");
            return false;
        }
        return true;
    }

    private static void upgradePlots(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        // Each purchase adds exactly one plot. The price rises only with the city level, not with
        // the number of plots already bought.
        double cost = city.getLevel() * 500.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            city.setMaxPlots(city.getMaxPlots() + 1);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.plots", "count", String.valueOf(city.getMaxPlots()));
        } else insufficient(plugin, player, cost);
        openUpgrades(plugin, player);
    }

    private static void upgradeTax(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        double cost = city.getLevel() * 1000.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Each purchase multiplies the rate by 0.95, a 5% relative cut, so 0.20 becomes 0.19
            // and then about 0.1805. Repeated purchases shrink the rate further but never bring it
            // to zero.
            city.setTaxRate(city.getTaxRate() * 0.95);
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.tax");
        } else insufficient(plugin, player, cost);
        openUpgrades(plugin, player);
    }

    private static void upgradeDefense(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.m_20148_());
        if (city == null || !requireMayor(plugin, player, city)) return;
        double cost = city.getLevel() * 750.0;
        if (city.getTreasury() >= cost) {
            city.addTreasury(-cost);
            // Besides adding 10 to the radius, this is the only handler here that calls
            // city.levelUp(). That call changes the level by which every cost in openUpgrades and
            // these handlers is multiplied.
            city.setRadius(city.getRadius() + 10);
            city.levelUp();
            plugin.getCityManager().saveCity(city);
            plugin.getLocaleManager().send(player, "city.upgrades.expanded", "radius", String.valueOf(city.getRadius()));
        } else insufficient(plugin, player, cost);
        openUpgrades(plugin, player);
    }

    /**
     * Shared failure message for the upgrade handlers; it shows the required cost through
     * formatBalance, not the current balance.
     */
    private static void insufficient(TormeTia plugin, ServerPlayer player, double cost) {
        plugin.getLocaleManager().send(player, "city.insufficient-funds",
                "amount", plugin.getEconomyManager().formatBalance(cost));
    }

    /**
     * A switch expression with no default must cover every DepartmentType constant, so adding a
     * constant requires a case here or the code no longer compiles.
     */
    private static Item getDepartmentMaterial(DepartmentType type) {
        return switch (type) {
            case POLICE -> Items.f_42383_;
            case HOSPITAL -> Items.f_42436_;
            case FIRE_DEPARTMENT -> Items.f_42613_;
            case TREASURY -> Items.f_41912_;
            case UTILITIES -> Items.f_42451_;
        };
    }

    /** Item mit gelokalisiertem Display-Namen + Lore bauen. name/lore sind bereits aufgelöste Literale. */
    private static ItemStack item(Item mat, String name, String... lore) {
        ItemBuilder b = new ItemBuilder(mat).name(name);
        // Lore lines are added in argument order; an empty string gives a blank spacer line
        // between text and click hint.
        for (String l : lore) b.loreLine(l);
        return b.build();
    }

    /** GameProfile zu einer UUID – online oder aus dem Profil-Cache. */
    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        // An online player's profile is used first. Otherwise the server's profile cache is
        // consulted if the server provides one, and null is returned when neither knows the id.
        ServerPlayer online = plugin.getServer().m_6846_().m_11259_(uuid);
        if (online != null) return online.m_36316_();
        Optional<GameProfile> cached = plugin.getServer().m_129927_() != null
                ? plugin.getServer().m_129927_().m_11002_(uuid)
                : Optional.empty();
        return cached.orElse(null);
    }

    /** Anzeigename zu einer UUID, sicher mit {@code gui.common.unknown} als Fallback. */
    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        GameProfile p = profile(plugin, uuid);
        // Falls back to the localized unknown label when no profile exists or its name is null.
        return (p != null && p.getName() != null) ? p.getName() : lm.legacy("gui.common.unknown");
    }
}
