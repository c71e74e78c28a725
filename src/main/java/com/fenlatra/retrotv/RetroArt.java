/*
 * Paints a decorative vector picture of a game console, or of one or two handhelds, for the given
 * system on a fixed 150×98 design grid, scaled to fit the view and centered in it. onDraw sets up
 * the transform and draws a faint dot grid, then picks one per-system drawing made of box and disc
 * calls, painted back to front. box and disc share one Paint whose color they reset before each
 * shape.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class RetroArt extends View {
    private final Platform system;
    private final boolean portableColor;
    /**
     * Reused for every shape; box and disc set its color immediately before drawing, so no shape
     * inherits a previous color.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    RetroArt(Context context, Platform system, boolean portableColor) {
        super(context);
        this.system = system;
        this.portableColor = portableColor;
        // Excluded from the accessibility tree, so screen readers skip the picture.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the smaller ratio so the whole 150×98 design fits. For example, a 300×300 view
        // gives min(2, 3.06) = 2, so the drawing is 300×196 and the next line shifts it down by
        // (300 − 196) / 2 = 52.
        float scale = Math.min(getWidth() / 150f, getHeight() / 98f);
        // Paired with the restore at the end, so the translate and scale do not stay on the canvas
        // after this view draws.
        canvas.save();
        canvas.translate((getWidth() - 150f * scale) / 2f, (getHeight() - 98f * scale) / 2f);
        canvas.scale(scale, scale);
        // Draws 12 columns (x 6 to 138) by 8 rows (y 7 to 91), which makes 96 translucent 2×2
        // dots. They are drawn first so the console shapes cover them.
        for (int x = 6; x < 150; x += 12)
            for (int y = 7; y < 98; y += 12) box(canvas, x, y, x + 2, y + 2, 0, 0x336f85a0);
        switch (system) {
            case SEGA -> {
                box(canvas, 16, 22, 134, 81, 15, 0xff263651);
                box(canvas, 21, 24, 129, 72, 12, 0xff394968);
                disc(canvas, 75, 47, 25, 0xff172339);
                disc(canvas, 75, 47, 21, 0xff516184);
                box(canvas, 63, 42, 87, 50, 2, 0xff161e31);
                box(canvas, 23, 58, 37, 64, 3, 0xff101c32);
                // Three thin vertical bars at x 106, 110 and 114.
                for (int i = 0; i < 3; i++) box(canvas, 106 + i * 4, 40, 108 + i * 4, 51, 1, 0xff6880a4);
                box(canvas, 44, 74, 59, 78, 2, 0xffa6b9db);
                box(canvas, 91, 74, 106, 78, 2, 0xffa6b9db);
                disc(canvas, 31, 33, 3, system.color);
            }
            case N64 -> {
                box(canvas, 13, 37, 137, 78, 17, 0xff37475a);
                box(canvas, 31, 28, 119, 69, 12, 0xff536170);
                box(canvas, 49, 29, 101, 48, 4, 0xff1d2a36);
                box(canvas, 55, 34, 95, 39, 1, 0xff83948d);
                // Four pads spaced 25 units apart, with left edges at 29, 54, 79 and 104. Each pad
                // gets a lighter inset.
                for (int i = 0; i < 4; i++) {
                    box(canvas, 29 + i * 25, 61, 47 + i * 25, 74, 5, 0xff1d2a36);
                    box(canvas, 34 + i * 25, 65, 42 + i * 25, 71, 2, 0xff80979c);
                }
                box(canvas, 37, 48, 49, 53, 2, 0xff879a8a);
                box(canvas, 101, 48, 112, 53, 2, 0xff86969a);
                disc(canvas, 75, 55, 3, system.color);
            }
            case SNES -> {
                box(canvas, 18, 26, 132, 79, 9, 0xffaaa6b7);
                box(canvas, 22, 26, 127, 64, 6, 0xffd1c9d8);
                box(canvas, 43, 31, 108, 43, 4, 0xff82738d);
                box(canvas, 50, 34, 101, 39, 2, 0xff312d47);
                box(canvas, 31, 47, 48, 56, 3, 0xff7d63a0);
                box(canvas, 55, 47, 69, 56, 3, 0xff716683);
                box(canvas, 34, 66, 58, 74, 3, 0xff53495e);
                box(canvas, 91, 66, 115, 74, 3, 0xff53495e);
                disc(canvas, 114, 52, 2, system.color);
            }
            case GB -> {
                // The portableColor flag draws a single colored handheld spanning x 54 to 92.
                // Otherwise two handhelds appear side by side: a plain one at 25 and a colored one
                // at 88.
                if (portableColor) {
                    handheld(canvas, 54, true);
                } else {
                    handheld(canvas, 25, false);
                    handheld(canvas, 88, true);
                }
            }
            case PSX -> {
                box(canvas, 16, 25, 134, 79, 9, 0xff939caf);
                box(canvas, 19, 24, 131, 69, 6, 0xffc0c9db);
                disc(canvas, 76, 47, 20, 0xff929db4);
                disc(canvas, 76, 47, 16, 0xffaab5c9);
                disc(canvas, 31, 47, 8, 0xff6c7891);
                disc(canvas, 119, 53, 8, 0xff76839d);
                for (int i = 0; i < 2; i++) box(canvas, 33 + i * 65, 68, 53 + i * 65, 75, 2, 0xff384761);
                box(canvas, 66, 46, 85, 48, 1, system.color);
                disc(canvas, 27, 61, 2, 0xff63a782);
            }
            default -> {
            }
        }
        canvas.restore();
    }

    /**
     * Draws a 38×79 handheld with its left edge at x. The color flag changes only the body, bezel
     * and screen colors; the controls look the same either way.
     */
    private void handheld(Canvas canvas, float x, boolean color) {
        box(canvas, x, 10, x + 38, 89, 5, color ? 0xff7469a5 : 0xffbec6ad);
        box(canvas, x + 4, 16, x + 34, 51, 4, color ? 0xff2a3445 : 0xff6b7b6a);
        box(canvas, x + 8, 21, x + 30, 44, 2, color ? 0xff839cb1 : 0xff91a567);
        box(canvas, x + 10, 59, x + 14, 71, 1, 0xff2d3544);
        box(canvas, x + 6, 63, x + 18, 67, 1, 0xff2d3544);
        disc(canvas, x + 27, 62, 3, 0xff642f58);
        disc(canvas, x + 31, 57, 3, 0xff642f58);
        box(canvas, x + 15, 78, x + 23, 80, 1, 0xff6e7881);
    }

    /**
     * Draws a rounded rectangle in design units with equal corner radii. A radius of 0 gives
     * square corners, as used for the grid dots.
     */
    private void box(Canvas c, float l, float t, float r, float b, float radius, int color) {
        ink.setColor(color);
        c.drawRoundRect(new RectF(l, t, r, b), radius, radius, ink);
    }

    private void disc(Canvas c, float x, float y, float r, int color) {
        ink.setColor(color);
        c.drawCircle(x, y, r, ink);
    }
}
