package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Test helper: a paired Ixrilia device behind Robolectric's shadowed RFCOMM socket. Calls that
 * wait on the device run on a worker while the test thread plays the device.
 */
public final class ZcpDevice {

    /**
     * The counter is static, so addresses never repeat within a test process.
     */
    private static int nextAddress = 0x10;
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    /** A test may put another connector to this device here. */
    public IStreamConnector connector;
    private OutputStream toConnector;
    private InputStream fromConnector;

    /** A fresh address each time: a connector waits 5 s before reconnecting to the same one. */
    public ZcpDevice() {
        // Clearing the cached adapter makes getBluetoothAdapter hand out this test's adapter.
        AndroidDeviceFactory.adapter_ = null; // each test has an adapter of its own
        BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        // For example, 0x10 gives "001122330010".
        String address = String.format("00112233%04X", nextAddress++);
        // A colon goes after every pair but the last: "00:11:22:33:00:10".
        shadowOf(adapter.getRemoteDevice(address.replaceAll("(..)(?!$)", "$1:"))).setName("Ixrilia JS1");
        connector = new AndroidStreamConnector("Ixrilia JS1", "btspp://" + address + AndroidDeviceSearch.URI_SUFFIX);
    }

    public static <T> Future<T> later(Callable<T> call) {
        return WORKER.submit(call);
    }

    /** Starts controller.connect on a worker; returns once the connector has its socket. */
    public Future<Void> connect(final Controller controller) throws Exception {
        Future<Void> connecting = later(() -> {
            controller.connect(connector);
            return null;
        });
        Field field = AndroidStreamConnector.class.getDeclaredField("socket");
        field.setAccessible(true);
        // Stop once the socket is set, or once connect has ended without one.
        for (int i = 0; field.get(connector) == null && !connecting.isDone(); i++) {
            idle(i);
        }
        if (field.get(connector) == null) {
            // With no socket, await rethrows connect's own failure.
            await(connecting);
        }
        ShadowBluetoothSocket socket = Shadow.extract((BluetoothSocket) field.get(connector));
        // The feeder is what the connector reads, and the sink is what it writes.
        toConnector = socket.getInputStreamFeeder();
        fromConnector = socket.getOutputStreamSink();
        return connecting;
    }

    /** The reports of a JS1 with protocol 1.2.3: 4 buttons, one 8-bit joystick, battery 10..100. */
    public void configure() throws IOException {
        describe(1, 2, 3);
        config(1, 4);
        config(2, 1);
        config(3, 8);
        config(14, 100);
        config(15, 10);
        config(16, 20);
        complete();
    }

    /** The version report (firmware 1.0.0) and the protocol version report. */
    public void describe(int major, int minor, int revision) throws IOException {
        int[] version = new int[44];
        version[0] = 0x03;
        version[2] = 1;
        report(version);
        report(0x1B, 0, major, 0, minor, 0, revision);
    }

    public void config(int code, int value) throws IOException {
        // The value goes out as 4 big-endian bytes, for example 100 as 0, 0, 0, 100. send keeps
        // the low 8 bits of each.
        report(0x05, code, value >> 24, value >> 16, value >> 8, value);
    }

    public void complete() throws IOException {
        // Code 0xFF with value 0 ends the configuration.
        config(0xFF, 0);
    }

    /** Sends 0xA1 and an input report. */
    public void report(int... bytes) throws IOException {
        int[] packet = new int[bytes.length + 1];
        packet[0] = 0xA1;
        System.arraycopy(bytes, 0, packet, 1, bytes.length);
        send(packet);
    }

    /** Sends a packet's length and bytes. */
    public void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length + 1];
        // The length takes one byte, so a packet must hold at most 255 bytes.
        b[0] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            b[i + 1] = (byte) bytes[i];
        }
        toConnector.write(b);
        toConnector.flush();
    }

    /** Reads what the connector wrote. */
    public byte[] receive(int length) throws IOException {
        byte[] b = new byte[length];
        // Blocks until all bytes arrive, and throws EOFException if the stream ends first.
        new DataInputStream(fromConnector).readFully(b);
        return b;
    }

    /** The device ends the link: the connector reads the end of the stream. */
    public void hangUp() throws IOException {
        toConnector.close();
    }

    /** A shadowed socket's close ends no blocked read, so the device hangs up when it is closed. */
    public void hangUpOnceClosed() throws Exception {
        for (int i = 0; connector.isConnected(); i++) {
            idle(i);
        }
        hangUp();
    }

    public void disconnect(final Controller controller) throws Exception {
        Future<Void> disconnecting = later(() -> {
            controller.disconnect();
            return null;
        });
        // The worker's disconnect closes the connector. Only then does the hang-up end its blocked
        // read.
        hangUpOnceClosed();
        await(disconnecting);
    }

    /** Runs the main looper, which the library needs, until the call is done. */
    public static <T> T await(Future<T> call) throws Exception {
        for (int i = 0; !call.isDone(); i++) {
            idle(i);
        }
        try {
            return call.get();
        } catch (ExecutionException e) {
            // The call's own exception is rethrown, not the ExecutionException wrapping it.
            throw (Exception) e.getCause();
        }
    }

    private static void idle(int round) throws InterruptedException {
        // 10000 rounds of at least 3 ms each give a limit of at least 30 s.
        if (round > 10000) {
            throw new AssertionError("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3);
    }
}
