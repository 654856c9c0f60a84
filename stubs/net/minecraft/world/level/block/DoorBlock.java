// Stand-in for Minecraft's DoorBlock (no registry serves Minecraft): two halves, open or closed.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = new BooleanProperty("open");
    public static final EnumProperty<DoubleBlockHalf> HALF = new EnumProperty<>("half", DoubleBlockHalf.class);

    public DoorBlock() {
        super(true, Set.of());
        // The default state has only OPEN and HALF; Minecraft's door also has facing, hinge and
        // powered properties.
        registerDefaultState(new BlockState(this, Map.of(OPEN, false, HALF, DoubleBlockHalf.LOWER)));
    }

    @Override
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
                            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }
}
