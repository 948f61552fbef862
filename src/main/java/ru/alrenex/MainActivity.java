/*
 * Builds the whole in-car player interface in code and rebuilds the view tree from scratch on each
 * render() call, using the state held by the bound Playback service. onCreate binds the service,
 * and the connection keeps it in service. While the activity is visible, the connection also registers
 * render as the service's listener. The page field decides what render draws: a sign-in screen
 * when not logged in, then the player (0), settings (2), or library() for downloads (1), daily
 * playlist (3), search (4) and likes (5). A 500 ms ticker refreshes the seek bar or the sign-in
 * countdown between full rebuilds. Sizes are written in a 780×440 design space and converted
 * through px().
 */
package ru.alrenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Because render() throws away every view, state that must outlive a rebuild is kept in fields
 * here: the page, the search draft, the delete selection, the list used for scroll restore and the
 * cached QR bitmap.
 */
public final class MainActivity extends Activity {
    /**
     * Colours are ARGB ints. button() gives DARK text only to GOLD backgrounds and WHITE text to
     * every other background.
     */
    private static final int DARK = 0xFF101015, PANEL = 0xFF25252D, CORAL = 0xFFFF908D, GOLD = 0xFFFFD34E;
    private static final int WHITE = 0xFFF8F6FF, MUTED = 0xFFB7B3C9, ACTIVE = 0xFF31313C;
    /**
     * These equal ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT. add() scales only positive
     * sizes, so these values and 0 (used with a weight) pass through unchanged.
     */
    private static final int MATCH = -1, WRAP = -2;
    /**
     * Converts design units to pixels as the smaller of width/780 and height/440, so the whole
     * 780×440 layout fits. For example, 1024×600 gives min(1.313, 1.364) = 1.313.
     */
    private float scale;
    private Playback service;
    /**
     * bound stores the bindService result so onDestroy unbinds only when binding started. visible
     * gates listener registration. dragging blocks render and tick during a seek gesture.
     * showingCode switches tick to the countdown. requestingOverlay survives the trip to the
     * system settings screen and is read back in onResume.
     */
    private boolean bound, visible, dragging, showingCode, requestingOverlay;
    /**
     * listPage records which page visibleList was built for, so a list's scroll position is
     * restored only when the same page is drawn again.
     */
    private int page, listPage;
    /**
     * Holds ids of downloaded tracks marked for deletion. Insertion order is kept and a repeated
     * id is stored once. library() trims the set to ids that are still local on every build.
     */
    private final LinkedHashSet<Long> selected = new LinkedHashSet<>();
    private SeekBar seek;
    private ListView visibleList;
    private ScrollView settingsScroll;
    private TextView elapsed, total, codeTimer;
    private EditText searchField;
    /**
     * draft keeps the search text while no live field exists; null means the field falls back to
     * the service's query. qrPayload is the exact string encoded in qr, and it is compared to
     * decide whether the bitmap can be reused.
     */
    private String draft, qrPayload;
    private Bitmap qr;
    private SharedPreferences display;
    private AppUpdates updates;
    /**
     * onStop clears every callback on this handler, which stops both the ticker and any pending
     * delayed update check.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Dialog removalDialog;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the activity is not yet started, listener registration and screen(true) are left
            // to onStart, which repeats the same three steps once service is set.
            service = ((Playback.Link) binder).service();
            if (visible) {
                service.screen(true);
                service.listener = MainActivity.this::render;
                render();
            }
        }
        // With service null, render() draws only the logo, and every button ignores clicks until the
        // service reconnects.
        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
            render();
        }
    };
    /**
     * Reposts itself every 500 ms. onStart starts the loop and onStop ends it by clearing the
     * handler, so only one loop runs per visible period.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            tick();
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Reads the fullscreen preference and applies it both as the window flag and as
     * immersive-sticky system UI flags. Passing 0 restores the normal bars. It is called at
     * creation, when the switch changes, and on regaining window focus.
     */
    private void applyDisplay() {
        boolean full = display.getBoolean("fullscreen", false);
        Window window = getWindow();
        if (full) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(full
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : 0);
    }


    /**
     * setIntent keeps getIntent() current. The showPlayer extra, a launcher MAIN action or either
     * music-player action switches to the player page. Any other intent leaves the current page as
     * it is.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("showPlayer", false)
                || Intent.ACTION_MAIN.equals(intent.getAction())
                || "android.intent.action.MUSIC_PLAYER".equals(intent.getAction())
                || "com.android.music.PLAYBACK_VIEWER".equals(intent.getAction()))
            go(0);
    }

    /**
     * Order matters here. Preferences must exist before applyDisplay, scale must be computed
     * before the first render, and the saved page and draft must be restored before render() uses
     * them.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        display = FloatPlayer.prefs(this);
        applyDisplay();
        updates = new AppUpdates(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scale = Math.min(metrics.widthPixels / 780f, metrics.heightPixels / 440f);
        if (saved != null) {
            page = saved.getInt("page");
            draft = saved.getString("draft");
            requestingOverlay = saved.getBoolean("requestingOverlay");
        }
        // Recomputes scale whenever the content size changes, for example on rotation or resizing.
        // Empty or inverted bounds are ignored. The 0.003 threshold stops rounding jitter from
        // causing endless rebuilds. The rebuild is posted so it runs after the current layout
        // pass, and it is skipped if the activity was destroyed meanwhile.
        findViewById(android.R.id.content).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right <= left || bottom <= top) return;
            float next = Math.min((right - left) / 780f, (bottom - top) / 440f);
            if (Math.abs(scale - next) > 0.003f) {
                scale = next;
                view.post(() -> { if (!isDestroyed()) render(); });
            }
        });
        render();
        // BIND_AUTO_CREATE starts the service if it is not running. The result is kept so
        // onDestroy calls unbindService only for a successful bind.
        bound = bindService(new Intent(this, Playback.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * When the service is already connected, for example when returning from the background, the
     * listener is re-registered here, because onServiceConnected will not fire again.
     */
    @Override protected void onStart() {
        super.onStart();
        visible = true;
        if (service != null) {
            service.screen(true);
            service.listener = this::render;
            render();
        }
        ui.post(ticker);
    }

    /**
     * After a return from the overlay permission screen, the real permission result is written to
     * the floating preference, and a toast is shown if permission was denied. Otherwise, a
     * floating preference whose permission was since revoked is switched off. In both cases the
     * screen is rebuilt so the switch shows the stored value.
     */
    @Override protected void onResume() {
        super.onResume();
        if (requestingOverlay) {
            requestingOverlay = false;
            boolean ready = FloatPlayer.allowed(this);
            display.edit().putBoolean("floating", ready).apply();
            if (!ready) {
                Toast.makeText(this,
                        "Для мини-плеера разрешите показ поверх приложений",
                        Toast.LENGTH_LONG).show();
            }
            render();
        } else if (display.getBoolean("floating", false)
                && !FloatPlayer.allowed(this)) {
            display.edit().putBoolean("floating", false).apply();
            render();
        }
        // The automatic update check waits 1.8 s and is skipped if the activity has stopped or
        // sign-in is running. onStop also removes this callback.
        ui.postDelayed(() -> {
            if (visible && (service == null || !service.signing)) updates.check(false);
        }, 1_800L);
    }

