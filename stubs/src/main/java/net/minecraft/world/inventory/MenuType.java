// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a named kind of menu (grid size only).
package net.minecraft.world.inventory;

/**
 * Only a name and grid size; the game's MenuType also creates menus.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6", 9, 6);

    private final String name;
    private final int columns;
    private final int rows;

    private MenuType(String name, int columns, int rows) {
        this.name = name;
        this.columns = columns;
        this.rows = rows;
    }

    public int columns() { return columns; }

    public int rows() { return rows; }

    @Override public String toString() { return name; }
}
