/*
 * Drives a Bluetooth LE link to one paired device through a vendor GATT service, forwarding input
 * notifications and writing a four-bit output report. connect registers a broadcast receiver, asks
 * the device for the ZCP service and blocks on this object's monitor. The GATT broadcast creates
 * the service object, ACL_CONNECTED starts characteristic discovery, and the discovery callback
 * records the characteristic handles, registers the inputs, sets CONNECTED and notifies. The
 * caller's thread, the receiver and the callbacks share mGattState, mGattService and mZcpHandles,
 * and each wait ends on notify or timeout. Stream reading and writing are not supported.
 */
package com.ixrilia.zc;

import android.a.b;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGattProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

class MotorolaIcsGattConnector extends EventAdapter {

    static enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    /**
     * Handlers that mark progress notify the connector's monitor, waking whichever of connect or
     * sendDigitalOutputReport is waiting.
     */
    class GattServiceCallback extends b {

        GattServiceCallback(MotorolaIcsGattConnector owner) {
            super();
        }

        @Override
        public void onCharacteristicChanged(String device, String characteristic, byte[] data) {
            // Notifications before discovery finishes, or after a disconnect, are dropped.
            if (mGattState != State.CONNECTED) {
                return;
            }

            // Only the ZCP input, second input and output characteristics pass; their handle is
            // stored again from each notification.
            if (characteristic.compareToIgnoreCase(UUID_ZCP_INPUT) == 0) {
                mZcpHandles[ZCP_INPUT] = characteristic;
            } else if (characteristic.compareToIgnoreCase(UUID_ZCP_INPUT2) == 0) {
                mZcpHandles[ZCP_INPUT2] = characteristic;
            } else if (characteristic.compareToIgnoreCase(UUID_ZCP_OUTPUT) == 0) {
                mZcpHandles[ZCP_OUTPUT] = characteristic;
            } else {
                return;
            }

            // Null or empty payloads are not forwarded. setController must already have run, since
            // mController is dereferenced here.
            if (data == null) {
                return;
            }

            if (data.length < 1) {
                return;
            }

            mController.fire_deviceInputEvent(data);
        }

        @Override
        public void onCharacteristicRead(int status, String device, String service, byte[] data) {
            // do nothing
        }

        @Override
        public void onCharacteristicWrite(int status, String device, String service, byte[] data) {
            // Set before notify so sendDigitalOutputReport, once awake, sees the write as done.
            mWriteCompleted = true;
            synchronized (MotorolaIcsGattConnector.this) {
                MotorolaIcsGattConnector.this.notify();
            }
        }

        @Override
        public void onConnectionStateChanged(String device, int state) {
            // Any connection change wakes a waiting connect early; connect then judges by
            // mGattState alone, so waking before CONNECTED counts as a failure.
            synchronized (MotorolaIcsGattConnector.this) {
                MotorolaIcsGattConnector.this.notify();
            }
        }

        @Override
        public void onDiscoverCharacteristics(String device, String service, String[] characteristics) {
            synchronized (MotorolaIcsGattConnector.this) {
                // Acts only during a connect and after the GATT broadcast created the service;
                // characteristics match case-insensitively and unknown ones are ignored.
                if ((mGattState == State.CONNECTING) && (mGattService != null)
                    && (characteristics != null) && (characteristics.length > 0)) {

                    for (int i = 0; i < characteristics.length; i++) {
                        if (characteristics[i].compareToIgnoreCase(UUID_ZCP_INPUT) == 0) {
                            mZcpHandles[ZCP_INPUT] = characteristics[i];
                        } else if (characteristics[i].compareToIgnoreCase(UUID_ZCP_INPUT2) == 0) {
                            mZcpHandles[ZCP_INPUT2] = characteristics[i];
                        } else if (characteristics[i].compareToIgnoreCase(UUID_ZCP_OUTPUT) == 0) {
                            mZcpHandles[ZCP_OUTPUT] = characteristics[i];
                        }
                    }

                    try {
                        // Only the two inputs are registered with the service; the output is only
                        // written to. CONNECTED is set even when no handle matched, and then
                        // sendDigitalOutputReport reports the request as unsupported.
                        if (mZcpHandles[ZCP_INPUT] != null) {
                            mGattService.registerCharacteristic(mZcpHandles[ZCP_INPUT]);
                        }

                        if (mZcpHandles[ZCP_INPUT2] != null) {
                            mGattService.registerCharacteristic(mZcpHandles[ZCP_INPUT2]);
                        }

                        mGattState = State.CONNECTED;
                        mConfigCompleted = true;
                        MotorolaIcsGattConnector.this.notify();
                    } catch (Exception e) {
                        // A failed registration tears the link down; connect, woken by the notify
                        // below, then sees DISCONNECTED and fails.
                        e.printStackTrace();
                        disconnect();
                        mGattState = State.DISCONNECTED;
                    }
                }
                // Notifying whether or not discovery succeeded lets connect stop waiting as soon
                // as discovery reports, instead of running out its ten-second timer.
                MotorolaIcsGattConnector.this.notify();
            }
        }

