/*
 * Stores each player's soul mode in a concurrent map keyed by UUID, and maps a mode to its color,
 * name and a pixel heart. Invalid modes never index the arrays: color and name clamp them to RED.
 * mode returns RED for null or unknown players.
 */
package com.quavano.undertalepowers.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The current Chara soul of each player.
 */
public final class CharaSouls {
    public static final int RED = 0;
    public static final int BLUE = 1;
    public static final int PURPLE = 2;

    private static final int[] COLORS = {0xFFFF3030, 0xFF428CFF, 0xFFC25CFF};
    private static final String[] NAMES = {"RED", "BLUE", "PURPLE"};
    private static final Map<UUID, Integer> MODES = new ConcurrentHashMap<>();

    private CharaSouls() {
    }

    /**
     * Null ids are ignored. An out-of-range mode removes the entry, which then reads back as RED.
     */
    public static void set(UUID playerId, int mode) {
        if (playerId == null) {
            return;
        }
        if (mode < RED || mode > PURPLE) {
            MODES.remove(playerId);
            return;
        }
        MODES.put(playerId, mode);
    }

    public static void clear() {
        MODES.clear();
    }

    public static int mode(UUID playerId) {
        return playerId == null ? RED : MODES.getOrDefault(playerId, RED);
    }

    public static int color(UUID playerId) {
        return color(mode(playerId));
    }

    public static int color(int mode) {
        return COLORS[validMode(mode)];
    }

    public static String name(int mode) {
        return NAMES[validMode(mode)];
    }

    private static int validMode(int mode) {
        return mode >= RED && mode <= PURPLE ? mode : RED;
    }

    /**
     * Six filled rows form a heart 7 cells wide and 6 tall, each cell pixel units square; pixel 2
     * makes it 14 by 12.
     */
    public static void drawHeart(GuiGraphicsExtractor graphics, int x, int y, int color, int pixel) {
        graphics.fill(x + pixel, y, x + 3 * pixel, y + pixel, color);
        graphics.fill(x + 4 * pixel, y, x + 6 * pixel, y + pixel, color);
        graphics.fill(x, y + pixel, x + 7 * pixel, y + 3 * pixel, color);
        graphics.fill(x + pixel, y + 3 * pixel, x + 6 * pixel, y + 4 * pixel, color);
        graphics.fill(x + 2 * pixel, y + 4 * pixel, x + 5 * pixel, y + 5 * pixel, color);
        graphics.fill(x + 3 * pixel, y + 5 * pixel, x + 4 * pixel, y + 6 * pixel, color);
    }
}
