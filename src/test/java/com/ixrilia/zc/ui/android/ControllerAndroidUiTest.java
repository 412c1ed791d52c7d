/*
 * Opens the game's controller menus through BeyondYnthXmas.ixriliaSetup and
 * ixriliaStartConnectionProcess and clicks through them, checking each dialog's items, messages
 * and buttons. One paired device sits on the shadowed Bluetooth adapter. Once the library has
 * opened its RFCOMM socket, the test plays the controller by writing bytes into that socket's
 * input feeder, which it finds through the library's private fields. Dialogs appear from the
 * library's threads, so await and waitFor poll the latest AlertDialog while advancing the main
 * looper. Before each test, the library's stored adapter and its device search are pointed at this
 * test's adapter.
 */
package com.ixrilia.zc.ui.android;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.BelvoNix.BeyondYnthXmas.BeyondYnthXmas;
import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.DeviceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The controller menus as the game opens them (ixriliaSetup, ixriliaStartConnectionProcess), driven
 * as a user would, with a paired controller on the device's side of its RFCOMM link.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerAndroidUiTest {

    /**
     * The text of the search item, used both to pick that item and to recognize the menu in await.
     */
    private static final String SEARCH = "Search for controllers";

    /** A new controller address per test: the library's disconnect times outlive a test. */
    private static int count;

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private String hex;
    private String name;
    private ActivityController<BeyondYnthXmas> game;

    @Before
    public void pairControllerAndStartGame() throws Exception {
        // the library keeps its Bluetooth adapter for the process: it gets this test's
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Both the factory's static adapter and the search's own field take this test's adapter;
        // otherwise they would keep the adapter of an earlier test, with other bonded devices.
        ReflectionHelpers.setStaticField(Class.forName("com.ixrilia.zc.AndroidDeviceFactory"), "adapter_", adapter);
        ReflectionHelpers.setField(DeviceFactory.getDeviceSearch(), "adapter", adapter);
        shadowOf(adapter).setEnabled(true);
        // With count 1 the address is 001122334401, and the regex puts a colon after each pair
        // except the last, giving 00:11:22:33:44:01.
        hex = String.format("0011223344%02X", ++count);
        device = adapter.getRemoteDevice(hex.replaceAll("(..)(?!$)", "$1:"));
        shadowOf(device).setName("Ixrilia JS1");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // The label uses the last six hex digits, so count 1 gives Ixrilia JS1(334401).
        name = "Ixrilia JS1(" + hex.substring(6) + ")";
        game = Robolectric.buildActivity(BeyondYnthXmas.class).setup();
    }

    @After
    public void unpairController() {
        shadowOf(adapter).setBondedDevices(new HashSet<>()); // later tests may search with this adapter
    }

    @Test
    public void menuSearchesListsAndCancels() throws Exception {
        // With nothing remembered, the menu offers the search and the auto-connect toggle, and its
        // negative button reads Back.
        AlertDialog menu = setup();
        assertArrayEquals(new CharSequence[] { SEARCH, "Turn auto-connect off" }, shadowOf(menu).getItems());
        assertEquals("Back", menu.getButton(BUTTON_NEGATIVE).getText());

        AlertDialog searching = choose(menu, SEARCH);
        assertEquals("Searching for controllers...", shadowOf(searching).getMessage());
        assertEquals("Cancel", searching.getButton(BUTTON_NEGATIVE).getText());
        // Cancel during the search returns to the menu.
        press(searching, BUTTON_NEGATIVE);

        // A full search lists only the one bonded device, and Back from that list returns to the
        // menu.
        choose(await(SEARCH), SEARCH);
        AlertDialog list = await(name);
        assertArrayEquals(new CharSequence[] { name }, shadowOf(list).getItems());
        press(list, BUTTON_NEGATIVE);
        // Back on the menu opens no newer dialog: the latest dialog returned is the menu itself,
        // now closed.
        assertFalse(press(await(SEARCH), BUTTON_NEGATIVE).isShowing());
    }

    @Test
    public void searchWithNothingFoundOrNoPermissionSaysSoAndReturnsToTheMenu() throws Exception {
        // No bonded devices gives the not-found message, and a device that throws
        // SecurityException gives the permission message; OK on either returns to the menu.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        choose(setup(), SEARCH);
        press(await("No controllers found."), BUTTON_POSITIVE);

        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        choose(await(SEARCH), SEARCH);
        press(await("The search failed: Bluetooth permission is missing."), BUTTON_POSITIVE);
        await(SEARCH);
    }

    @Test
    public void pickedControllerConnectsClosesByItselfAndItsInputReachesTheGame() throws Exception {
        // The connected dialog closes after 2 s of looper time, and assertSame shows that no other
        // dialog took its place.
        BluetoothSocket link = connect();
        AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertFalse(connected.isShowing());
        assertSame(connected, ShadowAlertDialog.getLatestAlertDialog());

        // The first byte counts the bytes after it, 8 here, in the same way ZcpDevice.send writes
        // a packet.
        send(link, 8, 0xA1, 0x07, 3, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE); // button 3 down
        waitFor("button 3 in the game", () -> ShadowLog.getLogsForTag("BYNative").stream()
                .anyMatch(l -> l.msg.contains("nativeButtonPressed(3, true)")));
    }

    @Test
    public void failedConnectionsSayWhyAndTheMenuOffersToRetry() throws Exception {
        choose(setup(), SEARCH);
        AlertDialog list = await(name);
        // With the adapter turned off, the connection fails with the plain message, and OK returns
        // to the device list.
        shadowOf(adapter).setEnabled(false);
        choose(list, name);
        press(await("The connection failed."), BUTTON_POSITIVE);

        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        choose(await(name), name);
        press(await("The connection failed: Bluetooth permission is missing."), BUTTON_POSITIVE);
        // Back from the list after a failure turns the menu's first item into a retry.
        press(await(name), BUTTON_NEGATIVE);
        assertEquals("Try the connection again", shadowOf(await(SEARCH)).getItems()[0]);
    }

    @Test
    public void connectedMenuDisconnects() throws Exception {
        BluetoothSocket link = connect();
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        AlertDialog menu = setup();
        assertArrayEquals(new CharSequence[] { "Disconnect", "Turn auto-connect off" }, shadowOf(menu).getItems());

        choose(menu, "Disconnect");
        await("Disconnecting from " + name + "...");
        // Closing the shadowed socket ends no blocked read, so the device side closes its feed
        // only after the socket reads as closed.
        waitFor("the link closed", () -> !link.isConnected());
        shadowOf(link).getInputStreamFeeder().close(); // the phone closed the link: the device hangs up
        await("Disconnected from " + name + ".");
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        // After a disconnect, the controller stays remembered, so the menu's first item connects
        // to it.
        assertEquals("Connect to last controller", shadowOf(await(SEARCH)).getItems()[0]);

        press(await(SEARCH), BUTTON_NEGATIVE);
        // Clearing what is stored under 1 brings back the menu shown when nothing is remembered.
        AndroidApplicationStorage.getStorage(BeyondYnthXmas.getAppContext()).setLastStreamConnector(1, null);
        assertArrayEquals(new CharSequence[] { SEARCH, "Turn auto-connect off" }, shadowOf(setup()).getItems());
    }

    @Test
    public void autoConnectSettingIsToldKeptAcrossStartsAndTurnedOnByANewController() throws Exception {
        // Turning auto-connect off is announced in a message, and the menu's item then flips to
        // turning it on.
        AlertDialog told = choose(setup(), "Turn auto-connect off");
        assertEquals("Auto-connect is off.", shadowOf(told).getMessage());
        press(told, BUTTON_POSITIVE);
        press(await("Turn auto-connect on"), BUTTON_NEGATIVE);

        // The setting survives destroying the activity and building a new one.
        game.pause().stop().destroy();
        game = Robolectric.buildActivity(BeyondYnthXmas.class).setup();
        AlertDialog menu = setup();
        assertEquals("Turn auto-connect on", shadowOf(menu).getItems()[1]);
        press(menu, BUTTON_NEGATIVE);

        // Connecting a controller turns auto-connect back on and says so; OK on that message
        // leaves no dialog showing.
        connect();
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertFalse(press(await("Auto-connect is on."), BUTTON_POSITIVE).isShowing());
    }

    @Test
    public void startConnectionProcessConnectsToTheRememberedControllerElseOpensTheMenu() throws Exception {
        // With nothing remembered, the call opens the menu, and its negative button reads Back to
        // game.
        BeyondYnthXmas.ixriliaStartConnectionProcess();
        AlertDialog menu = await(SEARCH);
        assertEquals("Back to game", menu.getButton(BUTTON_NEGATIVE).getText());
        press(menu, BUTTON_NEGATIVE);

        // The stored connector uses the lowercase address followed by :1 and the same options that
        // VendorFallbackTest uses.
        String uri = "btspp://" + hex.toLowerCase() + ":1;authenticate=false;encrypt=false;master=false";
        AndroidApplicationStorage.getStorage(BeyondYnthXmas.getAppContext())
                .setLastStreamConnector(1, DeviceFactory.getStreamConnector(name, uri));
        BeyondYnthXmas.ixriliaStartConnectionProcess();
        await("Connecting to " + name + "...");
        // Nothing answers for the controller on its own, so the test sends the configuration
        // itself, as connect does.
        configure(link());
        AlertDialog connected = await("Connected to " + name + ".");
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);

        // When already connected, the call opens nothing: the latest dialog is still the closed
        // connected one.
        BeyondYnthXmas.ixriliaStartConnectionProcess();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertSame(connected, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void droppedControllerIsToldToTheUser() throws Exception {
        BluetoothSocket link = connect();
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        // the device's last word comes from a thread that then ends: the link reads as broken
        Thread lastWord = new Thread(() -> {
            try {
                send(link, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        lastWord.start();
        lastWord.join();
        // A dropped link is announced in a message, after which the menu offers to retry the
        // connection.
        press(await("The controller disconnected unexpectedly."), BUTTON_POSITIVE);
        assertEquals("Try the connection again", shadowOf(await(SEARCH)).getItems()[0]);
    }

    /** Opens the menu as the game does and returns its dialog. */
    private static AlertDialog setup() {
        BeyondYnthXmas.ixriliaSetup();
        // Idling lets the menu that was posted to the main looper show before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Searches, picks the controller, answers as the controller does and waits for "connected". */
    private BluetoothSocket connect() throws Exception {
        choose(setup(), SEARCH);
        choose(await(name), name);
        await("Connecting to " + name + "...");
        BluetoothSocket link = configure(link());
        await("Connected to " + name + ".");
        return link;
    }

    /** Answers as the controller does: its configuration, then "configuration complete". */
    private static BluetoothSocket configure(BluetoothSocket link) throws Exception {
        // Each packet is 7 followed by 0xA1, 0x05, a code and its value in four bytes, high byte
        // first, as ZcpDevice.config builds them: code 1 with value 4, then code 0xFF with 0,
        // which ends the configuration.
        send(link, 7, 0xA1, 0x05, 0x01, 0, 0, 0, 4); // four buttons
        send(link, 7, 0xA1, 0x05, 0xFF, 0, 0, 0, 0);
        return link;
    }

    /** The socket the controller's reader opened, as the library keeps it. */
    private BluetoothSocket link() throws InterruptedException {
        // Follows ixriliaSupport, controller, reader, connector and socket by reflection. The
        // reader appears only once the connecting thread has made it, so the path is polled.
        Object support = ReflectionHelpers.getStaticField(BeyondYnthXmas.class, "ixriliaSupport");
        Object controller = ReflectionHelpers.getField(support, "controller");
        // A one-slot array lets the lambda hand the socket out.
        BluetoothSocket[] socket = new BluetoothSocket[1];
        waitFor("the controller's socket", () -> {
            Object reader = ReflectionHelpers.getField(controller, "reader");
            if (reader != null) {
                socket[0] = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "connector"), "socket");
            }
            return socket[0] != null;
        });
        return socket[0];
    }

    private static void send(BluetoothSocket link, int... bytes) throws Exception {
        // The shadow's input feeder is what the library reads from this socket, so bytes written
        // here arrive as the controller's.
        OutputStream out = shadowOf(link).getInputStreamFeeder();
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }

    private static AlertDialog choose(AlertDialog dialog, String item) {
        // Clicks by index among the dialog's items, then idles so the next dialog shows.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a showing dialog whose message or one of whose choices is the given text. */
    private static AlertDialog await(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(text, () -> {
            // A list dialog has an empty message, so in that case the text is looked for among its
            // items.
            AlertDialog d = found[0] = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null || !d.isShowing()) {
                return false;
            }
            CharSequence message = shadowOf(d).getMessage();
            return message.length() > 0 ? text.equals(message.toString())
                    : Arrays.asList(shadowOf(d).getItems()).contains(text);
        });
        return found[0];
    }

    /** Lets the main looper and the library's threads run until the condition holds (10 s at most). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, each advancing the main looper by 50 ms and sleeping 10 ms, which
        // comes to about 10 s of real time.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
