/*
 * Shows a server-side 9x6 chest menu whose top 54 slots hold locked icon items that act as
 * buttons, with the player's own inventory below. The constructor calls fill once for the chosen
 * page (home, hunts, one boss, forms, town, forge or one monster's talk). fill writes the icons
 * and records a runnable for each clickable slot. A click looks up that slot's runnable and runs
 * it. Most actions either reopen the menu on another page or close it and call into other game
 * systems. Opening and clicking are both refused while Soulbound.free is false or
 * YellowEncounters.pending is true.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Yellow+ menu for hunts, forms, town jobs, the Monster Forge and talks. */
public final class YellowMenu extends AbstractContainerMenu {
    /**
     * detail depends on the page: an encounter index for BOSS, a role id for TALK, and 0 for every
     * other page.
     */
    public enum Page { HOME, HUNTS, BOSS, FORMS, TOWN, FORGE, TALK }
    /**
     * Only this player's clicks are acted on, and the menu stays valid only for them.
     */
    private final ServerPlayer owner; private final Page page; private final int detail;
    /**
     * One stack per cell of the GENERIC_9x6 top grid, indices 0 to 53.
     */
    private final SimpleContainer icons = new SimpleContainer(54);
    /**
     * Maps an icon slot to its action; slots without an entry are display-only.
     */
    private final Map<Integer,Runnable> actions = new HashMap<>();

    public static void open(ServerPlayer p, Page page) { open(p,page,0); }
    public static void talk(ServerPlayer p,int role) { open(p,Page.TALK,role); }
    public static void boss(ServerPlayer p,int index) { open(p,Page.BOSS,index); }
    /**
     * Each page change builds a new menu through openMenu instead of redrawing this one. The title
     * uses the encounter's name on the BOSS page and the enum name otherwise.
     */
    private static void open(ServerPlayer p,Page page,int detail) {
        if(!Soulbound.free(p)||YellowEncounters.pending(p)) return;
        p.openMenu(new SimpleMenuProvider((id,inv,pl)->new YellowMenu(id,p,page,detail),Component.literal("UNDERTALE YELLOW+ — "+(page==Page.BOSS?YellowCatalog.encounter(detail).name():page))));
    }

