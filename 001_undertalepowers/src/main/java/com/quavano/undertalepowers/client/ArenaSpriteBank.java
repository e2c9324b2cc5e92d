/*
 * Loads a JSON manifest of sprite sheets and bindings once, when the class initialises, and draws
 * arena hazards with the bound art. load throws IllegalStateException on a missing manifest or any
 * malformed entry, so a bad manifest fails on first use of the class. draw looks up a binding by
 * role, pattern kind and hazard sprite id, picks an animation frame, adjusts quarter turns and
 * size, works out a tint, and blits the image centred on the current pose origin, so the hazard's
 * position comes from the pose already set up before the call.
 */
package com.quavano.undertalepowers.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavano.undertalepowers.ArenaCatalog;
import com.quavano.undertalepowers.ArenaChoreography;
import com.quavano.undertalepowers.ArenaPatterns;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Original Undertale art picked by mechanic, then centrally scaled to the arena. */
public final class ArenaSpriteBank {
    /**
     * width and height are the full texture size; x, y, drawnWidth and drawnHeight are the
     * sub-rectangle taken from bounds [x0, y0, x1, y1], e.g. bounds [2, 4, 18, 20] gives a 16x16
     * region at (2, 4).
     */
    private record Sprite(
            String original,
            int width,
            int height,
            int x,
            int y,
            int drawnWidth,
            int drawnHeight,
            boolean tintable,
            List<Identifier> frames
    ) {
    }

    /**
     * turns is the number of quarter turns applied before drawing.
     */
    private record Binding(Sprite sprite, int turns) {
    }

    private static final Map<String, Binding> BINDINGS = load();

    private ArenaSpriteBank() {
    }

