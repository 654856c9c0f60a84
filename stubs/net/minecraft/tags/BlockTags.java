// Stand-in for Minecraft's BlockTags (no registry serves Minecraft).
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = TagKey.of("logs");

    private BlockTags() {}
}