    private YellowMenu(int id,ServerPlayer p,Page pg,int detail) {
        super(MenuType.GENERIC_9x6,id); owner=p; page=pg; this.detail=detail;
        // Cell i sits in column i%9 and row i/9 at 18 px spacing, so i=20 is drawn at x=44, y=54.
        // Refusing pickup and placement keeps the icons from being taken or covered.
        for(int i=0;i<54;i++) addSlot(new Slot(icons,i,8+i%9*18,18+i/9*18){public boolean mayPickup(Player player){return false;}public boolean mayPlace(ItemStack s){return false;}});
        // Inventory indices 9 to 35 are the three main rows and 0 to 8 are the hotbar, drawn
        // separately at y=198 below them.
        for(int y=0;y<3;y++)for(int x=0;x<9;x++)addSlot(new Slot(p.getInventory(),9+y*9+x,8+x*18,140+y*18)); for(int x=0;x<9;x++)addSlot(new Slot(p.getInventory(),x,8+x*18,198)); fill();
    }
    /**
     * A later call on the same slot replaces both the icon and the action. A null run leaves the
     * slot as display-only.
     */
    private void button(int slot,Item item,String text,Runnable run,String... lore){icons.setItem(slot,AdventureMenu.icon(new ItemStack(item),text,0xF5D46A,lore)); if(run!=null)actions.put(slot,run);}
    private void fill() {
        // Progress is read once, so labels show the state at opening time; actions that change
        // state reopen the page to refresh it.
        YellowState data=YellowState.get(owner.level().getServer()); YellowState.Progress st=data.player(owner.getUUID());
        switch(page){
            case HOME -> { button(10,YellowItems.BOOK,"Monster Book • "+st.victories()+" /16 hunts",()->open(owner,Page.HUNTS),"Four new districts; physical clues reveal each hunt.","Duo/trio members each have their own playable form."); button(12,Items.NETHER_STAR,"20 playable forms",()->open(owner,Page.FORMS),"One passive and four signature controls each."); button(14,SoulboundItems.DEED,"Expedition town jobs",()->open(owner,Page.TOWN),"Museum, Training Hall and Weapon Workshop."); button(16,SoulboundItems.QUILL,"Visual Monster Forge",()->open(owner,Page.FORGE),"Body, size, dialogue,3 HP phases and authored patterns."); button(29,Items.HEART_OF_THE_SEA,"Accepted-allies party",()->SoulboundMenu.open(owner,SoulboundMenu.Page.PARTY),"Each participant controls a separate heart."); button(31,Items.ENDER_PEARL,"Return from expedition",()->YellowWorlds.exit(owner)); button(33,SoulboundItems.JOURNAL,"Adventure systems",()->SoulboundMenu.open(owner,SoulboundMenu.Page.HOME)); }
            // Districts go to slots 0, 2, 4 and 6. A non-empty gate string both marks the district
            // LOCKED and becomes its lore. area copies d so the lambda captures a fixed value.
            // Each boss sits at 18 plus its index, and its suffix is chosen in order: won, then
            // ready, then seen, then undiscovered.
            case HUNTS -> { for(int d=0;d<4;d++){int area=d;String gate=YellowWorlds.gate(owner,d);button(d*2,Items.COMPASS,YellowCatalog.DISTRICTS[d]+(gate.isEmpty()?"":" — LOCKED"),()->{owner.closeContainer();YellowWorlds.enter(owner,area);},gate.isEmpty()?"Click to form or enter this district.":gate);} for(var e:YellowCatalog.BOSSES){boolean known=st.seen(e.index());button(18+e.index(),AdventureItems.SOULS[e.lead()],e.name()+(st.won(e.index())?" — COMPLETE":st.ready(e.index())?" — READY":known?" — CLUE FOUND":" — UNDISCOVERED"),()->boss(owner,e.index()),e.clue(),"District: "+YellowCatalog.DISTRICTS[e.district()],"FIGHT: "+st.defeated().contains(e.index())+" • SPARE: "+st.spared().contains(e.index()));} }
            // After recording the tracked hunt, the page reopens so the label changes to "Tracking
            // this hunt". Each role takes five consecutive slots from 27: its form icon, then its
            // four moves. Two roles therefore fill 27 to 36. The soul colour name is picked from
            // the seven-name list by YellowCatalog.soul(r,a,0).
            case BOSS -> { var e=YellowCatalog.encounter(detail); button(4,AdventureItems.SOULS[e.lead()],e.name(),null,e.clue(),YellowWorlds.instructions(detail)); button(10,Items.COMPASS,st.hunt()==detail?"Tracking this hunt":"Track hunt",()->{data.hunt(owner.getUUID(),detail);open(owner,Page.BOSS,detail);},"Nearby tracking appears over the hotbar."); button(12,Items.ENDER_EYE,"Visit district",()->{owner.closeContainer();YellowWorlds.enter(owner,e.district());}); button(14,Items.AMETHYST_SHARD,"Begin encounter",()->{owner.closeContainer();YellowEncounters.start(owner,detail);},"Stand at its crystal; solve the physical clue first."); button(16,Items.EMERALD,"ACT and route rewards",null,"ACT choices: "+String.join(" / ",e.acts()),"Read the turn's clue; correct ACT builds shared MERCY.","SPARE: Mercy Thread + Mercy Trophy.","FIGHT: Monster Alloy + Victory Trophy.","Both routes unlock all forms in this encounter.","Repeat fights let you collect both route rewards."); int slot=27; for(var r:e.roles()){var f=YellowCatalog.form(r);button(slot++,AdventureItems.SOULS[r],f.name()+" • "+f.passive(),null,f.passiveHelp());for(int a=0;a<4;a++)button(slot++,Items.PAPER,f.moves()[a],null,"SOUL: "+("Cyan,Orange,Blue,Purple,Green,Yellow,Red".split(","))[YellowCatalog.soul(r,a,0)],f.support(a)?"Playable utility; boss variant has an authored dodge pattern.":"Distinct authored attack with visible warnings.");} }
            // The slot is role-52, so role 52 lands in slot 0. Selection needs the form unlocked
            // (creative bypasses this), then a camp check unless creative. Because && binds
            // tighter than ||, the check passes if the player is inside a district within 18
            // blocks of its centre (distSqr < 324), or at a SAVE, or in their own town.
            case FORMS -> { for(var f:YellowCatalog.FORMS){boolean unlocked=owner.isCreative()||AdventureState.get(owner.level().getServer()).player(owner.getUUID()).unlocked(f.role());button(f.role()-52,AdventureItems.SOULS[f.role()],f.name()+(unlocked?"":" — LOCKED"),()->{ if(!unlocked){Soulbound.say(owner,"Complete "+YellowCatalog.encounterFor(f.role()).name()+" to learn this form.");return;} boolean atCamp=YellowWorlds.inside(owner)&&owner.blockPosition().distSqr(YellowWorlds.center(YellowWorlds.district(owner)))<324||UndergroundWorld.atSave(owner)||YellowTown.ownTown(owner);if(!owner.isCreative()&&!atCamp){Soulbound.say(owner,"Choose a learned form at an expedition camp, SAVE shrine or Castle Town.");return;}owner.closeContainer();UndertalePowers.setRole(owner,f.role());},"Passive: "+f.passive(),f.passiveHelp(),String.join(" • ",f.moves()));} }
            // Job j is registered from slot 18+2j and worked from slot 27+2j, so the three jobs
            // use 18/20/22 and 27/29/31. The second argument to craft picks the Mercy Charm when
            // true and the Blade when false.
            case TOWN -> { button(4,SoulboundItems.DEED,"Visit / found Castle Town",()->{owner.closeContainer();Soulbound.town(owner);}); for(int j=0;j<3;j++){int job=j;button(18+j*2,Items.OAK_DOOR,"Register "+YellowTown.JOBS[j],()->YellowTown.register(owner,job),YellowTown.needs(j),"Stand inside your own building, outside the SAVE plaza.");button(27+j*2,Items.EMERALD,YellowTown.JOBS[j]+" job",()->{owner.closeContainer();YellowTown.job(owner,job);},"Requires the registered building and its actual furnishings.");} button(38,YellowItems.BLADE,"Temper Blade",()->YellowTown.craft(owner,false),"Weapon Workshop:3 Monster Alloy +2 iron ingots."); button(42,YellowItems.CHARM,"Weave Mercy Charm",()->YellowTown.craft(owner,true),"Weapon Workshop:3 Mercy Thread +2 iron ingots.","Carry; rest at camp to charge a four-HP ward."); }
            // Saved blueprints fill slots from 9 upward in the order blueprintNames returns, and
            // each reopens the forge with its name. The top button passes null instead.
            case FORGE -> { button(4,SoulboundItems.QUILL,"Create a monster",()->YellowForge.open(owner,null),"Requires a carried Battle Quill.","Select model, size, dialogue, HP and three phase patterns."); int i=9; for(String n:data.blueprintNames(owner.getUUID()))button(i++,Items.WRITABLE_BOOK,n,()->YellowForge.open(owner,n),"Private until you explicitly share it."); button(39,SoulboundItems.QUILL,"Edit attack timelines",()->{owner.closeContainer();Soulbound.openEditor(owner,null);},"Save patterns in Battle Maker; assign them to each phase in Monster Forge."); }
            // The greeting is chosen by role id, and any role not listed gets the default line.
            // The candy button gives two candy only when spend reports that two coins were taken;
            // otherwise it only prints a message.
            case TALK -> { var f=YellowCatalog.form(detail); String line=switch(detail){case 53->"I left my sketchbook in the annex again... Please watch the stands."; case 54->"We train together. A party still needs everyone's explicit alliance."; case 60->"Everything in its proper order. One, two, three, four."; case 61->"Three taps, one beat. Try the stage when the pulse comes round."; case 65->"The stair is broken, but the upper landing still holds. You can make it."; case 66->"Welcome to the Wild East! Read my notice before drawing."; case 68->"My wax remembers every flame. A cool offering opens the throne."; default->"Follow the thread. A pulled string changes the hand that holds it.";}; button(4,AdventureItems.SOULS[detail],f.name(),null,line); button(19,Items.BOOK,"Ask about local hunts",()->open(owner,Page.HUNTS),"Clues, attacks and route rewards are recorded in your Monster Book."); button(23,SoulboundItems.CANDY,"Camp supplies •2 candy /2 coins",()->{if(SoulboundState.get(owner.level().getServer()).spend(owner.getUUID(),2))AdventureBattles.give(owner,new ItemStack(SoulboundItems.CANDY,2));else Soulbound.say(owner,"You need2 town coins.");}); }
        }
        // This footer is drawn on every page after the page's own buttons, so slots 45, 49 and 53
        // always end up as home, stats and close.
        button(45,Items.ARROW,"Yellow+ home",()->open(owner,Page.HOME)); button(49,Items.GOLD_NUGGET,"Hunts: "+st.victories()+" /16",null,"Discovered: "+st.discovered().size()+" • clues solved: "+st.prepared().size()); button(53,Items.BARRIER,"Close",owner::closeContainer);
    }
    /**
     * Only a left-button PICKUP by the owner on an icon slot triggers an action. The free and
     * pending checks are repeated because either may have changed since the menu opened.
     */
    @Override public void clicked(int slot,int button,ContainerInput input,Player player){ if(player!=owner||slot<0||slot>=54||button!=0||input!=ContainerInput.PICKUP||!Soulbound.free(owner)||YellowEncounters.pending(owner))return; Runnable r=actions.get(slot); if(r!=null)r.run(); }
    /**
     * Shift-clicking moves nothing, in either the icon grid or the player's inventory.
     */
    @Override public ItemStack quickMoveStack(Player p,int slot){return ItemStack.EMPTY;}
    /**
     * The menu closes once the owner dies, becomes a spectator, or SoulboundBattles reports them
     * busy.
     */
    @Override public boolean stillValid(Player p){return p==owner&&p.isAlive()&&!p.isSpectator()&&!SoulboundBattles.busy(owner);}
    /**
     * Keeps double-click gathering from pulling items out of the icon slots.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack s,Slot slot){return false;}
}
