/*
 * Draws a Sans ability panel just above the hotbar for the local player whose role is 2, and is
 * registered to render after the vanilla hotbar element. On the first life it shows only a
 * one-line notice. On the second life it scans the main inventory for items tagged with an ability
 * id and puts each one in a fixed cell by index. Each cell shows the item's hotbar key, its label
 * or remaining cooldown in seconds, a progress bar, and a highlight if it is the held ability.
 * Both panels are scaled by CompactHud and drawn inside a pushed pose matrix.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Compact Sans ability bar with live item cooldowns. */
public final class SansAbilityHud {
    private static final String[] IDS={"GASTER","BONES","BLUE_BONES","WALL","KR","TELEPORT","DODGE"};
    private static final String[] LABELS={"BLAST","BONES","BLUE","WALL","KR","BLINK","DODGE"};
    /**
     * Runs parallel to IDS by index; these cooldown totals in ticks are used only to turn the
     * item's remaining cooldown fraction into seconds.
     */
    private static final int[] TICKS={60,30,30,50,80,40,100};
    private static final int ORANGE=0xFFFF9B32,YELLOW=0xFFFFFF00,WHITE=0xFFFFFFFF;

    private SansAbilityHud(){}
    public static void register(){ HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
        Identifier.fromNamespaceAndPath("undertale_powers","sans_abilities"),(g,t)->render(g)); }

    /**
     * Returns the IDS index named by the stack's undertale_ability string, or -1 when there is no
     * custom data or the id matches nothing, including the empty default.
     */
    private static int ability(ItemStack stack){ CustomData data=stack.get(DataComponents.CUSTOM_DATA); if(data==null) return -1;
        String id=data.copyTag().getStringOr("undertale_ability",""); for(int i=0;i<IDS.length;i++) if(IDS[i].equals(id)) return i; return -1; }

    private static void render(GuiGraphicsExtractor g){
        Minecraft mc=Minecraft.getInstance(); LocalPlayer player=mc.player;
        if(player==null||player.isSpectator()||mc.gui.hud.isHidden()||mc.getCameraEntity()!=player||UndertalePowersClient.role(player.getGameProfile().name())!=2) return;
        Font font=mc.font;
        if(!SansLifeVisuals.isSecondLife(player.getGameProfile().name())){
            renderFirstLife(g,mc); return;
        }
        // Main inventory (36 slots): first stack of each ability wins.
        ItemStack[] controls=new ItemStack[7]; int[] slots={-1,-1,-1,-1,-1,-1,-1};
        for(int slot=0;slot<36;slot++){ ItemStack stack=player.getInventory().getItem(slot); int index=ability(stack); if(index>=0&&controls[index]==null){controls[index]=stack;slots[index]=slot;} }
        // selected stays -1 when the held item is not an ability, so no cell is highlighted; width
        // 304 fits seven 40-wide cells at a 42 stride from x 6 (6+6*42+40=298) plus a 6 margin.
        int selected=ability(player.getMainHandItem()), cell=42, width=304, height=46;
        float scale=CompactHud.scale(g,width,height), left=(g.guiWidth()-width*scale)/2,top=Math.max(4,g.guiHeight()-70-height*scale);
        // try/finally restores the pose even if drawing throws.
        g.pose().pushMatrix(); try{
            g.pose().translate(left,top).scale(scale); g.fill(0,0,width,height,0xEB000000); g.outline(0,0,width,height,WHITE);
        g.text(font,"SECOND LIFE / 1 HP",6,2,0xFFD59AFF,false);
        for(int i=0;i<7;i++){ int x=6+i*cell,y=12; boolean chosen=i==selected,ready=controls[i]!=null; float cooldown=ready?player.getCooldowns().getCooldownPercent(controls[i],0):0;
            int color=chosen?YELLOW:ready?ORANGE:0xFF555555; g.fill(x,y,x+40,y+30,0xFF090909); g.outline(x,y,40,30,color); if(chosen) g.outline(x+1,y+1,38,28,color);
            // Hotbar keys exist only for slots 0-8, so abilities found elsewhere or not found show
            // a dash.
            if(ready) g.item(controls[i],x+12,y+3); String key=slots[i]>=0&&slots[i]<9?keyName(mc,slots[i]):"-"; g.text(font,key,x+3,y+3,0xFFB6B6B6,false);
            // Example: a fraction of 0.5 on BLAST gives ceil(30)/20 = 1.5s.
            String text=cooldown>0?String.format(Locale.ROOT,"%.1fs",Math.ceil(cooldown*TICKS[i])/20.0):LABELS[i];
            g.text(font,text,x+(40-font.width(text))/2,y+20,cooldown>0?0xFF8DEAFF:color,false);
            // The bar fills with elapsed time: a fraction of 0.25 gives round(25.5)=26 of 34 px,
            // and never less than 1.
            if(cooldown>0){ int bar=Math.max(1,Math.round(34*(1-cooldown))); g.fill(x+3,y+28,x+37,y+29,0xFF263747); g.fill(x+3,y+28,x+3+bar,y+29,0xFF8DEAFF); }
            // Five fills stack into a small heart at the chosen cell's top right.
            if(chosen){ int c=0xFFFF3030; g.fill(x+31,y+5,x+33,y+7,c); g.fill(x+34,y+5,x+36,y+7,c); g.fill(x+31,y+7,x+36,y+9,c); g.fill(x+32,y+9,x+35,y+10,c); g.fill(x+33,y+10,x+34,y+11,c); }
        }
        } finally { g.pose().popMatrix(); }
    }

    private static void renderFirstLife(GuiGraphicsExtractor g, Minecraft mc){
        String text="SANS / FIRST LIFE - defeat unlocks abilities";
        int width=mc.font.width(text)+12,height=18;
        float scale=CompactHud.scale(g,width,height),left=(g.guiWidth()-width*scale)/2,top=Math.max(4,g.guiHeight()-70-height*scale);
        g.pose().pushMatrix(); try{ g.pose().translate(left,top).scale(scale);
            g.fill(0,0,width,height,0xD9000000); g.outline(0,0,width,height,0xFF78788C); g.text(mc.font,text,6,5,0xFFCBCBDC,false);
        } finally{ g.pose().popMatrix(); }
    }

    private static String keyName(Minecraft mc,int s){return mc.options.keyHotbarSlots[s].getTranslatedKeyMessage().getString();}
}
