// Stand-in for Fabric API's HudElementRegistry: an ordered list of HUD layers; the vanilla ones only draw labels (the
// selected item's name, the armour row above the heart rows, the health as text) through the Hud members mixins hook.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class HudElementRegistry {
    /**
     * Only these three vanilla layers are listed, so attaching after any other vanilla id, such as
     * the crosshair's, throws here, where Fabric API accepts it.
     */
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>(List.of(
            Map.entry(VanillaHudElements.HOTBAR, (graphics, delta) -> Minecraft.getInstance().gui.hud.extractSelectedItemName(graphics)),
            Map.entry(VanillaHudElements.ARMOR_BAR, (graphics, delta) -> {
                Player player = Minecraft.getInstance().player;
                if (player == null) return;
                // Vanilla's heart rows: ten hearts a row, rows closer together the more there are.
                int rows = (int) Math.ceil((player.getMaxHealth() + Math.ceil(player.getAbsorptionAmount())) / 2.0F / 10.0F);
                Hud.extractArmor(graphics, player, graphics.guiHeight() - 39, rows, Math.max(10 - (rows - 2), 3),
                        graphics.guiWidth() / 2 - 91);
            }),
            Map.entry(VanillaHudElements.HEALTH_BAR, (graphics, delta) -> {
                Player player = Minecraft.getInstance().player;
                if (player != null) graphics.text(Minecraft.getInstance().font, "hearts " + player.getHealth() + "/"
                        + player.getMaxHealth(), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 39, 0xFFFF0000, true);
            })));

    private HudElementRegistry() {}

    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int at = indexOf(after);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + after);
        if (indexOf(id) >= 0) throw new IllegalArgumentException("HUD element " + id + " already registered");
        ELEMENTS.add(at + 1, Map.entry(id, element));
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int at = indexOf(id);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.set(at, Map.entry(id, replacer.apply(ELEMENTS.get(at).getValue())));
    }

    /**
     * Neither ids nor extractAll has a counterpart in Fabric API's public HudElementRegistry.
     */
    public static synchronized List<Identifier> ids() {
        return ELEMENTS.stream().map(Map.Entry::getKey).toList();
    }

    // Draws every layer in order.
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        List<Map.Entry<Identifier, HudElement>> snapshot;
        synchronized (HudElementRegistry.class) {
            snapshot = List.copyOf(ELEMENTS);
        }
        for (Map.Entry<Identifier, HudElement> entry : snapshot) entry.getValue().extractRenderState(graphics, delta);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).getKey().equals(id)) return i;
        return -1;
    }
}
