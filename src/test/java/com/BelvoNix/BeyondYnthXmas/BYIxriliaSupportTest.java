/*
 * Runs the game's controller path from end to end. The activity is set up, and a ZcpDevice
 * connects to the controller owned by the game's Ixrilia support. Button and joystick reports must
 * then come out as native calls logged under "BYNative", and a wake lock must be held while
 * connected and released on disconnect. Because awaitNative polls that log, the order of the
 * reports fixes the order of the expected calls.
 */
package com.BelvoNix.BeyondYnthXmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.ZcpDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/** The game's controller support, with a controller played through the shadowed socket. */
@RunWith(RobolectricTestRunner.class)
public class BYIxriliaSupportTest {

    @Test
    public void controllerInputReachesTheGameWhileAWakeLockIsHeld() throws Exception {
        Robolectric.buildActivity(BeyondYnthXmas.class).setup();
        Controller controller = BeyondYnthXmas.ixriliaSupport.controller;
        ZcpDevice device = new ZcpDevice();
        // The connect future finishes only after the device side has sent its configuration, so
        // configure runs between connect and await.
        Future<Void> connecting = device.connect(controller);
        device.configure();
        ZcpDevice.await(connecting);
        awaitNative("nativeIxriliaDidConnect()");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        device.report(0x07, 2, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE);
        device.report(0x08, 0, -128, 127);
        device.report(0x07, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE);
        // The 0x08 report's -128 and 127 arrive scaled to -100 and 100.
        awaitNative("nativeButtonPressed(2, true)", "nativeJoystickMoved(-100, 100)",
                "nativeButtonPressed(2, false)");

        device.disconnect(controller);
        assertFalse(wakeLock.isHeld());
    }

    /** Waits until the last controller calls that the native stand-in logged are these. */
    private static void awaitNative(String... calls) throws InterruptedException {
        List<String> last = null;
        // This allows at most 500 polls of 10 ms, about five seconds; last starts null, so at
        // least one poll always runs.
        for (int i = 0; i < 500 && !List.of(calls).equals(last); i++) {
            Thread.sleep(10);
            List<String> logged = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BYNative")) {
                if (item.msg.matches("native(Button|Joystick|Ixrilia).*")) {
                    logged.add(item.msg);
                }
            }
            // Only the newest calls.length entries are compared, so the earlier
            // nativeIxriliaDidConnect() entry cannot spoil the match; with fewer entries the whole
            // list is taken, and it cannot be equal.
            last = logged.subList(Math.max(0, logged.size() - calls.length), logged.size());
        }
        assertEquals(List.of(calls), last);
    }
}
