/*
 * Shows a soul battle driven by server ArenaBattlePayload packets and reports the player's keys
 * back as ArenaInputPayload packets. receive validates each payload and either opens a screen,
 * updates the open one, or closes it for role 0; the static latest and closed serials are shared
 * by all instances so stale or already closed battles are dropped. While open, key events and
 * every second tick send the held-button bitmask with a rising sequence number, and tick closes
 * the screen when the level changes, the player dies, or no payload arrives for more than 40 game
 * ticks. Rendering predicts up to 3 ticks past the last payload.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureCatalog;
import com.quavano.undertalepowers.ArenaCatalog;
import com.quavano.undertalepowers.ArenaChoreography;
import com.quavano.undertalepowers.ArenaPatterns;
import com.quavano.undertalepowers.ArenaTargets;
import com.quavano.undertalepowers.SoulBattleMath;
import com.quavano.undertalepowers.YellowCatalog;
import com.quavano.undertalepowers.YellowPatterns;
import com.quavano.undertalepowers.network.ArenaBattlePayload;
import com.quavano.undertalepowers.network.ArenaInputPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Fullscreen soul battle view driven by server payloads. */
public final class ArenaBattleScreen extends Screen {
    /** Newest accepted serial and highest closed serial; older payloads are ignored. */
    private static long latest;
    /**
     * A valid payload whose serial is at or below this is refused, so a late packet cannot reopen
     * a battle that was closed.
     */
    private static long closed;

    /**
     * Last accepted payload; for the same serial it is replaced in place by any payload whose age
     * is not older.
     */
    private ArenaBattlePayload state;
    /**
     * Level the screen was opened in; tick compares it by identity to close the screen after a
     * level change.
     */
    private final Object world;
    /**
     * Bitmask of keys currently held, set on press and cleared on release using the values from
     * bit.
     */
    private int buttons;
    /**
     * Grows by one with every input packet actually sent.
     */
    private int sequence;
    private int ticks;
    /**
     * Game time at which state was last set; it drives both the prediction offset and the 40-tick
     * timeout.
     */
    private long received;

    private ArenaBattleScreen(ArenaBattlePayload state) {
        super(Component.literal("SOUL BATTLE"));
        this.state = state;
        world = Minecraft.getInstance().level;
        received = Minecraft.getInstance().level.getGameTime();
    }

    public static void receive(ArenaBattlePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Non-positive serials are never used, and a serial below the newest accepted one is
        // ignored; an equal serial passes so the running battle can be updated.
        if (payload.serial() <= 0L || payload.serial() < latest) {
            return;
        }
        // Role 0 closes: both serials advance, and the open screen is closed only if it shows this
        // serial or an older one.
        if (payload.role() == 0) {
            latest = payload.serial();
            closed = Math.max(closed, payload.serial());
            if (mc.gui.screen() instanceof ArenaBattleScreen current
                    && current.state.serial() <= payload.serial()) {
                mc.gui.setScreen(null);
            }
            return;
        }
        SoulBattleMath.Heart heart = payload.heart();
        // All floats are summed into one finiteness test, so a NaN or infinity in any field makes
        // the sum non-finite and rejects the payload; integer fields must fall in fixed ranges,
        // e.g. duration 50 to 240 ticks and age in [0, duration).
        if (mc.level == null
                || payload.role() < 2
                || payload.role() > 71
                || !ArenaCatalog.valid(payload.role(), payload.ability())
                || payload.phase() < 0 || payload.phase() > 5
                || payload.soul() < 0 || payload.soul() > 7
                || payload.duration() < 50 || payload.duration() > 240
                || payload.age() < 0 || payload.age() >= payload.duration()
                || heart == null
                || !Float.isFinite(heart.x() + heart.y() + heart.vx() + heart.vy()
                    + heart.otherX() + heart.otherY() + heart.otherVx() + heart.otherVy()
                    + payload.hp() + payload.maxHp() + payload.focusX() + payload.focusY()
                    + payload.otherFocusX() + payload.otherFocusY())
                || heart.x() < 0.0F || heart.x() > 1.0F
                || heart.y() < 0.0F || heart.y() > 1.0F
                || payload.maxHp() <= 0.0F
                || payload.hp() < 0.0F || payload.hp() > payload.maxHp() + 1.0F
                || heart.invulnerable() < 0 || heart.invulnerable() > 30
                || heart.shield() < 0 || heart.shield() > 3) {
            return;
        }
        // Checked only after validation, so an invalid payload never touches latest either.
        if (payload.serial() <= closed) {
            return;
        }
        latest = payload.serial();
        if (mc.gui.screen() instanceof ArenaBattleScreen current
                && current.state.serial() == payload.serial()) {
            // For the same serial an older age is dropped so out-of-order packets cannot rewind
            // the view; a newer or equal one replaces state and restarts the prediction and
            // timeout clock.
            if (payload.age() < current.state.age()) {
                return;
            }
            current.state = payload;
            current.received = mc.level.getGameTime();
        } else {
            // Any other screen, including a battle with a different serial, is replaced by a fresh
            // instance with no held buttons and sequence 0.
            mc.gui.setScreen(new ArenaBattleScreen(payload));
        }
    }