        @Override
        public void onReadRemoteRssi(String device, int rssi) {
        }
    }

    // -------------------- 定数 --------------------
    private static final String UUID_ZCP_INPUT = "0000de01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_INPUT2 = "0000de05-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";
    /**
     * Service UUID that connect passes to getGattServices; the three above are compared with
     * characteristic strings from the service.
     */
    private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";

    private static final int ZCP_INPUT = 0;
    private static final int ZCP_OUTPUT = 1;
    private static final int ZCP_INPUT2 = 2;

    /**
     * Milliseconds for Object.wait: ten seconds for connect, one second for an output write.
     */
    private static final int ZCP_CONNECT_TIMER = 10 * 1000; // 10 sec.
    private static final int ZCP_OUTPUT_TIMER = 1 * 1000; // 1 sec.

    // -------------------- フィールド --------------------
    String TAG = "BLE";

    BluetoothDevice mDevice = null;
    BluetoothGattService mGattService = null;
    State mGattState = State.DISCONNECTED;
    /**
     * True from completed discovery until the next ACL_DISCONNECTED, so the disconnection event
     * fires only for a link that finished setup.
     */
    boolean mConfigCompleted = false;
    boolean mWriteCompleted = false;
    String mUri = null;
    String mName = null;
    Controller mController = null;

    int mButtonBitState;
    /**
     * Characteristic strings indexed by ZCP_INPUT, ZCP_OUTPUT and ZCP_INPUT2; a null slot means
     * that characteristic was not found. Disconnect does not clear them.
     */
    final String[] mZcpHandles = new String[3];

    // -------------- broadcast receiver --------------
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // general broadcast
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i(TAG, action);

