/*
 * Sign-in by device code from the start screen against the sign-in stand-in, and the encrypted
 * state that the native library keeps in the music folder.
 */
package ru.alrenex;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After public void close() throws Exception { Host.close(); }
    /** Starts the app and asks for a sign-in code, until the screen shows it. */
    static Host showingCode() {
        Host host = new Host(); host.until("кнопка входа", () -> host.shows("Войти с Яндекс ID")); host.click("Войти с Яндекс ID");
        host.until("код входа", () -> host.shows("Вход по QR-коду")); return host;
    }
    static Host signedIn() {
        Host host = showingCode(); Host.ask("ALRENEX_SIGNIN", "/approve?code=" + host.service.code);
        host.until("плеер", () -> host.shows("Плеер") && host.shows("Моя волна")); return host;
    }
    @Test public void signInWithApprovedCodeOpensPlayer() { assertTrue(signedIn().service.logged()); }

    @Test public void expiredCodeEndsSignIn() {
        Host host = showingCode(); Host.ask("ALRENEX_SIGNIN", "/expire?code=" + host.service.code);
        host.until("сообщение об истёкшем коде", () -> host.shows("Код входа истёк")); assertTrue(host.shows("Войти с Яндекс ID")); assertFalse(host.service.logged());
    }

    @Test public void cancelledCodeReturnsToStart() {
        Host host = showingCode(); String code = host.service.code; host.click("Отмена");
        host.until("снова кнопка входа", () -> host.shows("Войти с Яндекс ID")); Host.ask("ALRENEX_SIGNIN", "/approve?code=" + code); host.pass(3000);
        assertFalse(host.service.logged()); assertFalse(host.shows("Вход по QR-коду"));
    }

    @Test public void stateSurvivesSecondInitWithSameKeyOnly() {
        Host first = signedIn(); first.screen.pause().stop().destroy();
        Host again = new Host(); again.until("плеер после второго запуска", () -> again.shows("Плеер") && again.shows("Моя волна"));
        again.screen.pause().stop().destroy(); Context app = again.app; app.getSharedPreferences("keys", 0).edit().remove("wrapped").commit();
        Host other = new Host(); other.until("отказ хранилища", () -> other.shows("Не удалось открыть хранилище магнитолы")); assertFalse(other.service.logged());
    }
    /** A reinstall with the preferences restored: the wrapped key stays, but the keystore lost its pair and the music folder is empty. */
    @Test public void wrappedKeyWithoutKeystorePairStartsAfresh() throws Exception {
        Host first = new Host(); first.until("кнопка входа", () -> first.shows("Войти с Яндекс ID")); first.screen.pause().stop().destroy(); Host.close();
        DeviceKeys.pairs.remove("AlreNex.key.1"); assertTrue(new java.io.File(first.app.getFilesDir(), "music/state.bin").delete());
        Host again = new Host(); again.until("кнопка входа после переустановки", () -> again.shows("Войти с Яндекс ID")); assertFalse(again.shows("Не удалось открыть хранилище магнитолы"));
    }
}
