/*
 * Provides a client-side editor for timed bullet-pattern designs: a square canvas where cues are
 * placed, moved and given path endpoints, a side pane of cycling buttons that rewrite the selected
 * cue, and a timeline that scrubs or plays a preview. Every edit replaces the immutable cue record
 * at the selected index. Picker state (sprite, motion, rule) mirrors the selected cue through sync
 * and is shown through labels. Saving, testing, sharing, importing and deleting go to the server
 * as numbered editor actions, and the server's reply comes back through receive, either opening a
 * fresh screen or updating the status line.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.ArenaPatterns;
import com.quavano.undertalepowers.BattleDesign;
import com.quavano.undertalepowers.SoulBattleMath;
import com.quavano.undertalepowers.SoulboundPatterns;
import com.quavano.undertalepowers.SoulboundRules;
import com.quavano.undertalepowers.network.SoulboundEditorPayload;
import com.quavano.undertalepowers.network.SoulboundEditorReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class BattleMakerScreen extends Screen {
    /**
     * Art ids in cycling order; SPRITE_NAMES holds the label at the same index, so the two arrays
     * must stay the same length.
     */
    private static final int[] SPRITES = {1, 4, 18, 8, 9, 2, 14, 5, 45, 27, 20, 21};
    private static final String[] SPRITE_NAMES = {"Bone", "Fire", "Page", "Star", "Sword", "Arrow", "Bomb", "Spider", "Root", "Butterfly", "Gaster Blaster", "Beam"};
    private static final String[] MOTIONS = {"Linear", "Curve", "Orbit", "Return", "Closing ring", "Warned cut", "Gated wall", "Moving platform"};
    private static final String[] RULES = {"White", "Blue", "Orange"};
    /**
     * The draft's cues. The add paths (place and clone) stop at 64 entries.
     */
    private final List<BattleDesign.Cue> cues = new ArrayList<>();
    /**
     * The level open when the screen was built; tick closes the editor once the client's level is
     * no longer this object.
     */
    private final Object world;
    private EditBox name;
    private String title;
    private String status;
    private int soul;
    private int duration;
    private int tick;
    /**
     * Index into cues of the cue being edited, or -1 for none; edit and sync ignore out-of-range
     * values.
     */
    private int selected = -1;
    private int sprite;
    private int motion;
    private int rule;
    /**
     * Canvas click mode: 0 places a cue, 1 selects or moves one, 2 sets the selected cue's path
     * endpoint.
     */
    private int tool;
    private int gate;
    /**
     * While true, tick advances the preview position each game tick, wrapping at duration.
     */
    private boolean playing;
    /**
     * Last mouse position recorded during rendering, read by the canvas and timeline callbacks,
     * which get no coordinates of their own.
     */
    private float mx;
    private float my;
    private final Map<String, Button> controls = new HashMap<>();

    private BattleMakerScreen(BattleDesign d, String message) {
        super(Component.literal("BATTLE MAKER"));
        world = Minecraft.getInstance().level;
        load(d);
        status = message;
    }

    private void load(BattleDesign d) {
        title = d.name();
        soul = d.soul();
        duration = d.duration();
        cues.clear();
        cues.addAll(d.cues());
        // Selects the first cue when there is one, so the pickers start out showing a real cue's
        // settings.
        selected = cues.isEmpty() ? -1 : 0;
        sync();
    }

    /**
     * Action 0 replaces whatever screen is open with a new editor built from the reply's JSON; if
     * parsing throws, the reply is dropped silently. Other actions only touch an editor that is
     * already open, and action 2 (share) also puts the returned text on the clipboard.
     */
    public static void receive(SoulboundEditorReply p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (p.action() == 0) {
            try {
                BattleDesign d = BattleDesign.parse(p.text());
                mc.gui.setScreen(new BattleMakerScreen(d, p.message()));
            } catch (RuntimeException ignored) {
            }
        } else if (mc.gui.screen() instanceof BattleMakerScreen s) {
            s.status = p.message();
            if (p.action() == 2 && !p.text().isEmpty()) {
                mc.keyboardHandler.setClipboard(p.text());
            }
        }
    }

    /**
     * Canvas side length in pixels: the smaller of the space left vertically and horizontally, but
     * at least 70. For example, with width 480 and height 300, min(175, 250) gives 175.
     */
    private int size() {
        return Math.max(70, Math.min(height - 125, width - 230));
    }

    /**
     * Left edge of the side pane, 26 pixels past the canvas.
     */
    private int pane() {
        return size() + 26;
    }

    // Builds a button, registers it under a key for relabelling and adds it to the screen.
    private Button button(String key, int x, int y, int w, String text, Runnable action) {
        Button b = Button.builder(Component.literal(text), v -> action.run()).bounds(x, y, w, 17).build();
        controls.put(key, b);
        addRenderableWidget(b);
        return b;
    }

    protected void init() {
        // init runs again on every resize, so buttons are re-registered from scratch, and text
        // typed into the old name box is copied into title first so it survives.
        controls.clear();
        if (name != null) title = name.getValue();
        name = new EditBox(font, 12, 8, Math.max(80, width - 284), 18, Component.literal("Pattern name"));
        name.setMaxLength(32);
        name.setValue(title);
        addRenderableWidget(name);
        int x = width - 208;
        button("deleteDesign", x - 52, 8, 48, "DELETE", () -> {
            // The server deletes the saved design by its plain name.
            if (ClientPlayNetworking.canSend(SoulboundEditorPayload.TYPE))
                ClientPlayNetworking.send(new SoulboundEditorPayload(4, current().name()));
            status = "Request sent\u2026";
        });
        button("save", x, 8, 48, "SAVE", () -> send(0));
        button("test", x + 52, 8, 48, "TEST", () -> send(1));
        button("share", x + 104, 8, 48, "SHARE", () -> send(2));
        button("close", x + 156, 8, 44, "CLOSE", this::onClose);
        // The canvas is an unlabelled button sized to the square, so clicks on it reach canvas(),
        // which reads the stored mouse position.
        button("canvas", 12, 44, size(), "", this::canvas).setHeight(size());
        int px = pane();
        int cw = (width - px - 18) / 2;
        button("sprite", px, 44, cw, "", () -> {
            sprite = (sprite + 1) % SPRITES.length;
            // Choosing art id 20 or 21 also switches motion to 5 (Warned cut) before the cue is
            // rewritten.
            if (SPRITES[sprite] == 20 || SPRITES[sprite] == 21) motion = 5;
            edit(c -> new BattleDesign.Cue(c.tick(), c.life(), SPRITES[sprite], motion, c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase()));
        });
        button("motion", px + cw + 4, 44, cw, "", () -> {
            motion = (motion + 1) % 8;
            edit(c -> new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), motion, c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase()));
        });
        button("rule", px, 63, cw, "", () -> {
            rule = (rule + 1) % 3;
            edit(c -> new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), c.motion(), rule, c.x(), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase()));
        });
        button("soul", px + cw + 4, 63, cw, "", () -> {
            soul = (soul + 1) % 7;
            labels();
        });
        button("start-", px, 82, cw / 2 - 2, "Start \u22125", () -> adjustTime(-5));
        button("start+", px + cw / 2, 82, cw / 2, "Start +5", () -> adjustTime(5));
        button("life-", px + cw + 4, 82, cw / 2 - 2, "Life \u221210", () -> life(-10));
        button("life+", px + cw + 4 + cw / 2, 82, cw / 2, "Life +10", () -> life(10));
        // Size steps up by .01 and wraps to .015 once it reaches .115: .027 becomes .037, then
        // .047, up to .107, then .117, then .015.
        button("size", px, 101, cw, "Size +", () -> edit(c -> new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size() >= .115f ? .015f : c.size() + .01f, c.warning(), c.phase())));
        button("speed", px + cw + 4, 101, cw, "Speed +", this::speed);
        // Warning steps up by 6 and falls back to 12 once the next value would reach min(80,
        // life). With life 90 it runs 18, 24 and so on up to 78, and the next press gives 12.
        button("warn", px, 120, cw, "Warning +", () -> edit(c -> new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), c.warning() + 6 >= Math.min(80, c.life()) ? 12 : c.warning() + 6, c.phase())));
        button("gate", px + cw + 4, 120, cw, "Phase +", () -> edit(c -> {
            // The next phase forces the start to at least that phase's third of the timeline,
            // capped 24 ticks before the end. With duration 240, moving from phase 0 to 1 at tick
            // 10 moves the start to 80, and life and warning shrink to fit. Wrapping back to phase
            // 0 keeps the start.
            int p = (c.phase() + 1) % 3;
            int t = Math.max(c.tick(), p * duration / 3);
            t = Math.min(t, duration - 24);
            return new BattleDesign.Cue(t, Math.min(c.life(), duration - t), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), Math.min(c.warning(), duration - t - 1), p);
        }));
        button("tool", px, 139, cw, "", () -> {
            tool = (tool + 1) % 3;
            labels();
        });
        button("duplicate", px + cw + 4, 139, cw, "Clone +8", () -> {
            if (selected >= 0 && cues.size() < 64) {
                BattleDesign.Cue c = cues.get(selected);
                // The copy starts 8 ticks later, but no later than duration minus its life so it
                // still ends in time. It is offset right by .07 and becomes the selection.
                int t = Math.min(duration - c.life(), c.tick() + 8);
                cues.add(new BattleDesign.Cue(t, c.life(), c.sprite(), c.motion(), c.rule(), SoulboundRules.clamp(c.x() + .07f), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase()));
                selected = cues.size() - 1;
                labels();
            }
        });
        button("delete", px, 158, cw, "Delete cue", () -> {
            if (selected >= 0) {
                cues.remove(selected);
                // Deleting the last remaining cue leaves selected at -1, and sync then returns
                // without changing the pickers.
                selected = Math.min(selected, cues.size() - 1);
                sync();
                labels();
            }
        });
        button("import", px + cw + 4, 158, cw, "Paste / F6", this::paste);
        button("preview", 12, height - 42, 66, "Preview", () -> {
            playing = !playing;
            labels();
        });
        button("back", 82, height - 42, 30, "\u22125", () -> {
            tick = Math.max(0, tick - 5);
            playing = false;
        });
        button("next", 116, height - 42, 30, "+5", () -> {
            tick = Math.min(duration - 1, tick + 5);
            playing = false;
        });
        button("length", 150, height - 42, 72, "Length +60", () -> {
            // Length cycles 240, 300 and so on up to 600, then back to 240.
            duration = duration >= 600 ? 240 : duration + 60;
            tick = Math.min(tick, duration - 1);
            for (int i = 0; i < cues.size(); i++) {
                BattleDesign.Cue c = cues.get(i);
                // Only cues that now overrun are trimmed. The start is capped at duration - 24,
                // life is cut to fit but kept at 24 or more, and warning is reset from the old
                // life into 12 to 18. When 600 becomes 240, a cue at 300 with life 90 becomes
                // start 216, life 24, warning 18.
                if (c.tick() + c.life() > duration)
                    cues.set(i, new BattleDesign.Cue(Math.min(c.tick(), duration - 24), Math.min(c.life(), Math.max(24, duration - Math.min(c.tick(), duration - 24))), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), Math.min(18, Math.max(12, c.life() - 1)), c.phase()));
            }
            labels();
        });
        button("export", 226, height - 42, Math.max(60, width - 238), "Copy JSON / F7", this::copy);
        button("timeline", 12, height - 65, width - 24, "", () -> {
            // Maps the mouse's x on the track to a tick. With width 480, duration 240 and mx 240,
            // (228 / 456) * 240 gives tick 120.
            tick = Math.clamp(Math.round((mx - 12f) / (width - 24) * duration), 0, duration - 1);
            playing = false;
        });
        labels();
    }

    private void labels() {
        // Before init has run there are no buttons to relabel.
        if (controls.isEmpty()) return;
        controls.get("sprite").setMessage(Component.literal("Art: " + SPRITE_NAMES[sprite]));
        controls.get("motion").setMessage(Component.literal(MOTIONS[motion]));
        controls.get("rule").setMessage(Component.literal(RULES[rule]));
        controls.get("soul").setMessage(Component.literal("SOUL: " + (soul == 6 ? "RED" : SoulBattleMath.NAMES[soul])));
        controls.get("tool").setMessage(Component.literal(new String[]{"Tool: PLACE", "Tool: MOVE", "Tool: PATH END"}[tool]));
        controls.get("preview").setMessage(Component.literal(playing ? "Pause" : "Preview"));
    }

    private BattleDesign current() {
        // Prefers the live edit box text over title. List.copyOf gives the returned design its own
        // snapshot of the cues.
        String n = name == null ? title : name.getValue();
        return new BattleDesign(n, soul, duration, List.copyOf(cues));
    }

    private void send(int action) {
        BattleDesign d = current();
        // Nothing is sent for an invalid draft; the user sees the requirements in the status line
        // instead.
        if (!d.valid()) {
            status = "Use a name, at least one cue, legal timings and bounded paths.";
            return;
        }
        // Actions 0, 1 and 2 from the header buttons; the status line only says the request went
        // out, and the outcome arrives later through receive.
        if (ClientPlayNetworking.canSend(SoulboundEditorPayload.TYPE))
            ClientPlayNetworking.send(new SoulboundEditorPayload(action, BattleDesign.json(d)));
        status = action == 1 ? "Starting your playable challenge\u2026" : "Request sent\u2026";
    }

    private void paste() {
        String text = minecraft.keyboardHandler.getClipboard();
        // Clipboard text over 24000 characters is refused locally. Otherwise the raw text goes to
        // the server as action 3, which does the parsing and replies through receive.
        if (text.length() > 24000) {
            status = "Pattern is too large.";
            return;
        }
        if (ClientPlayNetworking.canSend(SoulboundEditorPayload.TYPE))
            ClientPlayNetworking.send(new SoulboundEditorPayload(3, text));
        status = "Importing share code or pattern JSON\u2026";
    }

    private void copy() {
        minecraft.keyboardHandler.setClipboard(BattleDesign.json(current()));
        status = "Pattern JSON copied. Paste it into Battle Maker on another server.";
    }

    private void sync() {
        if (selected < 0 || selected >= cues.size()) return;
        BattleDesign.Cue c = cues.get(selected);
        // Finds the picker index for the cue's art id by a linear search; if the id is not in
        // SPRITES, the previous index stays.
        for (int i = 0; i < SPRITES.length; i++) if (SPRITES[i] == c.sprite()) sprite = i;
        motion = c.motion();
        rule = c.rule();
        gate = c.phase();
    }

    /**
     * Applies a change to the selected cue and keeps it only if the new cue passes its own
     * validity check and still ends within duration. Otherwise the old cue stays and the status
     * line says why. Labels are refreshed in both cases.
     */
    private void edit(UnaryOperator<BattleDesign.Cue> change) {
        if (selected >= 0 && selected < cues.size()) {
            BattleDesign.Cue c = change.apply(cues.get(selected));
            if (c.valid() && c.tick() + c.life() <= duration) cues.set(selected, c);
            else status = "That cue would exceed the timeline or safety bounds.";
        }
        labels();
    }

    private void adjustTime(int delta) {
        // Keeps the cue inside the timeline: with duration 240 and life 90, the start can move
        // only between 0 and 150.
        edit(c -> new BattleDesign.Cue(Math.clamp(c.tick() + delta, 0, duration - c.life()), c.life(), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase()));
    }

    private void speed() {
        if (selected < 0) return;
        BattleDesign.Cue c = cues.get(selected);
        // For Curve and Return motions, speed is raised by shortening life by 10 instead of
        // changing the path values.
        if (c.motion() == 1 || c.motion() == 3) life(-10);
        else edit(v -> {
            float a = v.a();
            float b = v.b();
            switch (v.motion()) {
                case 0 -> {
                    float length = (float) Math.hypot(a, b);
                    // Linear velocity grows by 1.25 each press until its length passes .074, then
                    // resets to length .015. Starting at (.03, 0): .0375, .0469, .0586, .0732,
                    // .0916, then .015.
                    float scale = length > .074f ? 0.015f / length : 1.25f;
                    a *= scale;
                    b *= scale;
                }
                // The value steps by .125 from -1 up to .875, then wraps to -1.
                case 5 -> a = a >= .875f ? -1 : a + .125f;
                case 6 -> a = a >= .075f ? .01f : a + .005f;
                case 7 -> a = a >= .5f ? .1f : a + .05f;
                // Orbit and Closing ring step b by .01 up to .1, then wrap to .01.
                default -> b = b >= .1f ? .01f : b + .01f;
            }
            return new BattleDesign.Cue(v.tick(), v.life(), v.sprite(), v.motion(), v.rule(), v.x(), v.y(), a, b, v.size(), v.warning(), v.phase());
        });
    }

    private void life(int delta) {
        edit(c -> {
            // Life stays above the warning and at least 24, and at most 240 and no further than
            // the end of the timeline.
            int l = Math.clamp(c.life() + delta, Math.max(24, c.warning() + 1), Math.min(240, duration - c.tick()));
            return new BattleDesign.Cue(c.tick(), l, c.sprite(), c.motion(), c.rule(), c.x(), c.y(), c.a(), c.b(), c.size(), c.warning(), c.phase());
        });
    }

    private void canvas() {
        // Converts the click to canvas coordinates in 0 to 1, measured from the canvas origin at
        // (12, 44).
        float x = Math.clamp((mx - 12f) / size(), 0, 1);
        float y = Math.clamp((my - 44f) / size(), 0, 1);
        playing = false;
        if (tool == 0) {
            if (cues.size() >= 64) {
                status = "Maximum64 cues. Select and edit an existing cue.";
                return;
            }
            // A new cue starts at the preview position, no later than 24 ticks before the end, and
            // lives up to 90 ticks. Its path values default by motion: Curve gets .8 and .8, Orbit
            // gets .3 and .03, and the rest get 0 and .03.
            int born = Math.min(tick, duration - 24);
            int life = Math.min(90, duration - born);
            cues.add(new BattleDesign.Cue(born, life, SPRITES[sprite], motion, rule, x, y, motion == 2 ? .3f : motion == 1 ? .8f : 0, motion == 1 ? .8f : 0.03f, .027f, 18, 0));
            selected = cues.size() - 1;
        } else if (tool == 1) {
            int nearest = -1;
            // Only a cue within .07 canvas units of the click can be selected; the closest one
            // wins.
            float best = .07f;
            for (int i = 0; i < cues.size(); i++) {
                BattleDesign.Cue c = cues.get(i);
                float d = (float) Math.hypot(c.x() - x, c.y() - y);
                if (d < best) {
                    best = d;
                    nearest = i;
                }
            }
            if (nearest >= 0) {
                selected = nearest;
                sync();
            } else
                edit(c -> new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), c.motion(), c.rule(), x, y, c.a(), c.b(), c.size(), c.warning(), c.phase()));
        } else
            edit(c -> {
                // Uses the current motion picker. Linear stores the step that covers the distance
                // in 60 ticks. Orbit stores the distance as a radius with b fixed at .04. Warned
                // cut stores the direction as an angle divided by π (with axes swapped and the
                // sign flipped for art 20). Other motions store the clicked point itself.
                float a = motion == 0 ? (x - c.x()) / 60f : motion == 2 ? (float) Math.hypot(x - c.x(), y - c.y()) : motion == 5 ? (float) (c.sprite() == 20 ? -Math.atan2(x - c.x(), y - c.y()) / Math.PI : Math.atan2(y - c.y(), x - c.x()) / Math.PI) : x;
                float b = motion == 0 ? (y - c.y()) / 60f : motion == 2 ? .04f : y;
                return new BattleDesign.Cue(c.tick(), c.life(), c.sprite(), c.motion(), c.rule(), c.x(), c.y(), a, b, c.size(), c.warning(), c.phase());
            });
        sync();
        labels();
    }

    // GLFW keys: F6 paste, F7 copy, comma preview, L delete, P/O step back/forward.
    @Override
    public boolean keyPressed(KeyEvent e) {
        // While the name box has focus, every key goes to normal handling, so typing L, O or P
        // edits the name instead of triggering shortcuts.
        if (name != null && name.isFocused()) return super.keyPressed(e);
        if (e.key() == GLFW.GLFW_KEY_F6) {
            paste();
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_F7) {
            copy();
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_COMMA) {
            playing = !playing;
            labels();
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_L) {
            if (selected >= 0) {
                cues.remove(selected);
                selected = Math.min(selected, cues.size() - 1);
                sync();
                labels();
            }
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_P) {
            tick = Math.max(0, tick - 5);
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_O) {
            tick = Math.min(duration - 1, tick + 5);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void tick() {
        // The editor stays open only while the same level is loaded and the player exists and is
        // alive; otherwise it closes itself on the next tick.
        if (minecraft != null && minecraft.level == world && minecraft.player != null && minecraft.player.isAlive()) {
            // Playback wraps back to tick 0 after duration - 1.
            if (playing) tick = (tick + 1) % duration;
            return;
        }
        if (minecraft != null) minecraft.gui.setScreen(null);
    }

    public int cueCount() {
        return cues.size();
    }

    public int previewAge() {
        return tick;
    }

    public BattleDesign draft() {
        return current();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // The mouse position is stored here because the canvas and timeline callbacks receive
        // none.
        mx = mouseX;
        my = mouseY;
        g.fill(0, 0, width, height, 0xF3080814);
        g.nextStratum();
        if (name != null) name.extractRenderState(g, mouseX, mouseY, partial);
        int size = size();
        int x = 12, y = 44;
        RetroUi.box(g, x - 2, y - 2, size + 4, size + 4, 0xFFFFFFFF);
        g.fill(x, y, x + size, y + size, 0xFF000000);
        g.text(font, "BATTLE MAKER", 12, 31, 0xFFFFDF73);
        // Drawing is clipped to the canvas, and the finally block turns clipping off even if
        // preview drawing throws.
        g.enableScissor(x, y, x + size, y + size);
        try {
            BattleDesign d = current();
            // The preview phase is the third of the timeline holding the current tick, capped at
            // 2. With duration 240 and tick 100, 300 / 240 gives phase 1.
            for (ArenaPatterns.Hazard h : SoulboundPatterns.preview(d, tick, Math.min(2, tick * 3 / duration)))
                ArenaSprites.draw(g, font, h, x, y, size, tick, 2, 0, 0);
            for (int i = 0; i < cues.size(); i++) {
                BattleDesign.Cue c = cues.get(i);
                int cx = x + Math.round(c.x() * size), cy = y + Math.round(c.y() * size);
                // Each cue's origin is marked with a small square, highlighted when selected.
                g.outline(cx - 3, cy - 3, 6, 6, i == selected ? 0xFFFFDF46 : 0xFF77669A);
            }
            RetroUi.heart(g, x + size / 2 - 3, y + Math.round(size * .75f) - 3, 0xFFFF3453);
        } finally {
            g.disableScissor();
        }
        g.text(font, "Click: " + new String[]{"place cue", "select / move", "draw path endpoint"}[tool], x, y + size + 4, 0xFFBEB2D0);
        if (selected >= 0 && selected < cues.size()) {
            BattleDesign.Cue c = cues.get(selected);
            String info = "#" + (selected + 1) + "  start " + c.tick() + "  life " + c.life() + "  warn " + c.warning() + "  phase " + c.phase();
            g.text(font, font.plainSubstrByWidth(info, width - pane() - 10), pane(), 31, 0xFFE5D9FA);
        }
        for (Map.Entry<String, Button> entry : controls.entrySet()) {
            // The buttons are drawn here in the retro style. Canvas and timeline are skipped
            // because their areas are painted separately above and below.
            if (entry.getKey().equals("canvas") || entry.getKey().equals("timeline")) continue;
            Button b = entry.getValue();
            RetroUi.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), b.isHoveredOrFocused() ? 0xFFFFCB65 : 0xFF8F73B5);
            g.centeredText(font, font.plainSubstrByWidth(b.getMessage().getString(), b.getWidth() - 4), b.getX() + b.getWidth() / 2, b.getY() + 5, 0xFFF3E9FF);
        }
        int ty = height - 65;
        g.fill(12, ty, width - 12, ty + 17, 0xFF211A34);
        for (BattleDesign.Cue c : cues) {
            // Each cue becomes a bar scaled from ticks to the track width, at least 2 pixels wide
            // and cut off at the right edge of the track.
            int xx = 12 + Math.round((float) ((width - 24) * c.tick()) / duration);
            int ww = Math.max(2, Math.round((float) ((width - 24) * c.life()) / duration));
            g.fill(xx, ty + 4, Math.min(width - 12, xx + ww), ty + 12, 0xFF8264AF);
        }
        for (int phase = 1; phase < 3; phase++) {
            // Markers at one and two thirds show the phase boundaries that the Phase button snaps
            // to.
            int xx = 12 + (width - 24) * phase / 3;
            g.fill(xx, ty, xx + 1, ty + 17, 0xFF6D5E82);
        }
        int cursor = 12 + Math.round((float) ((width - 24) * tick) / duration);
        g.fill(cursor, ty, cursor + 2, ty + 17, 0xFFFFDF49);
        g.centeredText(font, tick + " / " + duration + " ticks", width / 2, ty + 4, 0xFFFFFFFF);
        g.text(font, font.plainSubstrByWidth(status == null ? "" : status, width - 24), 12, height - 17, 0xFFD4C8E5);
    }
}
