/*
 * Checks gem socketing on one shared test server that is driven by text commands. It covers paying
 * from the character wallet, using up an off-hand gem item, the per-item socket limit, and what
 * socketed gems add to damage, defence, attributes, mana regeneration and experience. The helpers
 * create a character, read its wallet by character id, open the socket menu and click a gem by its
 * displayed name, and join an item's lore lines. Both tests share the server and its temp
 * directory, so each test uses new character names.
 */
package de.tormetia.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.TormeTia;
import de.tormetia.skill.SkillType;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Socketing gems from the character wallet, and the gem bonuses. */
class SocketTest {

    /**
     * Static, so JUnit makes one directory for the whole class; the server keeps its files there
     * until the class ends.
     */
    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        // One server serves both tests; stop() shuts it down after the last one.
        server = new Server(dir);
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    private static ServerPlayer player(String name) {
        server.newCharacter(name, true, 11, 10, 10, 10);
        // The creation flow leaves a screen open, so it is closed before the player is looked up
        // by name.
        server.run("close");
        return server.core().getServer().getPlayerList().getPlayerByName(name);
    }

    private static int characterId(ServerPlayer player) {
        // The wallet and deposits are keyed by the active character's id, not by the player's
        // UUID.
        return server.core().getCharacterManager().getActiveCharacter(player.getUUID()).getId();
    }

    private static double wallet(ServerPlayer player) {
        return server.core().getEconomyManager().getCharacterBalance(characterId(player));
    }

    /** Opens the socket menu as {@code name} and clicks the gem's button (or {@code "22"}, the centre slot). */
    private static String socket(String name, String gem) {
        // "/tormetia" opens the main menu and slot 39 leads to the socket menu; the two ticks let
        // the menu print its slot listing into the returned output.
        String menu = server.run("as " + name, "/tormetia", "tick 2", "click 39", "tick 2");
        // Finds the slot whose item is named exactly as the gem, e.g. a line `slot 20: <word> x1
        // "Topaz"` yields 20. The gem name is put into the regex unescaped, so it must be plain
        // letters or digits.
        Matcher m = Pattern.compile("slot (\\d+): \\w+ x1 \"" + gem + "\"").matcher(menu);
        // When no slot matches, the gem string itself is clicked as a slot number; that is how
        // socket(name, "22") reaches the centre slot.
        return server.run("click " + (m.find() ? m.group(1) : gem), "tick 2");
    }

    private static String lore(ItemStack stack) {
        // Joins the lore lines with " | " so occurrences can be counted; the item must carry lore,
        // because the null default would fail at lines().
        return String.join(" | ", stack.getOrDefault(DataComponents.LORE, null).lines().stream().map(c -> c.getString()).toList());
    }

    @Test
    void gemsAreSocketedFromTheCharacterWalletUpToTheItemsSocketCount() {
        ServerPlayer player = player("Smith");
        // Neither food nor a tool counts as a weapon or armour, so both get the same refusal.
        for (String item : new String[] {"bread", "wooden_pickaxe"}) {
            server.run("hold " + item);
            assertTrue(socket("Smith", "Topaz").contains("Hold a weapon or a piece of armour in your main hand."), item);
        }

        // The off-hand stack of two gold nuggets serves as the gem items; the first socket uses
        // one of them.
        server.run("hold iron_sword", "offhand gold_nugget 2");
        String out = socket("Smith", "Topaz");
        assertTrue(out.contains("You paid 75.00G to socket a Topaz.") && out.contains("Topaz socketed successfully!"), out);
        // 75 paid leaves 25, so the wallet started at 100.
        assertEquals(25.0, wallet(player));
        assertEquals(1, player.getOffhandItem().getCount(), "one gem item used up");
        // The Ruby's 175 is more than the 25 left, so it is refused before any socket is filled.
        assertTrue(socket("Smith", "Ruby").contains("You need 175.00G to socket this gem."));

        server.core().getEconomyManager().depositCharacter(characterId(player), 500);
        // 25 + 500 = 525; the centre-slot click sockets the off-hand Topaz for another 75, which
        // leaves 450 and empties the off-hand.
        out = socket("Smith", "22");
        assertTrue(out.contains("Topaz socketed successfully!"), "the off-hand gem in the centre slot: " + out);
        assertTrue(player.getOffhandItem().isEmpty());
        assertEquals(450.0, wallet(player));

        out = socket("Smith", "Ruby");
        assertTrue(out.contains("No free socket on this item. Your money was refunded."), "iron holds two: " + out);
        // The refused Ruby is refunded, so the wallet stays at 450.
        assertEquals(450.0, wallet(player));
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one equals the count of
        // "⬡ Topaz" even at the end of the lore.
        assertEquals(2, lore(player.getMainHandItem()).split("⬡ Topaz", -1).length - 1);
        // Two Topazes sum to speed 0.1 and stamina 10, i.e. 0.05 and 5 each.
        assertEquals(Map.of("speed", 0.1, "stamina", 10.0), server.core().getSocketManager().getBonuses(player.getMainHandItem()));
    }

