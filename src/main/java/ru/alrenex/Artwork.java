/*
 * Draws a square picture: a cover bitmap when one is given, otherwise a generated sunset scene
 * with stars, sun, mountain ridges and a road, clipped to a rounded square with a faint outline.
 * All drawing uses a fixed 320-unit space, scaled to the smaller side of the view and centred, so
 * the picture looks the same at any size. Fixed random seeds make the stars and ridges identical
 * on every draw. One Paint and two Paths are reused for every shape, so each step resets the
 * shader, style and path effect it changes.
 */
package ru.alrenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

final class Artwork extends View {
    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final Path line = new Path();

    Artwork(Context context, Bitmap bitmap) {
        super(context);
        image = bitmap;
        setContentDescription(bitmap == null ? "Дорога на закате" : "Обложка");
    }

    /**
     * Fills one ridge down to the bottom edge. Height grows with distance from x = 180, scaled by
     * amplitude and varied by two sines, so the ridge sits at peak near the sun and rises toward both
     * sides.
     */
    private void mountain(Canvas canvas, int seed, float peak, float amplitude, int color) {
        Random random = new Random(seed);
        line.reset();
        line.moveTo(-2, 324);
        float roughness = 0;
        for (int x = -2; x <= 324; x += 2) {
            // Each step keeps 91% of the previous offset and adds a random value between -3 and 3,
            // so the roughness drifts smoothly instead of jumping.
            roughness = roughness * 0.91f + (random.nextFloat() - 0.5f) * 6.0f;
            double edge = Math.abs(x - 180) / 180f * amplitude;
            float height = (float) (edge * (0.80 + Math.sin(x * 0.05 + seed) * 0.22 + Math.sin(x * 0.13) * 0.12));
            line.lineTo(x, peak - height + roughness);
        }
        line.lineTo(324, 324);
        line.close();
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(line, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        // Nothing is drawn before the view has a nonzero size.
        if (side <= 0) return;
        canvas.save();
        // Example: a 400x300 view gives side 300, a horizontal shift of 50 and a scale of 0.9375.
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        float scale = side / 320f;
        canvas.scale(scale, scale);

        RectF box = new RectF(0, 0, 320, 320);
        clip.reset();
        clip.addRoundRect(box, 22, 22, Path.Direction.CW);
        canvas.clipPath(clip);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        if (image != null) {
            // The bitmap is stretched to fill the box without keeping its aspect ratio.
            canvas.drawBitmap(image, null, box, paint);
        } else {
            paint.setShader(new LinearGradient(0, 0, 0, 202,
                new int[]{0xff24164b, 0xff853ecc, 0xfff36291, 0xffffa762, 0xffffcd68},
                new float[]{0, .39f, .68f, .90f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(box, paint);
            paint.setShader(null);
            // Seed 42 fixes the stars: 165 dots in the top 112 units with alpha between 45 and
            // 184.
            Random random = new Random(42);
            for (int i = 0; i < 165; i++) {
                paint.setColor(Color.argb(45 + random.nextInt(140), 255, 245, 232));
                canvas.drawCircle(random.nextFloat() * 320, random.nextFloat() * 112,
                    .25f + random.nextFloat() * .65f, paint);
            }
            paint.setColor(Color.WHITE);
            // A warm glow around the sun that fades to transparent at radius 140.
            paint.setShader(new RadialGradient(185, 156, 140,
                new int[]{0xbfffc247, 0x00ff7836}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(box, paint);
            paint.setShader(new LinearGradient(0, 90, 0, 204, 0xfffffabc, 0xffff9a35,
                Shader.TileMode.CLAMP));
            canvas.drawCircle(185, 149, 58, paint);

            // Ridges are drawn back to front, each lower and darker, so nearer ones cover farther
            // ones.
            mountain(canvas, 12, 206, 93, 0xffb45194);
            mountain(canvas, 45, 215, 95, 0xff7c398c);
            mountain(canvas, 39, 225, 83, 0xff452267);
            mountain(canvas, 28, 232, 72, 0xff291946);
            mountain(canvas, 43, 241, 61, 0xff151127);

            // The road is a closed shape that narrows toward the horizon; it is filled with a
            // gradient and then outlined.
            line.reset();
            line.moveTo(181, 225);
            line.cubicTo(134, 233, 238, 238, 148, 253);
            line.cubicTo(83, 265, 50, 279, 20, 322);
            line.lineTo(265, 322);
            line.cubicTo(120, 266, 205, 269, 214, 252);
            line.cubicTo(225, 234, 157, 233, 181, 225);
            paint.setShader(new LinearGradient(0, 225, 0, 322, 0xffa7508c,
                0xff261b42, Shader.TileMode.CLAMP));
            canvas.drawPath(line, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffff845e);
            paint.setStrokeWidth(1.7f);
            canvas.drawPath(line, paint);

            paint.setStrokeWidth(3.2f);
            paint.setColor(0xffffd888);
            line.reset();
            line.moveTo(111, 322);
            line.cubicTo(86, 277, 187, 264, 188, 253);
            // Dashes that get shorter along the path make the center line seem to recede.
            paint.setPathEffect(new DashPathEffect(new float[]{20, 13, 12, 8, 7, 5, 4, 3}, 4));
            canvas.drawPath(line, paint);
            // Cleared because the paint is shared; otherwise later strokes would also be dashed.
            paint.setPathEffect(null);

            paint.setStrokeWidth(1.2f);
            canvas.drawLine(31, 67, 81, 44, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(31, 67, 1.45f, paint);
        }

        // The outline is drawn in both branches, over the bitmap or the scene.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        paint.setColor(0x24ffffff);
        canvas.drawRoundRect(box, 22, 22, paint);
        // Undoes the translate, scale and clip.
        canvas.restore();
    }
}
