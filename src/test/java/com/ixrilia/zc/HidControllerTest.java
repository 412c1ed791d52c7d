/*
 * Runs the game activity under Robolectric with input devices added to the shadowed InputManager.
 * It connects one of them through the controller menu that BeyondYnthXmas.ixriliaSetup opens, then
 * checks which key and motion events the game takes and which button and joystick calls it logs
 * under the BYNative tag. Menu steps run on other threads, so each wait goes through waitFor,
 * which keeps idling the main looper until its condition holds. The adapter manager singleton
 * outlives each test's activity, and nativeControllerCalls drains the GL view's event queue before
 * it reads the log.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.BelvoNix.BeyondYnthXmas.BeyondYnthXmas;
import com.ixrilia.util.Strings;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HID gamepads and keyboards picked in the game's controller menu, their keys and stick reaching
 * the native game through BYIxriliaSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class HidControllerTest {

    private final Strings strings = Strings.getStrings();
    private BeyondYnthXmas game;

    @Before
    public void startGame() {
        // The activity is taken through create, start, resume and visible and is given window
        // focus before any test, so menus open over a running game.
        game = Robolectric.buildActivity(BeyondYnthXmas.class).create().start().resume().visible()
                .windowFocusChanged(true).get();
    }

    /** The adapters outlive the test's game: no test's controller may see the next test's keys. */
    @After
    public void disconnectControllers() {
        // Copying the adapters to an array first means the disconnects run over a fixed list, even
        // if disconnecting changes the manager's collection.
        for (Object adapter : ((AndroidHidEventAdapterManagerImpl) HidEventAdapterManager.getInstance())
                .getAdapters().toArray()) {
            ((IStreamConnector) adapter).disconnect();
        }
    }

    @Test
    public void gamepadButtonsAndStickReachTheGameUntilDisconnected() throws Exception {
        // A second pad is attached so the test can show that events from the pad not chosen, id 8,
        // are refused.
        attach(7, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        attach(8, "Other pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // A menu entry names a device by its name followed by its id in parentheses.
        connectFromMenu("Pad(7)");
        connected("Pad(7)");

        assertFalse(press(game, 8, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(game.dispatchGenericMotionEvent(stick(8, 1, 1)));
        assertTrue(press(game, 7, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(game.dispatchGenericMotionEvent(stick(7, 1, -1)));
        // One press gives a down and an up of button 4. The stick at x 1, y -1, on axes declared
        // from -1 to 1, arrives as 100 and -100. The refused events of pad 8 add nothing.
        assertEquals(Arrays.asList("nativeButtonPressed(4, true)", "nativeButtonPressed(4, false)",
                "nativeJoystickMoved(100, -100)"), nativeControllerCalls());

        // Reopening the menu while connected and picking string 4 disconnects, and the support
        // code logs that.
        BeyondYnthXmas.ixriliaSetup();
        choose(strings.get(4));
        waitFor(() -> logged("BY Ixrilia support", "Disconnected from controller: expected"));
        assertFalse(press(game, 7, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(game.dispatchGenericMotionEvent(stick(7, 1, -1)));
        // Still only the three earlier calls: after the disconnect, neither the button nor the
        // stick reaches the native game.
        assertEquals(3, nativeControllerCalls().size());
    }

    @Test
    public void keyboardAnsweringEnterPressesButtonsWithItsKeys() throws Exception {
        // A keyboard must answer the check dialog before it counts as connected, and the Enter
        // press has to come from the same device id, 9.
        attach(9, "Keys", InputDevice.SOURCE_KEYBOARD);
        connectFromMenu("Keys(9)");
        press(checkDialog(), 9, KeyEvent.KEYCODE_ENTER);
        connected("Keys(9)");

        // Once connected, the keyboard's DPAD_UP press and release arrive as button 0.
        assertTrue(press(game, 9, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(Arrays.asList("nativeButtonPressed(0, true)", "nativeButtonPressed(0, false)"),
                nativeControllerCalls());
    }

    @Test
    public void keyboardCheckFailsOnThreePressesAndTakesAPairForAnArcadeStick() throws Exception {
        attach(10, "Stick", InputDevice.SOURCE_KEYBOARD);
        connectFromMenu("Stick(10)");
        Dialog check = checkDialog();
        // Three presses of the same key end the check with the message at string 12, which the
        // positive button dismisses.
        for (int i = 0; i < 3; i++) {
            press(check, 10, KeyEvent.KEYCODE_SPACE);
        }
        waitFor(() -> strings.get(12).equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        choose("Stick(10)");
        check = checkDialog();
        // Two different keys, D then C, pass the check.
        press(check, 10, KeyEvent.KEYCODE_D);
        press(check, 10, KeyEvent.KEYCODE_C);
        connected("Stick(10)");

        // After that, D and C are both taken, yet together they give one down and one up of button
        // 1, not a press each.
        assertTrue(press(game, 10, KeyEvent.KEYCODE_D));
        assertTrue(press(game, 10, KeyEvent.KEYCODE_C));
        assertEquals(Arrays.asList("nativeButtonPressed(1, true)", "nativeButtonPressed(1, false)"),
                nativeControllerCalls());
    }

    @Test
    public void rememberedControllerComesBackOnlyWhileAttached() throws Exception {
        attach(11, "Spare pad", InputDevice.SOURCE_GAMEPAD);
        // The search finds the attached pad, and its connector is stored as the last controller
        // under 1.
        IDeviceSearch search = DeviceFactory.getDeviceSearch();
        search.findDevices(null);
        AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication())
                .setLastStreamConnector(1, (IStreamConnector) search.getStreamConnectorList().get(0));

        // The pad is gone: the menu offers no last controller.
        shadowOf(game.getSystemService(InputManager.class)).removeInputDevice(11);
        // With the remembered pad no longer attached, the menu holds only strings 3 and 20.
        BeyondYnthXmas.ixriliaSetup();
        assertEquals(Arrays.asList(strings.get(3), strings.get(20)), menuItems());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After a reboot it is back under another id.
        attach(12, "Spare pad", InputDevice.SOURCE_GAMEPAD);
        BeyondYnthXmas.ixriliaSetup();
        // Picking string 1 connects to the remembered pad. The message keeps the stored label with
        // id 11, while presses from the new id 12 are taken and give button 5.
        choose(strings.get(1));
        connected("Spare pad(11)");
        assertTrue(press(game, 12, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(Arrays.asList("nativeButtonPressed(5, true)", "nativeButtonPressed(5, false)"),
                nativeControllerCalls());
    }

    private void attach(int id, String name, int sources) {
        InputDevice.Builder device = new InputDevice.Builder().setId(id).setName(name).setSources(sources)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        // Only a device whose sources are exactly SOURCE_KEYBOARD goes without axes. Any other
        // device gets X and Y joystick ranges from -1 to 1, with zero flat, fuzz and resolution.
        if (sources != InputDevice.SOURCE_KEYBOARD) {
            device.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(device.build());
    }

    private void connectFromMenu(String device) throws Exception {
        // Opens the menu, picks string 3, then picks the device's entry from the list that
        // follows.
        BeyondYnthXmas.ixriliaSetup();
        choose(strings.get(3));
        choose(device);
    }

    /** Waits until the menu has told of the connection and closed; the game was told first. */
    private void connected(String device) throws Exception {
        // Waits for string 11 with the device label filled in, then for the dialog to close; by
        // then the game must already have logged nativeIxriliaDidConnect.
        waitFor(() -> strings.get(11, new String[] { device }).equals(message()));
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(logged("BYNative", "nativeIxriliaDidConnect()"));
    }

    /** Picks an item of the controller menu once it shows. */
    private static void choose(String item) throws Exception {
        waitFor(() -> menuItems().contains(item));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItems().indexOf(item));
    }

    private static List<CharSequence> menuItems() {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty list when there is no dialog, when it is hidden or when it has no list,
        // so waitFor keeps polling instead of failing.
        return menu == null || !menu.isShowing() || menu.getListView() == null
                ? new ArrayList<>() : Arrays.asList(shadowOf(menu).getItems());
    }

    /** The keyboard check, shown while the connecting thread waits for the answer. */
    private static Dialog checkDialog() throws Exception {
        // The type check keeps an earlier alert dialog from passing for the check dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof HidDeviceCheckDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /** Sends a key press and release of the device, as the system does; true if both were taken. */
    private static boolean press(Window.Callback target, int deviceId, int keyCode) {
        // The up event is dispatched even when the down is refused, because its call comes first
        // in the return expression; the result is true only if both were taken.
        boolean down = target.dispatchKeyEvent(key(deviceId, KeyEvent.ACTION_DOWN, keyCode));
        return target.dispatchKeyEvent(key(deviceId, KeyEvent.ACTION_UP, keyCode)) && down;
    }

    private static KeyEvent key(int deviceId, int action, int keyCode) {
        // Zero down and event times, no repeat or meta state, the given device id, no scan code,
        // FLAG_FROM_SYSTEM and a keyboard source, used for gamepad buttons as well.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, KeyEvent.FLAG_FROM_SYSTEM,
                InputDevice.SOURCE_KEYBOARD);
    }

    private static MotionEvent stick(int deviceId, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0, 0, 0, 1, 1,
                deviceId, 0);
        // The joystick source matches the axes that attach gives to gamepads.
        event.setSource(InputDevice.SOURCE_JOYSTICK);
        return event;
    }

    /** The button and joystick calls of the native game, once the GL thread has run its queue. */
    private static List<String> nativeControllerCalls() throws InterruptedException {
        // A task queued on the GL view counts the latch down, so once the latch opens, events
        // queued before that task have run; the wait lasts five seconds at most.
        CountDownLatch done = new CountDownLatch(1);
        BeyondYnthXmas.instance.glView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BYNative")) {
            // Only button and joystick calls are kept, so other BYNative entries such as
            // nativeIxriliaDidConnect do not count.
            if (item.msg.startsWith("nativeButton") || item.msg.startsWith("nativeJoystick")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Runs the main looper while other threads work, until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sets a 10 s deadline and idles the looper once before the first check. Each later round
        // sleeps 10 ms and advances the main looper by 50 ms, until the condition holds or the
        // assertion fails.
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
