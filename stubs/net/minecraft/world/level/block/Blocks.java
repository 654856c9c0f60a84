// Stand-in for Minecraft's Blocks (no registry serves Minecraft): the blocks TormeTia names, and a few the console
// host places (ores, a log, a door, water), and the nether's roof.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;

/**
 * Only these blocks are declared, where Minecraft's Blocks declares every vanilla block.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(false, Set.of()));
    public static final Block BARREL = register("barrel", new Block(true, Set.of()));
    public static final Block BEACON = register("beacon", new Block(true, Set.of()));
    public static final Block BEDROCK = register("bedrock", new Block(true, Set.of()));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(3));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(true, Set.of()));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(true, Set.of()));
    public static final Block CARROTS = register("carrots", new CropBlock(7));
    public static final Block CAULDRON = register("cauldron", new Block(true, Set.of()));
    public static final Block CHEST = register("chest", new Block(true, Set.of()));
    public static final Block COAL_ORE = register("coal_ore", new Block(true, Set.of()));
    public static final Block COMPARATOR = register("comparator", new Block(true, Set.of()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(true, Set.of()));
    public static final Block CUT_COPPER = register("cut_copper", new Block(true, Set.of()));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new Block(true, Set.of()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(true, Set.of()));
    public static final Block EXPOSED_COPPER = register("exposed_copper", new Block(true, Set.of()));
    public static final Block FURNACE = register("furnace", new Block(true, Set.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(true, Set.of()));
    public static final Block IRON_ORE = register("iron_ore", new Block(true, Set.of()));
    public static final Block MELON = register("melon", new Block(true, Set.of()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    /**
     * The tag is fixed at construction here; in Minecraft, block tags such as logs come from data
     * loaded at runtime.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(true, Set.of(BlockTags.LOGS)));
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", new Block(true, Set.of()));
    public static final Block POTATOES = register("potatoes", new CropBlock(7));
    public static final Block PUMPKIN = register("pumpkin", new Block(true, Set.of()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(true, Set.of()));
    public static final Block SMOKER = register("smoker", new Block(true, Set.of()));
    public static final Block STONE = register("stone", new Block(true, Set.of()));
    /**
     * Water is a plain Block with no level property; in Minecraft it is a LiquidBlock carrying a
     * level.
     */
    public static final Block WATER = register("water", new Block(false, Set.of()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(true, Set.of()));
    public static final Block WEATHERED_COPPER = register("weathered_copper", new Block(true, Set.of()));
    public static final Block WHEAT = register("wheat", new CropBlock(7));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
