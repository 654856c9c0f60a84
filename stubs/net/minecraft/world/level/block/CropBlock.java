// Stand-in for Minecraft's CropBlock (no registry serves Minecraft): a crop that is planted at age 0 and is ripe at
// its last age.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    /**
     * Beetroots share this property here, unlike in Minecraft.
     */
    public static final IntegerProperty AGE = new IntegerProperty("age");

    private final int maxAge;

    public CropBlock(int maxAge) {
        super(false, Set.of());
        this.maxAge = maxAge;
        registerDefaultState(new BlockState(this, Map.of(AGE, 0)));
    }

    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= maxAge; }
}
