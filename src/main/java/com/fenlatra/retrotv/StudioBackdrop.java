/*
 * Draws a rounded panel backdrop in four layers: a linear gradient fill, an elliptical radial
 * glow, a fading grid of thin lines clipped to the rounded shape, and an optional outline.
 * onBoundsChange builds the shaders, grid path and border rectangle for the current size, and draw
 * only replays them. A drawable whose bounds are empty or were never set therefore paints nothing.
 * Alpha and color filters go to all four paints alike.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class StudioBackdrop extends Drawable {
  private final int start;
  private final int end;
  private final int halo;
  private final int gridColor;
  private final int borderColor;
  private final int radius;
  private final int cell;
  private final int lineWidth;
  private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path squares = new Path();
  private final Path roundedBounds = new Path();
  private final RectF area = new RectF();
  private final RectF borderArea = new RectF();

  StudioBackdrop(Context context, int start, int end, int halo, int gridColor, int borderColor,
      int radiusDp) {
    this.start = start;
    this.end = end;
    this.halo = halo;
    this.gridColor = gridColor;
    this.borderColor = borderColor;
    radius = StudioTheme.dp(context, radiusDp);
    // Cell and line width are kept at one pixel or more, so the grid loops always advance.
    cell = Math.max(1, StudioTheme.dp(context, 26));
    lineWidth = Math.max(1, StudioTheme.dp(context, 1));
    grid.setStyle(Paint.Style.STROKE);
    grid.setStrokeWidth(lineWidth);
    border.setStyle(Paint.Style.STROKE);
    border.setStrokeWidth(lineWidth);
    border.setColor(borderColor);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    area.set(bounds);
    // Paths are cleared before the empty check, so an empty size leaves no stale grid.
    squares.rewind();
    roundedBounds.rewind();
    if (bounds.isEmpty()) return;
    float width = area.width();
    float height = area.height();
    // The fill runs from start to end over the top 48% of the height and reaches end at 80% of
    // that span; clamping keeps everything below it solid end.
    base.setShader(new LinearGradient(area.left, area.top, area.right, area.top + height * .48f,
        new int[] {start, end, end}, new float[] {0f, .8f, 1f}, Shader.TileMode.CLAMP));
    // A unit radial gradient from halo to the same RGB at zero alpha, which the matrix stretches
    // into an ellipse; for 1000 by 500 bounds at the origin it centers at (120, 110) with radii
    // 660 and 410.
    RadialGradient orb = new RadialGradient(0f, 0f, 1f, halo, halo & 0x00ffffff,
        Shader.TileMode.CLAMP);
    Matrix matrix = new Matrix();
    matrix.setScale(width * .66f, height * .82f);
    matrix.postTranslate(area.left + width * .12f, area.top + height * .22f);
    orb.setLocalMatrix(matrix);
    glow.setShader(orb);
    grid.setShader(new LinearGradient(area.left + width * .15f, area.top, area.right, area.bottom,
        gridColor & 0x00ffffff, gridColor, Shader.TileMode.CLAMP));
    // Lines start one cell in from the top and left, offset by half a stroke, so no line sits on
    // the edge.
    float half = lineWidth * .5f;
    for (float x = area.left + cell + half; x < area.right; x += cell) {
      squares.moveTo(x, area.top);
      squares.lineTo(x, area.bottom);
    }
    for (float y = area.top + cell + half; y < area.bottom; y += cell) {
      squares.moveTo(area.left, y);
      squares.lineTo(area.right, y);
    }
    borderArea.set(area);
    // Insetting by half the stroke keeps the outline inside the bounds.
    borderArea.inset(half, half);
    if (radius > 0) roundedBounds.addRoundRect(area, radius, radius, Path.Direction.CW);
  }

  @Override public void draw(Canvas canvas) {
    if (area.isEmpty()) return;
    canvas.drawRoundRect(area, radius, radius, base);
    canvas.drawRoundRect(area, radius, radius, glow);
    // Saving and restoring confines the grid clip, so the outline is not clipped.
    int checkpoint = canvas.save();
    if (radius > 0) canvas.clipPath(roundedBounds);
    canvas.drawPath(squares, grid);
    canvas.restoreToCount(checkpoint);
    if (borderColor != Color.TRANSPARENT) canvas.drawRoundRect(borderArea, radius, radius, border);
  }

  @Override public void setAlpha(int alpha) {
    base.setAlpha(alpha);
    glow.setAlpha(alpha);
    grid.setAlpha(alpha);
    border.setAlpha(alpha);
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter filter) {
    base.setColorFilter(filter);
    glow.setColorFilter(filter);
    grid.setColorFilter(filter);
    border.setColorFilter(filter);
    invalidateSelf();
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
