/*
 * Test helper: plays the part of Android for the app. It creates the Playback service and hands
 * its binder to bindService, as the system would, launches MainActivity, lets time pass on the
 * main looper while the service's executors work, and reads the texts that the screen shows.
 */
package ru.alrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    final Application app = RuntimeEnvironment.getApplication(); final Playback service; final ActivityController<MainActivity> screen;
    Host() { service = Robolectric.buildService(Playback.class).create().get(); shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Playback.class), service.onBind(null)); screen = Robolectric.buildActivity(MainActivity.class).setup(); }
    MainActivity activity() { return screen.get(); }
    /** Lets the given real time pass, running the main looper's tasks as their time comes. */
    void pass(long millis) { for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) { try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); } ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); } }
    /** Waits up to 15 s of real time for the condition, failing otherwise. */
    void until(String what, BooleanSupplier done) { for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) { if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались: " + what + "\n" + texts()); pass(20); } }
    String texts() { StringBuilder out = new StringBuilder(); texts(activity().getWindow().getDecorView(), out); return out.toString(); }
    private static void texts(View view, StringBuilder out) { if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n'); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out); }
    boolean shows(String text) { return texts().contains(text); }
}
