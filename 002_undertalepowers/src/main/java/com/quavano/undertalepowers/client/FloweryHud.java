/*
 * Draws a compact heads-up panel for the local player when their role is 3, with one cell per
 * ability index 0 to 7. For each index it finds the first inventory item tagged with that index.
 * The cell then shows its hotbar key, its label or remaining cooldown in seconds, and a cooldown
 * bar, or a padlock when the ability is locked. register() attaches render after the vanilla
 * hotbar element.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FloweryHud {
    /**
     * LABELS, TICKS and COLORS are indexed in step by ability 0 to 7; TICKS holds each full
     * cooldown in ticks, used to turn a cooldown fraction into seconds.
     */
    private static final String[] LABELS = {
            "JARONA","DISCO","PRISM","GLUE","AQUA","ORANGE","WINGS","999"
    };
    private static final int[] TICKS = {140,140,180,140,160,160,180,600};
    private static final int[] COLORS = {
            0xFF83CEFF,0xFFFFDD69,0xFFF5A7EB,0xFFDAED8E,
            0xFF66E4E9,0xFFFFAB66,0xFF9CBAFF,0xFF76DBFF
    };
    private FloweryHud() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                Identifier.fromNamespaceAndPath("undertale_powers","flowery"),
                FloweryHud::render);
    }

    private static int ability(ItemStack item) {
        CustomData data=item.get(DataComponents.CUSTOM_DATA);
        if(data==null) return -1;
        // Missing data or key gives -1, and values outside 0 to 7 are also mapped to -1, so any
        // result of 0 or more can index the eight-entry arrays.
        int index=data.copyTag().getIntOr("undertale_flowery_ability",-1);
        return index>=0&&index<8?index:-1;
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft client=Minecraft.getInstance();
        LocalPlayer p=client.player;
        // Nothing is drawn without a player, for spectators, when the HUD is hidden, when viewing
        // through another entity, or for roles other than 3.
        if(p==null||p.isSpectator()||client.gui.hud.isHidden()
                ||client.getCameraEntity()!=p
                ||UndertalePowersClient.role(p.getGameProfile().name())!=3) return;
        boolean omega=FloweryVisuals.isOmega(p.getGameProfile().name());
        ItemStack[] items=new ItemStack[8];
        int[] slots={-1,-1,-1,-1,-1,-1,-1,-1};
        // Only the first item found per ability is kept, so later duplicates in the inventory are
        // ignored.
        for(int slot=0;slot<36;slot++) {
            ItemStack item=p.getInventory().getItem(slot);
            int index=ability(item);
            if(index>=0&&items[index]==null) {
                items[index]=item;
                slots[index]=slot;
            }
        }
        int selected=ability(p.getMainHandItem());
        // Width fits eight 40-wide cells at a 42 pitch from x 6: the last ends at 6 + 7 * 42 + 40
        // = 340, leaving a 6 margin.
        final int width=346;
        final int height=46;
        float scale=CompactHud.scale(graphics,width,height);
        // Centred horizontally at its scaled size; the bottom edge sits 70 above the screen
        // bottom, and the top never goes above 4.
        float x=(graphics.guiWidth()-width*scale)/2f;
        float y=Math.max(4,graphics.guiHeight()-70-height*scale);
        HealthHudValues hp=HealthHudValues.of(p.getHealth(),p.getMaxHealth(),
                p.getAbsorptionAmount());
        Font font=client.font;
        graphics.pose().pushMatrix();
        // The finally pops the matrix so the pose stack stays balanced even if drawing throws.
        try {
            graphics.pose().translate(x,y).scale(scale);
            graphics.fill(0,0,width,height,0xDD000000);
            graphics.outline(0,0,width,height,omega?0xFFF0A8FF:0xFFFFD766);
            // The countdown title takes precedence over the omega title.
            String name=FloweryVisuals.remaining(p.getGameProfile().name())>0
                    ? "RAINBOW AWAKENING" : omega ? "RAINBOW / 2x SPEED" : "FLOWERY";
            graphics.text(font,name,6,2,omega?0xFFF0C0FF:0xFFFFD766,false);
            String health="HP "+hp.healthLabel()+(hp.absorption()>0
                    ? " +"+hp.absorption() : "");
            graphics.text(font,health,width-6-font.width(health),2,0xFFFFFFFF,false);
            for(int i=0;i<8;i++) {
                int cx=6+i*42;
                int cy=12;
                // Without omega, abilities 4, 5 and 6 are locked; 0 to 3 and 7 show whenever their
                // item is present.
                boolean locked=!omega&&i>=4&&i!=7;
                boolean available=items[i]!=null&&!locked;
                // The cooldown is the remaining fraction from 0 to 1, and it is only queried for
                // an available item.
                float cooldown=available
                        ? p.getCooldowns().getCooldownPercent(items[i],0f) : 0f;
                int color=locked?0xFF62626B:COLORS[i];
                graphics.fill(cx,cy,cx+40,cy+30,selected==i?0xFF26202B:0xFF0A0A0E);
                graphics.outline(cx,cy,40,30,selected==i?0xFFFFFFFF:color);
                if(available) graphics.item(items[i],cx+12,cy+2);
                if(locked) {
                    graphics.outline(cx+17,cy+3,6,7,color);
                    graphics.fill(cx+14,cy+8,cx+26,cy+17,color);
                    graphics.fill(cx+19,cy+10,cx+21,cy+14,0xFF15151A);
                }
                // A key name is shown only for slots 0 to 8, which map to the hotbar keys; any
                // other slot shows "-".
                String key=slots[i]>=0&&slots[i]<9
                        ? client.options.keyHotbarSlots[slots[i]]
                        .getTranslatedKeyMessage().getString()
                        : "-";
                graphics.text(font,locked?"":key,cx+3,cy+3,0xFFCBCBD2,false);
                // Remaining time is cooldown times TICKS rounded up to whole ticks, then divided
                // by 20: 0.3 of 140 is 42 ticks, shown as "2.1s".
                String label=locked?"RAINBOW" : cooldown>0
                        ? String.format(Locale.ROOT,"%.1fs",
                        Math.ceil(cooldown*TICKS[i])/20.0) : LABELS[i];
                graphics.text(font,label,cx+(40-font.width(label))/2,cy+20,
                        color,false);
                if(cooldown>0) {
                    graphics.fill(cx+3,cy+28,cx+37,cy+29,0xFF30303D);
                    // The bar fills as the cooldown drains, 34 times (1 minus cooldown) and at
                    // least 1 pixel; cooldown 0.25 gives 26 of 34.
                    graphics.fill(cx+3,cy+28,
                            cx+3+Math.max(1,Math.round(34*(1-cooldown))),cy+29,
                            color);
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
