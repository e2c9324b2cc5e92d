// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: per-player cooldown groups counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.UseCooldown;

public class ItemCooldowns {
    private record Instance(int startTime, int endTime) {}

    private final Map<Identifier, Instance> cooldowns = new HashMap<>();
    private int tickCount;

    /** Advances time by one tick and drops finished cooldowns. */
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.endTime() <= tickCount);
    }

    /** The stack's use_cooldown group, or its item id. */
    public Identifier getCooldownGroup(ItemStack stack) {
        UseCooldown cooldown = stack.get(DataComponents.USE_COOLDOWN);
        if (cooldown != null && cooldown.cooldownGroup().isPresent()) return cooldown.cooldownGroup().get();
        // An empty stack gives null, so it never has a cooldown, while Minecraft falls back to the
        // air item's id.
        return stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Identifier group = getCooldownGroup(stack);
        Instance c = group == null ? null : cooldowns.get(group);
        if (c == null) return 0.0F;
        float total = c.endTime() - c.startTime();
        float left = c.endTime() - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(ItemStack stack, int ticks) {
        Identifier group = getCooldownGroup(stack);
        if (group != null) addCooldown(group, ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new Instance(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
    }
}