    @Override protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Passes the request code on to AppUpdates, which alone handles activity results here.
        updates.permissionResult(request);
    }

    /**
     * The listener is detached before screen(false), so the service no longer calls render on a
     * stopped activity. dragging is reset so a gesture cut off by stopping cannot block later
     * renders.
     */
    @Override protected void onStop() {
        ui.removeCallbacksAndMessages(null);
        if (service != null) {
            service.listener = null;
            service.screen(false);
        }
        visible = dragging = false;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // An open removal dialog is dismissed so its window does not outlive the activity.
        // Unbinding happens only when bindService had succeeded.
        if (removalDialog != null) removalDialog.dismiss();
        if (bound) unbindService(connection);
        bound = false;
        service = null;
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("page", page);
        state.putBoolean("requestingOverlay", requestingOverlay);
        // Saves the live field text if the search box exists, and otherwise the last stored draft,
        // so the query survives recreation.
        state.putString("draft", searchField == null
                ? draft : searchField.getText().toString());
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The system may show the bars again after focus changes, so immersive mode is reapplied
        // on regaining focus. The display check covers focus events that arrive before onCreate
        // has loaded preferences.
        if (focused && display != null) applyDisplay();
    }

    /**
     * Back is handled in order of priority. During sign-in the task moves to the background
     * instead of finishing. Otherwise a non-empty selection is cleared first, then a non-player
     * page returns to the player, and only on the player does the default back apply.
     */
    @Override public void onBackPressed() {
        if (service != null && service.signing) moveTaskToBack(true);
        else if (!selected.isEmpty()) { selected.clear(); render(); }
        else if (page != 0) go(0);
        else super.onBackPressed();
    }

    /**
     * Example: with scale 1.5, px(17) = round(25.5) = 26.
     */
    private int px(float value) { return Math.round(value * scale); }

    private LinearLayout box(boolean horizontal) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * Positive width and height are scaled, while MATCH, WRAP and 0 are passed as they are. The
     * scaled margin is applied equally on all four sides.
     */
    private void add(LinearLayout parent, View child, int width, int height,
            float weight, int margin) {
        if (width > 0) width = px(width);
        if (height > 0) height = px(height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height, weight);
        params.setMargins(px(margin), px(margin), px(margin), px(margin));
        parent.addView(child, params);
    }

    /**
     * Text size is set in pixels through px(), so text follows the design scale rather than the
     * user's font setting. Labels are single-line with an end ellipsis, and callers that need
     * wrapping turn this off afterwards.
     */
    private TextView label(String text, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setTypeface(Typeface.create("sans-serif",
                strong ? Typeface.BOLD : Typeface.NORMAL));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(px(radius));
        return shape;
    }

    /**
     * Clicks do nothing while service is null, which lets every action use service without checking it. The
     * 0x44FFFFFF ripple sits over a rounded shape of the given colour.
     */
    private TextView button(String text, int background, Runnable action) {
        TextView view = label(text, 17, background == GOLD ? DARK : WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44FFFFFF), shape(background, 17), null));
        view.setOnClickListener(click -> { if (service != null) action.run(); });
        return view;
    }

    /**
     * Foreground is GOLD when gold is set, WHITE when active and MUTED otherwise. The inactive
     * background 0x01000000 is nearly invisible but still gives the ripple a rounded layer to stay
     * within.
     */
    private View iconButton(String glyph, String text,
            boolean gold, boolean active, Runnable action) {
        int foreground = gold ? GOLD : active ? WHITE : MUTED;
        LinearLayout layout = box(true);
        layout.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                shape(active ? ACTIVE : 0x01000000, 16), null));
        layout.setFocusable(true);
        layout.setContentDescription(text);
        // The glyph is 22×22 design units, and the label takes its natural width at full row
        // height. Setting the content description on the row lets icon-only buttons, such as
        // settings, still be announced.
        add(layout, new Glyph(this, glyph, foreground), 22, 22, 0, 3);
        add(layout, label(text, 16, foreground, active), WRAP, MATCH, 0, 3);
        layout.setOnClickListener(click -> { if (service != null) action.run(); });
        return layout;
    }

    private LinearLayout logo() {
        LinearLayout layout = box(true);
        layout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        add(layout, new Glyph(this, "sound", GOLD), 25, 25, 0, 2);
        add(layout, label("AlreNex", 18, WHITE, true), WRAP, 42, 0, 2);
        return layout;
    }

    private View qrCode() {
        // A code that is not 4–16 letters, digits, underscores or hyphens is not encoded, and
        // plain instructions are shown instead.
        if (!service.code.matches("[A-Za-z0-9_-]{4,16}")) return manualCode();
        // The payload joins the code and its expiry. Because the bitmap is rebuilt only when this
        // string changes, the frequent rebuilds during the countdown reuse the same QR image.
        String payload = "https://pairing.example/alrenex/pair.html#"
                + service.code + "." + service.loginExpires;
        if (qr == null || !payload.equals(qrPayload)) {
            try {
                Map<EncodeHintType, Object> hints =
                        new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.ERROR_CORRECTION,
                        ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.MARGIN, 4);
                // The code is encoded at 384×384 with error correction level M and a four-module
                // quiet zone. If encoding throws anything, the text instructions are shown
                // instead.
                BitMatrix matrix = new QRCodeWriter().encode(payload,
                        BarcodeFormat.QR_CODE, 384, 384, hints);
                int[] pixels = new int[384 * 384];
                // The matrix is copied row by row into the pixel array at index y*384+x: set
                // modules become black and the rest white.
                for (int y = 0; y < 384; y++)
                    for (int x = 0; x < 384; x++)
                        pixels[y * 384 + x] =
                                matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                qr = Bitmap.createBitmap(pixels, 384, 384,
                        Bitmap.Config.ARGB_8888);
                qrPayload = payload;
            } catch (Exception ignored) {
                return manualCode();
            }
        }
        ImageView view = new ImageView(this);
        view.setImageBitmap(qr);
        // Turning off filtering keeps the module edges sharp when the ImageView scales the bitmap
        // up or down.
        view.getDrawable().setFilterBitmap(false);
        view.setContentDescription("QR-код входа в Яндекс ID");
        return view;
    }

    /**
     * Allows up to four wrapped lines, unlike the single-line default from label().
     */
    private View manualCode() {
        TextView view = label("Откройте ya.ru/device и введите код с экрана",
                21, WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(false);
        view.setMaxLines(4);
        return view;
    }

    private void copyCode() {
        // Copies only while an unapproved sign-in shows a non-empty code that has not expired. In
        // any other state the button does nothing.
        if (service == null || !service.signing || service.approved
                || service.code.isEmpty() || service.codeSeconds() == 0) return;
        try {
            ClipboardManager manager = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText("AlreNex", service.code);
            // From API 24 the clip is marked sensitive through the standard extra key, so system
            // clipboard previews can hide the code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                data.getDescription().setExtras(extras);
            }
            manager.setPrimaryClip(data);
            // From API 33 the system shows its own clipboard confirmation, so the toast appears
            // only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                Toast.makeText(this, "Код скопирован на магнитоле",
                        Toast.LENGTH_SHORT).show();
        } catch (RuntimeException error) {
            Toast.makeText(this,
                    "Буфер обмена недоступен. Введите код вручную",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the remaining seconds as m:ss, for example 125 becomes "2:05". Below 45 seconds the
     * colour changes from GOLD to a warm warning tone.
     */
    private void updateCodeTimer() {
        if (codeTimer == null || service == null) return;
        long remaining = service.codeSeconds();
        codeTimer.setText(String.format(Locale.ROOT, "%d:%02d",
                remaining / 60, remaining % 60));
        codeTimer.setTextColor(remaining < 45 ? 0xFFFFA788 : GOLD);
    }

    private void go(int next) {
        // Only a real page change drops per-page state: the list used for scroll restore, the
        // selection, the search field (whose text is saved and keyboard hidden) and the settings
        // scroll. Choosing the same page just rebuilds.
        if (page != next) {
            visibleList = null;
            selected.clear();
            if (searchField != null) {
                draft = searchField.getText().toString();
                hideKeyboard();
                searchField = null;
            }
            settingsScroll = null;
        }
        page = next;
        render();
        // Loading starts after render() so the new page is already visible. Page 3 loads the daily
        // playlist and page 5 refreshes likes. Page 4 focuses the box if it is empty or the
        // service has no query yet.
        if (service == null) return;
        if (next == 3) service.loadDay();
        if (next == 5) service.browse(true, "");
        if (next == 4 && searchField != null
                && (searchField.length() == 0 || service.query.isEmpty()))
            focusSearch();
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Callers must make sure searchField is set. The keyboard request is posted so the field is
     * attached and focused first. It is skipped if a rebuild replaced the field or focus moved
     * away in the meantime.
     */
    private void focusSearch() {
        EditText field = searchField;
        field.requestFocus();
        field.post(() -> {
            if (field == searchField && field.hasFocus())
                keyboard().showSoftInput(field, 0);
        });
    }

    private void hideKeyboard() {
        if (searchField == null) return;
        keyboard().hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        searchField.clearFocus();
    }

    /**
     * Ignored while a search is running. Trimmed blank input just refocuses the box. A real query
     * clears visibleList so the results open at the top instead of at the old scroll position.
     */
    private void submitSearch() {
        if (service == null || service.searching || searchField == null) return;
        draft = searchField.getText().toString().trim();
        if (draft.isEmpty()) { focusSearch(); return; }
        hideKeyboard(); visibleList = null; service.browse(false, draft);
    }
    /**
     * Called only from library() on page 4 while service is set. Its effect is to assign searchField,
     * which render() then uses to skip rebuilds while the user types.
     */
    private void searchBar(LinearLayout row) {
        LinearLayout field = box(true);
        GradientDrawable shape = shape(0xFF242330, 18);
        shape.setStroke(Math.max(1, px(1)), 0xFF50485C);
        field.setBackground(shape); field.setPadding(px(12), 0, px(4), 0);
        add(field, new Glyph(this, "search", GOLD), 27, 27, 0, 4);
        EditText input = new EditText(this); searchField = input;
        input.setTag("musicQuery"); input.setBackground(null);
        input.setTextColor(WHITE); input.setHintTextColor(MUTED);
        input.setSingleLine(true); input.setHint("Песня или исполнитель");
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(19));
        input.setPadding(px(8), 0, 0, 0);
        // A saved draft takes priority over the service's last query. The cursor is placed at the
        // end, and input is limited to 160 characters.
        input.setText(draft == null ? service.query : draft);
        input.setSelection(input.length());
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(160)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Submits on the IME search action or on a hardware Enter key-down. Returning true
        // consumes the event; any other action is left to the default handling.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submitSearch(); return true;
            }
            return false;
        });
        // Focus changes only the stroke on the existing background shape: 2 units of GOLD while
        // focused, 1 unit of the muted border otherwise. No rebuild is needed.
        input.setOnFocusChangeListener((view, focused) -> shape.setStroke(
                Math.max(1, px(focused ? 2 : 1)),
                focused ? GOLD : 0xFF50485C));
        add(field, input, 0, MATCH, 1, 1);
        Glyph clear = new Glyph(this, "close", MUTED);
        clear.setContentDescription("Очистить запрос");
        clear.setOnClickListener(view -> {
            input.setText(""); draft = ""; focusSearch();
        });
        add(field, clear, 46, 46, 0, 1);
        add(row, field, 0, MATCH, 1, 4);
        // The button is disabled and relabelled while a search runs, which matches the guard in
        // submitSearch.
        TextView button = button(service.searching ? "Ищем…" : "Найти", GOLD,
                this::submitSearch);
        button.setEnabled(!service.searching); button.setTag("searchNow");
        add(row, button, 142, MATCH, 0, 4);
    }

    private void render() {
        // No rebuild happens during a seek gesture, so the SeekBar being dragged is not replaced
        // under the finger.
        if (dragging) return;
        if (searchField != null) {
            // While the user is typing in a focused, attached, enabled search box and no search is
            // running, the whole rebuild is skipped so the keyboard and cursor are not disturbed.
            // In every other case the text is saved and the field reference dropped.
            if (page == 4 && service != null && service.logged() && searchField.hasFocus()
                    && searchField.isAttachedToWindow()
                    && searchField.isEnabled() && !service.searching)
                return;
            draft = searchField.getText().toString();
            searchField = null;
        }
        // The player and settings pages have no list, so a later library page must not restore
        // scroll from an old one.
        if (page == 0 || page == 2) visibleList = null;
        // These references are set again only by the builders that create such views, so tick()
        // and updateCodeTimer() do nothing when the new screen lacks them.
        seek = null;
        codeTimer = null;
        showingCode = false;
        // The cached QR bitmap is freed as soon as no live, unapproved, unexpired code remains.
        if (service == null || !service.signing || service.approved || service.codeSeconds() == 0) {
            qr = null;
            qrPayload = null;
        }
        LinearLayout root = box(false);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        int top = 0xFF302040;
        // On the player page the gradient's top colour comes from the album art pixel at one third
        // of its width and height. Each channel is divided by four and added to a dark base. For
        // example, pure red (255,0,0) becomes (81,16,24).
        if (service != null && service.art != null && page == 0) {
            int color = service.art.getPixel(service.art.getWidth() / 3, service.art.getHeight() / 3);
            top = Color.rgb(18 + Color.red(color) / 4, 16 + Color.green(color) / 4, 24 + Color.blue(color) / 4);
        }
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {top, 0xFF16161F, DARK}));
        root.setPadding(px(22), px(9), px(22), px(13));
        // Without a service only the logo is drawn. When signed out, the draft and selection are
        // cleared so they do not carry over to the next account.
        if (service == null) { root.addView(logo()); setContentView(root); return; }
        if (!service.logged()) {
            draft = null;
            selected.clear();
            login(root); setContentView(root); return;
        }
        LinearLayout nav = box(true);
        // These are parallel arrays: index i gives the target page, label, icon and width. The tab
        // order does not follow the page numbers.
        int[] pages = {0, 4, 5, 3, 1};
        String[] names = {"Плеер", "Поиск", "Лайки", "Плейлист дня", "Скачанные"};
        String[] icons = {"wave", "search", "heart", "day", "save"};
        int[] widths = {99, 97, 96, 156, 141};
        for (int i = 0; i < pages.length; i++) {
            // Copying the page into a local variable gives each lambda its own effectively final
            // value to pass to go().
            int target = pages[i];
            add(nav, iconButton(icons[i], names[i], page == target, page == target,
                    () -> go(target)), widths[i], MATCH, 0, 2);
        }
        View settings = iconButton("settings", "", page == 2, page == 2,
                () -> go(2));
        settings.setContentDescription("Настройки");
        add(nav, settings, 54, MATCH, 0, 2);
        TextClock clock = new TextClock(this);
        // Both formats are set to HH:mm, so the clock always shows 24-hour time whatever the
        // system setting.
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setTextColor(WHITE);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(19));
        clock.setGravity(Gravity.CENTER);
        add(nav, clock, 58, MATCH, 0, 1);
        add(root, nav, MATCH, 62, 0, 0);
        if (page == 0) player(root);
        else if (page == 2) settings(root);
        else library(root);
        setContentView(root);
        // Calling tick() right away fills the new seek bar and countdown instead of leaving them
        // at their defaults for up to 500 ms.
        tick();
    }

    private void login(LinearLayout root) {
        LinearLayout row = box(true);
        LinearLayout text = box(false);
        // A code is being shown only when an unapproved sign-in has a non-empty code. Once its
        // seconds reach zero it counts as expired, and the artwork replaces the QR code.
        boolean waiting = service.signing && !service.approved && !service.code.isEmpty();
        boolean expired = waiting && service.codeSeconds() == 0;
        showingCode = waiting && !expired;
        add(row, showingCode ? qrCode() : new Artwork(this, null),
                0, MATCH, 0.45f, 18);
        add(row, text, 0, MATCH, 0.55f, 18);
        LinearLayout head = box(true);
        add(head, logo(), 0, MATCH, 1, 0);
        if (showingCode) {
            codeTimer = label("", 19, GOLD, true);
            codeTimer.setGravity(Gravity.CENTER);
            codeTimer.setBackground(shape(0xFF302A26, 15));
            codeTimer.setContentDescription("Осталось времени для входа");
            add(head, codeTimer, 88, 41, 0, 1);
            updateCodeTimer();
        } else if (!service.signing) {
            add(head, button("Обновления", PANEL,
                    () -> updates.check(true)), 145, 48, 0, 2);
        }
        add(text, head, MATCH, 52, 0, 0);
        add(text, label(showingCode ? "Вход по QR-коду"
                        : expired ? "Время истекло" : "Музыка в дороге",
                31, WHITE, true), MATCH, 58, 0, 0);
        String body = service.error.isEmpty()
                ? "Отсканируйте QR-код на следующем экране и подтвердите"
                        + " вход на телефоне."
                : service.error;
        // While signing in, the text follows the state in order: approved, expired, retrying the
        // connection, showing the code, or still fetching the code. When not signing in, the
        // service error is shown if there is one, otherwise a default hint.
        TextView status = label(service.signing
                ? service.approved ? "Вход подтверждён. Получаем данные аккаунта…"
                : expired ? "Дождитесь завершения проверки или нажмите"
                        + " «Отмена» и войдите снова."
                : service.retryLogin
                ? "Проверяем соединение. Код действует до окончания отсчёта."
                : showingCode
                ? "Наведите камеру телефона на QR-код. Скопируйте код на"
                        + " телефоне и вставьте его на странице Яндекса."
                : "Получаем код устройства…"
                : body, 17, MUTED, false);
        status.setSingleLine(false);
        status.setMaxLines(4);
        status.setLineSpacing(px(2), 1f);
        add(text, status, MATCH, 97, 0, 0);
        if (showingCode) {
            LinearLayout codeRow = box(true);
            TextView value = label(service.code, 30, GOLD, true);
            value.setLetterSpacing(.06f);
            // Long codes that would measure wider than 210 design units at size 30 are shrunk to
            // size 19 so they fit beside the link.
            if (value.getPaint().measureText(service.code) > px(210))
                value.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(19));
            add(codeRow, value, 0, MATCH, 1, 1);
            TextView link = label("ya.ru/device", 16, MUTED, false);
            link.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            add(codeRow, link, 111, MATCH, 0, 1);
            add(text, codeRow, MATCH, 58, 0, 0);
            LinearLayout actions = box(true);
            add(actions, button("Скопировать код", GOLD, this::copyCode),
                    0, MATCH, 1, 3);
            add(actions, button("Отмена", PANEL, () -> service.cancel()),
                    110, MATCH, 0, 3);
            add(text, actions, MATCH, 64, 0, 0);
        } else if (service.signing) {
            add(text, button("Отмена", PANEL, () -> service.cancel()),
                    MATCH, 55, 0, 3);
        } else if (!service.busy && service.state.has("epoch")) {
            TextView entrance = button("Войти с Яндекс ID", WHITE, () -> service.login());
            entrance.setTextColor(DARK);
            entrance.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(20));
            add(text, entrance, MATCH, 62, 0, 3);
        } else if (service.busy) {
            add(text, label("Запуск…", 17, WHITE, false), MATCH, 56, 0, 3);
        }
        add(text, label("Неофициальный клиент Яндекс Музыки", 14,
                MUTED, false), MATCH, 35, 0, 0);
        add(root, row, MATCH, 0, 1, 0);
    }

    private void player(LinearLayout root) {
        LinearLayout row = box(true);
        LinearLayout controls = box(false);
        // With no current track, the screen offers to start playback instead of showing controls.
        // The start button is hidden while busy and reads as a retry after a failure.
        boolean ready = service.track() != null;
        LinearLayout artColumn = box(false);
        add(artColumn, new Artwork(this, service.art), MATCH, 0, 1, 0);
        if (ready) {
            View wave = iconButton("wave", "Волна по треку", true, true,
                    () -> service.move("seed", 0));
            wave.setEnabled(!service.busy);
            add(artColumn, wave, MATCH, 54, 0, 5);
        }
        add(row, artColumn, 0, MATCH, 0.43f, 10);
        add(row, controls, 0, MATCH, 0.57f, 10);
        if (!ready) {
            add(controls, new Glyph(this, "wave", GOLD), 48, 48, 0, 0);
            TextView heading = label("Моя волна", 36, WHITE, true);
            heading.setGravity(Gravity.CENTER);
            add(controls, heading, MATCH, 60, 0, 0);
            TextView hint = label(service.busy ? "Подбираем музыку…"
                    : service.error.isEmpty()
                    ? "Персональные рекомендации Яндекс Музыки"
                    : service.error, 18, MUTED, false);
            hint.setGravity(Gravity.CENTER);
            hint.setSingleLine(false); hint.setMaxLines(3);
            add(controls, hint, MATCH, 78, 0, 0);
            if (!service.busy) {
                add(controls, button(
                        service.failed ? "Попробовать снова" : "Включить волну",
                        GOLD, () -> service.move("wave", 0)), MATCH, 69, 0, 2);
            }
            // The offline shortcut appears only when the saved list in the state has at least one
            // entry.
            if (service.state.optJSONArray("saved").length() > 0) {
                add(controls, button("Слушать без сети", PANEL,
                        () -> go(1)), MATCH, 56, 0, 3);
            }
        } else {
            JSONObject song = service.track();
            boolean local = service.state.optBoolean("offline");
            LinearLayout status = box(true);
            boolean daily = service.state.optBoolean("day");
            String source = service.state.optString("source", "wave");
            // The source label follows a fixed priority: mix, then offline, daily, seed, likes,
            // search, and finally the default wave. Being busy or buffering overrides all of
            // these.
            String statusText = "mix".equals(source) ? "ВОЛНА БЕЗ СЕТИ"
                    : local ? "СКАЧАННЫЕ"
                    : daily ? "ПЛЕЙЛИСТ ДНЯ"
                    : "seed".equals(source) ? "ВОЛНА ПО ТРЕКУ"
                    : "likes".equals(source) ? "МОИ ЛАЙКИ"
                    : "search".equals(source) ? "ПОИСК"
                    : "МОЯ ВОЛНА";
            if (service.busy) statusText = "ЗАГРУЗКА…";
            else if (service.player.getPlaybackState() == Player.STATE_BUFFERING)
                statusText = "БУФЕРИЗАЦИЯ…";
            add(status, new Glyph(this, local ? "saved" : "wave", GOLD),
                    22, 22, 0, 3);
            TextView mode = label(statusText, 13, GOLD, true);
            mode.setLetterSpacing(.08f);
            add(status, mode, 0, 40, 1, 3);
            if (!"wave".equals(source)) {
                add(status, button("Моя волна", PANEL,
                        () -> service.move("wave", 0)), 135, 45, 0, 1);
            } else {
                // Only on the default wave source is a bitrate shown: the track's own rate if
                // positive, otherwise the quality setting.
                add(status, label(
                        (song.optInt("rate") > 0 ? song.optInt("rate")
                                : service.state.optInt("quality"))
                                + " кбит/с", 15, MUTED, false), 104, 40, 0, 0);
            }
            add(controls, status, MATCH, 47, 0, 0);
            TextView title = label(song.optString("title"), 29, WHITE, true);
            // Titles that would be wider than 385 design units at size 29 drop to size 23 before
            // the ellipsis takes over.
            if (title.getPaint().measureText(song.optString("title"))
                    > px(385))
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(23));
            add(controls, title, MATCH, 44, 0, 0);
            // After a failure, the error replaces the artist line and is shown in a warning
            // colour.
            add(controls, label(service.failed ? service.error : song.optString("artist"),
                    18, service.failed ? 0xFFFF9586 : MUTED, false), MATCH, 31, 0, 0);
            LinearLayout track = box(true);
            elapsed = label("0:00", 14, MUTED, false);
            total = label("0:00", 14, MUTED, false);
            add(track, elapsed, 48, MATCH, 0, 0);
            seek = new TrackPosition(this, scale);
            seek.setContentDescription("Позиция в треке");
            // dragging is true for the whole touch so render and tick leave the bar alone. Seeking
            // happens once, on release. During the drag only the elapsed label follows the thumb,
            // and only for changes made by the user.
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
                @Override public void onStopTrackingTouch(SeekBar bar) {
                    dragging = false;
                    if (service != null) { service.player.seekTo(bar.getProgress()); render(); }
                }
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    if (user) elapsed.setText(time(value));
                }
            });
            add(track, seek, 0, MATCH, 1, 0);
            add(track, total, 47, MATCH, 0, 0);
            add(controls, track, MATCH, 46, 0, 0);
            LinearLayout buttons = box(true);
            // Transport types are 0 previous, 1 play, 2 pause and 3 next, so the middle button
            // switches between play and pause with the playing state.
            add(buttons, transport(0, "Предыдущий", () -> service.previous()), 82, 72, 0, 8);
            add(buttons, transport(service.playing() ? 2 : 1, service.playing() ? "Пауза" : "Играть",
                    () -> service.toggle()), 80, 80, 0, 5);
            add(buttons, transport(3, "Следующий", () -> service.move("next", 0)), 82, 72, 0, 8);
            add(controls, buttons, MATCH, 96, 0, 0);
            LinearLayout rail = box(true);
            rail.setBackground(shape(0x551D1D28, 20));
            add(rail, iconButton("ban", "Дизлайк", false, false, () -> service.move("dislike", 0)),
                    0, MATCH, 1, 1);
            boolean saved = service.state.optBoolean("stored"), saving = service.state.optBoolean("saving");
            long id = song.optLong("id");
            // The save button removes the download when already saved. Otherwise it saves only if
            // the current track still has the id captured at render time, so a stale button cannot
            // save a different track. It stays disabled while saving, removing or busy.
            View save = iconButton(saved ? "saved" : "save",
                    saved ? "Сохранено" : saving ? "Загрузка" : "Скачать",
                    saved || saving, false, () -> {
                if (saved) service.removeSaved(Collections.singleton(id));
                else if (service.track() != null && service.track().optLong("id") == id)
                    service.change("save", 0);
            });
            save.setTag("saveTrack");
            if (saved) save.setContentDescription("Удалить из скачанных");
            save.setEnabled(!saving && !service.removing && !service.busy);
            add(rail, save, 0, MATCH, 1.12f, 1);
            boolean liked = service.state.optBoolean("liked");
            add(rail, iconButton(liked ? "liked" : "heart", liked ? "Любимый" : "Лайк",
                    liked, false, () -> service.change("like", 0)), 0, MATCH, 1, 1);
            add(controls, rail, MATCH, 58, 0, 0);
        }
        add(root, row, MATCH, 0, 1, 0);
    }

    /**
     * Draws its icon directly in design units around the view centre, scaled by the same factor as
     * px(). Play and pause get a GOLD background with DARK shapes; previous and next are WHITE on
     * a nearly clear background.
     */
    private View transport(int type, String name, Runnable action) {
        boolean strong = type == 1 || type == 2;
        View view = new View(this) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                canvas.translate(getWidth() / 2f, getHeight() / 2f);
                canvas.scale(scale, scale);
                paint.setColor(strong ? DARK : WHITE);
                if (type == 2) {
                    canvas.drawRect(-13, -16, -4, 16, paint);
                    canvas.drawRect(4, -16, 13, 16, paint);
                } else {
                    // Previous mirrors the next arrow horizontally. Both skip buttons add a bar
                    // from x 12 to 17 beside the arrow tip, and only play draws the bare triangle.
                    if (type == 0) canvas.scale(-1, 1);
                    Path arrow = new Path();
                    arrow.moveTo(-12, -16); arrow.lineTo(13, 0);
                    arrow.lineTo(-12, 16); arrow.close();
                    canvas.drawPath(arrow, paint);
                    if (type != 1) canvas.drawRect(12, -15, 17, 15, paint);
                }
            }
        };
        view.setContentDescription(name);
        view.setFocusable(true);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x55FFFFFF),
                shape(strong ? GOLD : 0x01000000, 44), null));
        view.setOnClickListener(click -> { if (service != null) action.run(); });
        return view;
    }

    private void toggleSelection(long id) {
        // remove() returns false when the id was absent, in which case it is added, so each call
        // flips membership.
        if (!selected.remove(id)) selected.add(id);
        render();
    }

    private void confirmRemoval(Collection<Long> requested) {
        // Does nothing while a removal runs, for an empty request, or while a dialog is already
        // open. The dismiss listener clears removalDialog, so only one dialog exists at a time.
        if (service == null || service.removing || requested.isEmpty() || removalDialog != null) return;
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        JSONArray saved = service.state.optJSONArray("saved");
        long bytes = 0;
        String firstTitle = "", firstArtist = "";
        // Keeps only requested ids that are still in the saved list, in saved-list order with
        // duplicates dropped. The first match provides the title and artist for the single-track
        // wording, and the bytes of every match are summed.
        for (int index = 0; index < saved.length(); index++) {
            JSONObject item = saved.optJSONObject(index);
            long id = item.optLong("id");
            if (requested.contains(id) && ids.add(id)) {
                if (ids.size() == 1) {
                    firstTitle = item.optString("title");
                    firstArtist = item.optString("artist");
                }
                bytes += item.optLong("bytes");
            }
        }
        // If none of the requested ids are still saved, no dialog opens.
        if (ids.isEmpty()) return;
        boolean single = ids.size() == 1;
        // Sizes under 1 MiB show whole KB with a minimum of 1, so 300 bytes shows "1 КБ". Larger
        // sizes use one decimal in the Russian locale, so 5,000,000 bytes shows "4,8 МБ".
        String size = bytes < 1_048_576 ? Math.max(1, bytes / 1024) + " КБ"
                : String.format(new Locale("ru"), "%.1f МБ", bytes / 1_048_576d);
        Dialog dialog = new Dialog(this);
        removalDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(closing -> removalDialog = null);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout panel = box(false);
        panel.setBackground(shape(0xFF211F2B, 26));
        panel.setPadding(px(24), px(20), px(24), px(21));
        LinearLayout header = box(true);
        Glyph icon = new Glyph(this, "trash", CORAL);
        icon.setBackground(shape(0xFF432932, 17));
        add(header, icon, 44, 44, 0, 4);
        add(header, label(single ? "Удалить трек?"
                        : "Удалить выбранные треки?", 23, WHITE, true),
                0, 52, 1, 6);
        add(panel, header, MATCH, 61, 0, 0);
        LinearLayout details = box(true);
        details.setBackground(shape(0xFF171620, 15));
        details.setPadding(px(14), 0, px(14), 0);
        LinearLayout texts = box(false);
        add(texts, label(single ? firstTitle : "Выбрано треков: " + ids.size(),
                19, WHITE, true), MATCH, 30, 0, 0);
        add(texts, label(single ? firstArtist : "Из раздела «Скачанные»",
                16, MUTED, false), MATCH, 25, 0, 0);
        add(details, texts, 0, MATCH, 1, 1);
        add(details, label(size, 16, GOLD, true), WRAP, MATCH, 0, 2);
        add(panel, details, MATCH, 72, 0, 4);
        TextView note = label("Удалятся только файлы с магнитолы. Лайки и"
                + " плейлисты останутся.", 17, MUTED, false);
        note.setSingleLine(false);
        note.setMaxLines(3);
        add(panel, note, MATCH, 66, 0, 5);
        LinearLayout actions = box(true);
        TextView cancel = button("Отмена", 0xFF393745, dialog::dismiss);
        cancel.setTag("cancelDelete");
        add(actions, cancel, 0, MATCH, 1, 5);
        TextView confirm = button(single ? "Удалить"
                : "Удалить (" + ids.size() + ")", CORAL, () -> {
            // The confirm action removes the ids computed above, not the live selection, and
            // clears the selection before rebuilding.
            dialog.dismiss(); selected.clear(); service.removeSaved(ids); render();
        });
        confirm.setTextColor(DARK); confirm.setTag("confirmDelete");
        add(actions, confirm, 0, MATCH, 1, 5);
        add(panel, actions, MATCH, 68, 0, 0);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(.75f);
        dialog.show();
        // The width is fixed at 528 design units and the height wraps its content. It is set on
        // the window after show(), and focus starts on Cancel.
        window.setLayout(px(528), WRAP);
        cancel.requestFocus();
    }
    private void library(LinearLayout root) {
        boolean day = page == 3, likes = page == 5, find = page == 4;
        // The page maps to a state array: 3 daily, 5 favorites, 4 results, and anything else (page
        // 1) saved. A missing array is treated as empty.
        String key = day ? "daily" : likes ? "favorites" : find ? "results" : "saved";
        JSONArray values = service.state.optJSONArray(key);
        JSONArray tracks = values == null ? new JSONArray() : values;
        // The selection is trimmed to ids that are still downloaded. Selection mode exists only on
        // the downloads page while something is selected.
        HashSet<Long> local = service.localIds(); selected.retainAll(local);
        boolean downloads = page == 1, deleting = downloads && !selected.isEmpty();
        LinearLayout controls = box(true);
        if (day) {
            // The playlist counts as fully saved only when every track is ready and there is at
            // least one, so 10 of 10 disables the button and 4 of 10 offers to continue. While a
            // bulk download runs, the button stays enabled so it can stop it.
            int ready = service.dayReady(); boolean complete = ready == tracks.length() && ready > 0;
            add(controls, label(service.dailyLoading ? "Обновление…"
                    : "Скачано  " + ready + " из " + tracks.length(), 18, WHITE, true), 0, MATCH, 1, 4);
            if (tracks.length() > 0) {
                add(controls, button("Слушать", PANEL, () -> {
                    service.move("daily", tracks.optJSONObject(0).optLong("id")); go(0);
                }), 124, MATCH, 0, 4);
                TextView offline = button(service.bulk ? "Остановить" : complete ? "Сохранено"
                        : ready > 0 ? "Продолжить" : "Скачать всё", complete || service.bulk ? PANEL : GOLD, () -> service.bulkToggle());
                offline.setEnabled((!service.dailyLoading && !complete) || service.bulk);
                add(controls, offline, 157, MATCH, 0, 4);
            }
            if (!service.bulk) add(controls, button("Обновить", PANEL, () -> service.loadDay()), 124, MATCH, 0, 4);
        } else if (find) searchBar(controls);
        else if (likes) {
            // The count uses the larger of the loaded and reported totals. Loading 80 of 95 shows
            // "80 из 95", while a full load shows just the number.
            int count = Math.max(tracks.length(), service.state.optInt("likeCount"));
            String text = tracks.length() == count ? Integer.toString(count) : tracks.length() + " из " + count;
            add(controls, label(service.loadingLikes ? "Обновляем лайки…" : "Мои лайки  ·  " + text, 22, WHITE, true), 0, MATCH, 1, 5);
            if (!service.loadingLikes) add(controls, button("Обновить", PANEL, () -> service.browse(true, "")), 127, MATCH, 0, 4);
        } else if (deleting) {
            add(controls, label("Выбрано: " + selected.size(), 21, GOLD, true), 0, MATCH, 1, 5);
            TextView all = button("Выбрать все", PANEL, () -> { selected.addAll(local); render(); });
            all.setEnabled(selected.size() < local.size());
            all.setAlpha(all.isEnabled() ? 1f : .46f);
            add(controls, all, 148, MATCH, 0, 4);
            add(controls, button("Отмена", PANEL, () -> { selected.clear(); render(); }), 112, MATCH, 0, 4);
            TextView delete = button("Удалить (" + selected.size() + ")", CORAL, () -> confirmRemoval(selected));
            delete.setTag("deleteSelected"); delete.setTextColor(DARK);
            add(controls, delete, 170, MATCH, 0, 4);
        } else {
            add(controls, label("Скачанные  ·  " + tracks.length(), 22, WHITE, true), 0, MATCH, 1, 5);
            if (tracks.length() > 0) {
                add(controls, button("По порядку", PANEL, () -> {
                    service.move("offline", tracks.optJSONObject(0).optLong("id")); go(0);
                }), 140, MATCH, 0, 4);
                add(controls, button("Волна из скачанных", GOLD, () -> {
                    service.move("mix", 0); go(0);
                }), 226, MATCH, 0, 4);
            }
        }
        add(root, controls, MATCH, 62, 0, 2);
        String message = likes ? service.likesMessage : find ? service.searchMessage : "";
        // When likes are loaded without an error message but fewer arrived than the reported
        // total, a note about unavailable tracks is shown instead.
        if (likes && !service.loadingLikes && message.isEmpty()
                && tracks.length() < service.state.optInt("likeCount"))
            message = "Часть треков недоступна в каталоге";
        if (!message.isEmpty()) add(root, label(message, 16, GOLD, false), MATCH, 33, 0, 2);
        if (day && !service.dailyMessage.isEmpty()) add(root, label(service.dailyMessage, 16, GOLD, false), MATCH, 35, 0, 2);
        if (day && tracks.length() > 0) {
            ProgressBar loaded = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            loaded.setMax(tracks.length()); loaded.setProgress(service.dayReady());
            loaded.setProgressTintList(ColorStateList.valueOf(GOLD));
            add(root, loaded, MATCH, 8, 0, 3);
        }
        // An empty list shows a centred text that depends on the page and its loading state, and
        // the rest of the page is not built.
        if (tracks.length() == 0) {
            TextView empty = label(day ? service.dailyLoading ? "Получаем плейлист дня…" : "Нет доступных треков"
                    : likes ? service.loadingLikes ? "Получаем любимые треки…" : "Поставьте лайк песне в плеере"
                    : find ? service.searching ? "Ищем песни…" : service.query.isEmpty()
                    ? "Введите название песни или исполнителя" : "Ничего не найдено"
                    : "Нажмите «Скачать» в плеере, чтобы слушать без сети", 19, MUTED, false);
            empty.setGravity(Gravity.CENTER); add(root, empty, MATCH, 0, 1, 0); return;
        }
        // Scroll is restored only from a list built for this same page: the first visible position
        // and its top offset. For example, row 12 at −30 px reopens at exactly that spot.
        int scroll = visibleList != null && listPage == page ? visibleList.getFirstVisiblePosition() : 0;
        int offset = visibleList != null && listPage == page && visibleList.getChildCount() > 0
                ? visibleList.getChildAt(0).getTop() : 0;
        ListView list = new ListView(this); list.setDividerHeight(px(5));
        list.setTag("songList"); visibleList = list; listPage = page;
        // Item ids are track ids, so the click and long-click listeners receive the track id
        // directly.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return tracks.length(); }
            @Override public JSONObject getItem(int index) { return tracks.optJSONObject(index); }
            @Override public long getItemId(int index) { return getItem(index).optLong("id"); }
            @Override public View getView(int index, View reused, ViewGroup parent) {
                JSONObject song = getItem(index); LinearLayout row = box(true);
                row.setPadding(px(18), 0, px(16), 0);
                long id = song.optLong("id");
                boolean marked = deleting && selected.contains(id);
                GradientDrawable shape = shape(marked ? 0xFF39312A : PANEL, 14);
                if (marked) shape.setStroke(px(1.5f), GOLD); row.setBackground(shape);
                if (deleting) row.setContentDescription((marked ? "Выбрано: "
                        : "Выбрать: ") + song.optString("title"));
                LinearLayout text = box(false);
                add(text, label(song.optString("title"), 19, WHITE, true), MATCH, 29, 0, 0);
                add(text, label(song.optString("artist"), 15, MUTED, false), MATCH, 23, 0, 0);
                add(row, new Glyph(MainActivity.this, deleting ? marked ? "saved" : "emptyCheck" : "play",
                        deleting && !marked ? MUTED : GOLD), 30, 30, 0, 10);
                add(row, text, 0, 70, 1, 2);
                // The bitrate column appears only on the downloads page. On the other pages a
                // saved mark appears for tracks that are stored locally.
                if (!day && !likes && !find)
                    add(row, label(song.optInt("rate") + " кбит/с",
                            15, GOLD, false), 110, 50, 0, 2);
                else if (local.contains(song.optLong("id")))
                    add(row, new Glyph(MainActivity.this, "saved", GOLD), 24, 24, 0, 12);
                add(row, label(time(song.optLong("duration")), 17, WHITE, false),
                        58, 50, 0, 2);
                // A per-row delete button exists only in downloads outside selection mode. It is
                // kept non-focusable because a focusable child in a ListView row would stop the
                // row's own item clicks.
                if (downloads && !deleting) {
                    Glyph delete = new Glyph(MainActivity.this, "trash", CORAL);
                    delete.setContentDescription("Удалить: " + song.optString("title"));
                    delete.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FF928E),
                            shape(0xFF382832, 14), null));
                    delete.setTag("deleteTrack");
                    delete.setOnClickListener(click -> confirmRemoval(Collections.singleton(id)));
                    delete.setFocusable(false);
                    add(row, delete, 49, 47, 0, 6);
                }
                return row;
            }
        });
        list.setSelectionFromTop(scroll, offset);
        // A long press enters or changes the selection only on the downloads page.
        if (downloads) list.setOnItemLongClickListener((adapter, view, at, id) -> {
            toggleSelection(id); return true;
        });
        // In selection mode a tap toggles the row. Otherwise a track that is not downloaded needs
        // a connection. When offline, a downloaded track always plays from the offline source,
        // whatever page it was picked on.
        list.setOnItemClickListener((adapter, view, at, id) -> {
            if (service == null) return;
            if (deleting) { toggleSelection(id); return; }
            if (!local.contains(id) && !service.connected()) {
                Toast.makeText(this, "Для этой песни нужна сеть",
                        Toast.LENGTH_SHORT).show(); return;
            }
            String source = day ? "daily" : likes ? "fromLikes" : find ? "fromSearch" : "offline";
            service.move(!service.connected() && local.contains(id) ? "offline" : source, id); go(0);
        });
        add(root, list, MATCH, 0, 1, 6);
    }

    /**
     * Each switch mirrors a boolean preference under its key. Turning on floating without overlay
     * permission does not save the value. Instead it records the request and opens the system
     * permission screen, and the rebuild resets the switch from the unchanged preference until
     * onResume stores the real result.
     */
    private View screenSwitch(String key, String title, String detail) {
        LinearLayout row = box(true);
        LinearLayout text = box(false);
        add(text, label(title, 19, WHITE, true), MATCH, 29, 0, 0);
        add(text, label(detail, 15, MUTED, false), MATCH, 25, 0, 0);
        add(row, text, 0, MATCH, 1, 4);
        Switch toggle = new Switch(this);
        toggle.setContentDescription(title);
        toggle.setTag(key);
        toggle.setChecked(display.getBoolean(key, false));
        // mutate() keeps the tint on this switch's own drawables instead of changing the ones it
        // shares with other switches.
        toggle.getThumbDrawable().mutate().setTint(toggle.isChecked() ? GOLD : WHITE);
        toggle.getTrackDrawable().mutate().setTint(toggle.isChecked()
                ? 0x99FFCE4D : 0xFF545366);
        toggle.setOnCheckedChangeListener((button, value) -> {
            if (value && "floating".equals(key) && !FloatPlayer.allowed(this)) {
                requestingOverlay = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (RuntimeException error) {
                    // If the permission screen cannot be opened, the pending flag is reset and the
                    // user is told to allow the overlay in the system settings.
                    requestingOverlay = false;
                    Toast.makeText(this, "В настройках ГУ разрешите показ поверх других приложений",
                            Toast.LENGTH_LONG).show();
                }
                render();
                return;
            }
            display.edit().putBoolean(key, value).apply();
            if ("fullscreen".equals(key)) applyDisplay();
            render();
        });
        row.setOnClickListener(value -> toggle.toggle());
        add(row, toggle, WRAP, MATCH, 0, 8);
        return row;
    }

    private void settings(LinearLayout root) {
        // The previous ScrollView's offset is carried into the new one and applied in a post,
        // because scrollTo has no effect before the content is laid out.
        int old = settingsScroll == null ? 0 : settingsScroll.getScrollY();
        ScrollView scroll = new ScrollView(this);
        settingsScroll = scroll;
        scroll.post(() -> scroll.scrollTo(0, old));
        LinearLayout body = box(false);
        add(body, screenSwitch("fullscreen", "Во весь экран",
                "Скрыть системные панели магнитолы"), MATCH, 63, 0, 2);
        add(body, screenSwitch("floating", "Плавающий плеер",
                "Поверх навигации при сворачивании. Перетащите за название"),
                MATCH, 63, 0, 2);
        add(body, label("Качество звука для новых треков", 20, WHITE, true),
                MATCH, 45, 0, 3);
        LinearLayout quality = box(true);
        quality.setBackground(shape(PANEL, 19));
        // Exactly one of the 128, 192 and 320 options is GOLD when the stored quality matches it.
        // Any other value leaves all three PANEL.
        for (int value : new int[] {128, 192, 320}) {
            add(quality, button(value + " кбит/с", service.state.optInt("quality") == value ? GOLD : PANEL,
                    () -> service.change("quality", value)), 0, MATCH, 1, 4);
        }
        add(body, quality, MATCH, 65, 0, 0);
        boolean auto = service.state.optBoolean("auto");
        LinearLayout saveRow = box(true);
        add(saveRow, label("Сохранять при прослушивании", 19, WHITE, false),
                0, MATCH, 1, 5);
        Switch automatic = new Switch(this);
        automatic.setChecked(auto);
        automatic.setText(auto ? "Вкл.  " : "Выкл.  ");
        automatic.setTextColor(auto ? GOLD : MUTED);
        automatic.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        automatic.setContentDescription("Сохранять при прослушивании");
        automatic.getThumbDrawable().mutate().setTint(auto ? GOLD : WHITE);
        automatic.getTrackDrawable().mutate().setTint(auto
                ? 0x99FFCE4D : 0xFF545366);
        // The automatic-save switch only writes through the service. Its label and tint update
        // when the next rebuild reads the new state.
        automatic.setOnCheckedChangeListener((button, value) -> {
            if (service != null) service.change("auto", value ? 1 : 0);
        });
        saveRow.setOnClickListener(view -> automatic.toggle());
        add(saveRow, automatic, WRAP, MATCH, 0, 7);
        add(body, saveRow, MATCH, 65, 0, 2);
        JSONArray saved = service.state.optJSONArray("saved");
        long bytes = 0;
        // Sums the byte sizes of saved tracks and shows them in whole MiB using integer division,
        // so 157,286,400 bytes shows 150.
        for (int index = 0; index < saved.length(); index++)
            bytes += saved.optJSONObject(index).optLong("bytes");
        add(body, label("Треков на устройстве  " + saved.length()
                + "   •   " + bytes / 1_048_576 + " МБ     Оценок в очереди  "
                + service.state.optInt("pending"), 16, MUTED, false), MATCH, 42, 0, 4);
        add(body, label("Загрузки останавливаются при заполнении памяти на 80%",
                15, service.state.optBoolean("full") ? GOLD : MUTED, false),
                MATCH, 27, 0, 2);
        LinearLayout updateRow = box(true);
        LinearLayout updateText = box(false);
        CheckBox checkBox = new CheckBox(this);
        checkBox.setTag("autoUpdateCheck");
        checkBox.setText("Проверять обновления автоматически");
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        checkBox.setTextColor(WHITE);
        checkBox.setPadding(px(8), 0, 0, 0);
        checkBox.setButtonTintList(new ColorStateList(
                new int[][] {{android.R.attr.state_checked}, {}},
                new int[] {GOLD, MUTED}));
        checkBox.setChecked(updates.automatic());
        TextView version = label("", 15, MUTED, false);
        version.setPadding(px(4), 0, 0, 0);
        String versionText = "AlreNex  " + updates.version() + "   ·   ";
        Runnable updateVersion = () -> version.setText(versionText
                + (checkBox.isChecked()
                ? "При открытии, раз в сутки" : "Только вручную"));
        updateVersion.run();
        // The checkbox stores the setting in AppUpdates at once and refreshes the version line
        // without a full rebuild.
        checkBox.setOnCheckedChangeListener((toggle, value) -> {
            updates.setAutomatic(value); updateVersion.run();
        });
        version.setOnClickListener(view -> checkBox.toggle());
        add(updateText, checkBox, MATCH, 45, 0, 0);
        add(updateText, version, MATCH, 24, 0, 0);
        add(updateRow, updateText, 0, MATCH, 1, 1);
        TextView check = button("Проверить обновления", PANEL,
                () -> updates.check(true));
        check.setTag("manualUpdateCheck");
        add(updateRow, check, 245, 54, 0, 4);
        add(body, updateRow, MATCH, 74, 0, 1);
        LinearLayout account = box(true);
        add(account, label("Яндекс ID подключён", 17, WHITE, false), 0, MATCH, 1, 3);
        add(account, button("Выйти из аккаунта", PANEL, () ->
                new AlertDialog.Builder(this)
                        .setTitle("Выйти из Яндекс ID?")
                        .setMessage("Сохранённые треки и неотправленные оценки"
                                + " будут удалены с магнитолы.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Выйти", (dialog, value) -> {
                            // The page is reset to the player before logout so that, after signing
                            // in again, the app does not reopen on settings.
                            if (service != null) { page = 0; service.move("logout", 0); }
                        }).show()), 215, MATCH, 0, 4);
        add(body, account, MATCH, 65, 0, 1);
        scroll.addView(body);
        add(root, scroll, MATCH, 0, 1, 7);
    }

    /**
     * Converts milliseconds to m:ss, clamping negative values to zero. Minutes do not roll over
     * into hours, so 3,725,000 ms shows "62:05".
     */
    private String time(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void tick() {
        // In countdown mode, an expired code triggers a full rebuild to show the expired screen,
        // and otherwise only the timer text changes. The seek bar is not touched in this mode.
        if (showingCode && service != null) {
            if (service.codeSeconds() == 0) render();
            else updateCodeTimer();
            return;
        }
        if (service == null || dragging || seek == null || service.track() == null) return;
        long duration = service.player.getDuration();
        // When the player reports a duration of zero or less, the track's own duration is used
        // instead. The maximum is kept at least 1 so the bar always has a valid range.
        if (duration <= 0) duration = service.track().optLong("duration");
        seek.setMax((int) Math.max(1, duration));
        seek.setProgress((int) service.player.getCurrentPosition());
        total.setText(time(duration));
        elapsed.setText(time(service.player.getCurrentPosition()));
    }
}
