/*
 * Shows a client-side soul battle overlay that is driven by server payloads, and streams the
 * player's held movement keys back as a bitmask. The static receive method filters incoming
 * payloads by serial number and opens, updates or closes the one screen instance. The static
 * latest and closed serials persist across screens until clear resets them. While the screen is
 * open, tick resends input every other tick and closes the screen when the level changes, the
 * player dies or no update arrives for over 40 ticks. Rendering advances the last payload's age by
 * up to four ticks and draws bullets from SoulBattleMath for the current soul type.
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

public final class SoulBattleScreen extends Screen {
    /**
     * latest is the highest serial accepted so far, and closed is the highest serial ended by a
     * close payload; a serial at or below closed can never reopen a screen.
     */
    private static long latest, closed;
    private SoulBattlePayload state;
    /**
     * Holds the level captured at construction; tick compares it by identity, so a change of level
     * closes the screen.
     */
    private final Object world;
    /**
     * buttons holds the currently held direction and space bits, and lastSent the last mask sent,
     * so tick can resend when they differ.
     */
    private int buttons, ticks, lastSent;
    /**
     * Game time when the current state arrived; it drives the 40-tick timeout and advances the
     * displayed age.
     */
    private long received;
    /**
     * Eased heart position in 0..1 arena units, seeded from the payload position rather than from
     * zero.
     */
    private float shownX, shownY;

    private SoulBattleScreen(SoulBattlePayload p) {
        super(Component.literal("SOUL TRIAL"));
        state = p;
        Minecraft c = Minecraft.getInstance();
        world = c.level;
        received = c.level.getGameTime();
        shownX = p.x();
        shownY = p.y();
    }

    public static void receive(SoulBattlePayload p) {
        Minecraft c = Minecraft.getInstance();
        // Stale or non-positive serials are dropped first, so close and open payloads share one
        // ordering.
        if (p.serial() <= 0L || p.serial() < latest) return;
        // Role 0 means the battle ended: it records the serial as closed and shuts only a screen
        // whose serial is not newer, so a late close for an older battle cannot hide a newer one.
        if (p.role() == 0) {
            latest = p.serial(); closed = Math.max(closed, p.serial());
            if (c.gui.screen() instanceof SoulBattleScreen s && s.state.serial() <= p.serial()) c.gui.setScreen(null);
            return;
        }
        // Rejects payloads outside the ranges the renderer indexes or scales by: soul 0..5 indexes
        // COLORS and NAMES, duration must be 40..240 ticks, age must be below duration, and the
        // position must lie inside the unit square. Adding the four floats catches any NaN or
        // infinity in one test.
        if (c.level == null || p.role() < 1 || p.role() > 36 || p.soul() < 0 || p.soul() > 5
                || p.duration() < 40 || p.duration() > 240 || p.age() < 0 || p.age() >= p.duration()
                || !Float.isFinite(p.x() + p.y() + p.focusX() + p.focusY())
                || p.x() < 0F || p.x() > 1F || p.y() < 0F || p.y() > 1F || p.serial() <= closed) return;
        latest = p.serial();
        // A payload with the same serial refreshes the open screen in place, keeping the eased
        // heart position and held buttons; any other serial replaces whatever screen is open with
        // a new one.
        if (c.gui.screen() instanceof SoulBattleScreen s && s.state.serial() == p.serial()) {
            s.state = p; s.received = c.level.getGameTime();
        } else c.gui.setScreen(new SoulBattleScreen(p));
    }

    /**
     * Resets both serials to zero so the next battle's serials are accepted from scratch, and
     * closes any open battle screen.
     */
    public static void clear() {
        closed = 0L;
        latest = 0L;
        Minecraft c = Minecraft.getInstance();
        if (c != null && c.gui.screen() instanceof SoulBattleScreen) c.gui.setScreen(null);
    }

    /**
     * Maps movement keys to bits: left 1, right 2, up 4, down 8 and space 16. WASD and the arrows
     * share a bit, so releasing either one clears it even while the other is held.
     */
    private static int bit(int k) {
        return switch (k) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 1;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 2;
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 8;
            case GLFW.GLFW_KEY_SPACE -> 16;
            default -> 0;
        };
    }

    /**
     * lastSent is updated even when the channel cannot send; the every-other-tick resend in tick
     * still repeats the mask.
     */
    private void send(int b) {
        if (ClientPlayNetworking.canSend(SoulInputPayload.TYPE))
            ClientPlayNetworking.send(new SoulInputPayload(b));
        lastSent = b;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape sends code 32, above the key bits 1..16, as a request to flee; the screen stays
        // open until the server answers or the timeout fires.
        if (input.key() == GLFW.GLFW_KEY_ESCAPE) { send(32); return true; }
        int b = bit(input.key());
        // Each press sends the full held mask rather than just the new key: holding A, then W,
        // sends 1 and then 5.
        if (b != 0) { buttons |= b; send(buttons); return true; }
        return super.keyPressed(input);
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        int b = bit(input.key());
        if (b != 0) { buttons &= ~b; send(buttons); return true; }
        return super.keyReleased(input);
    }

    @Override
    public void tick() {
        ticks++;
        if (minecraft == null || minecraft.level != world || minecraft.player == null || !minecraft.player.isAlive()) {
            if (minecraft != null) minecraft.gui.setScreen(null);
            return;
        }
        // Sends the mask on every even tick as a heartbeat, and at once on any tick where it
        // differs from the last value sent.
        if (ticks % 2 == 0 || buttons != lastSent) send(buttons);
        // If no update arrives for more than 40 game ticks, the client flees on its own and closes
        // the screen.
        if (minecraft.level.getGameTime() - received > 40) { send(32); minecraft.gui.setScreen(null); }
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Escape is handled in keyPressed instead, and onClose only sends the flee code, so the screen
     * is closed through receive, tick or clear.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void onClose() { send(32); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft == null || minecraft.level == null) return;
        // The square arena side is the smaller of width minus 40 and height minus 90, kept within
        // 80..220; for a 400 by 300 screen that is min(360, 210) = 210.
        int side = Math.max(80, Math.min(220, Math.min(width - 40, height - 90)));
        int x = (width - side) / 2, top = (height - side) / 2 - 4;
        // Forces full alpha onto the soul's RGB colour.
        int color = 0xFF000000 | SoulBattleMath.COLORS[state.soul()];
        g.fill(x - 17, top - 32, x + side + 17, top + side + 47, 0xE6000000);
        g.outline(x - 2, top - 2, side + 4, side + 4, 0xFFFFFFFF);
        g.fill(x, top, x + side, top + side, 0xFF07070E);
        g.centeredText(font, AdventureCatalog.name(state.role()) + " — " + SoulBattleMath.NAMES[state.soul()], width / 2, top - 24, color);
        if (state.soul() == 3) for (int i = 0; i < 3; i++) {
            int y = top + Math.round((0.25F + i * 0.25F) * side);
            g.fill(x, y, x + side, y + 1, 0xFF6B397F);
        }
        // Advances the payload age by the ticks since it arrived, capped at 4, so bullets keep
        // moving between updates without running far ahead of the server.
        int age = state.age() + (int) Math.min(4L, minecraft.level.getGameTime() - received);
        for (SoulBattleMath.Bullet b : SoulBattleMath.bullets(state.soul(), age, state.seed(), state.focusX(), state.focusY())) {
            int bx = x + Math.round(b.x() * side), by = top + Math.round(b.y() * side);
            int r = Math.max(2, Math.round(b.radius() * side));
            int c = b.kind() == 1 ? 0xFFFFA13C : 0xFFF4F2E8;
            // Bullets outside the unit arena are skipped entirely rather than clipped at the
            // border.
            if (b.x() < 0F || b.x() > 1F || b.y() < 0F || b.y() > 1F) continue;
            g.fill(bx - r, by - r, bx + r + 1, by + r + 1, c);
            if (state.soul() == 0) g.fill(bx - 1, by - r - 3, bx + 2, by + r + 3, 0xFF70E8EE);
            if (state.soul() == 2) g.fill(bx - r, by + r - 1, bx + r + 3, by + r + 2, 0xFF648BFF);
            if (state.soul() == 4) {
                g.fill(bx - 1, by - r - 2, bx + 2, by + r + 2, 0xFF73DB91);
                g.fill(bx - r - 2, by - 1, bx + r + 2, by + 2, 0xFF73DB91);
            }
        }
        // For soul 0, the focus crosshair shows during the first 10 ticks of each 40-tick cycle.
        if (state.soul() == 0 && age % 40 < 10) {
            int tx = x + Math.round(state.focusX() * side), ty = top + Math.round(state.focusY() * side);
            g.fill(tx - 1, top, tx + 1, top + side, 0x556EE9EF);
            g.fill(x, ty - 1, x + side, ty + 1, 0x556EE9EF);
        }
        if (state.soul() == 5) {
            int tx = x + Math.round(SoulBattleMath.targetX(age) * side);
            g.outline(tx - 6, top + 5, 12, 10, 0xFFFFE86E);
            g.centeredText(font, state.shots() + "/6", tx, top + 18, 0xFFFFE86E);
            // A shot line from the target row down to the heart is drawn for 5 ticks after
            // fireAge.
            if (age - state.fireAge() < 5) {
                int sx = x + Math.round(state.x() * side);
                g.fill(sx - 1, top + 16, sx + 2, top + Math.round(state.y() * side), 0xFFFFE86E);
            }
        }
        // Moves 40% of the remaining distance each frame, so the easing speed depends on frame
        // rate.
        shownX += (state.x() - shownX) * 0.4F;
        shownY += (state.y() - shownY) * 0.4F;
        int hx = x + Math.round(shownX * side), hy = top + Math.round(shownY * side);
        // While invulnerable, the heart blinks: it is visible 2 ticks out of every 4.
        if (state.invulnerable() == 0 || age % 4 < 2) heart(g, hx, hy, color);
        // Shield index 0..3 places a bar above, right of, below or left of the heart; any other
        // value draws no bar.
        if (state.soul() == 4) switch (state.shield()) {
            case 0 -> g.fill(hx - 7, hy - 10, hx + 8, hy - 7, color);
            case 1 -> g.fill(hx + 8, hy - 7, hx + 11, hy + 8, color);
            case 2 -> g.fill(hx - 7, hy + 8, hx + 8, hy + 11, color);
            case 3 -> g.fill(hx - 10, hy - 7, hx - 7, hy + 8, color);
            default -> {}
        }
        String help = switch (state.soul()) {
            case 0 -> "WASD / arrows — escape the recorded knife paths";
            case 1 -> "Keep moving when orange gloves reach you";
            case 2 -> "Left / right to move — up to jump";
            case 3 -> "Left / right — up / down changes silk lanes";
            case 4 -> "WASD / arrows — face your shield toward arrows";
            default -> "Move and hold SPACE to shoot the moving target";
        };
        g.centeredText(font, help, width / 2, top + side + 8, 0xFFF1EFE7);
        // Remaining seconds use ceiling division: duration 100 at age 1 gives (100 - 1 + 19) / 20
        // = 5, and at age 81 gives 1. max keeps the result from going negative.
        g.centeredText(font, "ESC: flee to SAVE  |  " + Math.max(0, (state.duration() - age + 19) / 20) + "s", width / 2, top + side + 20, 0xFFB7B1C5);
        if (minecraft.player != null) {
            // Max health is floored at 1 and current health is clamped to it, so the bar width ww
            // * live / max stays within 0..68.
            float max = Math.max(1F, minecraft.player.getMaxHealth());
            float live = Math.clamp(minecraft.player.getHealth(), 0F, max);
            int y = top + side + 34, left = width / 2 + 4, ww = 68;
            g.text(font, "HP " + (int) Math.ceil(live) + " / " + (int) Math.ceil(max), width / 2 - 75, y, 0xFFF1EFE7);
            g.fill(left, y + 1, left + ww, y + 7, 0xFFB52D45);
            g.fill(left, y + 1, left + Math.round(ww * live / max), y + 7, 0xFFFFDD45);
        }
    }

    /**
     * Draws a 7 by 6 pixel-art heart with 2-pixel cells, offset by three cells so that (x, y) lies
     * near its centre.
     */
    private static void heart(GuiGraphicsExtractor g, int x, int y, int color) {
        String[] rows = {" XX XX ", "XXXXXXX", "XXXXXXX", " XXXXX ", "  XXX  ", "   X   "};
        for (int yy = 0; yy < rows.length; yy++)
            for (int xx = 0; xx < 7; xx++)
                if (rows[yy].charAt(xx) == 'X') g.fill(x + (xx - 3) * 2, y + (yy - 3) * 2, x + (xx - 3) * 2 + 2, y + (yy - 3) * 2 + 2, color);
    }
}
