/*
 * Shows one server player a 9x6 chest-style screen of locked icon slots that act as buttons, with
 * one layout for each Page. The static open helpers check Soulbound.free and open a provider that
 * builds the menu. The constructor adds the 54 icon slots and the player's inventory, then calls
 * fill(). fill() uses button() to keep the icons container and the actions map matched by slot
 * index, and clicked() runs the Runnable stored for a left-clicked icon. Page and person are final
 * and fill() runs only from the constructor, so actions that change state reopen a new menu to
 * refresh the labels.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** In-universe Soulbound interface. */
public final class SoulboundMenu extends AbstractContainerMenu {
    /**
     * Each page is drawn by one case of the switch in fill().
     */
    public enum Page { HOME, WORLDS, ROSTER, PERSON, TOWN, BUILDS, PARTY, DESIGNS, GUIDE }

    private final ServerPlayer owner;
    private final Page page;
    /**
     * Character id shown on the PERSON page; the public open(p, page) passes 0 here.
     */
    private final int person;
    /**
     * 54 slots match the 9 columns by 6 rows of GENERIC_9x6, and indexes 0–53 are the slot numbers
     * used by button() and clicked().
     */
    private final SimpleContainer icons = new SimpleContainer(54);
    /**
     * Maps an icon slot to its click handler; a slot with no entry only displays information.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    public static void open(ServerPlayer p, Page page) { open(p, page, 0); }

    public static void person(ServerPlayer p, int role) { open(p, Page.PERSON, role); }

    /**
     * Does nothing when Soulbound.free(p) is false. The provider lambda ignores its own player
     * argument and builds the menu for p.
     */
    private static void open(ServerPlayer p, Page page, int role) {
        if (!Soulbound.free(p)) return;
        // The title uses the character name when role is above 0; otherwise it uses the enum name,
        // for example "ADVENTURE — TOWN".
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new SoulboundMenu(id, p, page, role),
                Component.literal("ADVENTURE — " + (role > 0 ? AdventureCatalog.name(role) : page))));
    }

    private SoulboundMenu(int id, ServerPlayer p, Page page, int person) {
        super(MenuType.GENERIC_9x6, id);
        this.owner = p;
        this.page = page;
        this.person = person;
        // Icon slot i sits in column i % 9 and row i / 9, so slot 10 is drawn at x = 8 + 18 = 26
        // and y = 18 + 18 = 36.
        for (int i = 0; i < icons.getContainerSize(); i++)
            addSlot(new Slot(icons, i, 8 + i % 9 * 18, 18 + i / 9 * 18) {
                // Neither taking nor placing is allowed, so the icons stay as buttons.
                @Override public boolean mayPickup(Player p) { return false; }
                @Override public boolean mayPlace(ItemStack s) { return false; }
            });
        Inventory inv = p.getInventory();
        // Main inventory indexes 9–35 fill three rows from y = 140, and the hotbar indexes 0–8 sit
        // at y = 198; these become menu slots 54–89.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++)
            addSlot(new Slot(inv, 9 + y * 9 + x, 8 + x * 18, 140 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inv, x, 8 + x * 18, 198));
        // Runs after all slots exist, because it writes into the icons container that backs slots
        // 0–53.
        fill();
    }

    /**
     * Draws the icon through AdventureMenu.icon in the colour 0xF5DCFF. A null action removes any
     * earlier handler on that slot, so reusing a slot for a plain label cannot leave an old click
     * behind.
     */
    private void button(int slot, Item item, String name, Runnable action, String... lore) {
        icons.setItem(slot, AdventureMenu.icon(new ItemStack(item), name, 0xF5DCFF, lore));
        if (action != null) actions.put(slot, action);
        else actions.remove(slot);
    }

    private void fill() {
        // Icons and handlers are cleared together so that no handler outlives its icon.
        icons.clearContent();
        actions.clear();
        SoulboundState data = SoulboundState.get(owner.level().getServer());
        SoulboundState.Player st = data.player(owner.getUUID());
        // The character the player is playing now; only the BUILDS page uses it.
        int role = Soulbound.role(owner);
        switch (page) {
            case HOME -> {
                button(39, YellowItems.BOOK, "Undertale Yellow+",
                        () -> YellowMenu.open(owner, YellowMenu.Page.HOME), "16 new hunts,20 forms,Monster Forge and expedition town jobs.");
                button(10, SoulboundItems.FOUNTAIN, "Personal Dark Worlds", () -> open(owner, Page.WORLDS),
                        "Use a Dark Fountain Seed on a room's floor.", "Books, machines and flowers determine its theme.");
                button(12, Items.TOTEM_OF_UNDYING, "Companions", () -> open(owner, Page.ROSTER),
                        "Spare characters, finish their quests, recruit them.", "Up to three can follow you.");
                button(14, SoulboundItems.DEED, "Castle Town", () -> open(owner, Page.TOWN),
                        "Build functional homes and jobs for your recruits.");
                button(16, Items.NETHER_STAR, "Character builds", () -> open(owner, Page.BUILDS),
                        "Train the character you are currently playing.");
                button(28, Items.HEART_OF_THE_SEA, "Cooperative party", () -> open(owner, Page.PARTY),
                        "Four hearts, shared TP and explicit accepted allies.");
                button(30, SoulboundItems.QUILL, "Battle Maker", () -> open(owner, Page.DESIGNS),
                        "Place projectiles, draw paths and edit a timeline.");
                button(32, Items.BOOK, "Original Soul Journal", () -> AdventureMenu.open(owner, AdventureMenu.Page.HOME),
                        "Existing regions, characters and SAVE & RESET.");
            }
            case WORLDS -> {
                int i = 0;
                // Only the player's own non-town worlds are listed, from slot 0 upward, and i
                // counts them.
                for (SoulboundState.World w : data.worlds(owner.getUUID())) if (!w.town()) {
                    int id = w.id();
                    // The puzzle count keeps the low three bits of solved and counts them; for
                    // example, solved = 5 (binary 101) shows "2/3".
                    button(i++, SoulboundItems.FOUNTAIN, SoulboundRules.THEMES[w.theme()] + (w.built() ? " — READY" : " — FORMING"),
                            () -> { owner.closeContainer(); SoulboundWorlds.enter(owner, id); },
                            "Puzzles: " + Integer.bitCount(w.solved() & 7) + "/3",
                            w.cleared() ? "Guardian completed. You can challenge it again." : "Guardian: " + SoulboundRules.BOSSES[w.theme()]);
                }
                List<ServerPlayer> party = SoulboundBattles.party(owner);
                // Ally worlds are listed only when the first member of the party is someone else.
                // Town worlds are included here. Since i carries on from the own-world count, two
                // own worlds put the first ally button at slot 20.
                if (!party.isEmpty() && party.getFirst() != owner) for (SoulboundState.World w : data.worlds(party.getFirst().getUUID())) {
                    int id = w.id();
                    button(18 + i++, Items.ENDER_EYE, "Ally world: " + (w.town() ? "Castle Town" : SoulboundRules.THEMES[w.theme()]),
                            () -> { owner.closeContainer(); SoulboundWorlds.enter(owner, id); }, "Accepted party membership is checked on entry.");
                }
                // A null action makes this an information-only icon.
                button(31, Items.OBSIDIAN, "Fountain recipe", null,
                        "Amethyst + ender pearls + soul essence + obsidian.", "Place in a decorated room. Up to three worlds per player.");
                button(33, Items.ENDER_PEARL, "Return through the fountain", () -> { owner.closeContainer(); SoulboundWorlds.exit(owner); }, "Return to your saved original location.");
            }
            case ROSTER -> {
                // The slot index equals the index into RECRUITS, and the npc id selects its soul
                // item.
                for (int i = 0; i < SoulboundRules.RECRUITS.length; i++) {
                    int npc = SoulboundRules.RECRUITS[i];
                    button(i, AdventureItems.SOULS[npc], AdventureCatalog.name(npc) + (st.recruited().contains(npc) ? " — RECRUITED" : " — QUEST"),
                            () -> person(owner, npc), "First spare this character in its existing encounter.", SoulboundRules.quest(npc),
                            st.following().contains(npc) ? "Currently following." : "Click for the personal quest and conversation.");
                }
            }
            case PERSON -> {
                // For a non-recruitable id the page shows only the footer buttons added after the
                // switch.
                if (!SoulboundRules.recruitable(person)) break;
                boolean recruited = st.recruited().contains(person);
                button(10, AdventureItems.SOULS[person], "Talk to " + AdventureCatalog.name(person),
                        () -> SoulboundActors.talk(owner, person), "They react to the companions in your current group.");
                // After recruiting, the page is reopened so the "Quest complete" label and the
                // questReady text are rebuilt from current state.
                button(12, Items.WRITABLE_BOOK, recruited ? "Quest complete" : "Personal quest", () -> {
                    SoulboundActors.recruit(owner, person); open(owner, Page.PERSON, person);
                }, SoulboundRules.quest(person), SoulboundActors.questReady(owner, person)
                        ? "Requirements met. Click to recruit." : "Spare the character and meet the requirements.");
                button(14, Items.LEAD, st.following().contains(person) ? "Ask to stay" : "Ask to follow", () -> {
                    // data.follow returns false to refuse; the message names the two limits the
                    // player sees, recruitment and a cap of three.
                    if (!data.follow(owner.getUUID(), person)) Soulbound.say(owner, "Recruit this character first; at most three may follow.");
                    open(owner, Page.PERSON, person);
                }, "Actual companion: exploration and party battles.");
                button(16, Items.OAK_DOOR, "Register this building", () -> {
                    SoulboundActors.registerHome(owner, person); open(owner, Page.PERSON, person);
                }, "Stand inside your own Castle Town building.", SoulboundActors.homeNeeds(person));
                button(28, Items.EMERALD, "Town job reward", () -> SoulboundActors.job(owner, person),
                        SoulboundActors.jobNeeds(person), "One reward per Minecraft day for a registered job.");
            }
            case TOWN -> {
                // A negative town value selects the founding label; either way the menu closes
                // before Soulbound.town runs.
                button(4, SoulboundItems.DEED, st.town() < 0 ? "Found Castle Town" : "Visit Castle Town", () -> {
                    owner.closeContainer(); Soulbound.town(owner);
                }, "A Castle Town Deed is consumed only when founding it.");
                for (int i = 0; i < SoulboundRules.RECRUITS.length; i++) {
                    int npc = SoulboundRules.RECRUITS[i];
                    // JOBS is indexed by the same i as RECRUITS, and homes are looked up by the
                    // npc id written as a string.
                    button(9 + i, AdventureItems.SOULS[npc], SoulboundRules.JOBS[i]
                            + (st.homes().containsKey("" + npc) ? " — OPEN" : " — BUILD"), () -> person(owner, npc),
                            SoulboundActors.homeNeeds(npc), "Build it yourself, stand inside, then register.");
                }
                // The integer passed to SoulboundActors.buy chooses the shop: 0 bakery, 1 atelier,
                // 2 stage.
                button(29, SoulboundItems.CANDY, "Bakery:2 candy for2 coins", () -> SoulboundActors.buy(owner, 0),
                        "Requires Toriel's registered Bakery.");
                button(31, SoulboundItems.SHARD, "Atelier:1 shard for4 coins", () -> SoulboundActors.buy(owner, 1),
                        "Requires Seam's registered Atelier.");
                button(33, Items.EXPERIENCE_BOTTLE, "Stage: training bottle for6 coins", () -> SoulboundActors.buy(owner, 2),
                        "Requires Mettaton's registered Stage.");
            }
            case BUILDS -> {
                button(4, AdventureItems.SOULS[role], AdventureCatalog.name(role) + " — Training " + st.talent(role) + "/3", () -> {
                    // In Creative mode below level 3, it first awards exactly the XP cost of the
                    // next level plus 5 coins, so the train call that follows can succeed.
                    if (owner.isCreative() && st.talent(role) < 3) data.award(owner.getUUID(), role, SoulboundRules.xpCost(st.talent(role)), 5);
                    if (!data.train(owner.getUUID(), role)) Soulbound.say(owner, "Training needs " + SoulboundRules.xpCost(st.talent(role))
                            + " character XP and5 coins. Maximum level3.");
                    open(owner, Page.BUILDS);
                }, "XP: " + st.experience(role), "Earn XP by completing Dark Worlds and town jobs.", "Train to unlock a specialization.");
                // The four styles take slots 19, 21, 23 and 25, leaving a gap between them.
                for (int style = 0; style < 4; style++) {
                    // The loop variable is copied because the lambda below needs an effectively
                    // final value.
                    final int value = style;
                    String detail = switch (style) {
                        case 1 -> "Stronger FIGHT, but incoming damage is increased.";
                        case 2 -> "Directional team guard, reduced FIGHT damage.";
                        case 3 -> "SPACE + direction: TP dash, reduced FIGHT damage.";
                        default -> "Balanced original party skill.";
                    };
                    // Styles 0 and 1 both use the sword icon.
                    Item icon = style == 2 ? Items.SHIELD : style == 3 ? Items.ENDER_PEARL : Items.IRON_SWORD;
                    button(19 + style * 2, icon, SoulboundRules.STYLES[style] + (st.style(role) == style ? " — EQUIPPED" : ""), () -> {
                        // In Creative mode, choosing a non-default style with no training first
                        // awards 20 XP and 5 coins and trains once, so that data.style can accept
                        // it.
                        if (owner.isCreative() && value > 0 && data.player(owner.getUUID()).talent(role) == 0) {
                            data.award(owner.getUUID(), role, 20, 5); data.train(owner.getUUID(), role);
                        }
                        if (!data.style(owner.getUUID(), role, value)) Soulbound.say(owner, "Complete the first training level first.");
                        open(owner, Page.BUILDS);
                    }, detail, role == 2 ? "Sans: Guardian changes his spell to protective bones."
                            : role == 5 ? "Undyne: Guardian extends her team shield; other styles use a volley."
                            : "Spell changes with your selected character.");
                }
            }
            case PARTY -> {
                List<ServerPlayer> group = SoulboundBattles.party(owner);
                // The lore line lists the profile names of all current party members.
                button(4, Items.HEART_OF_THE_SEA, "Party: " + group.size() + "/4", null,
                        String.join(", ", group.stream().map(p -> p.getGameProfile().name()).toList()),
                        "Invitations require accepted alliances with every member.");
                int i = 9;
                // Invite buttons fill slots 9 to 34, so at most 26 other online players get one.
                for (ServerPlayer q : owner.level().getServer().getPlayerList().getPlayers())
                    if (q != owner && i < 35) {
                        button(i++, Items.PAPER, "Invite " + q.getGameProfile().name(), () -> {
                            if (!SoulboundBattles.invite(owner, q)) Soulbound.say(owner, "Accept alliances first, leave combat and check party capacity.");
                        }, Allies.explicit(owner, q) ? "Accepted ally — click to invite." : "Use /ally invite and /ally accept first.");
                    }
                button(38, Items.EMERALD, "Accept pending invitation", () -> {
                    // Fails with a message when there is no pending leader or when join rejects
                    // it; the page is reopened in both cases.
                    ServerPlayer leader = SoulboundBattles.invitation(owner);
                    if (leader == null || !SoulboundBattles.join(owner, leader)) Soulbound.say(owner, "No valid invitation, or a required alliance is missing.");
                    open(owner, Page.PARTY);
                }, "Joining is always an explicit choice.");
                // Disbands, then reopens so the party count and member list are redrawn.
                button(42, Items.BARRIER, "Leave party", () -> { SoulboundBattles.disband(owner); open(owner, Page.PARTY); }, "Any active shared fight ends safely.");
            }
            case DESIGNS -> {
                button(4, SoulboundItems.QUILL, "Open visual Battle Maker", () -> {
                    owner.closeContainer(); Soulbound.openEditor(owner, null);
                }, "Requires a Battle Quill (or Creative mode).", "Canvas + timeline + live preview + path tools.");
                // Each saved design name gets its own button, starting at slot 9 in the order
                // designNames returns them.
                int i = 9;
                for (String name : data.designNames(owner.getUUID())) {
                    String n = name;
                    button(i++, Items.WRITABLE_BOOK, name, () -> {
                        owner.closeContainer(); Soulbound.openEditor(owner, n);
                    }, "Open, test, share, export or edit your saved design.");
                }
            }
            case GUIDE -> {
                // Guide buttons appear only while visiting a non-town world; anywhere else the
                // page has only the footer.
                SoulboundState.World w = SoulboundWorlds.visiting(owner);
                if (w != null && !w.town()) {
                    button(4, Items.BOOK, SoulboundRules.THEMES[w.theme()], null, "Ralsei guides travellers; Seam trades at camp.");
                    // The same hint string is used for the lore and for the chat message sent on
                    // click.
                    button(10, Items.NOTE_BLOCK, "Memory melody", () -> Soulbound.say(owner, SoulboundWorlds.memoryHint(w)), SoulboundWorlds.memoryHint(w));
                    button(12, Items.REDSTONE, "Switchboard target", () -> Soulbound.say(owner, SoulboundWorlds.wireHint(w)), "Read left to right:" + SoulboundWorlds.wireHint(w));
                    button(14, Items.AMETHYST_SHARD, "Stepping verse", () -> Soulbound.say(owner, "Walk the four amethyst stones, one in each row, from the first row to the last."),
                            "The black stones reset the verse.");
                    button(16, SoulboundItems.CANDY, "Seam: candy for2 coins", () -> SoulboundActors.buyWorld(owner), "Coins from discoveries and puzzles can help you prepare.");
                    button(29, Items.ENDER_PEARL, "Return home", () -> { owner.closeContainer(); SoulboundWorlds.exit(owner); });
                }
            }
        }
        // The footer is added after the switch on every page: slot 45 is the bottom-left corner,
        // 49 the bottom-centre and 53 the bottom-right.
        button(45, Items.ARROW, "Adventure home", () -> open(owner, Page.HOME));
        button(49, Items.GOLD_NUGGET, "Town coins: " + st.coins(), null, "World victories, discoveries and town jobs.");
        button(53, Items.BARRIER, "Close", owner::closeContainer);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Only the owner's plain left-click pickups on icon slots 0–53 do anything, and only while
        // Soulbound.free holds. Super is never called, so right-clicks, shift-clicks, drags and
        // clicks on inventory slots move no items.
        if (player != owner || slot < 0 || slot >= 54 || button != 0 || input != ContainerInput.PICKUP || !Soulbound.free(owner)) return;
        Runnable action = actions.get(slot);
        if (action != null) action.run();
    }

    /**
     * Shift-click transfer is disabled by always returning an empty stack.
     */
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    /**
     * The menu stops being valid for anyone other than the owner, and also once the owner dies,
     * becomes a spectator or is marked busy by SoulboundBattles.
     */
    @Override public boolean stillValid(Player p) { return p == owner && p.isAlive() && !p.isSpectator() && !SoulboundBattles.busy(owner); }
    /**
     * Stops double-click collecting from pulling items out of any slot.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack s, Slot slot) { return false; }
}
