/*
 * Checks a remote service for a newer release, asks the user to confirm, downloads it, checks it
 * against the installed package and hands it to the Android package installer. Network and file
 * work run on one background executor, while the running flag, checkedAt and candidate are read
 * and written on the UI thread. The flow is check, then the confirmation dialog, then
 * allowInstall, which may first open the unknown-sources settings screen whose result comes back
 * through permissionResult, then download, which calls matches, then install, which streams the
 * file into an installer session. Shared preferences keep the last check time, the automatic
 * switch and the version code seen at startup.
 */
package ru.alrenex;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Milliseconds in one day, the minimum gap between automatic checks.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Request code for the settings screen; permissionResult ignores any other code.
     */
    private static final int SETTINGS = 241;
    /**
     * Static, so every instance shares one background thread and queued tasks run one at a time in
     * submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final File archive;
    private final PackageInfo installed;
    /**
     * True while a check, download or install is in progress, which blocks a second one from
     * starting.
     */
    private boolean running;
    /**
     * In-memory start time of the latest check, so a check that has not yet saved "checked" still
     * counts toward the daily limit.
     */
    private long checkedAt;
    /**
     * Release from the latest check that reported a newer version; download takes its copy from
     * here.
     */
    private JSONObject candidate;

    AppUpdates(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        archive = new File(activity.getFilesDir(), "music/updates/update.apk");
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        // A stored code that differs from the running version means the app was just installed or
        // updated, so the leftover APK is removed and the last check time cleared, letting the
        // next automatic check run at once.
        int current = preferences.getInt("installed", 0);
        if (current != installed.versionCode) {
            archive.delete();
            preferences.edit().putInt("installed", installed.versionCode).remove("checked").apply();
        }
    }

    String version() {
        return installed.versionName;
    }

    private void message(String text) {
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Results that arrive while the activity is finishing or unfocused are dropped, so no dialog
     * or installer opens over another window.
     */
    private boolean visible() {
        return !activity.isDestroyed() && !activity.isFinishing() && activity.hasWindowFocus();
    }

    boolean automatic() {
        return preferences.getBoolean("automatic", true);
    }

    void setAutomatic(boolean enabled) {
        preferences.edit().putBoolean("automatic", enabled).apply();
    }

    /**
     * Manual checks skip both the switch and the interval. Example: last check at 1000 and now
     * 86401000 gives a gap of exactly DAY, so a check is allowed; now 500 is below last, so it is
     * allowed too.
     */
    boolean canCheck(boolean manual, long now) {
        if (manual) return true;
        if (!automatic()) return false;
        long last = Math.max(preferences.getLong("checked", 0), checkedAt);
        // A clock moved backwards also allows a new check.
        return last == 0 || now < last || now - last >= DAY;
    }

    void check(boolean manual) {
        long now = System.currentTimeMillis();
        if (!canCheck(manual, now)) return;
        // canCheck runs first, so an automatic call within the day returns silently; only manual
        // callers are told that work is already in progress.
        if (running) {
            if (manual) message("Проверка или загрузка уже выполняется");
            return;
        }
        running = true;
        // Set before the task starts, so repeated automatic calls in the same session hit the
        // interval.
        checkedAt = now;
        if (manual) message("Проверяем обновления…");
        worker.execute(() -> {
            try {
                JSONObject result = Core.call("checkUpdate", "", installed.versionCode);
                JSONObject release = result.getJSONObject("release");
                boolean newer = result.getBoolean("newer");
                activity.runOnUiThread(() -> {
                    running = false;
                    // If focus was lost or automatic checks were switched off meanwhile, the
                    // result is dropped, checkedAt is reset so the next attempt is not blocked,
                    // and "checked" is not saved.
                    if (!visible() || (!manual && !automatic())) {
                        checkedAt = 0;
                        return;
                    }
                    preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                    if (!newer) {
                        if (manual) message("Установлена последняя версия " + version());
                        return;
                    }
                    candidate = release;
                    // Bytes rounded up to whole MiB: 1 byte gives 1, 1048576 gives 1, 1048577
                    // gives 2, and a missing size gives 0.
                    long size = release.optLong("size");
                    new AlertDialog.Builder(activity)
                        .setTitle("AlreNex " + release.optString("versionName"))
                        .setMessage("Доступна новая версия. Загрузить " + ((size + 1048575) / 1048576) + " МБ и открыть установщик Android? Обновляйте на стоянке.")
                        .setNegativeButton("Позже", null)
                        .setPositiveButton("Обновить", (dialog, button) -> allowInstall())
                        .show();
                });
            } catch (Exception | LinkageError error) {
                // Ordinary exceptions and LinkageError both end here, so running is cleared either
                // way.
                activity.runOnUiThread(() -> {
                    running = false;
                    if (manual) message("Не удалось проверить версию. Проверьте соединение и повторите.");
                });
            }
        });
    }

    private void allowInstall() {
        // On API 26 and later, installing needs the per-app unknown-sources permission; without it
        // the settings screen opens and the download waits for permissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + installed.packageName)), SETTINGS);
            } catch (ActivityNotFoundException error) {
                message("Разрешите установку обновлений для AlreNex в настройках Android");
            }
            return;
        }
        download();
    }

    void permissionResult(int requestCode) {
        // A null candidate means no release was offered by this instance, so there is nothing to
        // download.
        if (requestCode != SETTINGS || candidate == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            message("Установка не разрешена");
            return;
        }
        download();
    }

    private void download() {
        if (running || candidate == null) return;
        // Local copy, so the task works with the release that was confirmed even if a later check
        // replaces the field.
        JSONObject trusted = candidate;
        running = true;
        message("Загружаем обновление…");
        worker.execute(() -> {
            try {
                Core.call("downloadUpdate", trusted.toString(), installed.versionCode);
                // The archive file is parsed as a package; a missing or unreadable file yields
                // null, which fails matches.
                PackageInfo downloaded = activity.getPackageManager()
                    .getPackageArchiveInfo(archive.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                // A mismatch throws IOException, so the catch below deletes the archive and shows
                // this message.
                if (!matches(installed, downloaded, trusted)) {
                    throw new IOException("Подпись или версия APK не совпадает");
                }
                activity.runOnUiThread(() -> {
                    // If the activity is not in front now, the archive is discarded instead of
                    // being installed later.
                    if (!visible()) {
                        archive.delete();
                        running = false;
                        message("Для установки повторите проверку на стоянке");
                        return;
                    }
                    // install does file I/O, so it goes back to the worker; running stays true
                    // until it finishes, and the archive is deleted whether or not the commit
                    // succeeded.
                    worker.execute(() -> {
                        try {
                            install();
                        } catch (Exception error) {
                            messageOnUi("Android не смог открыть установщик");
                        } finally {
                            archive.delete();
                            activity.runOnUiThread(() -> running = false);
                        }
                    });
                });
            } catch (Exception error) {
                archive.delete();
                activity.runOnUiThread(() -> {
                    running = false;
                    // IOException messages are shown as they are, which covers the mismatch text;
                    // other failures get a generic message.
                    message(error instanceof IOException ? error.getMessage() :
                        "Не удалось загрузить обновление");
                });
            }
        });
    }

    private void messageOnUi(String text) {
        activity.runOnUiThread(() -> message(text));
    }

    /**
     * Passes only when the downloaded package has the installed name, the release names that same
     * package, the installed app has exactly one signature and the downloaded signature array
     * equals it, and the downloaded version code is above the installed one and equal to the
     * release's, with matching version names. Example: installed 40, release 41, downloaded 41
     * passes; downloaded 40 fails.
     */
    static boolean matches(PackageInfo installed, PackageInfo downloaded, JSONObject release) {
        return downloaded != null
            && installed.packageName.equals(downloaded.packageName)
            && installed.packageName.equals(release.optString("packageName"))
            && installed.signatures != null && installed.signatures.length == 1
            && Arrays.equals(installed.signatures, downloaded.signatures)
            && downloaded.versionCode > installed.versionCode
            && downloaded.versionCode == release.optInt("versionCode")
            && release.optString("versionName").equals(downloaded.versionName);
    }

    /**
     * Writes the archive as base.apk into a full-install session and commits it; the outcome goes
     * to InstallResult as a broadcast.
     */
    private void install() throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(installed.packageName);
        parameters.setSize(archive.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the user must always confirm the install.
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int session = installer.createSession(parameters);
        // The session is abandoned on any failure before it was committed.
        boolean complete = false;
        try (PackageInstaller.Session active = installer.openSession(session)) {
            try (InputStream input = new FileInputStream(archive)) {
                try (OutputStream output = active.openWrite("base.apk", 0, archive.length())) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    // Flushes the written bytes to the session before the stream closes.
                    active.fsync(output);
                }
            }
            Intent callback = new Intent(activity, InstallResult.class)
                .setAction("ru.alrenex.INSTALL_STATUS");
            // API 31 and later require an explicit mutability flag; a mutable intent lets the
            // installer fill in its status extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id serves as the request code, so each session gets its own
            // PendingIntent.
            active.commit(PendingIntent.getBroadcast(activity, session, callback, flags).getIntentSender());
            complete = true;
        } finally {
            if (!complete) installer.abandonSession(session);
        }
    }
}
