/*
 * App updates against the release-service stand-in: the automatic and manual checks, the dialog,
 * the download, AppUpdates.matches on the archive, the installer session and InstallResult.
 */
package ru.alrenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * ArchiveParser takes over the package manager's archive parsing, so the downloaded APK's package
 * name, version and signer are read from the real file.
 */
@RunWith(RobolectricTestRunner.class) @Config(shadows = ArchiveParser.class)
public class UpdateTest {
    /** The app as installed on the device: signed with the release key that the stand-in made, allowed to install packages, the release service serving that APK. */
    static void serving(String apk) throws Exception {
        // The release server is told which APK to serve, and the certificate under the release
        // alias is loaded from the signing keystore built into target/release.
        Host.stubs(); Host.ask("ALRENEX_RELEASE", "/serve?apk=" + apk); KeyStore keys = KeyStore.getInstance("PKCS12"); try (FileInputStream in = new FileInputStream("target/release/signing.p12")) { keys.load(in, "alrenex".toCharArray()); }
        android.content.pm.PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager(); shadowOf(manager).setCanRequestPackageInstalls(true);
        // Gives the installed package that certificate as its signature and permits package
        // installs, so the app compares a download's signer against it and may open an installer
        // session.
        shadowOf(manager).getInternalMutablePackageInfo("ru.alrenex").signatures = new Signature[] {new Signature(keys.getCertificate("alrenex").getEncoded())};
    }
    /** Signed in, the check from the settings page. */
    static Host checkByHand() { Host host = SignInTest.signedIn(); host.screen.windowFocusChanged(true); host.click("Настройки"); host.click("Проверить обновления"); return host; }
    /**
     * Resets the release server to the current version after each test, so tests in other classes
     * are not offered an update.
     */
    @After public void serveSame() throws Exception { Host.close(); Host.ask("ALRENEX_RELEASE", "/serve?apk=same"); }

    @Test public void newerReleaseIsDownloadedAndHandedToInstaller() throws Exception {
        // Focus is given to the window before waiting for the automatic check's offer.
        serving("update"); Host host = new Host(); host.screen.windowFocusChanged(true); host.until("диалог обновления", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog title names the served version; the positive button starts the download.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog(); assertEquals("AlreNex 1.0.1", shadowOf(offer).getTitle().toString()); offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A session existing while update.apk is gone shows the archive was written into the
        // session and the downloaded file removed.
        PackageInstaller installer = host.app.getPackageManager().getPackageInstaller(); host.until("сессия установки", () -> !installer.getAllSessions().isEmpty() && !new File(host.app.getFilesDir(), "music/updates/update.apk").exists());
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0); assertEquals("ru.alrenex", session.getAppPackageName());
        // Making the session fail checks that InstallResult shows a toast for any unsuccessful
        // status.
        shadowOf(installer).setSessionFails(session.getSessionId()); host.until("итог установки", () -> Host.toast().startsWith("Обновление не установлено"));
    }

    @Test public void sameVersionIsNotOffered() throws Exception {
        // The same version gives only the toast and never an offer dialog.
        serving("same"); Host host = checkByHand(); host.until("нет новой версии", () -> Host.toast().equals("Установлена последняя версия 1.0")); assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void archiveSignedByAnotherKeyIsRefused() throws Exception {
        // The offer is still accepted, and the refusal comes only after the archive's signer is
        // checked.
        serving("foreign"); Host host = checkByHand(); host.until("диалог обновления", () -> ShadowAlertDialog.getLatestAlertDialog() != null); ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the refusal no installer session exists and no update file is left behind.
        host.until("отказ", () -> Host.toast().equals("Подпись или версия APK не совпадает")); assertTrue(host.app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(new File(host.app.getFilesDir(), "music/updates/update.apk").exists());
    }
}
