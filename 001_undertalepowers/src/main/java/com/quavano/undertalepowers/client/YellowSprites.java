/*
 * Draws a single arena hazard as a small shape built from fills, outlines, text and filled
 * ellipses, and reports whether it handled that hazard. The hazard's position and half-size are
 * fractions that get scaled by size and offset by ox and oy. The rule value picks the colour. The
 * pose is then translated and rotated, so every shape is drawn around the origin. Warnings draw a
 * blinking frame instead of the sprite. The pose push is paired with a pop in a finally block, so
 * early returns leave the matrix stack balanced.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.ArenaPatterns;
import com.quavano.undertalepowers.YellowCatalog;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class YellowSprites {

    private YellowSprites() {
    }

    /**
     * Returns false without touching the pose for sprites this renderer does not draw. Age drives
     * the warning blink and the counter on sprite 69, and role changes the look of sprite 23.
     */
    static boolean draw(
            GuiGraphicsExtractor graphics,
            Font font,
            ArenaPatterns.Hazard hazard,
            int ox,
            int oy,
            int size,
            int age,
            int role
    ) {
        // Roles outside the catalog only get the 60+ sprites drawn here.
        if (!YellowCatalog.valid(role) && hazard.sprite() < 60) {
            return false;
        }
        // Below 60, only a few shared sprite ids are handled by this renderer.
        if (hazard.sprite() < 60
                && hazard.sprite() != 23
                && hazard.sprite() != 21
                && hazard.sprite() != 22
                && hazard.sprite() != 13
                && hazard.sprite() != 17
                && hazard.sprite() != 25
                && hazard.sprite() != 2) {
            // Ids of 60 and above always pass this check; any of them without its own case falls
            // through to the default ellipse.
            return false;
        }
        // Hazard coordinates are fractions of size: an x of 0.25 with a size of 40 puts the centre
        // 10 px right of ox.
        int x = ox + Math.round(hazard.x() * size);
        int y = oy + Math.round(hazard.y() * size);
        // w and h are half-extents, since shapes span -w..w; they are held to at least 2, so a w
        // of 0.02 with a size of 40 rounds to 1 and becomes 2.
        int w = Math.max(2, Math.round(hazard.w() * size));
        int h = Math.max(2, Math.round(hazard.h() * size));
        // Rules 1, 2 and 3 each get their own colour; any other rule, including 0, uses the last
        // one.
        int color = hazard.rule() == 1 ? 0xFF49C7FF
                : hazard.rule() == 2 ? 0xFFFF9C33
                : hazard.rule() == 3 ? 0xFF76EFA4
                : 0xFFF9F6ED;
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y).rotate(hazard.angle());
        try {
            if (hazard.warning()) {
                // The frame colour alternates every 4 ticks of age, so ages 0-3 and 8-11 share one
                // colour; a thin vertical line marks the centre. Returning here still runs the pop
                // in finally.
                graphics.outline(-w, -h, w * 2 + 1, h * 2 + 1,
                        (age % 8 < 4) ? 0xFFFFC954 : 0xFF80704D);
                graphics.fill(-1, -h, 1, h + 1, 0x88FFFF88);
                return true;
            }
            switch (hazard.sprite()) {
                case 2, 25 -> {
                    graphics.fill(-w, -1, w + 1, 2, color);
                    // Builds the arrowhead: column i sits i px left of the tip at w and reaches
                    // i/2 above and below, widening toward the tail; at least 4 columns are drawn
                    // even when w is small.
                    for (int i = 0; i < Math.max(4, w); i++) {
                        graphics.fill(w - i, -i / 2, w - i + 1, i / 2 + 1, color);
                    }
                }
                case 13 -> {
                    graphics.fill(-w, h - 2, 1, h + 1, color);
                    graphics.fill(-1, -h, 1, h, color);
                    graphics.fill(0, -h, w + 1, -h + 2, color);
                }
                case 17 -> {
                    // The row span grows linearly from top to bottom: with h 4 and w 6, row -4
                    // gives 0 (clamped to 1), row 0 gives 3 and row 4 gives 6.
                    for (int i = -h; i <= h; i++) {
                        int span = Math.max(1, (i + h) * w / (h * 2));
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                }
                case 21, 22 -> {
                    // Draws a filled box, with a white band over its middle half once h exceeds 2.
                    graphics.fill(-w, -h, w + 1, h + 1, color);
                    if (h > 2) {
                        graphics.fill(-w, -h / 2, w + 1, h / 2 + 1, 0xFFFFFFFF);
                    }
                }
                case 23 -> {
                    // Rule 3 gets a separate fill colour, and the normal colour becomes the
                    // border.
                    graphics.fill(-w, -h, w + 1, h + 1, hazard.rule() == 3 ? 0xFF379E89 : color);
                    graphics.outline(-w, -h, w * 2 + 1, h * 2 + 1, color);
                    if (role == 67) {
                        graphics.fill(-w + 2, -1, w - 1, 2, 0xFFB2FFE2);
                        graphics.fill(-1, -h + 2, 2, h - 1, 0xFFB2FFE2);
                    } else if (role == 66) {
                        graphics.text(font, "+", -3, -4, 0xFF201511);
                    }
                }
                case 60 -> {
                    for (int i = -h; i <= h; i++) {
                        // The span shrinks by 2 px per row away from the centre and never drops
                        // below 1, giving a diamond with a cross drawn over it.
                        int span = Math.max(1, w - Math.abs(i) * 2);
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                    graphics.fill(-w, -1, w + 1, 2, color);
                    graphics.fill(-1, -h, 2, h + 1, color);
                }
                case 61 -> {
                    graphics.outline(-w, -h, w * 2, h * 2, color);
                    graphics.fill(-w + 1, -h + 2, 0, -h + 3, color);
                    graphics.fill(1, -h / 2, w - 1, -h / 2 + 1, color);
                    graphics.fill(-w / 2, h / 2, w / 2, h / 2 + 1, color);
                    graphics.fill(-1, -h + 1, 1, h, color);
                }
                case 62 -> {
                    for (int i = -h; i <= h; i++) {
                        // Uses the same row-by-row ellipse as the helper, then draws a 2 px bar
                        // across the middle that overhangs by 1 px on each side.
                        int span = Math.max(1, (int) (w * Math.sqrt(Math.max(0, 1.0F - (float) (i * i) / (h * h)))));
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                    graphics.fill(-w - 1, 0, w + 2, 2, color);
                }
                case 63 -> {
                    graphics.fill(-w, -h, w + 1, h + 1, color);
                    graphics.fill(-w, -h, 0, h + 1, 0xFFEF83A5);
                    graphics.fill(0, -h, w + 1, h + 1, 0xFF80BEE9);
                    graphics.outline(-w, -h, w * 2 + 1, h * 2 + 1, 0xFFFFFFFF);
                }
                case 64, 73 -> {
                    ellipse(graphics, w, h, color);
                    // A smaller dark ellipse drawn over the first leaves a ring about 2 px thick;
                    // the clamp keeps the inner radii at 1 or more.
                    ellipse(graphics, Math.max(1, w - 2), Math.max(1, h - 2), 0xFF15121E);
                    graphics.fill(-1, -h, 2, h + 1, color);
                    graphics.fill(-w, -1, w + 1, 2, color);
                }
                case 65 -> {
                    for (int i = 0; i < 8; i++) {
                        pose.pushMatrix();
                        // The eight rays sit 45 degrees apart; the inner push and pop stop the
                        // rotations from adding up.
                        pose.rotate(i * (float) Math.PI / 4.0F);
                        graphics.fill(-1, -h - 2, 2, -h + 1, color);
                        pose.popMatrix();
                    }
                    ellipse(graphics, w, h, color);
                    graphics.fill(-2, -1, -1, 1, 0xFF000000);
                    graphics.fill(1, -1, 2, 1, 0xFF000000);
                }
                case 66 -> {
                    ellipse(graphics, w, h, color);
                    // This translate is not popped inside the case, and the outer finally undoes
                    // it; the dark ellipse drawn off-centre over the first cuts it into a
                    // crescent.
                    pose.translate(w * 0.55F, -h * 0.3F);
                    ellipse(graphics, w - 1, h - 1, 0xFF000000);
                }
                case 67 -> {
                    graphics.fill(-w, h / 3, w + 1, h + 1, color);
                    for (int i = -1; i <= 1; i++) {
                        int px = i * w * 2 / 3;
                        graphics.fill(px - 1, -h + (i == 0 ? 0 : 2), px + 2, h / 3, color);
                    }
                    graphics.fill(-w, -h / 3, -w + 2, h, color);
                    graphics.fill(w - 1, -h / 3, w + 1, h, color);
                }
                case 68, 74 -> {
                    for (int i = -h; i <= h; i++) {
                        // Rows widen by 1 px every 3 rows down: with h 6 and w 8, row -6 has span
                        // 4 and row 6 has span 8. Sprite 74 differs only in the colour of the
                        // lower block.
                        int span = Math.max(1, w - (h - i) / 3);
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                    graphics.fill(-w / 2, 1, w / 2 + 1, h + 1, hazard.sprite() == 74 ? 0xFFFFCD6B : 0xFFFF7A63);
                }
                case 69 -> {
                    graphics.fill(-w, -h, w + 1, h + 1, color);
                    graphics.outline(-w + 1, -h + 1, w * 2 - 1, h * 2 - 1, 0xFF565C70);
                    // The number cycles from 1 to 4, advancing every 13 ticks, so an age of 30
                    // gives 30/13 = 2 and shows 3; floorMod keeps it in range when age/13 is
                    // negative.
                    graphics.text(font, "" + (1 + Math.floorMod(age / 13, 4)),
                            -2, -4, 0xFF111522, false);
                }
                case 70 -> {
                    ellipse(graphics, w, h, 0xFFBDA5D9);
                    ellipse(graphics, w - 1, h - 1, 0xFF2C2733);
                    ellipse(graphics, Math.max(1, w / 3), Math.max(1, h / 3), color);
                    graphics.fill(0, 0, 1, 1, 0xFF111111);
                }
                case 71 -> {
                    for (int i = -h; i <= h; i++) {
                        // The span drops 1 px per row from the centre; black lines every third row
                        // are then drawn over the right half.
                        int span = Math.max(1, w - Math.abs(i));
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                    graphics.fill(0, -h, 1, h + 2, 0xFF66B8F4);
                    for (int i = -h + 2; i < h; i += 3) graphics.fill(1, i, w, i + 1, 0xFF000000);
                }
                case 72 -> {
                    graphics.fill(-w, -h / 2, w - 1, h / 2 + 1, 0xFFFFE190);
                    // The column at w spans the full body height, and each column i px further
                    // left loses i/2 px at the top and bottom, for h columns.
                    for (int i = 0; i < h; i++) graphics.fill(w - i, -h / 2 + i / 2, w - i + 1, h / 2 - i / 2 + 1, color);
                    graphics.fill(-w - 1, -h / 2 - 1, -w + 1, h / 2 + 2, color);
                }
                case 75 -> {
                    ellipse(graphics, w, h, 0xFF9B95FF);
                    ellipse(graphics, Math.max(1, w - 2), Math.max(1, h - 2), 0xFF090416);
                    graphics.fill(-w, -1, w + 1, 1, color);
                }
                case 76 -> {
                    graphics.fill(-w, -1, w + 1, 1, color);
                    graphics.outline(-w, -2, Math.max(3, w / 2), 5, color);
                    graphics.fill(w - 2, -2, w, 2, color);
                }
                case 77 -> {
                    RetroUi.heart(graphics, -3, -3, color);
                    graphics.fill(-w - 2, 0, -w, 1, 0xFF7F8399);
                    graphics.fill(w + 1, 2, w + 3, 3, 0xFF7F8399);
                }
                case 78 -> {
                    for (int i = -h; i <= h; i++) {
                        // Dividing by h + 1 rather than h keeps the end rows wider than zero
                        // before the clamp: with h 3 and w 8, row 0 has span 8 and rows ±3 have
                        // span 2.
                        int span = Math.max(1, (int) (w * (1.0F - Math.abs(i) / (float) (h + 1))));
                        graphics.fill(-span, i, span + 1, i + 1, color);
                    }
                    graphics.fill(-1, 0, 1, h, 0xFFED7090);
                }
                case 79 -> {
                    graphics.fill(-w / 2, -h, 0, h + 1, color);
                    graphics.fill(1, -h, w / 2 + 1, h + 1, color);
                    graphics.fill(-w, h / 3, 0, h + 1, color);
                    graphics.fill(1, h / 3, w + 1, h + 1, color);
                }
                case 80 -> {
                    ellipse(graphics, w, h, color);
                    graphics.fill(-w + 1, -2, -1, 1, 0xFFDB6B6B);
                    graphics.fill(1, -2, w, 1, 0xFFDB6B6B);
                    graphics.fill(-1, 1, 2, 3, 0xFF15121E);
                }
                // Only ids of 60 or more reach this branch, because every accepted id below 60 has
                // its own case.
                default -> ellipse(graphics, w, h, color);
            }
            return true;
        } finally {
            pose.popMatrix();
        }
    }

    private static void ellipse(
            GuiGraphicsExtractor graphics,
            int w,
            int h,
            int color
    ) {
        // Clamping to 1 keeps the h * h divisor above zero, so the smallest ellipse is a 3 by 3
        // block.
        w = Math.max(1, w);
        h = Math.max(1, h);
        for (int y = -h; y <= h; y++) {
            // Each row's half-width is w * sqrt(1 - y²/h²), truncated and held to at least 1: with
            // w 4 and h 2, rows 0, ±1 and ±2 get spans 4, 3 and 1.
            int span = Math.max(1, (int) (w * Math.sqrt(Math.max(0, 1.0F - (float) (y * y) / (h * h)))));
            graphics.fill(-span, y, span + 1, y + 1, color);
        }
    }
}