            // Broadcasts are system-wide, so events for any other device are ignored.
            if ((device == null) || (!device.equals(mDevice))) {
                return;
            }
            do {
                if ("android.bluetooth.device.action.GATT".equals(action)) {
                    // in this method, gatt service instance and client objects new-ed up.
                    synchronized (MotorolaIcsGattConnector.this) {
                        // Only the first GATT broadcast during a connect creates the service;
                        // later or stray ones return.
                        if ((mGattService != null) || (mGattState != State.CONNECTING)) {
                            return;
                        }

                        try {
                            // execute discover-service.
                            String[] args = intent.getStringArrayExtra("android.bluetooth.device.extra.GATT");
                            ParcelUuid uuid =
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);
                            // break skips service creation, so discovery never starts and connect
                            // fails once its timer runs out.
                            if (args == null) {
                                Log.i(TAG, "Connection failed.");
                                disconnect();
                                break;
                            }

                            Log.i(TAG, "Start: UUID:" + uuid.toString());
                            // args[0] and the UUID extra come from the broadcast; a missing UUID
                            // extra throws just above, which is only logged and leaves the service
                            // null.
                            mGattService =
                                    new BluetoothGattService(device, uuid, args[0],
                                            (IBluetoothGattProfile) mGattServiceCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    synchronized (MotorolaIcsGattConnector.this) {
                        if ((mGattService != null) && (mGattState == State.CONNECTING)) {
                            // Discovery starts only once the service exists and the link is up;
                            // its result arrives in onDiscoverCharacteristics.
                            mGattService.discoverCharacteristics();
                        }
                    }
                } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    Log.i(TAG, "Disconnected from " + mName);
                    // A link drop from any state closes and clears the service and ends in
                    // DISCONNECTED. The disconnection event fires only if configuration had
                    // completed, and the flag reset keeps it to once per connection.
                    disconnect();
                    mGattState = State.DISCONNECTED;
                    if (mConfigCompleted) {
                        mController.fire_disconnectionEvent();
                        mConfigCompleted = false;
                    }
                    Application app = AndroidLibUtil.getApplication();
                    if (app == null) {
                        app = IxriliaActivityManager.getActivity().getApplication();
                    }
                    // No more broadcasts reach this connector until the next connect registers the
                    // receiver again.
                    app.unregisterReceiver(mBroadcastReceiver);
                } else if ("android.bleutooth.device.action.GATT_SERVICE".equals(action)) {
                    // nothing to do.
                } else if ("android.bleutooth.device.action.GATT_SERVICES_CHANGED".equals(action)) {
                    // nothing to do.
                }
            } while (false);
        }
    };

    // Gatt service callbacks
    b mGattServiceCallback = new GattServiceCallback(this);

    // -------------------- メソッド --------------------
    MotorolaIcsGattConnector(BluetoothDevice dev, String uri, String name) {
        // A device that is not LE or not bonded is rejected by throwing, which the factory's
        // reflective call turns into a null result.
        boolean isLE = false;
        // Each instance's log tag carries its hash code, so logs from several connectors can be
        // told apart.
        TAG += ("@" + this.hashCode());

        do {
            // check specified device is LE or not.
            try {
                isLE = dev.getBluetoothDeviceType().equals("LE");
                Log.i(TAG, "DEV-CHECK(a): LE=" + isLE);
            } catch (NoSuchMethodError e) {
                // Platforms without getBluetoothDeviceType fall back to treating a device with no
                // Bluetooth class as LE.
                isLE = (dev.getBluetoothClass() == null);
                Log.i(TAG, "DEV-CHECK(b): LE=" + isLE);
            }

            if (!isLE) {
                throw new RuntimeException();
            }

            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new RuntimeException();
            }
        } while (false);

        mDevice = dev;
        mUri = uri;
        mName = name;
    }

    @Override
    public void connect() {
        do {
            // state check. (disconnect/bound)
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                // sneakyThrow lets these checked IOExceptions leave connect, whose signature
                // declares none.
                throw sneakyThrow(new IOException("Device is not paired."));
            }

            // check connected or not.
            if (mGattState != State.DISCONNECTED) {
                // Any state but DISCONNECTED, including DISCONNECTING, rejects the call.
                throw sneakyThrow(new IOException("Already connected."));
            }

            Application app = AndroidLibUtil.getApplication();
            if (app == null) {
                app = IxriliaActivityManager.getActivity().getApplication();
            }

            try {
                // register intent-filter.
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                filter.addAction("android.bleutooth.device.action.GATT_SERVICE");
                filter.addAction("android.bleutooth.device.action.GATT_SERVICES_CHANGED");
                filter.addAction("android.bluetooth.device.action.GATT");
                // Registered before getGattServices, so the GATT broadcast that call leads to
                // cannot arrive unheard.
                app.registerReceiver(mBroadcastReceiver, filter);

                Log.i(TAG, "Connecting to " + mName);
                // Holding the monitor keeps the receiver's synchronized blocks waiting until wait
                // releases it. Broadcasts registered this way arrive on the main thread, so the
                // steps can only progress while connect runs on another thread.
                synchronized (this) {
                    mGattState = State.CONNECTING;
                    // start service-discovery.
                    ParcelUuid uuid = ParcelUuid.fromString(UUID_ZCP);
                    mDevice.getGattServices(uuid.getUuid());
                    try {
                        // Returns on a notify from discovery or a connection change, or after ten
                        // seconds; an interrupt is swallowed and handled like a timeout.
                        this.wait(ZCP_CONNECT_TIMER);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw sneakyThrow(new IOException("Connection failed."));
            } finally {
                // Runs on every failure path, including the thrown IOException above. The try
                // swallows the error from unregistering a receiver that the ACL_DISCONNECTED
                // branch already removed.
                if (mGattState != State.CONNECTED) {
                    try {
                        app.unregisterReceiver(mBroadcastReceiver);
                    } catch (Exception e) {
                    }

                    disconnect();
                    mGattState = State.DISCONNECTED;
                }
            }
            // A timeout or interrupt short of CONNECTED is a failed connection, not a success.
            if (mGattState != State.CONNECTED) {
                throw sneakyThrow(new IOException("Connection failed."));
            }
        } while (false);
    }

    @Override
    public void disconnect() {
        // Acts only in CONNECTING or CONNECTED and leaves the state at DISCONNECTING; connect, the
        // ACL_DISCONNECTED branch and the discovery failure path set DISCONNECTED afterwards. A
        // null service, as when connect times out before the GATT broadcast, makes both calls
        // throw, and those exceptions are swallowed.
        if (isConnected()) {
            Log.i(TAG, "Disconnecting from " + mName);
            synchronized (this) {
                try {
                    try {
                        mGattService.deregisterWatcher();
                    } catch (Exception e) {
                    }

                    mGattState = State.DISCONNECTING;
                    Log.i(TAG, "- invoke close.");
                    mGattService.close();
                } catch (Exception e) {
                    // do nothing.
                } finally {
                    // Cleared in finally so the next connect's GATT broadcast can create a new
                    // service, since that branch returns while one exists.
                    mGattService = null;
                }
            }
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public boolean isConnected() {
        // CONNECTING counts as connected, which lets disconnect clean up a connect still in
        // progress.
        switch (mGattState) {
            case DISCONNECTED:
            case DISCONNECTING:
                return false;
            case CONNECTING:
            case CONNECTED:
                return true;
        }

        return false;
    }

    @Override
    public byte[] read(byte[] data) throws IOException {
        throw new IOException();        // unsupported.
    }

    @Override
    public int sendDigitalOutputReport(boolean[] states) {
        // return - 0:success, -1:failed, 3:unsupported, 15:timed out.
        synchronized (this) {
            // Checked under the monitor because disconnect nulls mGattService while holding it.
            if ((mGattService == null) || (mGattState != State.CONNECTED)) {
                return Controller.RESULT_NOT_CONNECTED;
            }

            if (mZcpHandles[ZCP_OUTPUT] == null) {
                return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;         // unsupported.
            }

            byte buttonState = 0;
            // Packs the first four states into the low bits, state i into bit i: {true, false,
            // true, false} gives 0x05. states must have at least four entries.
            for (int i = 0 ; i < 4; i++) {
                if (states[i]) {
                    buttonState = (byte) (buttonState | (1 << i));
                }
            }

            byte[] data = new byte[] { buttonState };
            Log.i(TAG, "DigitalOutput:" + Integer.toHexString(data[0]));

            try {
                // Reset before the write so a flag left from an earlier write does not count.
                mWriteCompleted = false;

                // execute send command & waiting response.
                if (mGattService.writeCharacteristicRaw(mZcpHandles[ZCP_OUTPUT], data, true)) {
                    try {
                        this.wait(ZCP_OUTPUT_TIMER);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A timeout, interrupt or exception leaves the flag false unless the write callback has
        // already run.
        return mWriteCompleted ? Controller.HANDSHAKE_SUCCESSFUL : Controller.HANDSHAKE_ERR_FATAL;
    }

    @Override
    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        throw new IOException();    // unsupported.
    }

    @Override
    void setController(Controller ctrl) {
        mController = ctrl;
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;
    }

    @Override
    public void write(byte[] data) throws IOException {
        throw new IOException();        // unsupported.
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable passes through unchanged. At
        // each call site T is inferred as RuntimeException, and the return type lets callers write
        // throw sneakyThrow(...) so control flow visibly ends there.
        throw (T) thrown;
    }
}
