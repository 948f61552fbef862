/*
 * A seek bar that drops the stock background and thumb and paints its own track: a grey line
 * across the padded width, a yellow line up to the progress, and a yellow knob that grows while
 * pressed.
 */
package ru.alrenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SeekBar;

final class TrackPosition extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float scale;

    TrackPosition(Context context, float scale) {
        super(context);
        this.scale = scale;
        setBackground(null);
        setThumb(null);
        float pad = scale * 12f;
        setPadding(Math.round(pad), 0, Math.round(pad), 0);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        // Maps progress onto the padded width; with scale 1, width 200, progress 50 of 100 gives
        // 12 + 176 × 0.5 = 100, and max of 0 is treated as 1.
        float thumbX = left
                + (right - left) * getProgress() / Math.max(1, getMax());
        paint.setStrokeWidth(scale * 5f);
        paint.setColor(0xFF565260);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(0xFFFFD34E);
        canvas.drawLine(left, y, thumbX, y, paint);
        float radius = (isPressed() ? 11f : 8f) * scale;
        canvas.drawCircle(thumbX, y, radius, paint);
    }
}
