/*
 * Builds a read-only 54-slot chest menu (the Soul Journal) for one player, showing a journal page
 * picked from Page. open creates a fresh menu. The constructor lays out the icon grid and the
 * player's inventory, then calls fill. fill reads the player's AdventureState progress and writes
 * page icons into the top 36 slots, then the shared navigation row into slots 36-50. clicked maps
 * the clicked slot and the current page to an action: reopening on another page, travel, starting
 * a battle or training, or changing a costume. The SAVE and costume actions refill this menu in
 * place instead of reopening it.
 */
package com.quavano.undertalepowers;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.item.component.ItemLore;

/** Chest-style Soul Journal menu. */
public final class AdventureMenu extends AbstractContainerMenu {
    /**
     * HOME and HOME_MORE list characters to learn, and BOSSES and BOSSES_MORE list encounters; the
     * MORE pages cover roles 37-51 and the others cover roles 1-36.
     */
    public enum Page { HOME, HOME_MORE, TRAVEL, BOSSES, BOSSES_MORE, STORY, COSTUMES, TRAINING, WORLDS, EXPLORE, CAMPAIGN }

    private final ServerPlayer owner;
    private final Page page;
    /**
     * Backs the top 6x9 grid; only fill and SaveResetCampaign.menu write it, and the slots built
     * on it refuse pickup and placement.
     */
    private final SimpleContainer icons = new SimpleContainer(54);

    /**
     * Every page change goes through here and builds a new menu, so fill only ever runs against a
     * freshly created container; the title shows the Page enum name.
     */
    public static void open(ServerPlayer p, Page page) {
        p.openMenu(new SimpleMenuProvider((id, inventory, player) -> new AdventureMenu(id, p, page),
                Component.literal("SOUL JOURNAL — " + page)));
    }

    private AdventureMenu(int id, ServerPlayer p, Page page) {
        super(MenuType.GENERIC_9x6, id);
        this.owner = p;
        this.page = page;
        // Slot i sits in column i%9 and row i/9, 18 px apart; for example i=20 gives x=8+2*18=44
        // and y=18+2*18=54.
        for (int i = 0; i < 54; i++) {
            int index = i;
            addSlot(new Slot(icons, index, 8 + (i % 9) * 18, 18 + (i / 9) * 18) {
                public boolean mayPickup(Player p) { return false; }
                public boolean mayPlace(ItemStack s) { return false; }
            });
        }
        // Main inventory indexes 9-35 become menu slots 54-80 and the hotbar becomes 81-89;
        // clicked ignores every slot from 54 up, so these do nothing when clicked here.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(p.getInventory(), 9 + row * 9 + col, 8 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(p.getInventory(), col, 8 + col * 18, 198));
        // Must run after the slots are added, because fill writes through the icons container they
        // display.
        fill();
    }

