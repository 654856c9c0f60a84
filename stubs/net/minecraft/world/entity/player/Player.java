// Stand-in for Minecraft's Player (no registry serves Minecraft): a living entity with an inventory and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(gameProfile.getId(), level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public abstract boolean isCreative();
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Fixed; Minecraft reads the block interaction range attribute, base 4.5.
     */
    public double blockInteractionRange() { return 4.5; }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws a stack into the world at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // Spawns at the feet without motion or pickup delay and ignores includeThrowerName;
        // Minecraft's throws from below the eyes.
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    public Vec3 getEyePosition() { return position().add(0, 1.62, 0); }

    /** Follows the look direction from the eyes: the first block that is not air, or a miss. */
    public HitResult pick(double range, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition(), look = getLookAngle();
        // Steps 0.1 along the ray and treats any non-air block as a full cube, ignoring fluids and
        // partialTicks, unlike Minecraft's shape clip.
        for (double d = 0; d <= range; d += 0.1) {
            Vec3 at = eye.add(look.scale(d));
            if (!level().getBlockState(BlockPos.containing(at.x(), at.y(), at.z())).isAir()) return new HitResult(HitResult.Type.BLOCK, at);
        }
        return new HitResult(HitResult.Type.MISS, eye.add(look.scale(range)));
    }
}
