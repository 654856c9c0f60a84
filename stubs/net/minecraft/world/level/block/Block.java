// Stand-in for Minecraft's Block (no registry serves Minecraft): a block type with its tags and default state.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final Set<TagKey<Block>> tags;
    private final boolean solid;
    private BlockState defaultState = new BlockState(this, java.util.Map.of());

    public Block(boolean solid, Set<TagKey<Block>> tags) {
        this.solid = solid;
        this.tags = tags;
    }

    protected void registerDefaultState(BlockState state) { this.defaultState = state; }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isSolid() { return solid; }
    public boolean hasTag(TagKey<Block> tag) { return tags.contains(tag); }

    /** Called after a player placed this block (a door adds its upper half). */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
                            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    /** The item of the same id, or air. */
    public Item asItem() { return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this)); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
