/*
 * Client screen for a soul trial that draws server-sent battle state and streams held keys back as
 * SoulInputPayload bit flags. receive validates each SoulBattlePayload against the static serial
 * counters latest and closed, then either opens a new screen or refreshes the open one in place.
 * Rendering rebuilds bullets locally from SoulBattleMath using the packet's seed, focus and an age
 * pushed forward by time since the last packet. tick resends input on every other tick and closes
 * the screen if the world changes, the player dies, or no packet arrives for 40 game ticks. clear
 * resets the serial counters for the next battles.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureCatalog;
import com.quavano.undertalepowers.SoulBattleMath;
import com.quavano.undertalepowers.network.SoulBattlePayload;
import com.quavano.undertalepowers.network.SoulInputPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Client screen for the soul trial; draws the server's battle state and sends held keys back. */
public final class SoulBattleScreen extends Screen {
    /**
     * Highest serial accepted so far, shared across screen instances.
     */
    private static long latest;
    /**
     * Highest serial that ended a battle; payloads at or below it can no longer reopen the screen.
     */
    private static long closed;

    /**
     * Replaced in place when a payload with the same serial arrives.
     */
    private SoulBattlePayload state;
    /**
     * Only compared by identity in tick, to notice a world change.
     */
    private final Object world;
    /**
     * Bitmask of currently held movement keys and SPACE, built by bit().
     */
    private int buttons;
    private int ticks;
    private int lastSent;
    /**
     * Game time of the last accepted payload; used for the stale timeout and for age
     * extrapolation.
     */
    private long received;
    /**
     * Smoothed heart position, eased toward the server position each frame.
     */
    private float shownX;
    private float shownY;

    /**
     * Reads mc.level without a null check; receive only constructs the screen after checking that
     * level is non-null.
     */
    private SoulBattleScreen(SoulBattlePayload packet) {
        super(Component.literal("SOUL TRIAL"));
        this.state = packet;
        Minecraft mc = Minecraft.getInstance();
        this.world = mc.level;
        this.received = mc.level.getGameTime();
        this.shownX = packet.x();
        this.shownY = packet.y();
    }

    public static void receive(SoulBattlePayload packet) {
        Minecraft mc = Minecraft.getInstance();
        // Equal serials pass, so updates for the current battle get through, while older ones are
        // dropped.
        if (packet.serial() <= 0L || packet.serial() < latest) {
            return;
        }
        // Role 0 ends a battle. It closes the open screen only if that screen's serial is not
        // newer, so a late end packet cannot close a newer trial.
        if (packet.role() == 0) {
            latest = packet.serial();
            closed = Math.max(closed, packet.serial());
            if (mc.gui.screen() instanceof SoulBattleScreen s && s.state.serial() <= packet.serial()) {
                mc.gui.setScreen(null);
            }
            return;
        }
        // Adding the four floats and checking the sum catches NaN or an infinity in any of them.
        // The soul range keeps the later COLORS and NAMES lookups in bounds.
        if (mc.level == null || packet.role() < 1 || packet.role() > 51
                || packet.soul() < 0 || packet.soul() > 5
                || packet.duration() < 40 || packet.duration() > 240
                || packet.age() < 0 || packet.age() >= packet.duration()
                || !Float.isFinite(packet.x() + packet.y() + packet.focusX() + packet.focusY())
                || packet.x() < 0.0f || packet.x() > 1.0f
                || packet.y() < 0.0f || packet.y() > 1.0f
                || packet.serial() <= closed) {
            return;
        }
        latest = packet.serial();
        // The same serial keeps the open screen, with its held keys and smoothing; a new serial
        // builds a fresh screen.
        if (mc.gui.screen() instanceof SoulBattleScreen s && s.state.serial() == packet.serial()) {
            s.state = packet;
            s.received = mc.level.getGameTime();
        } else {
            mc.gui.setScreen(new SoulBattleScreen(packet));
        }
    }

