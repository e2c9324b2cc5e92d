/*
 * Client-side editor for a monster blueprint, opened when the server sends a forge payload
 * carrying the boss JSON and the names of saved patterns. The blueprint is immutable, so every
 * edit replaces boss with a copy that changes one field. current() folds in typed text before any
 * rebuild or send. Buttons send the blueprint or a request to the server as YellowForgePayload
 * action codes. The server replies with pattern assignments, share codes or status lines, which
 * land on the open screen. The screen rebuilds its widgets for each of three pages: appearance,
 * phases and dialogue.
 */
package com.quavano.undertalepowers.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavano.undertalepowers.BattleDesign;
import com.quavano.undertalepowers.MonsterBlueprint;
import com.quavano.undertalepowers.SoulboundPatterns;
import com.quavano.undertalepowers.YellowCatalog;
import com.quavano.undertalepowers.network.YellowForgePayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

public final class MonsterForgeScreen extends Screen{
 /**
  * controls is insertion-ordered because the render pass draws button frames in that order. fields
  * holds the Dialogue page boxes in the order intro, then dialogue 1 to 3, which current() depends
  * on. page, phase and pattern are indexes, and tick drives the phase preview.
  */
 private MonsterBlueprint boss;private final List<String> patterns;private final Object world;private final Map<String,Button> controls=new LinkedHashMap<>();private final List<EditBox> fields=new ArrayList<>();private EditBox name;private int page,phase,tick,pattern;private String status="Private blueprint • SAVE to keep changes";
 /**
  * world records the level that was loaded when the editor opened; tick() closes the screen once
  * that level is replaced.
  */
 private MonsterForgeScreen(MonsterBlueprint b,List<String> p){super(Component.literal("MONSTER FORGE"));boss=b;patterns=List.copyOf(p);world=Minecraft.getInstance().level;}
 // 20 opens the editor, 22 assigns a pattern to a phase, 23 carries a share code; anything else is a status message
 public static void receive(YellowForgePayload p){Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;try{if(p.action()==20){var json=JsonParser.parseString(p.text()).getAsJsonObject();var names=new ArrayList<String>();for(var v:json.getAsJsonArray("patterns"))names.add(v.getAsString());mc.gui.setScreen(new MonsterForgeScreen(MonsterBlueprint.parse(json.get("boss").toString()),names));}else if(mc.gui.screen() instanceof MonsterForgeScreen s){if(p.action()==22){var obj=JsonParser.parseString(p.text()).getAsJsonObject();int ph=obj.get("phase").getAsInt();var d=BattleDesign.parse(obj.get("pattern").toString());var phases=new ArrayList<>(s.current().phases());phases.set(ph,d);s.boss=s.copy(null,null,null,null,null,null,phases,null);s.status="Assigned "+d.name()+" to phase "+(ph+1);}else{s.status=p.action()==23?"Share code copied: "+p.text():p.text();if(p.action()==23)mc.keyboardHandler.setClipboard(p.text());}}}catch(RuntimeException ignored){}}
 /**
  * A null argument keeps the current value, and the id is always carried over. For example,
  * copy(null,null,2.5F,null,null,null,null,null) changes only the size.
  */
 private MonsterBlueprint copy(String title,Integer body,Float scale,Integer hp,String intro,List<String> dialogue,List<BattleDesign> phases,Integer reward){return new MonsterBlueprint(title==null?boss.name():title,boss.id(),body==null?boss.body():body,scale==null?boss.size():scale,hp==null?boss.hp():hp,intro==null?boss.intro():intro,dialogue==null?boss.dialogues():dialogue,phases==null?boss.phases():phases,reward==null?boss.reward():reward);}
 /**
  * Dialogue text is read only while page is 2 and all four boxes exist; on other pages the stored
  * intro and dialogues stay as they are.
  */
 private MonsterBlueprint current(){if(name!=null)boss=copy(name.getValue(),null,null,null,null,null,null,null);if(page==2&&fields.size()==4)boss=copy(null,null,null,null,fields.get(0).getValue(),fields.subList(1,4).stream().map(EditBox::getValue).toList(),null,null);return boss;}
 /**
  * rebuild calls current() before clearing, because init recreates the name box from boss.name()
  * and typed text would otherwise be lost. The preview square is at least 64 px and at most
  * height-102 and pane-28. For example, at 400 by 300, pane is 200 and canvas is min(198,172)=172.
  */
 private Button button(String k,int x,int y,int w,String text,Runnable run){var b=Button.builder(Component.literal(text),v->run.run()).bounds(x,y,w,18).build();controls.put(k,b);addRenderableWidget(b);return b;}private EditBox field(int x,int y,int w,int max,String text){var e=new EditBox(font,x,y,w,18,Component.literal("Dialogue"));e.setMaxLength(max);e.setValue(text);fields.add(e);addRenderableWidget(e);return e;}private int pane(){return Math.max(130,width/2);}private int canvas(){return Math.max(64,Math.min(height-102,pane()-28));}private void rebuild(){current();clearWidgets();init();}
 /**
  * controls and fields are cleared first because each rebuild adds fresh widgets. DELETE sends
  * action 4 with only the name and skips the validity check in send. SAVE, TEST, SHARE and 3D VIEW
  * send actions 0, 1, 2 and 7 with the full JSON.
  */
 @Override protected void init(){controls.clear();fields.clear();name=new EditBox(font,8,7,Math.max(65,width-300),18,Component.literal("Monster name"));name.setMaxLength(32);name.setValue(boss.name());addRenderableWidget(name);int x=width-238;button("delete",x-48,7,44,"DELETE",()->request(4,current().name()));button("save",x,7,44,"SAVE",()->send(0));button("test",x+48,7,44,"TEST",()->send(1));button("share",x+96,7,44,"SHARE",()->send(2));button("world",x+144,7,44,"3D VIEW",()->send(7));button("close",x+192,7,38,"CLOSE",this::onClose);
 // Each tab calls current() before changing page, since current() reads the dialogue boxes only
 // while page is still 2; the call inside rebuild would already see the new page. The index is
 // copied into v so the lambda captures a fixed value.
 for(int i=0;i<3;i++){int v=i;button("tab"+i,8+i*92,30,88,new String[]{"Appearance","Phases","Dialogue"}[i],()->{current();page=v;rebuild();});}int px=pane(),cw=width-px-10,y=60;
 // Body cycles upward and any value of 71 or more wraps to 52. Size moves in steps of 0.25 within
 // 0.5 to 4. HP moves in steps of 80 within 80 to 1024, so 960 plus 80 clamps to 1024. 1-reward
 // toggles between 0 and 1, and only 0 is labelled Monster Alloy.
 if(page==0){button("body",px,y,cw,"Body: "+YellowCatalog.form(boss.body()).name(),()->{boss=copy(null,boss.body()>=71?52:boss.body()+1,null,null,null,null,null,null);rebuild();});button("size-",px,y+24,cw/2-2,"Size −0.25",()->{boss=copy(null,null,Math.max(0.5F,boss.size()-0.25F),null,null,null,null,null);rebuild();});button("size+",px+cw/2+2,y+24,cw/2-2,"Size +0.25",()->{boss=copy(null,null,Math.min(4F,boss.size()+0.25F),null,null,null,null,null);rebuild();});button("hp-",px,y+48,cw/2-2,"HP −80",()->{boss=copy(null,null,null,Math.max(80,boss.hp()-80),null,null,null,null);rebuild();});button("hp+",px+cw/2+2,y+48,cw/2-2,"HP +80",()->{boss=copy(null,null,null,Math.min(1024,boss.hp()+80),null,null,null,null);rebuild();});button("reward",px,y+72,cw,"Reward: "+(boss.reward()==0?"Monster Alloy":"Mercy Thread"),()->{boss=copy(null,null,null,null,null,null,null,1-boss.reward());rebuild();});button("challenge",px,y+96,cw,"PLAY SAVED BOSS",()->send(8));}
 else if(page==1){for(int i=0;i<3;i++){int ph=i;button("phase"+i,px+i*(cw/3),y,cw/3-2,"Phase "+(i+1),()->{phase=ph;rebuild();});}button("pattern",px,y+26,cw,patterns.isEmpty()?"Save a Battle Maker pattern first":"Use: "+patterns.get(Math.floorMod(pattern,Math.max(1,patterns.size()))),()->{if(!patterns.isEmpty()){var req=new JsonObject();req.addProperty("phase",phase);req.addProperty("name",patterns.get(Math.floorMod(pattern++,patterns.size())));request(9,req.toString());rebuild();}});button("default",px,y+50,cw,"Use starter pattern",()->{var list=new ArrayList<>(boss.phases());list.set(phase,BattleDesign.starter());boss=copy(null,null,null,null,null,null,list,null);rebuild();});button("export",px,y+74,cw,"Copy full blueprint / F8",()->{minecraft.keyboardHandler.setClipboard(MonsterBlueprint.json(current()));status="Blueprint copied. Import uses F6.";});button("import",px,y+98,cw,"Paste share code / F6",()->request(3,minecraft.keyboardHandler.getClipboard()));}
 else{field(px,y,cw,120,boss.intro());for(int i=0;i<3;i++)field(px,y+29+i*29,cw,160,boss.dialogues().get(i));}}
 /**
  * If the server has not registered the payload type, the request is dropped without notice. TEST,
  * 3D VIEW and PLAY (actions 1, 7 and 8) close the editor after sending. A RuntimeException while
  * building or serializing the blueprint becomes a status message.
  */
 private static void request(int action,String text){if(ClientPlayNetworking.canSend(YellowForgePayload.TYPE))ClientPlayNetworking.send(new YellowForgePayload(action,text));}private void send(int action){try{var b=current();if(!b.valid()){status="Use a valid name, body and bounded phase patterns.";return;}request(action,MonsterBlueprint.json(b));if(action==1||action==7||action==8)minecraft.gui.setScreen(null);}catch(RuntimeException e){status="Fix the blueprint before sending.";}}
 /**
  * While the name box or a dialogue box has focus, keys go to normal handling, so F6 and F8 do not
  * fire during typing. F6 sends the clipboard as an import (action 3), and F8 copies the JSON.
  * Returning false from isPauseScreen keeps the game running under the editor.
  */
 @Override public boolean keyPressed(KeyEvent e){if(name.isFocused()||fields.stream().anyMatch(AbstractWidget::isFocused))return super.keyPressed(e);if(e.key()==GLFW.GLFW_KEY_F6){request(3,minecraft.keyboardHandler.getClipboard());return true;}if(e.key()==GLFW.GLFW_KEY_F8){minecraft.keyboardHandler.setClipboard(MonsterBlueprint.json(current()));return true;}return super.keyPressed(e);}@Override public boolean isPauseScreen(){return false;}
 /**
  * The editor closes if the level or player is gone or the level is no longer the one captured at
  * opening. tick wraps at the duration of the selected phase's pattern, so the preview loops.
  * draft() folds in typed text, like every other read through current().
  */
 @Override public void tick(){if(minecraft==null||minecraft.level!=world||minecraft.player==null){if(minecraft!=null)minecraft.gui.setScreen(null);return;}tick=(tick+1)%boss.phases().get(phase).duration();}public MonsterBlueprint draft(){return current();}public int page(){return page;}
 /**
  * On the Phases page, hazards from SoulboundPatterns.preview are clipped to the preview square,
  * and finally turns the scissor off even if drawing throws. Other pages show a knowledge book
  * whose item model is swapped for the body's preview model, scaled by size*.047.
  */
 @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){g.fill(0,0,width,height,0xF3080A15);g.nextStratum();int size=canvas(),x=10,y=62;RetroUi.box(g,x-2,y-2,size+4,size+4,0xFFEBD68A);g.fill(x,y,x+size,y+size,0xFF000000);if(page==1){var d=boss.phases().get(phase);g.enableScissor(x,y,x+size,y+size);try{for(var h:SoulboundPatterns.preview(d,tick,phase))ArenaSprites.draw(g,font,h,x,y,size,tick,boss.body(),0,phase);RetroUi.heart(g,x+size/2-3,y+size*3/4,0xFFFF3F59);}finally{g.disableScissor();}g.text(font,"Phase "+(phase+1)+": "+font.plainSubstrByWidth(d.name(),size-44),x,y+size+4,0xFFEAD8FF);}else{var display=new ItemStack(Items.KNOWLEDGE_BOOK);display.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("undertale_powers","yellow_"+YellowCatalog.form(boss.body()).key()+"_preview"));g.pose().pushMatrix();g.pose().translate(x+size*.12F,y+size*.08F).scale(size*.047F);g.item(display,0,0);g.pose().popMatrix();g.text(font,"Size "+boss.size()+" • HP "+boss.hp(),x,y+size+4,0xFFEAD8FF);}
 // Buttons are drawn with RetroUi frames rather than their default look; hover or focus changes
 // the border colour, and labels are trimmed to the button width minus 4. The status line is
 // trimmed to the screen width.
 if(name!=null)name.extractRenderState(g,mx,my,partial);for(var e:fields)e.extractRenderState(g,mx,my,partial);for(var b:controls.values()){RetroUi.box(g,b.getX(),b.getY(),b.getWidth(),b.getHeight(),b.isHoveredOrFocused()?0xFFFFDA77:0xFF8A78A9);g.centeredText(font,font.plainSubstrByWidth(b.getMessage().getString(),b.getWidth()-4),b.getX()+b.getWidth()/2,b.getY()+5,0xFFF6EBD4);}if(page==2)g.text(font,"Entrance, then phase1 /2 /3 dialogue",pane(),50,0xFFDDCFEA);g.text(font,font.plainSubstrByWidth(status,width-16),8,height-17,0xFFDED2EA);}}
