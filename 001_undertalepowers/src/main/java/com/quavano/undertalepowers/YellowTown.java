/*
 * Lets a player set up three jobs inside their own town world and run them for rewards. register()
 * checks the spot is outside the plaza, counts blocks and trophies around it and records it in
 * YellowState; job() and craft() require the player near that spot and rerun register(), so the
 * blocks must still be there. Museum and training rewards are paid once per in-game day, tracked
 * in "job/<j>" counters.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

public final class YellowTown {
    private YellowTown() {
    }

    /**
     * Index j (0..2) is shared by JOBS, key(), needs() and the switches below; key() throws for
     * any other index.
     */
    public static final String[] JOBS = {"Museum", "Training Hall", "Weapon Workshop"};

    static String key(int j) {
        return new String[]{"museum", "training", "workshop"}[j];
    }

    public static String needs(int j) {
        return switch (j) {
            case 0 -> "4 item frames,2 lecterns,4 bookshelves and a displayed hunt trophy.";
            case 1 -> "2 target blocks,6 fences and a crafting table.";
            default -> "An anvil, smithing table and grindstone.";
        };
    }

    static boolean ownTown(ServerPlayer p) {
        var w = SoulboundWorlds.visiting(p);
        return SoulboundWorlds.inside(p) && w != null && w.town() && w.owner().equals(p.getUUID().toString());
    }

    static Map<String, Integer> scan(ServerPlayer p, BlockPos at) {
        HashMap<String, Integer> counts = new HashMap<>();
        // Covers x and z from -7 to 7 and y from 0 to 6 around at, 1,575 positions, keyed by
        // registry path without namespace; air is counted too.
        for (int x = -7; x <= 7; x++) for (int y = 0; y < 7; y++) for (int z = -7; z <= 7; z++) {
            String id = BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(at.offset(x, y, z)).getBlock()).getPath();
            counts.merge(id, 1, Integer::sum);
        }
        return counts;
    }

    public static boolean register(ServerPlayer p, int j) {
        if (j < 0 || j > 2 || !ownTown(p) || !Soulbound.free(p)) return false;
        BlockPos at = p.blockPosition();
        var w = SoulboundWorlds.visiting(p);
        // distSqr under 64 means closer than 8 blocks to the centre.
        if (at.distSqr(SoulboundWorlds.center(w.id())) < 64) {
            Soulbound.say(p, "Build outside the central SAVE plaza.");
            return false;
        }
        Map<String, Integer> c = scan(p, at);
        // Frames are counted around the player's bounding box, trophies around at.
        int frames = p.level().getEntitiesOfClass(ItemFrame.class,
                p.getBoundingBox().inflate(9)).size();
        int trophies = trophies(p, at).size();
        boolean ok = switch (j) {
            case 0 -> frames >= 4 && c.getOrDefault("lectern", 0) >= 2 && c.getOrDefault("bookshelf", 0) >= 4 && trophies > 0;
            // Any path ending in _fence counts toward the six, so fence types can be mixed; the
            // workshop test accepts any path containing anvil.
            case 1 -> c.getOrDefault("target", 0) >= 2 && c.entrySet().stream().filter(e -> e.getKey().endsWith("_fence")).mapToInt(Map.Entry::getValue).sum() >= 6 &&
                    c.getOrDefault("crafting_table", 0) > 0;
            default -> c.entrySet().stream().anyMatch(e -> e.getKey().contains("anvil") && e.getValue() > 0) &&
                    c.getOrDefault("smithing_table", 0) > 0 && c.getOrDefault("grindstone", 0) > 0;
        };
        if (!ok) {
            Soulbound.say(p, needs(j));
            return false;
        }
        // Re-registering overwrites the stored spot, and job() and craft() call this again, so the
        // spot moves to where the job is run.
        YellowState.get(p.level().getServer()).building(p.getUUID(), key(j), at.asLong());
        Soulbound.say(p, JOBS[j] + " registered. These actual blocks are checked when the job runs.");
        return true;
    }

    static Set<Integer> trophies(ServerPlayer p, BlockPos at) {
        HashSet<Integer> ids = new HashSet<>();
        AABB box = new AABB(at).inflate(9);
        // The set keeps each trophy id once however many frames or tagged displays show it, so the
        // museum counts distinct exhibits.
        for (var frame : p.level().getEntitiesOfClass(ItemFrame.class, box)) trophyId(frame.getItem(), ids);
        for (var display : p.level().getEntitiesOfClass(Display.ItemDisplay.class, box)) {
            if (display.entityTags().contains("undertale_yellow_trophy")) {
                trophyId(display.getSlot(0).get(), ids);
            }
        }
        return ids;
    }

    private static void trophyId(ItemStack stack, Set<Integer> set) {
        if (!stack.is(YellowItems.TROPHY)) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        int id = data.copyTag().getIntOr("yellow_trophy", -1);
        // Trophies without custom data or with an id outside 0..15 are skipped.
        if (id >= 0 && id < 16) set.add(id);
    }

    static boolean near(ServerPlayer p, int j) {
        YellowState.Progress st = YellowState.get(p.level().getServer()).player(p.getUUID());
        Long pos = st.buildings().get(key(j));
        // distSqr under 100 means within 10 blocks of the stored spot.
        return ownTown(p) && pos != null && p.blockPosition().distSqr(BlockPos.of(pos)) < 100;
    }

    public static boolean job(ServerPlayer p, int j) {
        if (!near(p, j) || !register(p, j)) return false;
        YellowState data = YellowState.get(p.level().getServer());
        YellowState.Progress st = data.player(p.getUUID());
        // Day is game time over 24000 plus one, capped at 1,000,000 to fit the counter clamp; e.g.
        // time 50,000 gives day 3.
        int day = (int) Math.min(999_999L, p.level().getServer().overworld().getGameTime() / 24000L) + 1;
        if (st.count("job/" + j) >= day) {
            Soulbound.say(p, "Today's job reward is already claimed.");
            return false;
        }
        if (j == 0) {
            int exhibits = trophies(p, p.blockPosition()).size();
            // The counter holds the last claimed day; adding the difference sets it to today, e.g.
            // stored 2 and day 3 adds 1.
            data.count(p.getUUID(), "job/0", day - st.count("job/0"));
            // The second amount is capped at 11 by the min on exhibits.
            SoulboundState.get(p.level().getServer()).award(p.getUUID(), Soulbound.role(p), 4 + exhibits, 3 + Math.min(8, exhibits));
            Soulbound.say(p, "Museum tour complete: " + exhibits + " different hunt exhibits.");
            return true;
        }
        if (j == 1) {
            // The training day is not claimed here; training() records it and pays.
            if (!SoulboundBattles.play(p, trainingDesign())) return false;
            SoulboundBattles.of(p).jobRole = 72;
            return true;
        }
        // The workshop job uses no day counter; the items come from craft().
        Soulbound.say(p, "Workshop ready: choose Temper Blade or Weave Charm in the Monster Book.");
        return true;
    }

    static BattleDesign trainingDesign() {
        ArrayList<BattleDesign.Cue> cues = new ArrayList<>();
        // Six cues whose first value is 18 + 24i (18, 42, ... 138), with the sixth argument
        // cycling 0.10, 0.45, 0.80.
        for (int i = 0; i < 6; i++) cues.add(new BattleDesign.Cue(18 + i * 24, 72, 8,
                0, 0, 0.10f + (i % 3) * 0.35f, -0.1f, 0, 0.026f, 0.022f, 18, 0));
        return new BattleDesign("Expedition Training", 6, 240, cues);
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    static boolean craft(ServerPlayer p, boolean mercy) {
        if (!near(p, 2) || !register(p, 2)) return false;
        Item material = mercy ? YellowItems.MERCY_THREAD : YellowItems.MONSTER_ALLOY;
        // Creative players skip both the material check and consumption.
        if (!p.isCreative() && (count(p, material) < 3 || count(p, Items.IRON_INGOT) < 2)) {
            Soulbound.say(p, "Bring3 " + (mercy ? "Mercy Thread" : "Monster Alloy") + " and2 iron ingots.");
            return false;
        }
        if (!p.isCreative()) {
            SoulboundActors.consume(p, material, 3);
            SoulboundActors.consume(p, Items.IRON_INGOT, 2);
        }
        AdventureBattles.give(p, new ItemStack(mercy ? YellowItems.CHARM : YellowItems.BLADE));
        return true;
    }

    static void training(ServerPlayer p, int hits) {
        YellowState data = YellowState.get(p.level().getServer());
        YellowState.Progress st = data.player(p.getUUID());
        int day = (int) Math.min(999_999L, p.level().getServer().overworld().getGameTime() / 24000L) + 1;
        // Returns silently if today's training reward was already taken; a run with no hits earns
        // 14 instead of 7 in the first amount.
        if (st.count("job/1") >= day) return;
        data.count(p.getUUID(), "job/1", day - st.count("job/1"));
        SoulboundState.get(p.level().getServer()).award(p.getUUID(), Soulbound.role(p), hits == 0 ? 14 : 7, 5);
        Soulbound.say(p, "Training complete • " + hits + " hits. XP and town coins awarded.");
    }

    static void rest(ServerPlayer p) {
        if (Soulbound.has(p, YellowItems.CHARM)) YellowPowers.ward(p, 4, 4, -1);
    }
}
