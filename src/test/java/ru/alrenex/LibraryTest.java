/*
 * The pages beside the player on the library and the music-service stand-in: saved tracks on the
 * Downloads page and offline play, the daily playlist's download, likes and search.
 */
package ru.alrenex;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Each test builds its own Host, and the helper servers started by Host.stubs keep running across
 * tests in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Destroys the service and waits for its executors, so replies from one test never reach the
     * next.
     */
    @After public void close() throws Exception { Host.close(); }
    static String title(Host host) { return host.service.track().optString("title"); }
    /**
     * The state's list of saved tracks; the order of this array is what the "By order" play mode
     * follows.
     */
    static JSONArray saved(Host host) { return host.service.state.optJSONArray("saved"); }
    /** Downloads the daily playlist until the storage is 80% full (four tracks at 192 kbit/s under the tests' 12 MB). */
    static Host withSaved() {
        // Waiting on the bulk flag rather than on a count works because the download stops by
        // itself at the storage limit; the check for "80%" in the message then confirms it stopped
        // for space, not for running out of tracks.
        Host host = SignInTest.signedIn(); host.click("Плейлист дня"); host.until("плейлист дня", () -> host.shows("Скачать всё")); host.click("Скачать всё");
        host.until("память заполнена", () -> !host.service.bulk); assertTrue(host.service.dailyMessage.contains("80%")); return host;
    }

    @Test public void saveAndDeleteFromDownloadsPage() throws Exception {
        Host host = WaveTest.playing(); String title = title(host); long id = WaveTest.id(host); host.click("Скачать");
        host.until("трек сохранён", () -> host.service.state.optBoolean("stored") && host.shows("Сохранено"));
        // Reading the file as ISO-8859-1 maps each byte to one character, so the search for the
        // WAV header runs over the raw bytes and shows the saved file is not stored as plain WAV.
        File file = new File(host.app.getFilesDir(), "music/tracks/" + id + ".bin"); assertTrue(file.exists()); assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("WAVEfmt"));
        // The header counts are matched exactly, two spaces around the dot included, because click
        // and shows compare whole text.
        host.click("Скачанные"); assertTrue(host.shows("Скачанные  ·  1")); assertTrue(host.shows(title)); host.click("Удалить: " + title);
        host.dialog("confirmDelete"); host.until("трек удалён", () -> host.shows("Скачанные  ·  0")); assertEquals("Трек удалён из скачанных", Host.toast()); assertFalse(file.exists());
    }

    /**
     * "Выкл.  " with its trailing spaces is the exact text of the auto-save switch, since click
     * matches the full text.
     */
    @Test public void autoSavingKeepsPlayedTrack() {
        Host host = SignInTest.signedIn(); host.click("Настройки"); host.click("Выкл.  "); host.until("автосохранение", () -> host.service.state.optBoolean("auto"));
        // Waits for exactly one saved entry and then checks that it is the track now playing.
        host.click("Плеер"); host.click("Включить волну"); host.until("трек сохранён сам", () -> host.service.state.optBoolean("stored") && saved(host).length() == 1);
        assertEquals(WaveTest.id(host), saved(host).optJSONObject(0).optLong("id"));
    }

    @Test public void offlinePlaysSavedInOrderAndMixed() {
        // Turns the network off before playing, so the Downloads page plays saved tracks and the
        // first one played must be the first in the saved order.
        Host host = withSaved(); host.online(false); JSONArray order = saved(host); host.click("Скачанные"); host.click("По порядку");
        host.until("скачанные играют", () -> host.service.playing() && host.shows("СКАЧАННЫЕ")); assertEquals(order.optJSONObject(0).optLong("id"), WaveTest.id(host));
        assertTrue(host.service.state.optBoolean("ready")); host.click("Следующий"); host.until("второй скачанный", () -> WaveTest.id(host) == order.optJSONObject(1).optLong("id"));
        host.click("Скачанные"); host.click("Волна из скачанных"); host.until("волна без сети", () -> host.shows("ВОЛНА БЕЗ СЕТИ") && host.service.playing()); assertTrue(host.service.state.optBoolean("offline"));
    }

    @Test public void startWithoutTheServicePlaysSavedMix() throws Exception {
        // The service is destroyed but the saved files remain in the app's files folder; the music
        // server is then told to fail, so the new Host must fall back to a mix of saved tracks.
        withSaved(); Host.close(); Host.ask("ALRENEX_MUSIC", "/outage?on=1");
        // The outage is always switched off in finally, or later tests would find the music server
        // down.
        try { Host host = new Host(); host.until("волна из скачанных", () -> host.service.state.optBoolean("offline") && host.service.playing()); assertTrue(host.shows("ВОЛНА БЕЗ СЕТИ")); }
        finally { Host.ask("ALRENEX_MUSIC", "/outage?on=0"); }
    }

    @Test public void removedNextTrackIsRequeued() {
        Host host = withSaved(); host.online(false); JSONArray order = saved(host); host.click("Скачанные"); host.click("По порядку");
        // Finds where the playing track sits in the saved order and needs two more after it: one
        // to delete and one to land on.
        host.until("скачанные играют", () -> host.service.playing()); host.click("Пауза"); int at = 0; while (order.optJSONObject(at).optLong("id") != WaveTest.id(host)) at++; assertTrue(at + 2 < order.length());
        // The long press selects the next track, and "Удалить (1)" deletes that single selection.
        long after = order.optJSONObject(at + 2).optLong("id"); host.click("Скачанные"); host.pick(order.optJSONObject(at + 1).optString("title"), true); host.click("Удалить (1)"); host.dialog("confirmDelete");
        // After the next track is deleted, Next must skip to the one after it.
        host.until("трек удалён", () -> saved(host).length() == order.length() - 1); host.click("Плеер"); host.click("Следующий"); host.until("следующий после удалённого", () -> WaveTest.id(host) == after && host.service.playing());
    }

    @Test public void dailyDownloadShowsProgressAndStops() {
        // The daily playlist has five tracks; "Скачано  0 из 5" shows none are saved yet.
        Host host = SignInTest.signedIn(); host.click("Плейлист дня"); host.until("плейлист дня", () -> host.shows("Скачано  0 из 5")); host.click("Скачать всё");
        host.until("первый трек скачан", () -> host.service.dayReady() > 0); NotificationManager manager = host.app.getSystemService(NotificationManager.class); boolean progress = false;
        for (Notification note : Shadows.shadowOf(manager).getAllNotifications()) progress |= "Плейлист дня".equals(note.extras.getString(Notification.EXTRA_TITLE)); assertTrue(progress);
        // After the stop, a second of real time passes, and an unchanged ready count shows no
        // download goes on in the background.
        host.click("Остановить"); host.until("остановлено", () -> host.shows("Остановлено")); int ready = host.service.dayReady(); host.pass(1000);
        assertTrue(ready < 5); assertEquals(ready, host.service.dayReady()); assertTrue(host.shows("Продолжить"));
    }

    @Test public void fullStorageRefusesSave() {
        Host host = withSaved(); assertTrue(host.service.state.optBoolean("full")); host.online(true); host.click("Плеер"); host.click("Включить волну");
        host.until("трек играет", () -> host.service.track() != null && !host.service.busy); host.click("Пауза");
        // A track already saved would not test the refusal, so the test moves to one that is not
        // stored.
        if (host.service.state.optBoolean("stored")) { host.click("Следующий"); host.until("другой трек", () -> !host.service.state.optBoolean("stored") && !host.service.busy); }
        host.click("Скачать"); host.until("отказ", () -> Host.toast().contains("80%")); assertFalse(host.service.state.optBoolean("stored"));
    }

    @Test public void likesPageListsLikedAndPlaysFromThem() {
        Host host = WaveTest.playing(); String title = title(host); host.click("Лайк"); host.until("лайк", () -> host.service.state.optBoolean("liked"));
        host.click("Лайки"); host.until("лайк в списке", () -> host.shows(title) && host.service.state.optInt("likeCount") > 0); host.pick(title, false);
        host.until("играют лайки", () -> host.shows("МОИ ЛАЙКИ") && "likes".equals(host.service.state.optString("source")));
        // Offline, refreshing the Likes page shows only the hint that saved songs are available.
        host.online(false); host.click("Лайки"); host.click("Обновить"); host.until("без сети", () -> host.shows("Без сети доступны скачанные песни"));
    }

    @Test public void searchOnlineAndAmongSavedOffline() {
        Host host = withSaved(); host.click("Поиск"); EditText field = host.activity().getWindow().getDecorView().findViewWithTag("musicQuery");
        // An empty query shows a prompt without starting a search.
        host.click("Найти"); assertTrue(host.shows("Введите название песни или исполнителя")); assertFalse(host.service.searching);
        // The music server answers "туман" with titles "Туман 1" to "Туман 5".
        field.setText("туман"); host.click("Найти"); host.until("результаты", () -> host.shows("Туман 1") && host.shows("Туман 5")); host.pick("Туман 2", false);
        host.until("играет найденный", () -> host.shows("ПОИСК") && title(host).startsWith("Туман"));
        String kept = saved(host).optJSONObject(0).optString("artist"); host.online(false); host.click("Поиск"); field = host.activity().getWindow().getDecorView().findViewWithTag("musicQuery");
        // The artist is typed in upper case, so the offline search must ignore case; it looks only
        // among saved songs, so server-only results like "Туман 5" must not appear.
        field.setText(kept.toUpperCase()); host.click("Найти"); host.until("поиск среди скачанных", () -> host.shows("Поиск среди скачанных песен") && host.shows(saved(host).optJSONObject(0).optString("title")));
        assertFalse(host.shows("Туман 5"));
    }
}
