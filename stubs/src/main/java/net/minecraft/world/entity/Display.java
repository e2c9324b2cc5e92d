// Stand-in for Minecraft's net.minecraft.world.entity.Display: display entities keeping their render settings as plain state.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private int posRotInterpolationDuration;
    private Transformation transformation = new Transformation(null, null, null, null);
    private int transformationInterpolationDuration;
    private int transformationInterpolationDelay;
    private Brightness brightnessOverride;
    private float viewRange = 1.0F;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setPosRotInterpolationDuration(int duration) { this.posRotInterpolationDuration = duration; }

    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    public void setTransformationInterpolationDuration(int duration) { this.transformationInterpolationDuration = duration; }

    public void setTransformationInterpolationDelay(int delay) { this.transformationInterpolationDelay = delay; }

    public void setBrightnessOverride(Brightness brightness) { this.brightnessOverride = brightness; }

    public void setViewRange(float range) { this.viewRange = range; }

    public void setBillboardConstraints(BillboardConstraints constraints) { this.billboardConstraints = constraints; }

    public enum BillboardConstraints { FIXED, CENTER }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public SlotAccess getSlot(int slot) {
            // Other slots give null here; Minecraft falls back to an empty slot access rather than
            // null.
            if (slot != 0) return null;
            return new SlotAccess() {
                @Override
                public ItemStack get() { return itemStack; }

                @Override
                public boolean set(ItemStack stack) {
                    itemStack = stack;
                    return true;
                }
            };
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.literal("");

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() { return text; }

        public void setText(Component text) { this.text = text; }
    }
}