    /**
     * Resets both serials to zero so the next battle with any positive serial is accepted again.
     */
    public static void clear() {
        closed = 0L;
        latest = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gui.screen() instanceof ArenaBattleScreen) {
            mc.gui.setScreen(null);
        }
    }

    public long serial() {
        return state.serial();
    }

    public int role() {
        return state.role();
    }

    public int age() {
        return state.age();
    }

    public boolean defender() {
        return state.defender();
    }

    // Keys are GLFW key codes: A, D, S, W, space, both shifts and the arrow keys.
    private int bit(int key) {
        // Soul 7 gives the arrow keys their own bits 64, 128, 256 and 512 so they steer the second
        // heart apart from WASD; any other key falls through to the shared map.
        if (state.soul() == 7) {
            int value = switch (key) {
                case GLFW.GLFW_KEY_RIGHT -> 128;
                case GLFW.GLFW_KEY_LEFT -> 64;
                case GLFW.GLFW_KEY_DOWN -> 512;
                case GLFW.GLFW_KEY_UP -> 256;
                default -> 0;
            };
            if (value != 0) return value;
        }
        // WASD and the arrows share bits 1 left, 2 right, 4 up and 8 down; space and both shifts
        // set 16.
        return switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 1;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 2;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 8;
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> 16;
            default -> 0;
        };
    }

    private void send(int value) {
        // Nothing is sent and sequence does not advance when the server cannot receive the input
        // channel.
        if (ClientPlayNetworking.canSend(ArenaInputPayload.TYPE)) {
            ClientPlayNetworking.send(new ArenaInputPayload(state.serial(), sequence++, value));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape requests fleeing the battle.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // The flee flag 32 is sent alone, without the held buttons; because shouldCloseOnEsc
            // is false and onClose also only sends 32, the screen stays open until the server
            // closes it or the timeout fires.
            send(32);
            return true;
        }
        int flag = bit(event.key());
        if (flag != 0) {
            buttons |= flag;
            // Only the defender sends input, but buttons is tracked for everyone because the local
            // heart prediction reads it.
            if (state.defender()) {
                send(buttons);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int flag = bit(event.key());
        if (flag != 0) {
            buttons &= ~flag;
            if (state.defender()) {
                send(buttons);
            }
            return true;
        }
        return super.keyReleased(event);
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
        send(32);
    }

    @Override
    public void tick() {
        ticks++;
        // A level change or dead or missing player closes the screen without sending a flee
        // request.
        if (minecraft == null || minecraft.level != world || minecraft.player == null
                || !minecraft.player.isAlive()) {
            if (minecraft != null) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        // Held buttons are resent every second tick even with no key event.
        if (ticks % 2 == 0 && state.defender()) {
            send(buttons);
        }
        // Example: last payload at game time 1000 means the flee request and close happen at 1041
        // unless another payload arrives.
        if (minecraft.level.getGameTime() - received > 40L) {
            send(32);
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        g.fill(0, 0, width, height, 0xA5000000);
        g.nextStratum();
        // The arena side is the smaller of width minus 64 and height minus 118, clamped to
        // 45..260; e.g. an 854x480 screen gives min(790, 362) = 362, clamped to 260. y leaves 52
        // pixels below and at least 62 above for the header lines.
        int size = Math.max(45, Math.min(260, Math.min(width - 64, height - 118)));
        int x = (width - size) / 2;
        int y = Math.max(62, (height - size - 52) / 2);
        g.fill(x, y, x + size, y + size, 0xFF000000);
        g.nextStratum();
        // Ticks since the last payload, capped at 3; age adds them but never passes duration minus
        // 1.
        int elapsed = Math.clamp(minecraft.level.getGameTime() - received, 0, 3);
        int age = Math.min(state.duration() - 1, state.age() + elapsed);
        int soulColor = state.soul() == 6 ? 0xFFFF233D
                : state.soul() == 7 ? 0xFF51E8F2
                : 0xFF000000 | SoulBattleMath.COLORS[state.soul()];
        g.centeredText(font, fit(AdventureCatalog.name(state.role()) + " * "
                + ArenaCatalog.title(state.role(), state.ability()), width - 20), width / 2, 6, 0xFFFFFFFF);
        g.centeredText(font, fit(state.defender() ? state.target() + " \u2014 DODGE!"
                : state.target() + " \u2014 MOB AUTO DODGE", width - 20), width / 2, 20, soulColor);
        g.centeredText(font, state.soul() == 7
                ? "CYAN: left SOUL   PINK: right SOUL" : "BLUE: stay still   ORANGE: keep moving",
                width / 2, 34, 0xFFB8B8B8);
        SoulBattleMath.Heart heart = state.heart();
        // The defender's heart is advanced locally one step per elapsed tick with the current
        // buttons, using the same choreography step; watchers see the heart exactly as sent.
        if (state.defender()) {
            for (int i = 0; i < elapsed; i++) {
                heart = ArenaChoreography.step(state.role(), state.ability(), state.phase(),
                        state.soul(), state.age() + i, heart, buttons);
            }
        }
        // Roles YellowCatalog accepts use YellowPatterns with the cleared set; all others use
        // ArenaPatterns with both focus points.
        List<ArenaPatterns.Hazard> hazards = YellowCatalog.valid(state.role())
                ? YellowPatterns.hazards(state.role(), state.ability(), state.phase(), age, state.seed(),
                    state.focusX(), state.focusY(), state.cleared())
                : ArenaPatterns.hazards(state.role(), state.ability(), state.phase(), age, state.seed(),
                    state.focusX(), state.focusY(), state.otherFocusX(), state.otherFocusY());
        // Sprite 20 hazards get a first pass clipped only to 8 pixels below the box, so they can
        // show above it; every other hazard is drawn in the second pass clipped to the box.
        g.enableScissor(0, 0, width, y + size + 8);
        for (ArenaPatterns.Hazard hazard : hazards) {
            if (hazard.sprite() == 20 && !ArenaTargets.cleared(state.cleared(), hazard)) {
                ArenaSprites.draw(g, font, hazard, x, y, size, age, state.role(), state.ability(), state.phase());
            }
        }
        g.disableScissor();
        g.enableScissor(x, y, x + size, y + size);
        try {
            if (state.soul() == 3) {
                // Soul 3 draws three horizontal lines at a quarter, half and three quarters of the
                // box height.
                for (int i = 0; i < 3; i++) {
                    int line = y + Math.round(size * (0.25F + i * 0.25F));
                    g.fill(x, line, x + size, line + 1, 0xFF9E43BF);
                }
            }
            for (ArenaPatterns.Hazard hazard : hazards) {
                // A hazard is hidden once the cleared set covers it or a shot from this heart has
                // cleared it.
                if (hazard.sprite() != 20 && !ArenaTargets.cleared(state.cleared(), hazard)
                        && !ArenaPatterns.shotCleared(state.soul(), heart, hazard)) {
                    ArenaSprites.draw(g, font, hazard, x, y, size, age, state.role(), state.ability(), state.phase());
                }
            }
            int hx = x + Math.round(heart.x() * size);
            int hy = y + Math.round(heart.y() * size);
            // Bit 0x10 is the space/shift action bit; when it was last pressed and the shot is
            // under 2 ticks old, a beam is drawn from the top of the box down to the heart.
            if (state.soul() == 5 && (heart.lastFlags() & 0x10) != 0
                    && age - heart.fireAge() < 2) {
                g.fill(hx - 1, y, hx + 2, hy, 0xFFFFFF62);
            }
            // While invulnerable the heart blinks, shown only when age modulo 4 is 0 or 1.
            if (heart.invulnerable() == 0 || age % 4 < 2) {
                RetroUi.heart(g, hx - 3, hy - 3, soulColor);
            }
            if (state.soul() == 7) {
                // Soul 7 splits the box with a centre line and draws the second heart from the
                // other coordinates.
                g.fill(x + size / 2, y, x + size / 2 + 1, y + size, 0xFF444444);
                if (heart.invulnerable() == 0 || age % 4 < 2) {
                    RetroUi.heart(g, x + Math.round(heart.otherX() * size) - 3,
                            y + Math.round(heart.otherY() * size) - 3, 0xFFFF5EC9);
                }
            }
            if (state.soul() == 4) {
                // Shield values 0 to 3 place a 3-pixel bar on the top, right, bottom or left of
                // the heart.
                switch (heart.shield()) {
                    case 0 -> g.fill(hx - 8, hy - 11, hx + 9, hy - 8, soulColor);
                    case 1 -> g.fill(hx + 8, hy - 8, hx + 11, hy + 9, soulColor);
                    case 2 -> g.fill(hx - 8, hy + 8, hx + 9, hy + 11, soulColor);
                    case 3 -> g.fill(hx - 11, hy - 8, hx - 8, hy + 9, soulColor);
                    default -> {
                    }
                }
            }
        } finally {
            g.disableScissor();
        }
        g.nextStratum();
        g.outline(x - 3, y - 3, size + 6, size + 6, 0xFFFFFFFF);
        g.outline(x - 2, y - 2, size + 4, size + 4, 0xFFFFFFFF);
        int row = y + size + 11;
        int left = width / 2 - 34;
        // The bar is 65 pixels wide; e.g. hp 12 of 20 gives ratio 0.6 and a 39-pixel yellow fill
        // over the red back.
        float ratio = Math.clamp(state.hp() / state.maxHp(), 0.0F, 1.0F);
        g.text(font, "HP", left - 20, row, 0xFFFFFFFF);
        g.fill(left, row + 1, left + 65, row + 8, 0xFFB52D45);
        g.fill(left, row + 1, left + Math.round(65.0F * ratio), row + 8, 0xFFFFDF32);
        g.text(font, (int) Math.ceil(state.hp()) + " / " + (int) Math.ceil(state.maxHp()),
                left + 73, row, 0xFFFFFFFF);
        // Help text depends on defender status and soul; role 47 ability 2 reads the current
        // gravity direction at the predicted age.
        String help = !state.defender() ? "Watching mob dodge | ESC: cancel"
                : state.soul() == 7 ? "WASD: cyan   ARROWS: pink   ESC: flee"
                : state.soul() == 4 ? "ARROWS / WASD: turn shield | ESC: flee"
                : state.soul() == 2
                    ? (state.role() == 47
                        && state.ability() == 2)
                        ? (ArenaChoreography.gravityUp(state.phase(), age)
                            ? "GRAVITY UP: DOWN to jump" : "GRAVITY DOWN: UP to jump")
                    : (state.role() == 51
                        && state.ability() == 0)
                        ? "LEFT / RIGHT: move   UP: jump   DOWN: drop"
                    : "LEFT / RIGHT: move   UP: jump | ESC: flee"
                : state.soul() == 3 ? "LEFT / RIGHT: move   UP / DOWN: silk lane"
                : state.soul() == 5
                    ? "WASD: move   SPACE: shoot   ESC: flee"
                : state.soul() == 6
                    ? "WASD / ARROWS: dodge   SHIFT: precise"
                : "WASD / ARROWS: dodge   ESC: flee";
        g.centeredText(font, fit(help, width - 12), width / 2, row + 19, 0xFFC8C8C8);
        // Remaining seconds are rounded up: 41 ticks left gives (41 + 19) / 20 = 3.
        g.text(font, Math.max(0, (state.duration() - age + 19) / 20) + "s", x + size - 16, y - 14, 0xFFFFFFFF);
        // The first 18 ticks of a battle show a GET READY banner.
        if (age < 18) {
            g.centeredText(font, "GET READY", width / 2, y + Math.round(size * 0.35F), 0xFFB8B8B8);
        }
        if (state.immune()) {
            g.centeredText(font, "000 \u2014 PERMANENT JARONA IMMUNITY", width / 2, 47, 0xFF72E9FF);
        }
    }

    /**
     * Cuts two characters at a time until the text fits or is 2 characters or fewer, with no
     * ellipsis.
     */
    private String fit(String text, int width) {
        while (font.width(text) > width && text.length() > 2) {
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }
}