    private static Map<String, Binding> load() {
        try (var in = ArenaSpriteBank.class.getResourceAsStream(
                "/assets/undertale_powers/arena_art.json")) {
            if (in == null) {
                throw new IllegalStateException("Missing original arena art manifest");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, Sprite> sprites = new HashMap<>();
            for (var entry : data.getAsJsonObject("sprites").entrySet()) {
                JsonObject s = entry.getValue().getAsJsonObject();
                List<Identifier> frames = new ArrayList<>();
                for (JsonElement frame : s.getAsJsonArray("frames")) {
                    frames.add(Identifier.parse(frame.getAsJsonObject().get("texture").getAsString()));
                }
                // Entries need at least one frame and positive texture size; the bounds array is
                // read without range checks.
                if (frames.isEmpty() || s.get("width").getAsInt() <= 0 || s.get("height").getAsInt() <= 0) {
                    throw new IllegalStateException("Invalid arena sprite " + entry.getKey());
                }
                JsonArray bounds = s.getAsJsonArray("bounds");
                int x = bounds.get(0).getAsInt();
                int y = bounds.get(1).getAsInt();
                int drawnWidth = bounds.get(2).getAsInt() - x;
                int drawnHeight = bounds.get(3).getAsInt() - y;
                sprites.put(entry.getKey(), new Sprite(
                        s.get("original_name").getAsString(),
                        s.get("width").getAsInt(),
                        s.get("height").getAsInt(),
                        x,
                        y,
                        drawnWidth,
                        drawnHeight,
                        s.get("tintable").getAsBoolean(),
                        List.copyOf(frames)));
            }
            Map<String, Binding> bindings = new HashMap<>();
            for (var entry : data.getAsJsonObject("bindings").entrySet()) {
                JsonObject b = entry.getValue().getAsJsonObject();
                // A binding naming an unknown sprite key aborts the whole load.
                Sprite sprite = sprites.get(b.get("sprite").getAsString());
                if (sprite == null) {
                    throw new IllegalStateException("Unknown source sprite");
                }
                bindings.put(entry.getKey(), new Binding(sprite, b.get("quarter_turns").getAsInt()));
            }
            return Map.copyOf(bindings);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load original arena sprites", e);
        }
    }

    public static int bindings() {
        return BINDINGS.size();
    }

    /**
     * Lookup falls back from role:kind:sprite to role:sprite to default:sprite, where kind is the
     * Kind's string form; e.g. role 32 sprite 9 tries "32:TRACKING_SWORDS:9" first. Returns null
     * if none match.
     */
    private static Binding pick(int role, int ability, int phase, int sprite) {
        ArenaPatterns.Kind kind = ArenaCatalog.kind(role, ability, phase);
        Binding binding = BINDINGS.get(role + ":" + kind + ":" + sprite);
        if (binding == null) {
            binding = BINDINGS.get(role + ":" + sprite);
        }
        return binding == null ? BINDINGS.get("default:" + sprite) : binding;
    }

    /**
     * Returns false and draws nothing when no binding exists; boxWidth and height are the hazard
     * box, drawn at twice that size.
     */
    static boolean draw(GuiGraphicsExtractor g, ArenaPatterns.Hazard hazard, int role,
            int ability, int phase, int age, int boxWidth, int height) {
        Binding binding = pick(role, ability, phase, hazard.sprite());
        if (binding == null) {
            return false;
        }
        Sprite sprite = binding.sprite;
        int frame;
        if (sprite.original.equals("spr_gasterblaster")) {
            // 44-tick blaster cycle: opening frames 0..4, firing frame 5, then frames 2 and 1.
            int cycle = Math.floorMod(age - 18, 44);
            frame = cycle < 9 ? 0 : cycle < 13 ? 1 : cycle < 17 ? 2 : cycle < 21 ? 3
                    : cycle < 26 ? 4 : cycle < 34 ? 5 : (cycle < 39 ? 2 : 1);
        } else if (sprite.original.equals("spr_carousel")) {
            // Carousel frames come from the hazard's appearance, wrapped to the frame count.
            frame = Math.floorMod(hazard.appearance(), sprite.frames.size());
        } else {
            // Other sprites loop at 1.5 frames per tick.
            frame = Math.floorMod(age * 3 / 2, sprite.frames.size());
        }
        // Appearance bit 0x20000 on a blaster overrides the cycle with the low byte as the frame;
        // the next clamp turns any out-of-range value into the last frame.
        if (sprite.original.equals("spr_gasterblaster") && (hazard.appearance() & 0x20000) != 0) {
            frame = hazard.appearance() & 0xFF;
        }
        frame = Math.min(frame, sprite.frames.size() - 1);
        int turns = binding.turns;
        if (hazard.sprite() == 25 && boxWidth > height && sprite.drawnHeight > sprite.drawnWidth
                && turns == 0) {
            // Turn an upright sprite to lie along a wide hazard.
            turns = 1;
        }
        if (hazard.sprite() == 3) {
            // Sprite 3 ignores the binding's turns: landscape or square sheets stay upright,
            // portrait sheets turn once.
            turns = sprite.width >= sprite.height ? 0 : 1;
        }
        if (hazard.sprite() == 9 && height > boxWidth && (turns & 1) != 0) {
            // Tall sword hazards get one extra quarter turn when the binding is sideways.
            turns = (turns + 1) & 3;
        }
        if (hazard.sprite() == 1 && boxWidth > height && sprite.drawnHeight > sprite.drawnWidth
                && turns == 0) {
            // Turn an upright sprite to lie along a wide hazard.
            turns = 1;
        }
        // Sizes are doubled with a floor of 2, e.g. a 10x4 box gives 20x8; with an odd turn count
        // this becomes 8x20, which covers 20x8 again after rotation.
        int dw = Math.max(2, boxWidth * 2);
        int dh = Math.max(2, height * 2);
        if ((turns & 1) != 0) {
            int swap = dw;
            dw = dh;
            dh = swap;
        }
        if (hazard.sprite() == 20 || sprite.original.equals("spr_asgorespear")) {
            // Sprite 20 hazards and the spear sheet derive height from width at the source aspect
            // ratio.
            dh = Math.max(2, Math.round(dw * sprite.drawnHeight / (float) sprite.drawnWidth));
        } else if (hazard.sprite() != 2 && Math.abs(boxWidth - height) <= 1) {
            // Near-square hazards keep the sprite's aspect ratio.
            float fit = Math.min(dw / (float) sprite.drawnWidth, dh / (float) sprite.drawnHeight);
            dw = Math.max(2, Math.round(sprite.drawnWidth * fit));
            dh = Math.max(2, Math.round(sprite.drawnHeight * fit));
        }

        // Tints apply in order and the last match wins: untinted sheets stay white, rule 1 is
        // blue, rule 2 orange, role 46 green.
        int tint = !sprite.tintable ? 0xFFFFFFFF
                : hazard.rule() == 1 ? 0xFF47C9FF
                : hazard.rule() == 2 ? 0xFFFF9F28
                : role == 46 ? 0xFF80FF74
                : 0xFFFFFFFF;
        if (sprite.tintable && hazard.sprite() == 2 && hazard.rule() == 0) {
            tint = 0xFF55E5FF;
        }
        if (sprite.tintable && hazard.sprite() == 2 && hazard.rule() == 2
                && role == 5) {
            tint = 0xFFFFFF4C;
        }
        // Appearance bit 0x80000 forces white, though the sprite 36, role 32, role 14 and warning
        // steps below can still change it.
        if ((hazard.appearance() & 0x80000) != 0) {
            tint = 0xFFFFFFFF;
        }
        if (hazard.sprite() == 36 && hazard.appearance() == 1) {
            tint = 0xFFFF433F;
        }
        if (role == 32 && hazard.sprite() == 9 && hazard.warning()
                && ArenaCatalog.kind(role, ability, phase) == ArenaPatterns.Kind.TRACKING_SWORDS) {
            // Role 32's warning swords turn red once their position in the choreography cycle
            // reaches the follow point.
            int cycle = Math.floorMod(age - 18, ArenaChoreography.cycle(role, ability, phase));
            if (cycle >= ArenaChoreography.follow(role, ability, phase)) {
                tint = 0xFFFF5151;
            }
        }
        if (role == 14 && (hazard.appearance() & 0x40000) != 0) {
            tint = (hazard.appearance() & 0x20000) == 0 ? 0xFF51E8F2 : 0xFFFF5EC9;
        }
        if (hazard.warning() && hazard.sprite() != 20) {
            // Warning hazards keep their colour but blink between two alphas every 3 ticks.
            tint = (tint & 0x00FFFFFF) | (age % 6 < 3 ? 0xAA000000 : 0x66000000);
        }
        if (turns != 0) {
            // Rotating before the blit turns the image about the pose origin, which is the
            // sprite's centre.
            g.pose().rotate(turns * (float) Math.PI / 2.0F);
        }
        // Blit centered on the pose origin so rotations turn around the sprite's middle.
        g.blit(RenderPipelines.GUI_TEXTURED, sprite.frames.get(frame), -dw / 2, -dh / 2,
                sprite.x, sprite.y, dw, dh, sprite.drawnWidth, sprite.drawnHeight,
                sprite.width, sprite.height, tint);
        return true;
    }
}
