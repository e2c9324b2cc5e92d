// Stand-in for Fabric API's FabricCreativeModeTabOutput: the items added to a creative tab, in order.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;

public class FabricCreativeModeTabOutput {
    private final List<Item> items = new ArrayList<>();

    public void accept(Item item) {
        items.add(item);
    }

    public List<Item> items() {
        return List.copyOf(items);
    }
}
