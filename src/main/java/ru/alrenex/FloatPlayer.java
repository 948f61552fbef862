/*
 * Shows a small overlay card above other apps with the current track's title and artist and
 * playback buttons that call into the Playback service. update decides whether the card should be
 * visible: it builds the window only when first needed and otherwise just refreshes the labels and
 * the play toggle. All sizes scale from a 780×440 reference screen. The window's position is saved
 * in the "display" preferences as fractions of the free space, so it survives a rebuild at another
 * size.
 */
package ru.alrenex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class FloatPlayer {
    private static final int WHITE = 0xFFFAF8FF, GOLD = 0xFFFFD34E;
    /**
     * card is null whenever the overlay is not attached. dismissed keeps it hidden after the close
     * button until update is called with opening set.
     */
    private final Playback service; private final WindowManager wm; private final SharedPreferences prefs; private LinearLayout card; private WindowManager.LayoutParams window;
    private TextView title, artist; private Glyph play; private float scale; private int maxX, maxY; private boolean dismissed;
    /**
     * Holds the "floating" switch and the saved "x"/"y" position fractions.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("display", Context.MODE_PRIVATE); }
    /**
     * Before API 23, overlays need no runtime permission.
     */
    static boolean allowed(Context c) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c); }
    FloatPlayer(Playback s) { service = s; wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE); prefs = prefs(s); }
    /**
     * scale is set only in build, so px is meaningful only during and after build.
     */
    private int px(float v) { return Math.round(v * scale); }
    private GradientDrawable shape(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(px(r)); return d; }
    private TextView label(int s, int c) { TextView v = new TextView(service); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(s)); v.setTextColor(c); v.setSingleLine(); v.setEllipsize(TextUtils.TruncateAt.END); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    /**
     * The toggle is drawn dark because it sits on a gold background. All other glyphs are white.
     */
    private Glyph button(LinearLayout p, String kind, String desc, int s, Runnable r) { Glyph b = new Glyph(service, kind, kind.equals("toggle") ? 0xFF19181F : WHITE); b.setContentDescription(desc); b.setOnClickListener(v -> r.run()); p.addView(b, new LinearLayout.LayoutParams(px(s), px(s))); return b; }
    /**
     * NEW_TASK is required to start an activity from a service. Runtime exceptions are swallowed
     * so a failed launch cannot crash the service.
     */
    private void expand() { try { service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("showPlayer", true)); } catch (RuntimeException ignored) {} }
    /**
     * Example on 1920×1080: scale = min(2.4615, 2.4545) = 2.4545, w = 606, h = 319, maxX = 1314,
     * maxY = 1080 − 319 − 79 = 682.
     */
    private void build() { Point p = new Point(); wm.getDefaultDisplay().getSize(p); scale = Math.min(p.x / 780f, p.y / 440f); int w = px(247), h = px(130); maxX = Math.max(0, p.x - w); maxY = Math.max(0, p.y - h - px(32));
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the card reach the app below.
        // The default fractions .97 and .5 give x = 1275 and y = 341 in the example above.
        window = new WindowManager.LayoutParams(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, android.graphics.PixelFormat.TRANSLUCENT); window.gravity = Gravity.TOP | Gravity.LEFT; window.x = Math.round(maxX * prefs.getFloat("x", .97f)); window.y = Math.round(maxY * prefs.getFloat("y", .5f));
        card = new LinearLayout(service); card.setOrientation(LinearLayout.VERTICAL); GradientDrawable bg = shape(0xF51C1B27, 22); bg.setStroke(px(1.3f), 0x554F4B65); card.setBackground(bg); card.setPadding(px(12), px(9), px(10), px(7));
        // Weight 1 gives the text column all the width left beside the close button.
        LinearLayout top = new LinearLayout(service); top.setGravity(Gravity.CENTER_VERTICAL); LinearLayout text = new LinearLayout(service); text.setOrientation(LinearLayout.VERTICAL); title = label(17, WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); artist = label(14, 0xFFC7C1D6); text.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, px(25)); text.addView(artist, LinearLayout.LayoutParams.MATCH_PARENT, px(23)); top.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // update(true) clears this flag but hides the card, so it reappears only on a later
        // update.
        button(top, "close", "Скрыть до следующего открытия", 44, () -> { dismissed = true; hide(); });
        // The text area opens the player on tap and moves the window on drag; the position is saved as a fraction of the screen.
        card.addView(top, LinearLayout.LayoutParams.MATCH_PARENT, px(52)); text.setOnClickListener(v -> expand()); text.setOnTouchListener(new View.OnTouchListener() { float x, y; int sx, sy; boolean dragged; @Override public boolean onTouch(View v, MotionEvent e) { int dx = Math.round(e.getRawX() - x), dy = Math.round(e.getRawY() - y); switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: x = e.getRawX(); y = e.getRawY(); sx = window.x; sy = window.y; dragged = false; break;
            // Movement counts as a drag once |dx|+|dy| reaches 7 reference pixels. After that,
            // every move is clamped to the screen. card is checked because hide may remove the
            // window mid-gesture.
            case MotionEvent.ACTION_MOVE: if (dragged || Math.abs(dx) + Math.abs(dy) >= px(7)) { dragged = true; window.x = Math.min(maxX, Math.max(0, sx + dx)); window.y = Math.min(maxY, Math.max(0, sy + dy)); if (card != null) wm.updateViewLayout(card, window); } break;
            // The listener returns true and consumes every event, so taps reach expand only
            // through performClick. Math.max(1, …) avoids dividing by zero when the card fills a
            // dimension.
            case MotionEvent.ACTION_UP: if (!dragged) v.performClick(); else prefs.edit().putFloat("x", (float) window.x / Math.max(1, maxX)).putFloat("y", (float) window.y / Math.max(1, maxY)).apply(); break; } return true; } });
        LinearLayout bottom = new LinearLayout(service); bottom.setGravity(Gravity.CENTER); button(bottom, "backward", "Предыдущий", 53, service::previous);
        play = button(bottom, "toggle", "Играть", 52, service::toggle); play.setBackground(shape(GOLD, 26)); button(bottom, "forward", "Следующий", 53, () -> service.move("next", 0));
        button(bottom, "expand", "Открыть плеер", 50, this::expand); card.addView(bottom, LinearLayout.LayoutParams.MATCH_PARENT, px(61)); wm.addView(card, window); }
    /**
     * Removing a view that is not attached throws IllegalArgumentException, which is ignored. card
     * is cleared so the next update builds a new window.
     */
    void hide() { if (card == null) return; try { wm.removeViewImmediate(card); } catch (IllegalArgumentException ignored) {} card = null; }
    /**
     * Any failing condition hides the card, including an opening call. The card stays hidden until
     * all conditions hold.
     */
    void update(boolean opening) { if (opening) dismissed = false; JSONObject track = service.track(); if (opening || dismissed || track == null || !service.logged() || !prefs.getBoolean("floating", false) || !allowed(service)) { hide(); return; }
        // If the system refuses the overlay window, the card is marked dismissed, so the message
        // is shown once rather than on every update.
        if (card == null) try { build(); } catch (RuntimeException e) { hide(); dismissed = true; Toast.makeText(service, "ГУ не разрешило показ поверх других приложений", Toast.LENGTH_LONG).show(); return; }
        // A selected toggle makes Glyph draw pause bars. The description follows the same state.
        title.setText(track.optString("title")); artist.setText(track.optString("artist")); play.setSelected(service.playing()); play.setContentDescription(service.playing() ? "Пауза" : "Играть"); play.invalidate(); }
}
