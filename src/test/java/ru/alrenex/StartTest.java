/*
 * The app starts: MainActivity is created and resumed, binds the Playback service, and the screen
 * shows what the service's first state gives.
 */
package ru.alrenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After public void close() throws Exception { Host.close(); }
    @Test public void startsAndBindsPlayback() {
        Host host = new Host();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(host.activity()));
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        host.until("экран входа", () -> host.shows("Музыка в дороге") && !host.shows("Запуск…"));
    }
}
