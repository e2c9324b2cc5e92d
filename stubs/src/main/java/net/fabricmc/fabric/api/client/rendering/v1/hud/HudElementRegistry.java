// Stand-in for Fabric API's HudElementRegistry: an ordered list of HUD layers; the vanilla ones draw nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>(List.of(
            Map.entry(VanillaHudElements.HOTBAR, (graphics, delta) -> {}),
            Map.entry(VanillaHudElements.HEALTH_BAR, (graphics, delta) -> {})));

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
