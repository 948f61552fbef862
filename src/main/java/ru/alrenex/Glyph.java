/*
 * Custom view that draws one fixed icon, chosen by a kind string, in a single colour. Strokes are
 * the default and some kinds switch to fill. Drawing happens on a 26-unit grid scaled to the
 * view's smaller side. Stroke widths are in grid units, so lines thicken as the view grows. A kind
 * that no case matches draws nothing.
 */
package ru.alrenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Glyph extends View {
    /**
     * kind never changes, so style and width changes made in onDraw only ever affect the same
     * icon.
     */
    private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
    /**
     * A width of 2 grid units becomes 4 px in a 52 px view.
     */
    Glyph(Context context, String kind, int color) { super(context); this.kind = kind; paint.setColor(color); paint.setStrokeWidth(2); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    // Icons are drawn on a 26-unit grid centred in the view.
    @Override protected void onDraw(Canvas canvas) {
        // Example: a 52×52 view gives 2 px per unit with the origin at the centre, so the grid
        // spans −13..13. Trash is shrunk to 61% because its shape spans ±10. The shared path is
        // reset before each draw.
        float size = Math.min(getWidth(), getHeight()) / 26f; if ("trash".equals(kind)) size *= .61f; canvas.translate(getWidth() / 2f, getHeight() / 2f); canvas.scale(size, size); path.reset();
        switch (kind) {
            case "play": case "next":
                path.moveTo(-5, -8); path.lineTo(7, 0); path.lineTo(-5, 8); path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); break;
            case "backward": case "forward":
                // backward is forward turned 180°: a bar at x = 5 with a filled arrow pointing at
                // it.
                if ("backward".equals(kind)) canvas.rotate(180); canvas.drawLine(5, -5, 5, 5, paint); path.moveTo(-5, -5); path.lineTo(2, 0); path.lineTo(-5, 5); path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); break;
            case "toggle":
                // Selected means playing, so two rounded bars form a pause sign. Otherwise a
                // triangle is drawn.
                paint.setStyle(Paint.Style.FILL); if (isSelected()) { canvas.drawRoundRect(-5, -6, -1.5f, 6, 1, 1, paint); canvas.drawRoundRect(1.5f, -6, 5, 6, 1, 1, paint); } else { path.moveTo(-4, -6); path.lineTo(6, 0); path.lineTo(-4, 6); path.close(); canvas.drawPath(path, paint); } break;
            // Two corner brackets joined by a diagonal.
            case "expand": path.moveTo(-5, -1); path.lineTo(-5, 5); path.lineTo(1, 5); path.moveTo(0, -5); path.lineTo(5, -5); path.lineTo(5, 0); path.moveTo(-1, 1); path.lineTo(5, -5); canvas.drawPath(path, paint); break;
            case "close": canvas.drawLine(-5, -5, 5, 5, paint); canvas.drawLine(-5, 5, 5, -5, paint); break;
            case "library": canvas.drawRoundRect(-8, -5, 10, 9, 3, 3, paint); canvas.drawLine(-6, -9, 8, -9, paint); canvas.drawLine(1, -2, 1, 6, paint); canvas.drawLine(-2, 3, 1, 6, paint); canvas.drawLine(4, 3, 1, 6, paint); break;
            // Eight 45° turns total 360°, so each ray sits at the same radius around the circle.
            case "day": canvas.drawCircle(0, 0, 5, paint); for (int i = 0; i < 8; i++) { canvas.drawLine(0, -8, 0, -11, paint); canvas.rotate(45); } break;
            // Two mirrored cubic curves meet at the bottom point (0, 9). liked fills the shape.
            case "heart": case "liked": if (kind.equals("liked")) paint.setStyle(Paint.Style.FILL); path.moveTo(0, 9); path.cubicTo(-20, -4, -6, -15, 0, -6); path.cubicTo(6, -15, 20, -4, 0, 9); canvas.drawPath(path, paint); break;
            case "ban": canvas.drawCircle(0, 0, 9.5f, paint); canvas.drawLine(-6.5f, -6.5f, 6.5f, 6.5f, paint); break;
            // Five bars sit at x = −10, −5, 0, 5, 10, each mirrored around the centre line.
            case "sound": paint.setStrokeWidth(2.8f); int[] heights = {3,7,11,5,2}; for (int i = 0; i < 5; i++) canvas.drawLine(-10 + i * 5, -heights[i], -10 + i * 5, heights[i], paint); break;
            case "search": canvas.drawCircle(-2, -2, 7.5f, paint); canvas.drawLine(4, 4, 10, 10, paint); break;
            case "emptyCheck": canvas.drawCircle(0, 0, 10, paint); break;
            case "settings":
                // Three sliders at y = −7, 0, 7 with knobs at x = −4, 4, −4. Each line stops 3
                // units from its knob to leave a gap around the 2.4-unit circle.
                for (int i = 0; i < 3; i++) { float y = -7 + i * 7, knob = i == 1 ? 4 : -4; canvas.drawLine(-10, y, knob - 3, y, paint); canvas.drawLine(knob + 3, y, 10, y, paint); canvas.drawCircle(knob, y, 2.4f, paint); } break;
            case "save":
                // Down arrow into an open tray.
                canvas.drawLine(0, -10, 0, 4, paint); canvas.drawLine(-5, -1, 0, 4, paint); canvas.drawLine(5, -1, 0, 4, paint); path.moveTo(-9, 4); path.lineTo(-9, 9); path.lineTo(9, 9); path.lineTo(9, 4); canvas.drawPath(path, paint); break;
            // Circle with a check mark.
            case "saved": canvas.drawCircle(0, 0, 10, paint); canvas.drawLine(-5, 0, -1, 4, paint); canvas.drawLine(-1, 4, 5, -4, paint); break;
            case "trash":
                // Lid line, handle, tapered body and two inner ribs.
                canvas.drawLine(-10, -6, 10, -6, paint); path.moveTo(-4, -6); path.lineTo(-3, -10); path.lineTo(3, -10); path.lineTo(4, -6); path.moveTo(-8, -6); path.lineTo(-6, 10); path.lineTo(6, 10); path.lineTo(8, -6); canvas.drawPath(path, paint); canvas.drawLine(-2.5f, -2, -2.5f, 6, paint); canvas.drawLine(2.5f, -2, 2.5f, 6, paint); break;
            case "wave":
                // Four cubic segments trace one wave from x = −11 to 11.
                path.moveTo(-11, 1); path.cubicTo(-8, 1, -8, -8, -5, -8); path.cubicTo(-2, -8, -2, 8, 1, 8); path.cubicTo(5, 8, 4, -5, 7, -5); path.cubicTo(9, -5, 9, 1, 11, 1); canvas.drawPath(path, paint); break;
        }
    }
}
