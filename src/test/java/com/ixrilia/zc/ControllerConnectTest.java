/*
 * Connects a Controller to a ZcpDevice and checks what its listeners hear. The test class is its
 * own button, joystick and status listener: each callback adds a line to events, and expect takes
 * them in order, waiting up to five seconds for each. A connection runs in a fixed order: connect
 * returns a future, the device then sends its description and configuration messages, and await
 * yields the result or the IOException.
 */
package com.ixrilia.zc;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A controller connected over RFCOMM to a device played through the shadowed socket: its
 * configuration, input reports, output reports and the end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerConnectTest implements IButtonListener, IJoystickListener, IStatusListener {

    /**
     * Filled by the listener callbacks, drained by expect, and checked for emptiness by
     * assertConnectFails.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * JUnit makes a new instance per test, so each test has its own controller and listeners.
     */
    private final Controller controller = new Controller(1, Controller.TYPE_GP1);
    private ZcpDevice device;

    @Before
    public void listen() {
        controller.addStatusListener(this);
        controller.addButtonListener(this);
        controller.addJoystickListener(this);
        device = new ZcpDevice();
    }

    @Test
    public void deliversTheInputOfAConfiguredDeviceUntilDisconnected() throws Exception {
        Future<Void> connecting = device.connect(controller);
        device.describe(1, 2, 3);
        device.config(1, 8);
        device.config(2, 3);
        device.config(3, 8);
        device.config(3, 16);
        device.config(3, 32);
        device.config(14, 100);
        device.config(15, 10);
        device.config(16, 20);
        int[] button = new int[36]; // button 1: GAME_FIRE, labelled "A"
        button[0] = 0x04;
        button[1] = 1;
        button[2] = Controller.GAME_FIRE;
        button[3] = 1;
        button[4] = 'A';
        device.report(button);
        device.complete();
        ZcpDevice.await(connecting);
        expect("connected");
        // The label sent in the button report reads back for button 1.
        assertEquals("A", controller.getConfiguration().getButtonLabel(1));

        // keys 1 and 3 with a rollover slot; then 1 up and 5 down; then all up
        device.report(0x07, 1, 3, 0xFF, 0xFE, 0xFE, 0xFE);
        device.report(0x07, 3, 5, 0xFE, 0xFE, 0xFE, 0xFE);
        device.report(0x07, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE);
        // The first report holds 1 and 3, so both are pressed, 1 with GAME_FIRE and 3 with no
        // action. The second holds 3 and 5, so 1 is released and 5 is pressed. The last holds no
        // key, so 3 and 5 are released.
        expect("press 1 " + Controller.GAME_FIRE, "press 3 0", "release 1", "press 5 0", "release 3", "release 5");

        device.report(0x08, 0, 127, -128);
        device.report(0x09, 1, 0x80, 0x00, 0x00, 0x00);
        device.report(0x0A, 2, 0x7F, 0xFF, 0xFF, 0xFF, 0x80, 0, 0, 0);
        // X is scaled to -100..100 and Y to 0..10, so the 0x08 report's 127 and -128 give 100 and
        // 0.
        expect("joystick 100 0", "joystick -100 5", "joystick 100 0");

        device.report(0x11, 0, 150);
        device.report(0x11, 0, 5);
        // Levels are clamped to the configured range of 10 to 100, with 20 as the warning level:
        // 150 reads as 100 and 5 reads as 10.
        expect("battery 100 of 10..20..100", "battery 10 of 10..20..100");

        device.disconnect(controller);
        // This disconnect counts as expected, unlike the device simply hanging up in the
        // older-device test.
        expect("disconnected unexpected=false");
    }

    @Test
    public void outputReportsReturnTheDevicesHandshakeAnswer() throws Exception {
        // Before connecting, the call returns RESULT_NOT_CONNECTED at once.
        assertEquals(Controller.RESULT_NOT_CONNECTED, controller.digitalOutputActivate(Controller.GAME_A));
        Future<Void> connecting = device.connect(controller);
        device.configure();
        ZcpDevice.await(connecting);

        // Run through later because the call blocks until the device answers: the test reads the
        // nine-byte frame it sent, then sends the answer the call must return.
        Future<Integer> activating = ZcpDevice.later(() -> controller.digitalOutputActivate(Controller.GAME_A));
        assertEquals("[8, -94, 29, 1, -2, -2, -2, -2, -2]", Arrays.toString(device.receive(9)));
        device.send(Controller.HANDSHAKE_SUCCESSFUL);
        assertEquals(Controller.HANDSHAKE_SUCCESSFUL, (int) ZcpDevice.await(activating));

        Future<Integer> inactivating = ZcpDevice.later(() -> controller.digitalOutputInactivate(Controller.GAME_A));
        // The inactivate frame differs from the activate one only in its fourth byte.
        assertEquals("[8, -94, 29, -2, -2, -2, -2, -2, -2]", Arrays.toString(device.receive(9)));
        device.send(Controller.HANDSHAKE_NOT_READY);
        // A not-ready answer is passed back unchanged as the result.
        assertEquals(Controller.HANDSHAKE_NOT_READY, (int) ZcpDevice.await(inactivating));
        device.hangUp();
    }

    @Test
    public void anOlderDeviceGetsNoOutputReportAndItsLostLinkIsUnexpected() throws Exception {
        Future<Void> connecting = device.connect(controller);
        device.describe(1, 2, 2);
        device.config(1, 4);
        device.complete();
        ZcpDevice.await(connecting);
        expect("connected");
        // With 2 as describe's last value, where the other tests send 3, output activation is
        // refused with RESULT_PROTOCOL_VERSION_MISMATCH.
        assertEquals(Controller.RESULT_PROTOCOL_VERSION_MISMATCH, controller.digitalOutputActivate(Controller.GAME_FIRE));

        device.hangUp();
        // The device hanging up unasked counts as unexpected and leaves the controller
        // disconnected.
        expect("disconnected unexpected=true");
        assertFalse(controller.isConnected());
    }

    @Test
    public void aModel3DeviceWithFirmware1_2CanBeRenamed() throws Exception {
        Future<Void> connecting = device.connect(controller);
        int[] version = new int[44]; // firmware 1.2.0, model 3
        version[0] = 0x03;
        version[2] = 1;
        version[4] = 2;
        version[10] = 3;
        device.report(version);
        device.report(0x1B, 0, 1, 0, 2, 0, 3);
        device.config(1, 4);
        device.complete();
        ZcpDevice.await(connecting);
        // The firmware and model in the version report make the rename request supported.
        assertTrue(controller.supportsSetDeviceLocalNameRequest());
        device.hangUp();
    }

    @Test
    public void anInvalidOrIncompleteConfigurationFailsToConnect() throws Exception {
        Future<Void> connecting = device.connect(controller);
        device.describe(1, 2, 3);
        device.config(1, 4);
        device.config(2, 1); // a joystick whose sample width never comes
        device.complete();
        assertConnectFails(connecting);
        device.hangUpOnceClosed();

        // A new device is used for each attempt, since the previous one has hung up.
        device = new ZcpDevice();
        connecting = device.connect(controller);
        device.config(1, 4); // and no "configuration complete": the handler gives up after 15 s
        device.hangUpOnceClosed();
        assertConnectFails(connecting);

        // The adapter is cleared so the unsupported-Bluetooth setting applies when the remembered
        // connector is used.
        AndroidDeviceFactory.adapter_ = null;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a remembered controller, a phone without Bluetooth
        IStreamConnector remembered = new AndroidStreamConnector("Ixrilia JS1", device.connector.getUri());
        // controller.connect runs through later so that its IOException reaches assertConnectFails
        // through the future, as in the cases above.
        assertConnectFails(ZcpDevice.later(() -> {
            controller.connect(remembered);
            return null;
        }));
    }

    /**
     * Besides the IOException, nothing may have been queued, not even connected, and the
     * controller must not count as connected. poll does not wait, so only events already queued
     * are caught.
     */
    private void assertConnectFails(Future<Void> connecting) throws Exception {
        try {
            ZcpDevice.await(connecting);
            fail();
        } catch (IOException expected) {
        }
        assertNull(events.poll());
        assertFalse(controller.isConnected());
    }

    public void buttonPressed(ButtonEvent event) {
        events.add("press " + event.getButtonID() + " " + event.getButtonGameAction());
    }

    public void buttonReleased(ButtonEvent event) {
        events.add("release " + event.getButtonID());
    }

    public void joystickMoved(JoystickEvent event) {
        events.add("joystick " + event.getScaledX(-100, 100) + " " + event.getScaledY(0, 10));
    }

    public void connected(ControllerEvent event) {
        events.add("connected");
    }

    public void disconnected(DisconnectEvent event) {
        events.add("disconnected unexpected=" + event.isUnexpected());
    }

    public void batteryUpdate(BatteryEvent event) {
        events.add("battery " + event.getCurrentLevel() + " of " + event.getMinimumLevel() + ".."
                + event.getWarningLevel() + ".." + event.getMaximumLevel());
    }

    private void expect(String... expected) throws InterruptedException {
        for (String e : expected) {
            // poll returns null after five seconds without an event, which fails against the
            // expected line.
            assertEquals(e, events.poll(5, SECONDS));
        }
    }
}
