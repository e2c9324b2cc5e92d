/*
 * Runs the client side of a party battle that the server drives through numbered stages. receive()
 * is the entry point for every payload. It uses the static serial counters to drop stale payloads,
 * then closes the screen, hands it to YellowCounter, updates the open screen in place, or opens a
 * new one. Stage 1 collects one action choice per turn, stage 2 streams a held-key bitmask through
 * send() as the hearts dodge hazards built locally from the payload, and stage 3 shows a closing
 * message. tick() closes the screen when the level changes, the player dies, or payloads stop
 * arriving.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.ArenaPatterns;
import com.quavano.undertalepowers.BattleDesign;
import com.quavano.undertalepowers.SoulboundPatterns;
import com.quavano.undertalepowers.SoulboundRules;
import com.quavano.undertalepowers.YellowCatalog;
import com.quavano.undertalepowers.network.SoulboundBattlePayload;
import com.quavano.undertalepowers.network.SoulboundInputPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public final class SoulboundPartyScreen extends Screen {
    /**
     * Highest serial accepted so far; anything lower is ignored, but an equal serial still passes
     * so one battle can keep updating.
     */
    private static long latest;
    /**
     * Serials at or below this were ended by a stage 0 payload, so later stage 1 to 3 payloads for
     * them are refused.
     */
    private static long closed;
    /**
     * Serial that inputSequence counts for; send() restarts the sequence at 0 whenever the battle
     * serial changes.
     */
    private static long inputSerial;
    private static int inputSequence;
    private SoulboundBattlePayload state;
    private BattleDesign design;
    /**
     * Level captured when the screen opens; tick() closes the screen once the client's level is a
     * different object.
     */
    private final Object world;
    /**
     * Bitmask of held keys built from bit() values, sent with every input; update() zeroes it when
     * the stage or turn changes so keys held earlier don't carry over.
     */
    private int buttons;
    private int ticks;
    /**
     * Game time of the last accepted payload, used by tick() for its 80-tick timeout.
     */
    private long received;
    private final List<Button> actions = new ArrayList<>();

    private SoulboundPartyScreen(SoulboundBattlePayload payload) {
        super(Component.literal("PARTY BATTLE"));
        this.world = Minecraft.getInstance().level;
        update(payload);
    }

    /**
     * Payloads with a non-positive serial or a serial below latest are dropped before any stage is
     * looked at.
     */
    public static void receive(SoulboundBattlePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || payload.serial() <= 0 || payload.serial() < latest) return;
        // Stage 0 ends the battle: closed rises to this serial so stages 1 to 3 of it are refused
        // later, and the open screen closes only if its serial is not newer.
        if (payload.stage() == 0) {
            latest = payload.serial();
            closed = Math.max(closed, payload.serial());
            if (minecraft.gui.screen() instanceof SoulboundPartyScreen old && old.state.serial() <= payload.serial()) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        // Stage 4 skips the closed check and the field validation, goes to YellowCounter and shuts
        // any party screen.
        if (payload.stage() == 4) {
            YellowCounter.receive(payload);
            latest = payload.serial();
            if (minecraft.gui.screen() instanceof SoulboundPartyScreen) minecraft.gui.setScreen(null);
            return;
        }
        // Runs for every stage 1 to 3 payload, including ones the validation below then rejects.
        YellowCounter.clear();
        // Rejects out-of-range payloads: 1 to 4 members, a local index inside the party, mode 0 to
        // 6, duration 120 to 600, age 0 to 650, finite numbers, and positive max HP, which the HP
        // bar ratios divide by.
        if (payload.serial() <= closed || payload.stage() < 1 || payload.stage() > 3 || payload.party().isEmpty()
                || payload.party().size() > 4 || payload.local() < 0 || payload.local() >= payload.party().size()
                || payload.mode() < 0 || payload.mode() > 6
                || payload.duration() < 120 || payload.duration() > 600 || payload.age() < 0 || payload.age() > 650
                || !SoulboundRules.finite(payload.hp(), payload.maxHp()) || payload.maxHp() <= 0
                || payload.party().stream().anyMatch(p -> !SoulboundRules.finite(p.heart().x(), p.heart().y(), p.hp(),
                p.maxHp(), p.fx(), p.fy()) || p.maxHp() <= 0)) {
            return;
        }
        latest = payload.serial();
        // Same serial updates the open screen unless its turn is older, e.g. screen at serial 7
        // turn 2 ignores serial 7 turn 1; a different serial replaces the screen.
        if (minecraft.gui.screen() instanceof SoulboundPartyScreen old && old.state.serial() == payload.serial()) {
            if (payload.turn() < old.state.turn()) return;
            old.update(payload);
        } else minecraft.gui.setScreen(new SoulboundPartyScreen(payload));
    }

    private void update(SoulboundBattlePayload payload) {
        // Worked out before state is overwritten; on the first call from the constructor state is
        // null, so buttons are left as they are.
        boolean resetButtons = state != null
                && (payload.stage() != state.stage()
                || payload.turn() != state.turn());
        state = payload;
        received = Minecraft.getInstance().level.getGameTime();
        // An empty design string keeps the previous design, which stays null until one parses.
        if (!payload.design().isEmpty()) {
            try {
                design = BattleDesign.parse(payload.design());
            } catch (RuntimeException ignored) {
                // A malformed design keeps the previous one.
            }
        }
        if (resetButtons) buttons = 0;
        // Updates button labels and enabled state; before init() the list is empty and nothing
        // changes.
        refresh();
    }

    /**
     * Zeroing latest and closed lets serials count from 1 again, since stale checks compare
     * against these statics.
     */
    public static void clear() {
        inputSerial = 0;
        closed = 0;
        latest = 0;
        inputSequence = 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.gui.screen() instanceof SoulboundPartyScreen)
            minecraft.gui.setScreen(null);
    }

    public long serial() { return state.serial(); }
    public int stage() { return state.stage(); }
    public int age() { return state.age(); }
    public int members() { return state.party().size(); }
    public int tp() { return state.tp(); }

    /**
     * Each input carries the battle serial, a per-serial sequence number, the current key mask and
     * an action: 0 to 7 for choices, 8 to leave, 9 for TAB, -1 for a movement update.
     */
    private void send(int action) {
        if (inputSerial != state.serial()) {
            inputSerial = state.serial();
            inputSequence = 0;
        }
        // When the channel cannot send, nothing is sent and the sequence number is not used up.
        if (ClientPlayNetworking.canSend(SoulboundInputPayload.TYPE))
            ClientPlayNetworking.send(new SoulboundInputPayload(state.serial(),
                    inputSequence++, buttons, action));
    }

    /**
     * True only for a theme whose value minus 3 is valid in YellowCatalog and whose hint starts
     * with one of the two stance captions.
     */
    private boolean phaseAnimation() {
        return state != null
                && YellowCatalog.valid(state.theme() - 3)
                && (state.hint().startsWith("ZENITH AWAKENING")
                || state.hint().startsWith("The encounter changes stance."));
    }

    @Override public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
                                            float a) {
        // During the stance animation the normal background is skipped and only the deferred
        // subtitles are drawn.
        if (phaseAnimation()) minecraft.gui.hud.extractDeferredSubtitles();
        else super.extractBackground(guiGraphics, mouseX, mouseY, a);
    }

    private String label(int action) {
        // Actions 1 to 3 read acts[0] to acts[2], so the array must hold at least three entries;
        // e.g. action 2 shows "3 " plus acts[1].
        String[] acts = SoulboundRules.acts(state.theme());
        return switch (action) {
            case 0 -> "1 FIGHT";
            case 1, 2, 3 -> (action + 1) + " " + acts[action - 1];
            case 4 -> "5 DEFEND";
            // The spell cost shown is 14 TP when the local member's role is 56, else 20 TP.
            case 5 -> "6 SPELL ("
                    + (state.party().get(state.local()).role() == 56 ? 14 : 20) + "TP)";
            case 6 -> "7 ITEM";
            // Covers action 7 and any other value.
            default -> "8 MERCY";
        };
    }

    @Override protected void init() {
        actions.clear();
        // Four columns with an 8 px margin each side and 4 px gaps: 8 + 4·bw + 12 = width - 8;
        // e.g. width 428 gives bw 100 and columns at 8, 112, 216, 320.
        int bw = (width - 28) / 4;
        int y = height - 54;
        for (int i = 0; i < 8; i++) {
            int action = i;
            Button button = Button.builder(Component.literal(label(i)), b -> send(action))
                    .bounds(8 + (i % 4) * (bw + 4), y + (i / 4) * 21, bw, 18).build();
            actions.add(button);
            addRenderableWidget(button);
        }
        refresh();
    }

    private void refresh() {
        if (state == null) return;
        SoulboundBattlePayload.Member mine = state.party().get(state.local());
        for (int i = 0; i < actions.size(); i++) {
            // Choices are open only in stage 1, outside the stance animation, while the local
            // member is not down and has not chosen yet.
            actions.get(i).active = state.stage() == 1 && !phaseAnimation()
                    && !mine.down() && mine.choice() < 0;
            actions.get(i).setMessage(Component.literal(label(i)));
        }
    }

    // GLFW key codes: A/LEFT, D/RIGHT, S/DOWN, W/UP, SPACE, SHIFT.
    private int bit(int key) {
        // Bits are 1 left, 2 right, 4 up, 8 down, 16 shift, 32 space; any other key gives 0, which
        // callers take as not a movement key.
        return switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 1;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 2;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 8;
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_SPACE -> 32;
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> 16;
            default -> 0;
        };
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // TAB, ESCAPE, and the number keys 1 to 8.
        if (event.key() == GLFW.GLFW_KEY_TAB
                && YellowCatalog.valid(state.theme() - 3)) {
            send(9);
            return true;
        }
        // Escape asks to leave in any stage; the screen stays open until a stage 0 payload or the
        // timeout in tick().
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            send(8);
            return true;
        }
        // Number keys are swallowed while the stance animation plays.
        if (state.stage() == 1 && phaseAnimation()
                && event.key() >= GLFW.GLFW_KEY_1
                && event.key() <= GLFW.GLFW_KEY_8) {
            return true;
        }
        if (state.stage() == 1
                && event.key() >= GLFW.GLFW_KEY_1
                && event.key() <= GLFW.GLFW_KEY_8) {
            // The 1-8 keys mirror the eight action buttons; a choice already
            // made is not overwritten.
            if (state.party().get(state.local()).choice() < 0)
                send(event.key() - GLFW.GLFW_KEY_1);
            // Number keys are consumed in stage 1 even when the choice is already made.
            return true;
        }
        int bit = bit(event.key());
        // Movement keys only count in stage 2; each press sets its bit and sends the new mask at
        // once.
        if (bit != 0 && state.stage() == 2) {
            buttons |= bit;
            send(-1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override public boolean keyReleased(KeyEvent event) {
        int bit = bit(event.key());
        if (bit != 0) {
            // The bit is cleared in every stage so a key released outside stage 2 cannot stay set,
            // but only stage 2 sends the change.
            buttons &= ~bit;
            if (state.stage() == 2) send(-1);
            return true;
        }
        return super.keyReleased(event);
    }

    @Override public boolean isInGameUi() { return true; }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
    /**
     * Leaving is only requested here; the screen is closed by receive() or tick().
     */
    @Override public void onClose() { send(8); }

    public void tick() {
        if (minecraft == null || minecraft.level != world || minecraft.player == null
                || !minecraft.player.isAlive()) {
            if (minecraft != null) minecraft.gui.setScreen(null);
            return;
        }
        ticks++;
        // Every second tick in stage 2 the mask is sent again even with no key change.
        if (ticks % 2 == 0 && state.stage() == 2) send(-1);
        // E.g. last payload at game time 1000: at 1081 a leave request is sent and the screen
        // closes.
        if (minecraft.level.getGameTime() - received > 80) {
            send(8);
            minecraft.gui.setScreen(null);
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        if (minecraft == null || minecraft.level == null) return;
        if (phaseAnimation()) {
            // While the stance animation runs, only the scene and its caption are shown.
            g.fill(0, 0, width, height, 0x30000010);
            g.nextStratum();
            g.centeredText(font, state.boss(), width / 2, 10, 0xFFFFFFFF);
            g.fill(0, height - 42, width, height, 0xD0000010);
            g.centeredText(font, font.plainSubstrByWidth(state.hint(), width - 20), width / 2,
                    height - 30, 0xFFFFDB67);
            g.centeredText(font, "Read the new stance • the next pattern starts after the animation",
                    width / 2, height - 15, 0xFFE0D7EF);
            return;
        }
        g.fill(0, 0, width, height, 0xB0000010);
        g.nextStratum();
        g.centeredText(font, state.boss(), width / 2, 6, 0xFFFFFFFF);
        g.centeredText(font, "TP " + state.tp() + " /100   •   MERCY "
                + state.mercy() + "%   •   TURN " + (state.turn() + 1),
                width / 2, 19, 0xFFFFDC50);
        int bar = 100;
        int left = (width - bar) / 2;
        g.fill(left, 32, left + bar, 37, 0xFF631E37);
        // Boss HP bar is 100 px filled by hp/maxHp clamped to 0..1; hp 30 of 120 fills 25 px.
        g.fill(left, 32, left + Math.round(bar * Math.clamp(state.hp() / state.maxHp(), 0, 1)),
                37, 0xFFFF6368);

        // Square arena side is the smallest of 236, height - 118 and width - 150, but never below
        // 60; at 854×480 it is 236.
        int size = Math.max(60, Math.min(236, Math.min(height - 118, width - 150)));
        int x = (width - size) / 2;
        int y = 45;
        RetroUi.box(g, x - 2, y - 2, size + 4, size + 4, 0xFFFFFFFF);
        g.fill(x, y, x + size, y + size, 0xFF000000);
        int age = state.age();
        List<SoulboundPatterns.Target> targets = state.party().stream()
                .map(p -> new SoulboundPatterns.Target(p.fx(), p.fy(), !p.down())).toList();
        // Hazards exist only in stage 2 and come from SoulboundPatterns using payload values and
        // the living members' positions.
        List<ArenaPatterns.Hazard> hazards = state.stage() == 2 ? SoulboundPatterns.hazards(
                state.theme(), state.turn(), state.phase(), age, state.seed(), targets,
                state.cleared(), design) : List.of();
        // Drawing is clipped to the arena; the finally block turns clipping off even if drawing
        // throws.
        g.enableScissor(x, y, x + size, y + size);
        try {
            if (state.mode() == 3) {
                // Mode 3 draws three lane lines at 25%, 50% and 75% of the arena height.
                for (int lane = 0; lane < 3; lane++) {
                    int ly = y + Math.round(size * (0.25F + lane * 0.25F));
                    g.fill(x, ly, x + size, ly + 1, 0xFF9A4FC1);
                }
            }
            for (ArenaPatterns.Hazard hazard : hazards) ArenaSprites.draw(g, font, hazard, x, y, size, age,
                    state.theme() >= 3 ? state.theme() - 3
                            : state.theme() == 1 ? 46
                                    : state.theme() == 2 ? 3 : 12,
                    0, state.phase());
            for (int i = 0; i < state.party().size(); i++) {
                SoulboundBattlePayload.Member p = state.party().get(i);
                // Heart positions are fractions of the arena side, so x 0.5 lands at the arena
                // centre.
                int hx = x + Math.round(p.heart().x() * size);
                int hy = y + Math.round(p.heart().y() * size);
                if (p.down()) {
                    RetroUi.heart(g, hx - 3, hy - 3, 0xFF777787);
                    g.text(font, "×", hx - 2, hy - 4, 0xFFFFFFFF, false);
                    continue;
                }
                // Invulnerable hearts blink: drawn when age % 4 is 0 or 1 and hidden on 2 and 3.
                if (p.heart().invulnerable() == 0 || age % 4 < 2) RetroUi.heart(g, hx - 3, hy - 3,
                        p.color());
                if (p.guard()) {
                    int d = Math.round(size * 0.14F);
                    // Guard square reaches 14% of the arena side each way from the heart; its
                    // colour depends on whether the role is 41.
                    g.outline(hx - d, hy - d, d * 2, d * 2,
                            p.role() == 41 ? 0xFF88EEFF : 0xFF77DFB0);
                    // Shield bar side: 0 top, 1 right, 2 bottom, any other value left.
                    switch (p.heart().shield()) {
                        case 0 -> g.fill(hx - 7, hy - 11, hx + 8, hy - 9, p.color());
                        case 1 -> g.fill(hx + 9, hy - 7, hx + 11, hy + 8, p.color());
                        case 2 -> g.fill(hx - 7, hy + 9, hx + 8, hy + 11, p.color());
                        default -> g.fill(hx - 11, hy - 7, hx - 9, hy + 8, p.color());
                    }
                }
                // In mode 5 a line runs from the arena top to the heart for the two ticks after
                // fireAge when flag 16 is set.
                if (state.mode() == 5 && (p.heart().lastFlags() & 16) != 0
                        && age - p.heart().fireAge() < 2) g.fill(hx - 1, y, hx + 1, hy, 0xFFFFFF66);
            }
        } finally {
            g.disableScissor();
        }
        g.nextStratum();
        // Shown for the first 18 ticks of stage 2.
        if (state.stage() == 2 && age < 18) {
            g.centeredText(font, "GET READY", width / 2, y + size / 3, 0xFFFFFFFF);
        }

        int row = 48;
        for (int i = 0; i < state.party().size(); i++) {
            SoulboundBattlePayload.Member p = state.party().get(i);
            // Members 0 and 1 are listed on the left and 2 and 3 on the right, rows 35 px apart by
            // index parity.
            int px = i < 2 ? 8 : width - 82;
            int py = row + (i % 2) * 35;
            g.text(font, font.plainSubstrByWidth(p.name(), 76), px, py, p.color());
            g.fill(px, py + 12, px + 70, py + 17, 0xFF72293A);
            g.fill(px, py + 12, px + Math.round(70 * Math.clamp(p.hp() / p.maxHp(), 0, 1)),
                    py + 17, p.color());
            g.text(font, p.down() ? "BROKEN"
                            : (int) Math.ceil(p.hp()) + " / " + (int) Math.ceil(p.maxHp())
                            + (i == state.local() && minecraft.player.getAbsorptionAmount() > 0
                            ? " +" + (int) Math.ceil(minecraft.player.getAbsorptionAmount()) : ""),
                    px, py + 21, 0xFFFFFFFF);
        }

        if (state.stage() == 1) {
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                    Component.literal(state.hint()), width - 20);
            int yy = y + size + 5;
            for (var line : lines) {
                // Hint lines stop above height - 66 so they stay clear of the button rows, which
                // start at height - 54.
                if (yy > height - 66) break;
                g.centeredText(font, line, width / 2, yy, 0xFFEEE5FF);
                yy += 10;
            }
            if (state.party().get(state.local()).choice() >= 0) {
                g.centeredText(font, "CHOICE READY — waiting for your party", width / 2, height - 65,
                        0xFFB7EFCE);
            }
        } else {
            if (state.stage() == 3) {
                g.fill(8, y + size / 3, width - 8, y + size / 3 + 36, 0xEF080810);
                g.centeredText(font, font.plainSubstrByWidth(state.hint(), width - 24), width / 2,
                        y + size / 3 + 6, 0xFFFFDF59);
                g.centeredText(font, "Returning to Minecraft…", width / 2, y + size / 3 + 20,
                        0xFFFFFFFF);
            } else {
                // Stage 2 control help changes with mode; modes without their own text share the
                // last line.
                g.centeredText(font, state.mode() == 5
                                ? "WASD: dodge   SPACE: shoot / rescue   SHIFT: precise"
                                : state.mode() == 4
                                ? "WASD: shield direction   SPACE near broken SOUL: rescue"
                                : state.mode() == 2
                                ? "LEFT/RIGHT: move  UP: jump  DOWN: drop  SPACE: rescue"
                                : state.mode() == 3
                                ? "LEFT/RIGHT: move  UP/DOWN: silk lane  SPACE: rescue"
                                : "WASD: dodge   SPACE near broken SOUL: rescue (10TP)",
                        width / 2, height - 30, 0xFFE0D7EF);
            }
        }
        // Action buttons are drawn here as boxes with their labels, and only in stage 1.
        if (state.stage() == 1) {
            for (Button button : actions) {
                RetroUi.box(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                        button.active ? 0xFFFFA74D : 0xFF665A70);
                g.centeredText(font, font.plainSubstrByWidth(button.getMessage().getString(),
                                button.getWidth() - 4), button.getX() + button.getWidth() / 2,
                        button.getY() + 5, button.active ? 0xFFFFD786 : 0xFF998BA9);
            }
        }
        g.centeredText(font, "ESC: leave encounter", width / 2, height - 10, 0xFFAAA2B8);
    }
}