    @Test
    void gemBonusesReachCombatAttributesSurvivalAndExperience() {
        ServerPlayer fighter = player("Fighter");
        ServerPlayer target = player("Target");
        TormeTia core = server.core();
        core.getEconomyManager().depositCharacter(characterId(fighter), 2000);
        core.getEconomyManager().depositCharacter(characterId(target), 2000);

        // combat: ruby on the attacker's sword (+2 damage, +0.5 from strength), diamond on the victim's chestplate
        server.run("as Fighter", "hold wooden_sword", "attack Target 4");
        // The target starts at full 20 health, so this is the damage of the unsocketed sword.
        float plain = 20f - target.getHealth();
        server.run("as Fighter", "hold wooden_sword");
        socket("Fighter", "Ruby");
        server.run("attack Target 4");
        // Health is not restored between the attacks, so the first hit's loss is subtracted to
        // isolate the second.
        float withRuby = 20f - plain - target.getHealth();
        assertEquals(2.5f, withRuby - plain, 0.01f);
        server.run("as Target", "hold leather_chestplate");
        socket("Target", "Diamond");
        // Armour list index 2 is the chest slot; a copy of the socketed chestplate is worn there.
        target.getInventory().armor.set(2, target.getMainHandItem().copy());
        server.run("hold bread");
        float before = target.getHealth();
        server.run("as Fighter", "attack Target 4");
        // defense 3 + 0.5 from resistance comes off before the swordsmanship factor (plain / 4)
        assertEquals(withRuby - 3.5f * plain / 4, before - target.getHealth(), 0.01f);

        // attributes and survival: emerald (+4 health), topaz (+0.05 speed), sapphire (+10 mana) in the armour
        String[][] armour = {{"leather_helmet", "Emerald", "3"}, {"leather_boots", "Topaz", "0"}, {"leather_leggings", "Sapphire", "1"}};
        // Each row is item, gem and armour index: 3 helmet, 0 boots, 1 leggings.
        for (String[] piece : armour) {
            server.run("as Fighter", "hold " + piece[0]);
            socket("Fighter", piece[1]);
            fighter.getInventory().armor.set(Integer.parseInt(piece[2]), fighter.getMainHandItem().copy());
        }
        server.run("hold wooden_sword", "tick 200");
        // The expected value is 20 base, plus the 0.2 level bonus, plus the Emerald's 4.
        assertEquals(20 + 0.2 + 4, fighter.getMaxHealth(), 0.01, "level bonus and emerald");
        assertEquals(0.05, fighter.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(ResourceLocation.fromNamespaceAndPath("tormetia", "socket")).amount());
        core.getSurvivalManager().getData(fighter.getUUID()).setMana(10);
        server.run("tick 100");
        // One vitals tick in 100 ticks: the base regeneration of 0.5, plus another 0.5 written as
        // 10 × 0.05 for the Sapphire.
        assertEquals(10 + 0.5 + 10 * 0.05, core.getSurvivalManager().getData(fighter.getUUID()).getMana(), 0.001);

        // experience: amethyst (+10 % XP) on the target's sword, for mining and for a kill
        server.run("as Target", "hold wooden_sword");
        socket("Target", "Amethyst");
        int id = characterId(target);
        long xp = core.getSkillManager().getSkillOrDefault(id, SkillType.MINING).getExperience();
        server.run("place iron_ore 5 64 5", "break 5 64 5");
        // 15 × 1.1 = 16.5 is asserted as 16, so fractional experience is dropped.
        assertEquals(xp + 16, core.getSkillManager().getSkillOrDefault(id, SkillType.MINING).getExperience(), "15 XP × 1.1");
        long charXp = core.getCharacterManager().getActiveCharacter(target.getUUID()).getExperience();
        // At 1 health, the Target's next attack kills the Fighter.
        fighter.setHealth(1f);
        server.run("attack Fighter 5");
        assertEquals(charXp + 11, core.getCharacterManager().getActiveCharacter(target.getUUID()).getExperience(), "kill: 10 XP × 1.1");
    }
}
