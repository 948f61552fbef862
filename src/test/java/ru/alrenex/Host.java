/*
 * Test helper: plays the part of Android for the app. It creates the Playback service and hands
 * its binder to bindService, as the system would, launches MainActivity, lets time pass on the
 * main looper while the service's executors work, and reads the texts that the screen shows.
 * It stands in for the device's keystore (DeviceKeys) and runs the stand-ins of stubs/ once per
 * JVM on the addresses that pom.xml gives the library.
 */
package ru.alrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.session.MediaSession;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    final Application app = RuntimeEnvironment.getApplication(); final Playback service; final ActivityController<MainActivity> screen;
    private static boolean running;
    /** Starts stubs/NAME.py on the port of the address in the environment variable, once. */
    private static void stub(String name, String variable) { try { int port = java.net.URI.create(System.getenv(variable)).getPort(); Process process = new ProcessBuilder("python3", "stubs/" + name + ".py", Integer.toString(port)).inheritIO().start(); Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int tries = 0; ; tries++) { try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) { return; } catch (java.io.IOException notYet) { if (tries > 900 || !process.isAlive()) throw new IllegalStateException("stubs/" + name + ".py не запустился"); Thread.sleep(50); } } }
        catch (IOException | InterruptedException e) { throw new IllegalStateException(e); } }
    static synchronized void stubs() { DeviceKeys.install(); if (running) return; running = true; stub("signin", "ALRENEX_SIGNIN"); stub("music", "ALRENEX_MUSIC"); stub("release", "ALRENEX_RELEASE"); }
    /** Asks a stand-in over HTTP, as a tester would. */
    static String ask(String variable, String path) { try (java.io.InputStream in = java.net.URI.create(System.getenv(variable) + path).toURL().openStream()) { return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); } catch (IOException e) { throw new IllegalStateException(e); } }
    private static Host last;
    /** Destroys the last test's service, as the system would, and waits for its commands to end, so that no stray reply reaches the next test. */
    static void close() throws Exception { if (last == null) return; last.service.onDestroy(); for (java.lang.reflect.Field pool : Playback.class.getDeclaredFields()) if (pool.getType() == java.util.concurrent.ExecutorService.class) { pool.setAccessible(true); ((java.util.concurrent.ExecutorService) pool.get(last.service)).awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS); } last = null; }
    Host() { last = this; stubs(); online(true); service = Robolectric.buildService(Playback.class).create().get(); shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Playback.class), service.onBind(null)); screen = Robolectric.buildActivity(MainActivity.class).setup(); }
    /** The device's network: validated, or none. */
    void online(boolean on) { android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class); org.robolectric.shadows.ShadowConnectivityManager shadow = shadowOf(manager);
        if (!on) { shadow.setActiveNetworkInfo(null); return; } android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance(); shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)); shadow.setNetworkCapabilities(manager.getActiveNetwork(), capabilities); }
    /** The transport controls of the app's media session, as the system calls them for the notification and media buttons. */
    MediaSession.Callback mediaControls() throws ReflectiveOperationException { java.lang.reflect.Field session = Playback.class.getDeclaredField("media"); session.setAccessible(true); Object handler = field(session.get(service), "mCallback"); return (MediaSession.Callback) field(handler, "mCallback"); }
    private static Object field(Object of, String name) throws ReflectiveOperationException { java.lang.reflect.Field found = of.getClass().getDeclaredField(name); found.setAccessible(true); return found.get(of); }
    MainActivity activity() { return screen.get(); }
    /** Lets the given real time pass, running the main looper's tasks as their time comes. */
    void pass(long millis) { for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) { try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); } ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); } }
    /** Waits up to 15 s of real time for the condition, failing otherwise. */
    void until(String what, BooleanSupplier done) { for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) { if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались: " + what + "\n" + texts()); pass(20); } }
    /** Taps the row of the shown song list with this title, or long-presses it. */
    void pick(String title, boolean longPress) { android.widget.ListView list = activity().getWindow().getDecorView().findViewWithTag("songList"); if (list == null) throw new AssertionError("Нет списка\n" + texts());
        for (int index = 0; index < list.getAdapter().getCount(); index++) if (title.equals(((org.json.JSONObject) list.getAdapter().getItem(index)).optString("title"))) {
            if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, index, list.getAdapter().getItemId(index)); else list.performItemClick(null, index, list.getAdapter().getItemId(index)); pass(50); return; }
        throw new AssertionError("Нет в списке: " + title + "\n" + texts()); }
    /** Clicks the button with this tag in the dialog on top. */
    void dialog(String tag) { android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog(); if (shown == null || !shown.isShowing()) throw new AssertionError("Нет диалога"); shown.getWindow().getDecorView().findViewWithTag(tag).performClick(); pass(50); }
    static String toast() { return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
    String texts() { StringBuilder out = new StringBuilder(); texts(activity().getWindow().getDecorView(), out); return out.toString(); }
    private static void texts(View view, StringBuilder out) { if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n'); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out); }
    boolean shows(String text) { return texts().contains(text); }
    /** Clicks the shown view with this text or description. */
    void click(String text) { View view = find(activity().getWindow().getDecorView(), text); if (view == null) throw new AssertionError("Нет на экране: " + text + "\n" + texts()); view.performClick(); pass(50); }
    private static View find(View view, String text) { if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; } return null; }
}
