/*
 * Fixed set of playable classes. Each class is tied to one era and carries a display name, an icon
 * item, and signed health, mana and stamina bonuses that can lower a stat as well as raise it.
 */
package de.tormetia.character;

import de.tormetia.era.Era;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum CharacterClass {
  /**
   * Arguments are display name, icon item, health bonus, mana bonus, stamina bonus and era; for
   * example, MAGE trades 5 health and 5 stamina for 30 mana.
   */
  WARRIOR("Warrior", Items.IRON_SWORD, 10.0, 0.0, 5.0, Era.MEDIEVAL),
  MAGE("Mage", Items.BLAZE_ROD, -5.0, 30.0, -5.0, Era.MEDIEVAL),
  RANGER("Ranger", Items.BOW, 0.0, 5.0, 10.0, Era.MEDIEVAL),
  PALADIN("Paladin", Items.GOLDEN_CHESTPLATE, 8.0, 15.0, 2.0, Era.MEDIEVAL),
  ROGUE("Rogue", Items.IRON_NUGGET, -2.0, 0.0, 15.0, Era.MEDIEVAL),
  HEALER("Healer", Items.GOLDEN_APPLE, 0.0, 25.0, 0.0, Era.MEDIEVAL),
  NECROMANCER(
      "Necromancer", Items.WITHER_SKELETON_SKULL, -3.0, 28.0, -3.0, Era.MEDIEVAL),
  BARD("Bard", Items.NOTE_BLOCK, 0.0, 20.0, 5.0, Era.MEDIEVAL),
  SOLDIER("Soldier", Items.CROSSBOW, 10.0, 0.0, 5.0, Era.MODERN),
  ENGINEER("Engineer", Items.REDSTONE, 0.0, 10.0, 10.0, Era.MODERN),
  MEDIC("Medic", Items.POTION, 5.0, 15.0, 0.0, Era.MODERN),
  HACKER("Hacker", Items.COMMAND_BLOCK, -5.0, 20.0, 5.0, Era.MODERN),
  SCOUT("Scout", Items.SPYGLASS, -2.0, 0.0, 15.0, Era.MODERN),
  DEMOLISHER("Demolisher", Items.TNT, 15.0, -5.0, 5.0, Era.MODERN),
  PILOT("Pilot", Items.ELYTRA, 0.0, 5.0, 12.0, Era.MODERN);

  private final String displayName;
  private final Item icon;
  private final double healthBonus;
  private final double manaBonus;
  private final double staminaBonus;
  private final Era era;

  CharacterClass(
      String displayName,
      Item icon,
      double healthBonus,
      double manaBonus,
      double staminaBonus,
      Era era) {
    this.displayName = displayName;
    this.icon = icon;
    this.healthBonus = healthBonus;
    this.manaBonus = manaBonus;
    this.staminaBonus = staminaBonus;
    this.era = era;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Item getIcon() {
    return icon;
  }

  public double getHealthBonus() {
    return healthBonus;
  }

  public double getManaBonus() {
    return manaBonus;
  }

  public double getStaminaBonus() {
    return staminaBonus;
  }

  public Era getEra() {
    return era;
  }

  /**
   * Exact match only: each class belongs to a single era, so SOLDIER is available in MODERN and in
   * no other era.
   */
  public boolean isAvailableInEra(Era era) {
    return this.era == era;
  }
}