    /**
     * Resetting both counters lets a new sequence of serials starting low be accepted again.
     */
    public static void clear() {
        closed = 0L;
        latest = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gui.screen() instanceof SoulBattleScreen) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * Left 1, right 2, up 4, down 8, SPACE 16; WASD and the arrow keys share bits, and unmapped
     * keys give 0. Flag 32 is sent separately for fleeing.
     */
    private static int bit(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 2;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 1;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 8;
            case GLFW.GLFW_KEY_SPACE -> 16;
            default -> 0;
        };
    }

    /**
     * lastSent is updated even when the channel cannot send.
     */
    private void send(int flags) {
        if (ClientPlayNetworking.canSend(SoulInputPayload.TYPE)) {
            ClientPlayNetworking.send(new SoulInputPayload(flags));
        }
        lastSent = flags;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // ESC only sends the flee flag; shouldCloseOnEsc returns false, so closing waits for the
        // end packet or the timeout.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            send(32);
            return true;
        }
        int bit = bit(event.key());
        if (bit != 0) {
            // For example, holding W and then D gives 4 | 2 = 6; releasing W leaves 2.
            buttons |= bit;
            send(buttons);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int bit = bit(event.key());
        if (bit != 0) {
            buttons &= ~bit;
            send(buttons);
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public void tick() {
        ticks++;
        // Closes without sending the flee flag when the world changes or the player is missing or
        // dead.
        if (minecraft == null || minecraft.level != world || minecraft.player == null
                || !minecraft.player.isAlive()) {
            if (minecraft != null) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        // Resends every second tick as a steady stream, and also at once when the held set has
        // changed.
        if (ticks % 2 == 0 || buttons != lastSent) {
            send(buttons);
        }
        // After more than 40 ticks with no payload, the screen sends flee and closes itself.
        if (minecraft.level.getGameTime() - received > 40L) {
            send(32);
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // Sends the flee flag instead of calling the base close behaviour.
        send(32);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        // The field size is clamped to 80..220; for example, width 400 and height 300 give
        // min(360, 210) = 210.
        int size = Math.max(80, Math.min(220, Math.min(width - 40, height - 90)));
        int x = (width - size) / 2;
        int y = (height - size) / 2 - 4;
        int color = 0xFF000000 | SoulBattleMath.COLORS[state.soul()];
        g.fill(x - 17, y - 32, x + size + 17, y + size + 47, 0xF5000000);
        RetroUi.box(g, x - 3, y - 3, size + 6, size + 6, 0xFFFFFFFF);
        g.centeredText(font,
                AdventureCatalog.name(state.role()) + " — " + SoulBattleMath.NAMES[state.soul()],
                width / 2, y - 24, color);

        if (state.soul() == 3) {
            for (int lane = 0; lane < 3; lane++) {
                int yy = y + Math.round((0.25f + lane * 0.25f) * size);
                g.fill(x, yy, x + size, yy + 1, 0xFF6B397F);
            }
        }

        // Advances the server age by up to 4 ticks of local time, so bullets keep moving between
        // packets without running far ahead.
        int age = state.age() + (int) Math.min(4L, minecraft.level.getGameTime() - received);
        for (SoulBattleMath.Bullet bullet : SoulBattleMath.bullets(state.soul(), age, state.seed(), state.focusX(), state.focusY())) {
            int bx = x + Math.round(bullet.x() * size);
            int by = y + Math.round(bullet.y() * size);
            int r = Math.max(2, Math.round(bullet.radius() * size));
            int bc = bullet.kind() == 1 ? 0xFFFFA13C : 0xFFF4F2E8;
            // Bullets outside the unit field are skipped after their pixel coordinates are
            // computed.
            if (bullet.x() < 0.0f || bullet.x() > 1.0f || bullet.y() < 0.0f || bullet.y() > 1.0f) {
                continue;
            }
            g.fill(bx - r, by - r, bx + r + 1, by + r + 1, bc);
            if (state.soul() == 0) {
                g.fill(bx - 1, by - r - 3, bx + 2, by + r + 3, 0xFF70E8EE);
            }
            if (state.soul() == 2) {
                g.fill(bx - r, by + r - 1, bx + r + 3, by + r + 2, 0xFF648BFF);
            }
            if (state.soul() == 4) {
                g.fill(bx - 1, by - r - 2, bx + 2, by + r + 2, 0xFF73DB91);
                g.fill(bx - r - 2, by - 1, bx + r + 2, by + 2, 0xFF73DB91);
            }
        }
        // The focus crosshair shows for the first 10 ticks of every 40.
        if (state.soul() == 0 && age % 40 < 10) {
            int tx = x + Math.round(state.focusX() * size);
            int ty = y + Math.round(state.focusY() * size);
            g.fill(tx - 1, y, tx + 1, y + size, 0x556EE9EF);
            g.fill(x, ty - 1, x + size, ty + 1, 0x556EE9EF);
        }
        if (state.soul() == 5) {
            int tx = x + Math.round(SoulBattleMath.targetX(age) * size);
            g.outline(tx - 6, y + 5, 12, 10, 0xFFFFE86E);
            g.centeredText(font, state.shots() + "/6", tx, y + 18, 0xFFFFE86E);
            // The shot line is drawn for 5 ticks after fireAge.
            if (age - state.fireAge() < 5) {
                int hx = x + Math.round(state.x() * size);
                g.fill(hx - 1, y + 16, hx + 2, y + Math.round(state.y() * size), 0xFFFFE86E);
            }
        }

        // Moves 40% of the remaining gap on each render call, so the easing speed depends on frame
        // rate.
        shownX += (state.x() - shownX) * 0.4f;
        shownY += (state.y() - shownY) * 0.4f;
        int hx = x + Math.round(shownX * size);
        int hy = y + Math.round(shownY * size);
        // While invulnerable, the heart blinks, shown 2 ticks and hidden 2.
        if (state.invulnerable() == 0 || age % 4 < 2) {
            heart(g, hx, hy, color);
        }
        if (state.soul() == 4) {
            // The shield value selects a bar on the top (0), right (1), bottom (2) or left (3)
            // side.
            switch (state.shield()) {
                case 0 -> g.fill(hx - 7, hy - 10, hx + 8, hy - 7, color);
                case 1 -> g.fill(hx + 8, hy - 7, hx + 11, hy + 8, color);
                case 2 -> g.fill(hx - 7, hy + 8, hx + 8, hy + 11, color);
                case 3 -> g.fill(hx - 10, hy - 7, hx - 7, hy + 8, color);
                default -> {}
            }
        }
        String help = switch (state.soul()) {
            case 0 -> "WASD / arrows — escape the recorded knife paths";
            case 1 -> "Keep moving when orange gloves reach you";
            case 2 -> "Left / right to move — up to jump";
            case 3 -> "Left / right — up / down changes silk lanes";
            case 4 -> "WASD / arrows — face your shield toward arrows";
            default -> "Move and hold SPACE to shoot the moving target";
        };
        g.centeredText(font, help, width / 2, y + size + 8, 0xFFF1EFE7);
        // Remaining seconds are rounded up; for example, duration 100 at age 41 gives 78 / 20 = 3.
        g.centeredText(font, "ESC: flee to SAVE  |  " + Math.max(0, (state.duration() - age + 19) / 20) + "s",
                width / 2, y + size + 20, 0xFFB7B1C5);
        if (minecraft.player != null) {
            float max = Math.max(1.0f, minecraft.player.getMaxHealth());
            // Clamping and the 1.0 floor on max keep the 68-pixel bar within range and avoid
            // division by zero.
            float hp = Math.clamp(minecraft.player.getHealth(), 0.0f, max);
            int row = y + size + 34;
            int left = width / 2 + 4;
            g.text(font, "HP " + (int) Math.ceil(hp) + " / " + (int) Math.ceil(max),
                    width / 2 - 75, row, 0xFFF1EFE7);
            g.fill(left, row + 1, left + 68, row + 7, 0xFFB52D45);
            g.fill(left, row + 1, left + Math.round(68.0f * hp / max), row + 7, 0xFFFFDD45);
        }
    }

    /**
     * Draws a 7 by 6 grid as 2-pixel blocks; subtracting 3 from each index places cell (3, 3) at
     * the given point.
     */
    private static void heart(GuiGraphicsExtractor g, int x, int y, int color) {
        String[] rows = {
                " XX XX ",
                "XXXXXXX",
                "XXXXXXX",
                " XXXXX ",
                "  XXX  ",
                "   X   "
        };
        for (int yy = 0; yy < rows.length; yy++) {
            for (int xx = 0; xx < 7; xx++) {
                if (rows[yy].charAt(xx) == 'X') {
                    g.fill(x + (xx - 3) * 2, y + (yy - 3) * 2, x + (xx - 3) * 2 + 2, y + (yy - 3) * 2 + 2, color);
                }
            }
        }
    }
}
