/*
 * Builds a four-row menu of the active character's class abilities, with an ability-point summary
 * at the top and a button back to the main menu. Point totals, learned abilities and the list of
 * class abilities come from the ability progression manager; abilityItem turns each ability's
 * state into an icon and lore. Clicking a locked ability tries to unlock it, and clicking an
 * unlocked one makes it the selected ability; both paths call open again so the whole menu is
 * redrawn with the new state. Without an active character, only a message is sent.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterClass;
import de.tormetia.character.GameCharacter;
import de.tormetia.combat.AbilityProgressionManager;
import de.tormetia.combat.AbilityType;
import de.tormetia.combat.PlayerAbility;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.util.FormatUtil;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Ability management menu showing the active character's class abilities. */
public final class AbilityGUI {

    private AbilityGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        // Returning here means no menu is opened at all, only the localized notice.
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }

        LocaleManager lm = plugin.getLocaleManager();
        AbilityProgressionManager apm = plugin.getAbilityProgressionManager();
        CharacterClass charClass = character.getCharacterClass();
        List<AbilityType> classAbilities = apm.getClassAbilities(charClass);
        // This map can lack abilities the character never touched, which the loop covers below.
        Map<AbilityType, PlayerAbility> playerAbilities = apm.getAbilities(character.getId());

        int totalPoints = apm.getAbilityPoints(character);
        int spentPoints = apm.getAbilityPointsSpent(character.getId(), charClass);
        // Available points feed the unlock hint: with 5 total and 3 spent, 2 remain and a locked
        // ability whose level is met shows the click-to-unlock line; with 0 left it shows the
        // need-points line instead.
        int availablePoints = totalPoints - spentPoints;

        Gui gui = new Gui(lm.legacy("gui.ability.title"), 4);

        // Ability points info
        gui.setItem(
                4,
                new ItemBuilder(Items.NETHER_STAR)
                        .name(lm.legacy("gui.ability.points.title"))
                        .loreLine(
                                lm.legacy(
                                        "gui.ability.points.class",
                                        "class",
                                        charClass.getDisplayName()))
                        .loreLine(
                                lm.legacy(
                                        "gui.ability.points.level",
                                        "level",
                                        String.valueOf(character.getLevel())))
                        .loreLine(" ")
                        .loreLine(
                                lm.legacy(
                                        "gui.ability.points.total",
                                        "total",
                                        String.valueOf(totalPoints)))
                        .loreLine(
                                lm.legacy(
                                        "gui.ability.points.spent",
                                        "spent",
                                        String.valueOf(spentPoints)))
                        .loreLine(
                                lm.legacy(
                                        "gui.ability.points.available",
                                        "available",
                                        String.valueOf(availablePoints)))
                        .loreLine(" ")
                        .loreLine(lm.legacy("gui.ability.points.hint"))
                        .build());

        // Ability slots (centered in row 2)
        int[] slots = {10, 11, 12, 13, 14, 15, 16};

        // Both bounds are checked, so a class with more than seven abilities shows only its first
        // seven, in the order getClassAbilities returns them.
        for (int i = 0; i < classAbilities.size() && i < slots.length; i++) {
            AbilityType type = classAbilities.get(i);
            PlayerAbility pa = playerAbilities.get(type);
            // A missing entry is replaced by a new PlayerAbility built from the type, used only to
            // draw the item; it is not put into the map.
            if (pa == null) pa = new PlayerAbility(type);

            AbilityType active =
                    plugin.getAbilityManager().getActiveAbilityType(character);
            // An ability counts as selected only while it is unlocked, so a selected type that is
            // locked is drawn as locked, not highlighted.
            boolean selected = type == active && pa.isUnlocked();

            gui.setItem(
                    slots[i],
                    abilityItem(lm, type, pa, character.getLevel(), availablePoints, selected),
                    click -> {
                        // The ability is fetched again at click time instead of reusing pa, so the
                        // click acts on the current state; when the manager returns null, the
                        // click does nothing.
                        PlayerAbility current =
                                apm.getPlayerAbility(character.getId(), type);
                        if (current != null && !current.isUnlocked()) {
                            if (apm.tryUnlockAbility(player, character.getId(), type)) {
                                // The menu is redrawn only on a successful unlock, so the point
                                // totals and icons update; after a failed attempt the menu stays
                                // as it was.
                                open(plugin, player);
                            }
                        } else if (current != null && current.isUnlocked()) {
                            plugin.getAbilityManager()
                                    .setSelectedAbility(character.getId(), type);
                            plugin.getLocaleManager()
                                    .send(player, "ability.selected", "ability",
                                            type.getDisplayName());
                            // Reopening redraws every slot so the highlight moves to the newly
                            // selected ability.
                            open(plugin, player);
                        }
                    });
        }

        // Back button
        gui.setItem(
                31,
                new ItemBuilder(Items.ARROW)
                        .name(lm.legacy("gui.common.back-main"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    private static ItemStack abilityItem(
            LocaleManager lm,
            AbilityType type,
            PlayerAbility pa,
            int characterLevel,
            int availablePoints,
            boolean selected) {
        boolean unlocked = pa.isUnlocked();
        // Locked abilities show a gray dye with a red name; unlocked ones show their own icon, in
        // bold aqua when selected and green otherwise, using Minecraft's § colour codes.
        ItemBuilder builder = new ItemBuilder(unlocked ? type.getIcon() : Items.GRAY_DYE)
                .name((unlocked ? (selected ? "§b§l" : "§a") : "§c") + type.getDisplayName())
                .loreLine("§7" + type.getDescription())
                .loreLine(
                        lm.legacy(
                                "gui.ability.item.category",
                                "category",
                                type.getCategory().getColorCode()
                                        + type.getCategory().getDisplayName()))
                .loreLine(" ");

        if (unlocked) {
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.level",
                            "level",
                            String.valueOf(pa.getLevel()),
                            "max",
                            String.valueOf(PlayerAbility.MAX_LEVEL)));
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.xp",
                            "current",
                            String.valueOf(pa.getExperience()),
                            "next",
                            String.valueOf(pa.getExpForNextLevel())));

            // The bar has 20 marks of 5 percent each, green up to the mark at index bars and gray
            // from there. At 37.5 percent bars is 7, giving 7 green and 13 gray marks; at 0 the
            // gray code is appended first, so every mark is gray; at 100 bars is 20, the index
            // never matches and all marks stay green.
            int bars = (int) (pa.getProgressPercentage() / 5.0);
            StringBuilder progress = new StringBuilder("§a");
            for (int i = 0; i < 20; i++) {
                if (i == bars) progress.append("§7");
                progress.append("|");
            }
            builder.loreLine(progress.toString());
            builder.loreLine(" ");
            builder.loreLine(lm.legacy("gui.ability.item.stats-header"));

            // Abilities with no base damage skip the damage line, while mana cost, cooldown and
            // use count are always listed.
            if (type.getBaseDamage() > 0) {
                builder.loreLine(
                        lm.legacy(
                                "gui.ability.item.damage",
                                "damage",
                                FormatUtil.format("%.1f", pa.getEffectiveDamage())));
            }
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.mana",
                            "mana",
                            FormatUtil.format("%.1f", pa.getEffectiveManaCost())));
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.cooldown",
                            "cooldown",
                            FormatUtil.format("%.1fs", pa.getEffectiveCooldown())));
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.uses",
                            "count",
                            String.valueOf(pa.getUsageCount())));
            builder.loreLine(" ");

            // The selected ability reads as active; every other unlocked ability gets the hint to
            // click and select it.
            if (selected) {
                builder.loreLine(lm.legacy("gui.ability.item.active"));
            } else {
                builder.loreLine(lm.legacy("gui.ability.item.select-hint"));
            }
            builder.loreLine(lm.legacy("gui.ability.item.level-hint"));
        } else {
            builder.loreLine(lm.legacy("gui.ability.item.locked"));
            builder.loreLine(" ");
            builder.loreLine(
                    lm.legacy(
                            "gui.ability.item.required-level",
                            "level",
                            String.valueOf(type.getRequiredLevel())));

            // Both checks must pass for the unlock hint. Otherwise each failing check adds its own
            // line, so a character short on both level and points sees two lines.
            boolean levelOk = characterLevel >= type.getRequiredLevel();
            boolean pointsOk = availablePoints > 0;

            if (levelOk && pointsOk) {
                builder.loreLine(lm.legacy("gui.ability.item.unlock-click"));
            } else {
                if (!levelOk) {
                    builder.loreLine(
                            lm.legacy(
                                    "gui.ability.item.need-level",
                                    "level",
                                    String.valueOf(type.getRequiredLevel())));
                }
                if (!pointsOk) {
                    builder.loreLine(lm.legacy("gui.ability.item.need-points"));
                }
            }
        }
        return builder.build();
    }
}