    /**
     * Mutates the given stack and returns it: the name is non-italic in the given RGB colour, and
     * each lore string becomes a gray line.
     */
    static ItemStack icon(ItemStack stack, String name, int color, String... lore) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(s -> s.withColor(color).withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(s -> Component.literal(s).withStyle(ChatFormatting.GRAY)).toList()));
        return stack;
    }

    /**
     * Plain icons all share the pale 0xEAD9FF name colour.
     */
    private void put(int i, Item item, String title, String... lore) {
        icons.setItem(i, icon(new ItemStack(item), title, 0xEAD9FF, lore));
    }

    /**
     * Reads progress once, then writes icons for the current page only. The navigation row is
     * written last, so it overrides anything a page put into slots 36-49.
     */
    private void fill() {
        AdventureState.Progress progress = AdventureState.get(owner.level().getServer()).player(owner.getUUID());
        // The campaign page's grid content comes entirely from SaveResetCampaign, which writes
        // into icons.
        if (page == Page.CAMPAIGN) SaveResetCampaign.menu(owner, icons);
        if (page == Page.WORLDS) {
            put(10, Items.POPPY, "UNDERTALE — Underground", "Enter the Ruins, then follow Toriel's guardian path.", "Six districts, eighteen new rooms and talking residents.");
            put(13, Items.GRASS_BLOCK, "DELTARUNE — Hometown", "Visit the school, library, home, shop and cafe.", "Three physical doorways lead into separate Dark Worlds.");
            // The six Dark World regions are REGIONS[6..11] in slots 19-24; clicked reverses this
            // with slot-13, so slot 19 travels to region 6.
            for (int i = 0; i < 6; i++) {
                AdventureCatalog.Region r = AdventureCatalog.REGIONS[6 + i];
                put(19 + i, Items.ENDER_EYE, r.name() + (progress.regionOpen(r.index()) ? " — OPEN" : " — LOCKED"), "Guardian: " + AdventureCatalog.name(r.mainBoss()), i == 0 ? "The school closet opens from the start." : "Complete the previous Dark World's guardian.", "A north doorway returns to Hometown.");
            }
        }
        if (page == Page.EXPLORE) {
            ExplorationState.Progress exploration = ExplorationState.get(owner.level().getServer()).player(owner.getUUID());
            // Each district's icon sits in the slot equal to its region index, and its residents
            // are RESIDENTS[r*2] and [r*2+1]; region 3, for example, shows residents 6 and 7. The
            // status shows claimed before solved, and solved before EXPLORE.
            for (ExplorationCatalog.District d : ExplorationCatalog.DISTRICTS) {
                int r = d.region();
                put(r, Items.BOOK, AdventureCatalog.REGIONS[r].name() + " — "
                                + (exploration.claimed().contains(r) ? "TASK COMPLETE" : exploration.solved().contains(r) ? "PUZZLE SOLVED" : "EXPLORE"),
                        String.join(" / ", d.rooms()), d.puzzle() + ": " + (exploration.solved().contains(r) ? "solved" : "unfinished"),
                        "Residents: " + ExplorationCatalog.RESIDENTS.get(r * 2).name() + " and " + ExplorationCatalog.RESIDENTS.get(r * 2 + 1).name(),
                        "Visit all three rooms, talk to both residents, solve the puzzle.", "Ask either resident for your one-time neighbourhood reward.");
            }
        }
        if (page == Page.HOME || page == Page.HOME_MORE || page == Page.BOSSES || page == Page.BOSSES_MORE) {
            // The first pages loop over roles 1-36 and the MORE pages over roles 37-51.
            for (int role = page == Page.HOME_MORE || page == Page.BOSSES_MORE ? 37 : 1;
                 role <= (page == Page.HOME_MORE || page == Page.BOSSES_MORE ? 51 : 36); role++) {
                // Creative players see every character as unlocked.
                boolean unlocked = progress.unlocked(role) || owner.isCreative();
                String lock = AdventureState.get(owner.level().getServer()).lockReason(owner.getUUID(), role);
                String title = AdventureCatalog.name(role) + (page == Page.HOME || page == Page.HOME_MORE
                        ? (unlocked ? " — LEARNED" : " — LOCKED") : (progress.completed(role) ? " — COMPLETED" : " — ENCOUNTER"));
                // Maps role to slot 0-35; role 37 lands in slot 0 and role 51 in slot 14.
                int slot = (role - 1) % 36;
                // The name is gray when the role is locked and the page is a HOME page or there is
                // a lock reason; a locked boss with an empty lock reason stays green because it
                // can still be entered.
                icons.setItem(slot, icon(AdventureItems.soul(role), title,
                        !unlocked && (page != Page.BOSSES && page != Page.BOSSES_MORE || !lock.isEmpty()) ? 0xA9A2B4 : 0xA8E8BD,
                        "Region: " + AdventureCatalog.region(role).name(),
                        page == Page.HOME || page == Page.HOME_MORE ? (unlocked ? "Choose at a SAVE shrine; your combat must be finished." : "Win or spare this boss, then use its transformation soul.") : (lock.isEmpty() ? "Click to enter this encounter." : lock),
                        AdventureCatalog.mercyHint(role)));
            }
        }
        // Region index doubles as slot number on both pages, which is why clicked sends slots
        // below 12 straight to travel(slot).
        if (page == Page.TRAVEL || page == Page.STORY) {
            for (AdventureCatalog.Region r : AdventureCatalog.REGIONS) {
                boolean open = progress.regionOpen(r.index());
                icons.setItem(r.index(), icon(new ItemStack(r.accent()), r.name() + (open ? " — OPEN" : " — LOCKED"), r.color(),
                        "Guardian: " + AdventureCatalog.name(r.mainBoss()), open ? "Click to visit this cavern." : "Complete the previous cavern's guardian.",
                        "Lamp puzzle: " + (progress.puzzles().contains(r.index()) ? "solved" : r.clue()),
                        "Bosses here: " + AdventureCatalog.bosses(r.index()).stream().map(AdventureCatalog::name).reduce((a,b) -> a + ", " + b).orElse("")));
            }
        }
        // STORY draws over the region icons with a summary at slot 20 and the fragment row at
        // 27-32.
        if (page == Page.STORY) {
            put(20, Items.WRITABLE_BOOK, "Your route: " + progress.route(), "Defeated: " + progress.defeated().size() + " | Spared: " + progress.spared().size(), "Mastery: " + progress.mastery() + " | Essence: " + progress.essence(), "Each guardian opens the next cavern.", "Secrets: complete the local lamp puzzle.");
            // The fragments value is a bitmask, with bit i meaning fragment i is collected; 5
            // (binary 101) marks fragments 0 and 2.
            for (int i = 0; i < 6; i++) icons.setItem(27 + i, icon(new ItemStack(AdventureItems.FRAGMENTS[i]), SoulBattleMath.NAMES[i] + ((progress.fragments() & (1 << i)) != 0 ? " — COLLECTED" : " — MISSING"), SoulBattleMath.COLORS[i], "Collect each human soul fragment from a main guardian.", "Use all six and complete Asriel to challenge Omega Flowey."));
        }
        if (page == Page.COSTUMES) {
            // Styles 0-3 go to slots 10, 12, 14 and 16. Style 0 uses plain paper, and the others
            // get a custom ITEM_MODEL. Ownership comes from bit i of the costumes mask.
            for (int i = 0; i < 4; i++) {
                ItemStack item = new ItemStack(i == 0 ? Items.PAPER : Items.KNOWLEDGE_BOOK);
                if (i > 0) item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers",
                        i == 1 ? "adventure_cape_1" : i == 2 ? "adventure_scarf_2" : "adventure_halo_3"));
                boolean owned = (progress.costumes() & (1 << i)) != 0;
                icons.setItem(10 + i * 2, icon(item, AdventureCosmetics.NAMES[i] + (progress.style() == i ? " — WORN" : ""), AdventureCosmetics.COLORS[i], owned ? "Click to wear." : "Requires 3 mastery and 8 soul essence.", "Includes a costume accessory, soul trail and entrance flourish."));
            }
            put(31, Items.GOLD_NUGGET, "Essence: " + progress.essence(), "Mastery: " + progress.mastery(), "Win/spare bosses, solve lamp puzzles or finish training.");
        }
        if (page == Page.TRAINING) {
            put(10, Items.BOOK, "Start a character course", "Use three different abilities, hit the echo and dodge a warning.", "Courses protect your health and reward first-time mastery.");
            put(13, Items.TOTEM_OF_UNDYING, "Awaken during practice", "Sans and Mettaton NEO need their second life for abilities.", "Other reviving characters can also practice their second form.", "This uses the character's normal saved awakening.");
            put(16, Items.BARRIER, "End practice", "Return to your SAVE checkpoint.");
        }
        // Navigation buttons appear on every page; slot 50 is set only on the four character
        // pages, and slots 51-53 stay empty.
        put(48, SoulboundItems.JOURNAL, "Adventure & Party", "Personal Dark Worlds, companions, Castle Town and Battle Maker.");
        put(36, Items.COMPASS, "Travel", "Visit unlocked Underground caverns.");
        put(37, Items.IRON_SWORD, "Boss encounters", "Choose a boss and earn its transformation soul.");
        put(38, Items.BEACON, "SAVE and heal", "Use at a SAVE shrine after combat.");
        put(39, Items.HEART_OF_THE_SEA, "Teamwork — " + Teamwork.charge(owner) + "/100", "/ally invite <player> then /ally accept <player>", "/teamattack <ally> then /teamattack accept <player>", "Both players need 60 charge; only accepted allies can cooperate.");
        put(40, Items.ARMOR_STAND, "Training", "Practice your selected character.");
        put(41, Items.LEATHER_CHESTPLATE, "Mastery costumes", "Wear a cape, scarf or halo and an entrance flourish.");
        put(42, Items.NETHER_STAR, "Boss Rush", "Complete at least three different bosses first.", "A sequence of up to five completed bosses. Earn a medal at the end.");
        put(43, Items.WRITABLE_BOOK, "Story and human souls", "View your route, puzzles and collected fragments.");
        put(44, Items.ENDER_PEARL, "Leave the Underground", "Return to where you entered. Finish or flee combat first.");
        put(45, Items.ENDER_EYE, "Worlds and Hometown", "Underground and DELTARUNE Dark Worlds have separate progression.");
        put(47, Items.NETHER_STAR, "SAVE & RESET", "A fractured timeline campaign with remembered choices.");
        put(46, Items.MAP, "Explore and puzzles", "District discoveries, residents and neighbourhood tasks.");
        put(49, Items.PAPER, "Character collection", "Learned: " + progress.unlocked().size() + "/51", "Essence: " + progress.essence() + " | Mastery: " + progress.mastery());
        // Slot 50 toggles each first page with its MORE counterpart, and clicked handles the
        // matching switch.
        if (page == Page.HOME || page == Page.BOSSES) put(50, Items.ARROW, "Next: companions and fan bosses", "Frisk, Kris, Susie, Ralsei, Noelle, Lancer, Berdly, Rouxls, Seam, Gaster, Last Breath, Violet Knight, Kaizo Knight, NMD Chara and Rejuvenation Papyrus.");
        if (page == Page.HOME_MORE || page == Page.BOSSES_MORE) put(50, Items.ARROW, "Previous: original collection");
    }

    /**
     * Only left-click pickups by the owner inside the top grid do anything. Because super is never
     * called, every other click, including any in the player inventory, is dropped.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) {
        if (p != owner || slot < 0 || slot >= 54 || input != ContainerInput.PICKUP || button != 0) return;
        // The journal, page-toggle and campaign buttons are checked before any page-specific
        // handling, so they work the same on every page.
        if (slot == 48) { SoulboundMenu.open(owner, SoulboundMenu.Page.HOME); return; }
        if (slot == 50) { if (page == Page.HOME) open(owner, Page.HOME_MORE); else if (page == Page.BOSSES) open(owner, Page.BOSSES_MORE); else if (page == Page.HOME_MORE) open(owner, Page.HOME); else if (page == Page.BOSSES_MORE) open(owner, Page.BOSSES); return; }
        if (slot == 47) { open(owner, Page.CAMPAIGN); return; }
        // On the campaign page, the whole upper grid is handed to SaveResetCampaign with the raw
        // slot.
        if (page == Page.CAMPAIGN && slot < 36) { SaveResetCampaign.menuClick(owner, slot); return; }
        if (page == Page.WORLDS && slot == 10) { UndergroundWorld.travel(owner, 0); return; }
        if (page == Page.WORLDS && slot == 13) { AdventureRealms.hometown(owner); return; }
        // Slots 19-24 map to regions 6-11, matching the REGIONS[6+i] layout in fill.
        if (page == Page.WORLDS && slot >= 19 && slot <= 24) { UndergroundWorld.travel(owner, slot - 13); return; }
        if (page == Page.EXPLORE && slot < 12) { UndergroundWorld.travel(owner, slot); return; }
        if (slot < 36 && (page == Page.HOME || page == Page.HOME_MORE || page == Page.BOSSES || page == Page.BOSSES_MORE)) {
            // Reverses fill's slot mapping; slot 14 on HOME_MORE gives role 14+1+36=51. Slots past
            // the drawn icons give higher roles, so the role is checked with
            // AdventureCatalog.valid before use.
            int role = slot + 1 + (page == Page.HOME_MORE || page == Page.BOSSES_MORE ? 36 : 0);
            if (!AdventureCatalog.valid(role)) return;
            // Learning closes the menu only if select succeeds, so a refusal leaves the journal
            // open; a boss encounter always closes it before the battle starts.
            if (page == Page.HOME || page == Page.HOME_MORE) { if (Adventure.select(owner, role)) owner.closeContainer(); }
            else { owner.closeContainer(); AdventureBattles.start(owner, role, false); }
            return;
        }
        if (slot < 12 && (page == Page.TRAVEL || page == Page.STORY)) { UndergroundWorld.travel(owner, slot); return; }
        // Only the even slots 10-16 hold costumes; (slot-10)/2 turns slot 14 into style 2.
        if (page == Page.COSTUMES && slot >= 10 && slot <= 16 && (slot - 10) % 2 == 0) {
            int style = (slot - 10) / 2;
            AdventureState state = AdventureState.get(owner.level().getServer());
            // The code first tries to wear an owned style, and only calls buyStyle if that fails.
            // On success it announces the change and refreshes the icons in place, so the WORN
            // marker moves.
            if (state.style(owner.getUUID(), style) || state.buyStyle(owner.getUUID(), style)) { AdventureCosmetics.broadcast(owner); fill(); broadcastChanges(); }
            else owner.sendSystemMessage(Component.literal("Earn three mastery points and eight soul essence first."));
            return;
        }
        if (page == Page.TRAINING && (slot == 10 || slot == 13 || slot == 16)) {
            // The menu is closed before any training action, which may move the player or start
            // combat.
            owner.closeContainer();
            if (slot == 10) AdventureTraining.start(owner);
            else if (slot == 13) AdventureTraining.awaken(owner);
            else AdventureBattles.flee(owner);
            return;
        }
        switch (slot) {
            case 36 -> open(owner, Page.TRAVEL);
            case 37 -> open(owner, Page.BOSSES);
            // Resting needs a nearby shrine and no active battle or combat; afterwards the menu is
            // refilled so updated progress shows at once.
            case 38 -> { if (UndergroundWorld.atSave(owner) && !AdventureBattles.engaged(owner) && !Adventure.inCombat(owner)) { UndergroundWorld.checkpoint(owner, true); fill(); broadcastChanges(); } else owner.sendSystemMessage(Component.literal("Stand near a SAVE shrine and finish combat to rest.")); }
            case 39 -> owner.sendSystemMessage(Component.literal("Alliances require typed invitation and acceptance. /ally invite <player> • /ally accept <player> • /ally remove <player>. Teamwork: /teamattack <ally>, then your ally types /teamattack accept <player>."));
            case 40 -> open(owner, Page.TRAINING);
            case 41 -> open(owner, Page.COSTUMES);
            case 42 -> { owner.closeContainer(); AdventureBattles.rush(owner); }
            case 43 -> open(owner, Page.STORY);
            case 44 -> UndergroundWorld.exit(owner);
            case 45 -> open(owner, Page.WORLDS);
            case 46 -> open(owner, Page.EXPLORE);
            case 49 -> open(owner, Page.HOME);
            default -> { }
        }
    }

    /**
     * Returning EMPTY makes shift-click move nothing, and canTakeItemForPickAll stops a
     * double-click gather from pulling icons out.
     */
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    /**
     * The menu closes once the owner dies or switches to spectator.
     */
    @Override public boolean stillValid(Player p) { return p == owner && p.isAlive() && !p.isSpectator(); }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
}
