// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the tooltip lines of a stack.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;

public final class ItemLore {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    /**
     * No line limit is enforced here, while the game's lore codec caps a list at 256 lines.
     */
    public static final Codec<ItemLore> CODEC = Component.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines);

    private final List<Component> lines;

    public ItemLore(List<? extends Component> lines) {
        this.lines = List.copyOf(lines);
    }

    public List<Component> lines() { return lines; }

    public ItemLore withLineAdded(Component line) {
        List<Component> more = new ArrayList<>(lines);
        more.add(line);
        return new ItemLore(more);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemLore other && lines.equals(other.lines); }

    @Override public int hashCode() { return lines.hashCode(); }

    @Override public String toString() { return "ItemLore" + lines; }
}
