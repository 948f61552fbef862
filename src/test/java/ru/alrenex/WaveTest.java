/*
 * My Wave on the music-service stand-in: the player screen plays the station's audio that the
 * native library streams to Core.Audio, and the buttons, the notification's media session, the
 * floating player and audio focus act on that player.
 */
package ru.alrenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.datasource.DataSpec;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WaveTest {
    /**
     * Host.close runs after every test, so whatever one test's Host started is closed before the
     * next test makes its own.
     */
    @After public void close() throws Exception { Host.close(); }
    /** My Wave started from the player screen, playing and then paused, so the track stays. */
    static Host playing() {
        // Signs in, starts the wave from the player screen, then waits for a loaded track, active
        // playback and a position past 500 ms before pausing. A track has therefore really started
        // playing when a test begins. Tests that need sound click "Играть" again.
        Host host = SignInTest.signedIn(); host.click("Включить волну");
        host.until("трек играет", () -> host.service.track() != null && host.service.playing() && host.service.player.getCurrentPosition() > 500); host.click("Пауза"); host.until("пауза", () -> !host.service.playing()); return host;
    }
    /**
     * Gives 0 while no track is loaded, so the until conditions that compare ids can be polled
     * before the first track arrives without a null dereference.
     */
    static long id(Host host) { return host.service.track() == null ? 0 : host.service.track().optLong("id"); }
    /** The floating player's card among the windows, or null. */
    static View card(WindowManager windows) { for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) if (view instanceof android.widget.LinearLayout) return view; return null; }
    /** The floating card's view with this description or text. */
    static View button(View view, String name) { if (name.contentEquals(String.valueOf(view.getContentDescription())) || view instanceof android.widget.TextView && name.contentEquals(((android.widget.TextView) view).getText())) return view;
        // Searches depth first and returns the first match in child order. A missing content
        // description goes through String.valueOf and becomes the text "null", so only a label or
        // text equal to the name matches.
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) { View found = button(((android.view.ViewGroup) view).getChildAt(i), name); if (found != null) return found; } return null; }
    /**
     * The epoch in the service state is the stream key that Core.length and Core.Audio are given.
     */
    static long epoch(Host host) { return host.service.state.optLong("epoch"); }
    static String received() { return Host.ask("ALRENEX_MUSIC", "/received"); }

    @Test public void waveFromPlayerScreenPlaysStreamedAudio() {
        // The track title, the "МОЯ ВОЛНА" label and the 192 kbit/s quality must all appear on the
        // player screen.
        Host host = playing(); long first = id(host); assertTrue(host.shows(host.service.track().optString("title"))); assertTrue(host.shows("МОЯ ВОЛНА")); assertTrue(host.shows("192 кбит/с"));
        // 192 kbit/s is asked of the service: its WAV holds 12000 16-bit samples a second.
        host.until("звук скачан", () -> Core.length(epoch(host)) > 0); assertEquals(12000 * 2 * host.service.track().optLong("duration") / 1000, Core.length(epoch(host)), 2000);
        // Seeking 2 s before the end and resuming makes the track finish, and the wave must then
        // go on by itself to a track with another id that plays past 500 ms.
        host.service.player.seekTo(host.service.track().optLong("duration") - 2000); host.click("Играть"); host.until("волна идёт дальше", () -> id(host) != first && host.service.player.getCurrentPosition() > 500);
    }

    @Test public void qualityChosenInSettingsIsAskedOfTheService() {
        // Waits until the state holds quality 320 before the wave starts, so the first stream is
        // asked for at the new quality.
        Host host = SignInTest.signedIn(); host.click("Настройки"); host.click("320 кбит/с"); host.until("качество", () -> host.service.state.optInt("quality") == 320);
        host.click("Плеер"); host.click("Включить волну"); host.until("звук скачан", () -> host.service.track() != null && Core.length(epoch(host)) > 0); host.click("Пауза"); assertTrue(host.shows("320 кбит/с"));
        // At 320 kbit/s the WAV carries 20000 samples a second. For a 200000 ms track: 20000 * 2 *
        // 200 = 8000000 bytes, give or take 2000.
        assertEquals(20000 * 2 * host.service.track().optLong("duration") / 1000, Core.length(epoch(host)), 2000);
    }

    @Test public void nextPreviousAndSeekMoveThePlayer() throws Exception {
        // After "Следующий" the player must be on a new id and playing. It is paused again, so
        // seeking below works on a still player.
        Host host = playing(); long first = id(host); host.click("Следующий"); host.until("следующий трек", () -> id(host) != first && host.service.playing()); host.click("Пауза"); long second = id(host);
        // State 3 is Media3's ready state. A buffered position past 61000 shows data after the
        // seek point has arrived, and the position must lie within 500 ms of 60000.
        host.service.player.seekTo(60000); host.until("перемотка", () -> host.service.player.getPlaybackState() == 3 && host.service.player.getBufferedPosition() > 61000); assertEquals(60000, host.service.player.getCurrentPosition(), 500);
        // At 60 s "Предыдущий" restarts the same track, which brings the position under 4000 ms
        // with the same id. A second press, near the start, returns to the first track.
        host.click("Предыдущий"); host.until("трек с начала", () -> host.service.player.getCurrentPosition() < 4000); assertEquals(second, id(host));
        host.click("Предыдущий"); host.until("предыдущий трек", () -> id(host) == first);
    }

    @Test public void likeAndDislikeReachTheService() {
        Host host = playing(); long liked = id(host); host.click("Лайк");
        // The match is a literal text fragment, spacing included, so the entry the service records
        // must keep this exact form. After a like, the screen shows "Любимый".
        host.until("лайк получен", () -> received().contains("{\"id\": " + liked + ", \"kind\": \"like\"")); assertTrue(host.shows("Любимый"));
        // A dislike skips the track. The second wait shows that the dislike was sent for the liked
        // track, not for the one that replaced it.
        host.click("Дизлайк"); host.until("другой трек", () -> id(host) != liked);
        host.until("дизлайк получен", () -> received().contains("{\"id\": " + liked + ", \"kind\": \"dislike\""));
    }

    @Test public void waveByTrackPlaysThatArtistNext() {
        // The search field is found by its tag "musicQuery", not by its label.
        Host host = SignInTest.signedIn(); host.click("Поиск"); ((android.widget.EditText) host.activity().getWindow().getDecorView().findViewWithTag("musicQuery")).setText("огни 5");
        host.click("Найти"); host.until("найден", () -> host.shows("Огни 5")); host.pick("Огни 5", false); host.until("играет найденный", () -> host.service.track() != null && host.service.playing());
        long seed = id(host); String artist = host.service.track().optString("artist"); host.click("Волна по треку");
        // Waits for the "ВОЛНА ПО ТРЕКУ" label and a playing track other than the seed, then
        // requires the same artist as the seed.
        host.until("волна по треку", () -> host.shows("ВОЛНА ПО ТРЕКУ") && id(host) != seed && host.service.playing()); assertEquals(artist, host.service.track().optString("artist"));
    }

    @Test public void ratingKeptWhenSendFailsAndSentLater() {
        // The outage is switched on here and off in the finally block, so a failing assertion
        // never leaves the service down.
        Host host = playing(); long id = id(host); Host.ask("ALRENEX_MUSIC", "/outage?on=1");
        // The like must stay on the device as pending while the flag shows it set. The 500 ms
        // pause gives a send attempt time to fail.
        try { host.click("Лайк"); host.until("оценка осталась на устройстве", () -> host.service.state.optInt("pending") > 0 && host.service.state.optBoolean("liked")); host.pass(500);
            assertFalse(received().contains("{\"id\": " + id + ", \"kind\": \"like\"")); }
        finally { Host.ask("ALRENEX_MUSIC", "/outage?on=0"); }
        // Tapping "Любимый" removes the like. Once the service is back, the unlike and the earlier
        // like both arrive and nothing stays pending.
        host.click("Любимый"); host.until("обе оценки отправлены", () -> received().contains("{\"id\": " + id + ", \"kind\": \"unlike\"") && host.service.state.optInt("pending") == 0);
        assertTrue(received().contains("{\"id\": " + id + ", \"kind\": \"like\""));
    }

    @Test public void unavailableTrackFailsUntilRetried() {
        // Withholds every id from 1000 to 1039 before the wave starts. The finally block lifts the
        // same ids again.
        Host host = SignInTest.signedIn(); for (int id = 1000; id < 1040; id++) Host.ask("ALRENEX_MUSIC", "/withhold?id=" + id);
        // A failed stream reports length -2, and the screen shows the unavailable-track message.
        try { host.click("Включить волну"); host.until("ошибка трека", () -> host.service.failed); assertTrue(host.shows("Трек недоступен для прослушивания")); assertEquals(-2, Core.length(epoch(host))); }
        finally { for (int id = 1000; id < 1040; id++) Host.ask("ALRENEX_MUSIC", "/withhold?off=1&id=" + id); }
        // With the ids available again, "Играть" clears the failure and playback resumes past 500
        // ms.
        host.click("Играть"); host.until("трек играет снова", () -> !host.service.failed && host.service.playing() && host.service.player.getCurrentPosition() > 500);
    }

    @Test public void audioSourceFollowsLengthAndBlockConventions() throws Exception {
        Host host = playing(); host.until("звук скачан", () -> Core.length(epoch(host)) > 0); long old = epoch(host), length = Core.length(old); byte[] into = new byte[4096];
        // Opening 100 bytes before the end reports the 100 bytes that remain.
        Core.Audio audio = new Core.Audio(old); assertEquals(100, audio.open(new DataSpec.Builder().setUri(Uri.parse("alrenex://t")).setPosition(length - 100).build()));
        // Reading gives those 100 bytes, then -1 at end of input.
        assertEquals(100, audio.read(into, 0, 4096)); assertEquals(-1, audio.read(into, 0, 4096)); audio.close();
        // A reader opened from the start fills the whole 4096-byte buffer. It is kept open to test
        // below how it behaves after the stream stops.
        Core.Audio playing = new Core.Audio(old); playing.open(new DataSpec(Uri.parse("alrenex://t"))); assertEquals(4096, playing.read(into, 0, 4096));
        // The stream after the prefetched one is not yet known: open waits until it is.
        Core.Audio ahead = new Core.Audio(old + 2); Thread opening = new Thread(() -> { try { ahead.open(new DataSpec(Uri.parse("alrenex://t"))); } catch (IOException ignored) {} }); opening.start(); Thread.sleep(300); assertTrue(opening.isAlive());
        // "Следующий" moves the epoch on, and the blocked open must return within 15 s.
        host.click("Следующий"); host.until("следующий трек", () -> epoch(host) > old); opening.join(15000); assertFalse(opening.isAlive()); ahead.close(); host.click("Пауза");
        // The old stream has stopped: reading on and opening again fail.
        try { while (playing.read(into, 0, 4096) > 0) {} fail("старый поток читается"); } catch (IOException expected) {}
        try { new Core.Audio(old).open(new DataSpec(Uri.parse("alrenex://t"))); fail("старый поток открылся"); } catch (IOException expected) {}
    }

    @Test public void notificationControlsActOnPlayer() throws Exception {
        // Resumes play, since playing() left the player paused. Then at least one notification
        // must carry a media session in its extras.
        Host host = playing(); long first = id(host); host.click("Играть"); host.until("играет", () -> host.service.playing()); NotificationManager manager = host.app.getSystemService(NotificationManager.class); boolean shown = false;
        for (Notification note : shadowOf(manager).getAllNotifications()) shown |= note.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION) != null; assertTrue(shown);
        // The session callbacks are called directly. Pausing shows in playing() at once, while
        // play is checked through playWhenReady because sound may still be buffering.
        MediaSession.Callback controls = host.mediaControls(); controls.onPause(); assertFalse(host.service.playing()); controls.onPlay(); assertTrue(host.service.player.getPlayWhenReady());
        controls.onSkipToNext(); host.until("следующий трек", () -> id(host) != first && host.service.playing());
    }

    @Test public void floatingPlayerButtonsDragExpandAndClose() {
        // Overlay permission and the "floating" preference are set before the host is built.
        // commit writes the preference before going on.
        ShadowSettings.setCanDrawOverlays(true); FloatPlayer.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("floating", true).commit();
        // Pausing and stopping the player screen takes the app to the background, where the
        // floating card is expected to appear.
        Host host = playing(); long first = id(host); host.screen.pause().stop(); host.pass(300); WindowManager windows = host.app.getSystemService(WindowManager.class);
        host.until("мини-плеер", () -> card(windows) != null);
        button(card(windows), "Играть").performClick(); host.until("играет", () -> host.service.playing());
        button(card(windows), "Следующий").performClick(); host.until("следующий трек", () -> id(host) != first);
        // The title's parent is the view that takes drag gestures.
        View text = (View) button(card(windows), host.service.track().optString("title")).getParent(); long down = android.os.SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are down, move and up, dragging from (300,300) to (100,200). The drag
        // must then save an "x" position in the preferences.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, 0, 300, 300, 0)); text.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, 2, 100, 200, 0)); text.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 90, 1, 100, 200, 0));
        assertTrue(FloatPlayer.prefs(host.app).contains("x"));
        // "Открыть плеер" must start an activity with the showPlayer extra set to true.
        button(card(windows), "Открыть плеер").performClick(); assertTrue(shadowOf(host.app).getNextStartedActivity().getBooleanExtra("showPlayer", false));
        button(card(windows), "Скрыть до следующего открытия").performClick(); host.pass(300); assertNull(card(windows));
    }

    @Test public void audioFocusDucksPausesAndResumes() {
        // The listener from the last focus request is driven directly, without a real change of
        // focus.
        Host host = playing(); host.click("Играть"); AudioManager audio = host.app.getSystemService(AudioManager.class); AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.22.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); assertEquals(.22f, host.service.player.getVolume(), .001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); assertFalse(host.service.player.getPlayWhenReady());
        // Regaining focus restores full volume and resumes playback that the transient loss
        // stopped.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertEquals(1f, host.service.player.getVolume(), .001); assertTrue(host.service.player.getPlayWhenReady());
        // A permanent loss must leave the player paused once 300 ms have passed.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); host.pass(300); assertFalse(host.service.playing());
    }
}
