// Stand-in for Minecraft's MenuType (no registry serves Minecraft): the chest menu sizes.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(1);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(2);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(3);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(4);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(5);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(6);

    /**
     * Ignores rows; Minecraft's types keep a factory that builds their menu.
     */
    private MenuType(int rows) {}
}
