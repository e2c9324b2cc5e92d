/*
 * Draws one arena hazard as blocky pixel shapes. YellowSprites gets the first chance to draw it,
 * before any pose change. Otherwise the hazard's position and size are scaled by the arena size
 * into pixels, a tint is chosen from its rule and the boss id, and the pose is moved to the
 * hazard's center and rotated by its angle. ArenaSpriteBank may then draw it, and only if it
 * declines does the sprite-id switch build the shape from fills. Every push of the pose matrix is
 * matched by the pop in the finally block, even on early return.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.ArenaPatterns;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Static holder only: the private constructor keeps it from being instantiated.
 */
final class ArenaSprites {
    private ArenaSprites() {
    }

    static void draw(GuiGraphicsExtractor g, Font font, ArenaPatterns.Hazard h, int x, int y, int arena, int tick,
            int boss, int attack, int phase) {
        // Returning here needs no pop, because nothing has been pushed onto the pose stack yet.
        if (YellowSprites.draw(g, font, h, x, y, arena, tick, boss)) return;
        // Center in screen pixels, for example x=20, h.x()=0.5 and arena=100 give cx=70.
        int cx = x + Math.round(h.x() * arena);
        int cy = y + Math.round(h.y() * arena);
        // Half-extents: shapes span -hw..hw, and the +1 on far edges keeps fills symmetric about
        // the center. They are clamped to 1, so h.w()=0.004 with arena=100 rounds to 0 and becomes
        // 1, and a tiny hazard still draws.
        int hw = Math.max(1, Math.round(h.w() * arena));
        int hh = Math.max(1, Math.round(h.h() * arena));
        // Rules 1 to 3 each pick a fixed opaque tint, and boss 46 has its own tint. Every other
        // case uses the default.
        int base = h.rule() == 1 ? 0xff47c9ff : h.rule() == 2 ? 0xffff9f28
                : h.rule() == 3 ? 0xff68f287 : boss == 46 ? 0xff80ff74 : 0xfff8f7f1;
        // Warning hazards blink between two alpha levels
        if (h.warning()) base = (base & 0x00ffffff) | (tick % 6 < 3 ? 0xaa000000 : 0x66000000);
        // Pushing first confines the translate and rotate to this hazard, so later hazards start
        // from the untouched pose.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy).rotate(h.angle());
        try {
            // A true result ends drawing here, and the finally still pops the matrix.
            if (ArenaSpriteBank.draw(g, h, boss, attack, phase, tick, hw, hh)) return;
            // Every shape below is drawn in local coordinates around the origin, already rotated,
            // sized by hw and hh and tinted by base unless a fixed color is given.
            switch (h.sprite()) {
            case 1 -> {
                g.fill(-Math.max(1, hw / 3), -hh, Math.max(1, hw / 3) + 1, hh + 1, base);
                g.fill(-hw, -hh, hw + 1, -hh + 3, base);
                g.fill(-hw, hh - 2, hw + 1, hh + 1, base);
                g.fill(-hw - 1, -hh - 1, -hw + 2, -hh + 4, base);
                g.fill(hw - 1, -hh - 1, hw + 2, -hh + 4, base);
                g.fill(-hw - 1, hh - 3, -hw + 2, hh + 2, base);
                g.fill(hw - 1, hh - 3, hw + 2, hh + 2, base);
            }
            case 2, 25 -> {
                // Sprite 25 turns vertical when it is taller than wide, with a six-row tip
                // widening downward from the top. Otherwise a horizontal shaft gets a head whose
                // half-height grows leftward from x=hw, and at least five columns are drawn even
                // when hw is smaller.
                if (h.sprite() == 25 && hh > hw) {
                    g.fill(-1, -hh, 2, hh + 1, base);
                    for (int i = 0; i < 6; i++) g.fill(-i / 2, -hh + i, i / 2 + 1, -hh + i + 1, base);
                } else {
                    g.fill(-hw, -1, hw + 1, 2, base);
                    for (int i = 0; i < Math.max(5, hw); i++) g.fill(hw - i, -i / 2, hw - i + 1, i / 2 + 1, base);
                }
            }
            case 3 -> {
                g.fill(-hw, -2, -hw + Math.max(3, hw / 3), 3, 0xff9a6840);
                g.fill(-hw + Math.max(3, hw / 3), -2, hw, 2, base);
                g.fill(hw - 2, -1, hw + 2, 1, base);
            }
            case 4 -> {
                g.fill(-hw + 2, -hh + 3, hw - 1, hh, base);
                g.fill(-hw / 2, -hh, hw / 2 + 1, hh + 1, base);
                g.fill(-1, -hh - 2, 2, hh + 1, base);
                g.fill(-2, 0, 3, hh + 1, 0xffffba5c);
            }
            case 5 -> {
                g.fill(-hw / 2, -hh / 2, hw / 2 + 1, hh / 2 + 1, base);
                for (int i = -1; i <= 1; i++) {
                    g.fill(-hw, -hh / 2 + i * 3, -hw / 2, 1 + i * 3, base);
                    g.fill(hw / 2, -hh / 2 + i * 3, hw + 1, 1 + i * 3, base);
                }
                g.fill(-2, -2, -1, -1, 0xff000000);
                g.fill(1, -2, 2, -1, 0xff000000);
            }
            case 6 -> {
                g.fill(-hw, -hh + 2, hw + 1, hh - 1, base);
                g.fill(-hw + 2, -hh, hw - 1, hh + 1, base);
                g.fill(-hw / 2, -hh / 2, hw / 2 + 1, hh / 2 + 1, 0xff000000);
            }
            // Fixed size at -3,-3, ignoring hw and hh.
            case 7 -> RetroUi.heart(g, -3, -3, base);
            case 8, 27, 32 -> {
                // Each row's half-width shrinks by one per row from the center, clamped at 1: hw=5
                // and hh=3 give 2,3,4,5,4,3,2.
                for (int i = -hh; i <= hh; i++) {
                    int ww = Math.max(1, hw - Math.abs(i));
                    g.fill(-ww, i, ww + 1, i + 1, base);
                }
                g.fill(-hw, -1, hw + 1, 2, base);
                if (h.sprite() == 27) g.fill(-1, -hh, 2, hh + 1, 0xff000000);
            }
            case 9 -> {
                g.fill(-hw, -hh, hw + 1, hh + 1, base);
                g.fill(-hw - 1, -hh - 3, -hw + 2, hh + 4, base);
                g.fill(hw, -Math.max(1, hh - 1), hw + 3, Math.max(1, hh - 1) + 1, base);
            }
            case 10, 30 -> {
                g.fill(-1, -hh, 2, hh + 1, 0xffa88665);
                g.fill(-hw, -hh, hw + 1, -hh + Math.max(4, hh), base);
                if (h.sprite() == 10) g.fill(0, -hh - 2, hw + 1, -hh + Math.max(4, hh) + 2, base);
            }
            case 11 -> {
                g.fill(-hw, -hh / 2, hw + 1, hh / 2 + 1, base);
                g.fill(-hw, -hh, -hw + 4, 0, base);
                g.fill(hw - 3, -hh, hw + 1, 0, base);
                g.fill(-2, -1, 2, 2, 0xff000000);
                g.fill(-hw + 1, hh / 2, -hw + 4, hh + 1, base);
                g.fill(hw - 3, hh / 2, hw, hh + 1, base);
            }
            case 12, 16, 20 -> {
                g.fill(-hw + 2, -hh, hw - 1, hh + 1, base);
                g.fill(-hw, -hh + 3, hw + 1, hh - 2, base);
                int eye = Math.max(2, hw / 3);
                g.fill(-hw + 3, -hh / 2, -hw + 3 + eye, 0, 0xff000000);
                g.fill(hw - eye - 2, -hh / 2, hw - 2, 0, 0xff000000);
                if (h.sprite() == 20) {
                    // The mouth is wide for 27 of every 44 ticks (tick%44 from 17 to 43) and
                    // narrow for the rest.
                    int open = tick % 44 > 16 ? 4 : 1;
                    g.fill(-hw + 4, hh - 4, hw - 3, hh - 2 + open, 0xff000000);
                    g.fill(-hw + 3, hh + open, hw - 2, hh + open + 2, base);
                } else {
                    g.fill(-2, 2, 3, 4, 0xff000000);
                }
            }
            case 13 -> {
                g.fill(1, -hh, 3, hh, base);
                g.fill(-hw, hh - 2, 3, hh + 2, base);
                g.fill(1, -hh, hw + 1, -hh + 3, base);
            }
            case 14, 28 -> {
                g.fill(-hw + 1, -hh + 2, hw, hh, base);
                g.fill(-hw + 3, -hh, hw - 2, hh + 1, base);
                g.fill(-1, -hh - 3, 2, -hh + 1, 0xffffb64c);
                if (h.sprite() == 28) g.fill(-2, -2, 3, 3, 0xff62b7f7);
            }
            case 15, 24 -> {
                g.fill(-hw, -hh / 2, hw + 1, hh + 1, base);
                for (int i = 0; i < 4; i++) g.fill(-hw + i * Math.max(1, hw / 2), -hh,
                        -hw + i * Math.max(1, hw / 2) + 2, 0, base);
                g.fill(-hw - 3, 0, -hw + 1, hh, base);
            }
            case 17 -> {
                // Half-width grows linearly from the top row toward hw at the bottom, and hh is at
                // least 1, so the division is defined.
                for (int i = 0; i < hh * 2; i++) {
                    int ww = Math.max(1, Math.round(hw * (i / (2.0F * hh))));
                    g.fill(-ww, -hh + i, ww + 1, -hh + i + 1, base);
                }
            }
            // The label depends only on the boss id and is drawn at a fixed offset, not scaled.
            case 18 -> g.text(font, boss == 28 ? "A" : boss == 23 ? "PRAY" : "?", -3, -4, base);
            case 19 -> {
                g.fill(-hw, -1, hw + 1, 2, base);
                for (int i = 0; i < hw; i++) g.fill(-i, -i / 2, 0, i / 2 + 1, base);
            }
            case 21 -> {
                // This branch needs a nonzero rule and a roughly square box, with each side over
                // half the other. It draws a faint backing box, then adds a swing of
                // ((tick%42)-15)*π/14 radians on top of h.angle. A sprite-25 hazard built from
                // h.w(), h.h()/7 and this rule is drawn through the bank, and break skips the
                // plain fill below.
                if (h.rule() != 0 && hw > hh / 2 && hh > hw / 2) {
                    g.fill(-hw, -hh, hw + 1, hh + 1, (base & 0x00ffffff) | 0x33000000);
                    g.pose().rotate(((tick % 42) - 15) * (float) Math.PI / 14.0F);
                    ArenaSpriteBank.draw(g, new ArenaPatterns.Hazard(25, 0, 0, h.w(),
                            h.h() / 7.0F, 0, h.rule(), false, 0, 0), boss, attack, phase,
                            tick, hw, Math.max(3, hh / 7));
                    break;
                }
                g.fill(-hw, -hh, hw + 1, hh + 1, base);
                // Only rule 0 outside boss 46 gets the white center band.
                if (h.rule() == 0 && boss != 46) g.fill(-hw, -Math.max(1, hh / 2), hw + 1, Math.max(1, hh / 2) + 1, 0xffffffff);
            }
            case 22 -> g.fill(-hw, -hh, hw + 1, hh + 1, base);
            case 23 -> {
                // While warning only the border shows. Once active it is filled, with an inner
                // grey outline inset by 2 pixels.
                if (h.warning()) g.outline(-hw, -hh, hw * 2, hh * 2, base);
                else {
                    g.fill(-hw, -hh, hw + 1, hh + 1, base);
                    g.outline(-hw + 2, -hh + 2, Math.max(1, hw * 2 - 4),
                            Math.max(1, hh * 2 - 4), 0xff555555);
                }
            }
            case 26 -> {
                g.fill(-hw + 2, -hh / 2, hw - 1, hh, base);
                g.fill(-hw / 2, -hh, hw / 2 + 1, hh + 1, base);
                g.fill(0, -hh - 2, 1, -hh, base);
            }
            case 29 -> {
                g.outline(-hw, -hh, hw * 2, hh * 2, 0xffffd946);
                g.centeredText(font, "SPARE", 0, -4, 0xffffd946);
            }
            case 31 -> {
                for (int i = -hh; i <= hh; i++) {
                    // Half-width tapers linearly to zero at the ends: hw=6 and hh=3 give 2,4,6,4,2
                    // for i=-2..2, and rows ±3 are clamped to 1. Math.max guards the divisor.
                    int ww = Math.max(1, Math.round(hw * (1.0F
                            - Math.abs(i) / (float) Math.max(1, hh))));
                    g.fill(-ww, i, ww + 1, i + 1, base);
                }
            }
            case 33 -> {
                g.fill(-hw, -hh, -hw + Math.max(3, hw), hh + 1, base);
                g.fill(-hw, hh - 3, hw + 1, hh + 1, base);
            }
            case 34 -> {
                g.fill(-hw + 1, -hh, hw, hh + 1, base);
                g.fill(-hw, -hh + 1, hw + 1, hh, base);
                g.fill(-2, -2, 3, 3, 0xffffdd62);
            }
            // Two overlapping fills, each one pixel short on a different axis, leave the corners
            // cut.
            default -> {
                g.fill(-hw + 1, -hh, hw, hh + 1, base);
                g.fill(-hw, -hh + 1, hw + 1, hh, base);
            }
            }
        } finally {
            // Runs on every exit from the try, the return and the break included, so the pose
            // stack stays balanced.
            g.pose().popMatrix();
        }
    }
}
