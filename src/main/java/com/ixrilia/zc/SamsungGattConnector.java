/*
 * Connects to a Bluetooth LE game controller through the BluetoothLEClientProfile library classes.
 * It turns notified input values into button press and release events on a Controller, and writes
 * a one-byte output value to the device. connect() creates an LEClientProfile, registers
 * mBroadcastReceiver, then bonds or connects and waits on this object's monitor. Profile callbacks
 * re-broadcast private actions that the receiver handles: "connected" starts discovery, and
 * "charrefresh" builds a Configuration, sets CONNECTED and wakes connect(). mState, mZcpHandles
 * and mButtonBitState are shared by the calling thread, the receiver and the library callbacks,
 * and synchronizing on this orders connect and output writes against them.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.util.ArrayList;

class SamsungGattConnector extends EventAdapter {
    static String TAG = SamsungGattConnector.class.getSimpleName();
    
    /**
     * Set only once the charrefresh branch has announced a connection; both disconnect branches
     * use it so that the watcher is unregistered and a disconnection event fired only for a
     * connection that was reported to the Controller.
     */
    boolean mConfigCompleted;
    /**
     * Moves DISCONNECTED to CONNECTING in connect(), to CONNECTED in the charrefresh branch, to
     * DISCONNECTING in disconnect(), and back to DISCONNECTED in the receiver's teardown or in
     * connect()'s finally block.
     */
    State mState;
    private String mUri;
    private String mName;
    BluetoothDevice mDevice;
    Controller mController;
    /**
     * Created anew by each connect(); stays null until the first connect, which is why the
     * teardown paths check it before unregistering.
     */
    LEClientProfile mLeprofile = null;

    private static final String UUID_ZCP = "";
    private static final String UUID_ZCP_INPUT = "";
    private static final String UUID_ZCP_INPUT2 = "";
    private static final String UUID_ZCP_OUTPUT = "";

    /**
     * Indices into mZcpHandles, one per characteristic looked up in onDiscoverCharacteristics.
     */
    private static final int ZCP_INPUT = 0;
    private static final int ZCP_OUTPUT = 1;
    private static final int ZCP_INPUT2 = 2;

    /**
     * Milliseconds connect() waits for the charrefresh branch to report CONNECTED before treating
     * the attempt as failed.
     */
    private static final int ZCP_CONNECT_TIMER = 10 * 1000;
    /**
     * Milliseconds sendDigitalOutputReport waits for onWriteCharValue to confirm a write.
     */
    private static final int ZCP_OUTPUT_TIMER = 1 * 1000;

    /**
     * Characteristic paths stored by onDiscoverCharacteristics, with an empty string for any
     * characteristic it did not find; charrefresh uses them to pick the configuration, and
     * onWatcherValueChanged uses the input entries to accept notifications.
     */
    String[] mZcpHandles = new String[3];
    /**
     * Last reported button bitmask, bit i standing for button i; cleared when a connection is
     * established so the first notification reports every set bit as a press.
     */
    int mButtonBitState;
    /**
     * Set by onWriteCharValue and read by sendDigitalOutputReport after its wait to tell a
     * confirmed write from a timeout.
     */
    boolean mDidWrite;

    /**
     * Registered by connect() and unregistered by its own disconnect branches or by connect()'s
     * failure path; every branch acts only on intents whose device address matches mDevice.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bd;

            // Bond changes matter only during a connect attempt: a bond that falls back to none is
            // requested again, and a completed bond moves on to the LE link.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                bd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if ((bd.getAddress().equals(mDevice.getAddress()))
                        && (mState == State.CONNECTING)) {
                    Log.i(TAG, "Bond State Changed = "
                            + bd.getBondState() + " device addr="
                            + bd.getAddress() + " name=" + bd.getName()
                            + " service=" + bd.getRemoteServicePaths());

                    switch (bd.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG, "BOND_NONE state");
                        bd.createBond();
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, "BOND_BONDED state");
                        connectLEDevice();
                        break;
                    default:
                        break;
                    }
                }
            } else if ("com.ixrilia.zc.SamsungGattConnector.action.connected"
                    .equals(action)) {
                bd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (bd.getAddress().equals(mDevice.getAddress())) {
                    if (mState == State.CONNECTING) {
                        Log.i(TAG, "Connected!!");
                        mLeprofile.discoverCharacteristics(bd);
                    } else {
                        Log.i(TAG, "Igonre connected");
                    }
                }
            } else if ("com.ixrilia.zc.SamsungGattConnector.action.disconnected"
                    .equals(action)) {
                bd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (bd.getAddress().equals(mDevice.getAddress())) {
                    Log.i(TAG, "Disconnected!!");
                    // Drops the pairing as well as the link, matching what disconnectLEDevice and
                    // connectLEDevice do on failure.
                    bd.removeBond();

                    // The watcher and the disconnection event belong only to a connection that
                    // charrefresh completed; the flag is cleared so a second disconnect broadcast
                    // cannot fire the event again.
                    if (mConfigCompleted) {
                        mLeprofile.unregisterWatcher();
                        mController.fire_disconnectionEvent();
                        mConfigCompleted = false;
                    }
                    if (mLeprofile != null)
                        mLeprofile.unregisterLEProfile();
                    mState = State.DISCONNECTED;

                    // Same lookup as in connect(): the library's application first, the current
                    // activity's application otherwise.
                    Application application = AndroidLibUtil
                            .getApplication();
                    if (application == null) {
                        application = IxriliaActivityManager
                                .getActivity().getApplication();
                    }
                    // The receiver removes itself, so no broadcast for this device is handled
                    // again until the next connect() registers it.
                    application.unregisterReceiver(mBroadcastReceiver);
                    Log
                            .i(TAG,
                                    "++++ Connection Disconnected ++++");
                }
            } else if ("com.ixrilia.zc.SamsungGattConnector.action.charrefresh"
                    .equals(action)) {
                bd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (bd.getAddress().equals(mDevice.getAddress())) {
                    if (mState == State.CONNECTING) {
                        Log.i(TAG, "Char refresh!!");
                        Configuration config = new Configuration();

                        // The first input characteristic takes precedence: model 0 with six
                        // buttons mapped to KEYCODE_BUTTON_1 through 6.
                        if (!mZcpHandles[ZCP_INPUT].equals("")) {
                            Log.d(TAG, "");
                            config.setModelName("");
                            config.setPlatformId(10);
                            config.setModelId(0);
                            config.setFirmwareVersionMajor(1);
                            config.setFirmwareVersionMinor(0);
                            config.setFirmwareVersionRevision(0);
                            config.setButtonCount(6);
                            config.setButtonGameAction(0,
                                    KeyEvent.KEYCODE_BUTTON_1);
                            config.setButtonGameAction(1,
                                    KeyEvent.KEYCODE_BUTTON_2);
                            config.setButtonGameAction(2,
                                    KeyEvent.KEYCODE_BUTTON_3);
                            config.setButtonGameAction(3,
                                    KeyEvent.KEYCODE_BUTTON_4);
                            config.setButtonGameAction(4,
                                    KeyEvent.KEYCODE_BUTTON_5);
                            config.setButtonGameAction(5,
                                    KeyEvent.KEYCODE_BUTTON_6);
                            config.setButtonLabel(0, "1");
                            config.setButtonLabel(1, "2");
                            config.setButtonLabel(2, "3");
                            config.setButtonLabel(3, "4");
                            config.setButtonLabel(4, "5");
                            config.setButtonLabel(5, "6");
                        } else if (!mZcpHandles[ZCP_INPUT2].equals("")) {
                            Log.d(TAG, "");
                            config.setModelName("");
                            config.setPlatformId(10);
                            config.setModelId(1);
                            config.setFirmwareVersionMajor(1);
                            config.setFirmwareVersionMinor(0);
                            config.setFirmwareVersionRevision(0);
                            config.setButtonCount(10);
                            config.setButtonGameAction(0,
                                    KeyEvent.KEYCODE_BUTTON_1);
                            config.setButtonGameAction(1,
                                    KeyEvent.KEYCODE_BUTTON_2);
                            config.setButtonGameAction(2,
                                    KeyEvent.KEYCODE_BUTTON_3);
                            config.setButtonGameAction(3,
                                    KeyEvent.KEYCODE_BUTTON_4);
                            config.setButtonGameAction(4,
                                    KeyEvent.KEYCODE_BUTTON_5);
                            config.setButtonGameAction(5,
                                    KeyEvent.KEYCODE_BUTTON_6);
                            config.setButtonGameAction(6,
                                    KeyEvent.KEYCODE_BUTTON_7);
                            config.setButtonGameAction(7,
                                    KeyEvent.KEYCODE_BUTTON_8);
                            config.setButtonGameAction(8,
                                    KeyEvent.KEYCODE_BUTTON_9);
                            config.setButtonGameAction(9,
                                    KeyEvent.KEYCODE_BUTTON_10);
                            config.setButtonLabel(0, "1");
                            config.setButtonLabel(1, "2");
                            config.setButtonLabel(2, "3");
                            config.setButtonLabel(3, "4");
                            config.setButtonLabel(4, "5");
                            config.setButtonLabel(5, "6");
                            config.setButtonLabel(6, "7");
                            config.setButtonLabel(7, "8");
                            config.setButtonLabel(8, "9");
                            config.setButtonLabel(9, "10");
                        } else {
                            // With neither input found the state stays CONNECTING, so connect()
                            // runs out its wait and tears the attempt down.
                            Log.i(TAG, "TYPE unknown");
                            return;
                        }
                        // Pauses the receiver's thread for two seconds before notifications are
                        // enabled; an interruption only ends the pause early.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        /*
                         * Enable Watcher
                         */
                        mLeprofile.writeClientConfigDesc(bd);
                        // Writes the client configuration descriptor of both input characteristics
                        // first, then registers the watcher so onWatcherValueChanged starts
                        // receiving values.
                        mLeprofile.registerWatcher();

                        // The configuration is stored on the Controller before the connection
                        // event is fired with it.
                        mController.setConfiguration(config);
                        mController.fire_connectionEvent(config);
                        // Starts from no buttons held, so the first notification reports every set
                        // bit as a press.
                        mButtonBitState = 0x00000000;
                        mConfigCompleted = true;
                        // CONNECTED must be set before notifyAll: connect() reads mState after
                        // waking, and its finally block skips the teardown only when it sees
                        // CONNECTED.
                        mState = State.CONNECTED;
                        Log.i(TAG,
                                "++++ Connection established ++++");
                        synchronized (SamsungGattConnector.this) {
                            SamsungGattConnector.this.notifyAll();
                        }
                    } else {
                        Log.i(TAG, "Ignore Char refresh");
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                bd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (bd.getAddress().equals(mDevice.getAddress())) {
                    Log.i(TAG, "Unexpected Disconnected!!");
                    bd.removeBond();

                    if (mConfigCompleted) {
                        mLeprofile.unregisterWatcher();
                        mController.fire_disconnectionEvent();
                        mConfigCompleted = false;
                    }
                    if (mLeprofile != null)
                        mLeprofile.unregisterLEProfile();
                    mState = State.DISCONNECTED;

                    Application application = AndroidLibUtil
                            .getApplication();
                    if (application == null) {
                        application = IxriliaActivityManager
                                .getActivity().getApplication();
                    }
                    application.unregisterReceiver(mBroadcastReceiver);
                    Log
                            .i(TAG,
                                    "++++ Connection Unexpected Disconnected ++++");
                }
            }
        }
    };

    /**
     * Accepts only devices whose type is LE and throws a RuntimeException otherwise; the new
     * connector starts DISCONNECTED.
     */
    SamsungGattConnector(BluetoothDevice device, String uri, String name) {
        mState = State.DISCONNECTED;
        if (device.getDeviceType() != 1 /* DEVICE_TYPE_LE */) {
            Log.d(TAG, "DevicType = " + device.getDeviceType()
                    + " not LE Device");
            throw new RuntimeException();
        }
        mDevice = device;
        mUri = uri;
        mName = name;
    }

    @Override
    public void connect() throws IOException {
        Application application;
        if (mState != State.DISCONNECTED) {
            throw new IOException("Already connected.");
        }
        application = AndroidLibUtil.getApplication();
        if (application == null) {
            application = IxriliaActivityManager.getActivity().getApplication();
        }

        if (Looper.myLooper() == null) {
            // the profile has to be created on a thread with a looper
            Handler handler = new Handler(Looper.getMainLooper());
            // Local holder whose volatile flag lets the posted Runnable signal this polling
            // thread.
            class Result {
                volatile boolean created;
            }
            final Result result = new Result();
            final Application finalApplication = application;
            handler.post(new Runnable() {
                public void run() {
                    mLeprofile = new LEClientProfile(finalApplication);
                    result.created = true;
                }
            });
            // Polls every 10 ms up to 1000 times, about ten seconds, before giving up with a
            // RuntimeException.
            int triesLeft = 1000;
            try {
                while (!result.created && triesLeft-- > 0)
                    Thread.sleep(10);
                if (!result.created)
                    throw new RuntimeException("timeout");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else
            mLeprofile = new LEClientProfile(application);
        try {
            // Listens for the platform's bond and ACL disconnect broadcasts plus the three private
            // actions sent by LEClientProfile.
            IntentFilter filter = new IntentFilter();

            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter
                    .addAction("com.ixrilia.zc.SamsungGattConnector.action.connected");
            filter
                    .addAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected");
            filter
                    .addAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh");

            application.registerReceiver(mBroadcastReceiver, filter);

            /* waiting for pairing the device */
            Log.i(TAG, "Connecting to " + mName);
            // The monitor is held from setting CONNECTING until wait() releases it, so the
            // receiver's notifyAll cannot run before this thread is waiting; connectLEDevice, also
            // synchronized, re-enters the same monitor here.
            synchronized (this) {
                mState = State.CONNECTING;
                // Any other bond state, such as bonding in progress, simply waits for the bond
                // broadcast to drive the next step.
                switch (mDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    Log.i(TAG, "BOND_NONE state");
                    mDevice.createBond();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.i(TAG, "BOND_BONDED state");
                    connectLEDevice();
                    break;
                default:
                    break;
                }
                try {
                    // Ends on the receiver's notifyAll or after ZCP_CONNECT_TIMER; an interruption
                    // is swallowed, and the result is judged only by mState.
                    wait(ZCP_CONNECT_TIMER);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            // Any exception during setup, including a failed receiver registration, is reported as
            // a failed connection.
            e.printStackTrace();
            throw new IOException("Connection failed.");
        } finally {
            // Runs after a timeout, an unknown controller type or an exception; unregistering is
            // wrapped because the receiver may already have unregistered itself.
            if (mState != State.CONNECTED) {
                try {
                    application.unregisterReceiver(mBroadcastReceiver);
                } catch (Exception e) {
                }
                // isConnected() still counts CONNECTING, so disconnect() here does tear down the
                // partial link.
                disconnect();
                // the receiver that would finish the teardown is gone, so it is done here
                mState = State.DISCONNECTED;
                if (mLeprofile != null)
                    mLeprofile.unregisterLEProfile();
            }
        }
        // Covers the timeout path, which reaches this point without an exception.
        if (mState != State.CONNECTED) {
            throw new IOException("Connection failed.");
        }
    }

    /**
     * Called from connect() when already bonded and from the receiver once bonding completes. On
     * failure it only removes the bond and leaves mState alone, so connect()'s timed wait decides
     * the outcome.
     */
    synchronized void connectLEDevice() {
        Log.i(TAG, "Connect device name=" + mDevice.getName()
                      + ", " + "addr=" + mDevice.getAddress());
        mLeprofile.setRemoteDevice(mDevice);
        if (mDevice.isLEDeviceConnected()) {
            if (mLeprofile.connectLEDevice(mDevice)) {
                Log.i(TAG, "connect successful");
            } else {
                Log.i(TAG, "connect failed");
                mDevice.removeBond();
            }
        } else {
            Log.i(TAG, "isLEDeviceConnected is false");
            mDevice.removeBond();
        }
    }

    @Override
    public void disconnect() {
        if (isConnected()) {
            try {
                Log.i(TAG, "Disconnecting from " + mName);
                mState = State.DISCONNECTING;
                disconnectLEDevice();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Synchronized on the same monitor as connect's wait and the output report, and does nothing
     * before a profile exists.
     */
    synchronized void disconnectLEDevice() {
        if (mLeprofile != null && mDevice != null) {
            Log.i(TAG, "Disconnect device name=" + mDevice.getName()
                        + ", " + "addr=" + mDevice.getAddress());
            mLeprofile.disconnectLEDevice(mDevice);
            mDevice.removeBond();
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
        switch (mState) {
        case CONNECTING:
        case CONNECTED:
            return true;
        case DISCONNECTING:
        case DISCONNECTED:
        default:
            return false;
        }
    }

    @Override
    public byte[] read(byte[] buffer) throws IOException {
        throw new IOException();
    }

    @Override
    public int sendDigitalOutputReport(boolean[] buttons) {
        synchronized (this) {
            if (mState != State.CONNECTED) {
                return Controller.RESULT_NOT_CONNECTED;
            }

            // An empty handle means discovery found no output characteristic on this device.
            if (mZcpHandles[ZCP_OUTPUT].equals("")) {
                return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
            }
            byte val = 0;

            for (int i = 0; i < 4; i++) {
                if (buttons[i]) {
                    val |= 1 << i;
                }
            }

            try {
                Log.i(TAG, "OUT:" + Integer.toHexString(val));
                // Cleared before the write so that only the confirmation of this write can set it.
                mDidWrite = false;
                mLeprofile.writeChar(val);
                try {
                    // wait() releases the monitor, letting onWriteCharValue enter its synchronized
                    // block and wake this thread.
                    wait(ZCP_OUTPUT_TIMER);
                } catch (InterruptedException e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                return Controller.HANDSHAKE_ERR_FATAL;
            }
        }

        // Read after the monitor is released; false means the wait ran out without a confirmation.
        if (mDidWrite) {
            return Controller.HANDSHAKE_SUCCESSFUL;
        } else {
            Log.e(TAG, "sendDigitalOutputReport: timeout");
            return Controller.HANDSHAKE_ERR_FATAL;
        }
    }

    @Override
    public void setAsyncReadListener(IAsyncReadListener listener)
            throws IOException {
        throw new IOException();
    }

    @Override
    void setController(Controller controller) {
        mController = controller;
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        throw new IOException();
    }

    /**
     * Only isConnected() groups these states; CONNECTING counts as connected there.
     */
    enum State {
        DISCONNECTED, // Device is initially disconnected
        CONNECTING, // connect() is called
        CONNECTED, // Connection is established
        DISCONNECTING; // Disconnect is invoked
    }

    /**
     * Wraps a single LEClientService. Its connection and discovery callbacks re-broadcast private
     * intents, so the handling runs in mBroadcastReceiver rather than inside the library callback.
     */
    class LEClientProfile extends BluetoothLEClientProfile {

        private static final String TAG = "LEClientProfile";

        private LEClientService jm1Service;
        private Context _context;
        
        /**
         * Registers the profile with a one-element service list as soon as it is built, so each
         * connect() registers a new profile, and the teardown paths unregister it.
         */
        public LEClientProfile(Context context) {
        	super(context);
            jm1Service = new LEClientService();
            _context = context;
            Log.d(TAG, "LEClientProfile");
            ArrayList<BluetoothLEClientService> list = new ArrayList<BluetoothLEClientService>();
            list.add(jm1Service);
            this.registerLEProfile(list);
        }

        /**
         * The input characteristic is looked up on the callback's device and the other two on
         * mDevice; the receiver only acts when their addresses match.
         */
        public void onDiscoverCharacteristics(BluetoothDevice bd) {
            Log.d(TAG,  "onDiscoverCharacteristics");
            BluetoothLEClientChar _bleInputChar = jm1Service.getCharbyUUID(bd, UUID_ZCP_INPUT);
            BluetoothLEClientChar _bleOutputChar = jm1Service.getCharbyUUID(SamsungGattConnector.this.mDevice, UUID_ZCP_OUTPUT);
            BluetoothLEClientChar _bleInput2Char = jm1Service.getCharbyUUID(SamsungGattConnector.this.mDevice, UUID_ZCP_INPUT2);


            if (_bleInputChar !=null)
            	SamsungGattConnector.this.mZcpHandles[ZCP_INPUT] = _bleInputChar.getCharPath();
            else{
                SamsungGattConnector.this.mZcpHandles[ZCP_INPUT] = "";
                Log.i(TAG, "Input Path is null");
            }

            if (_bleOutputChar !=null)
            	SamsungGattConnector.this.mZcpHandles[ZCP_OUTPUT] = _bleOutputChar.getCharPath();
            else{
                SamsungGattConnector.this.mZcpHandles[ZCP_OUTPUT] = "";
                Log.i(TAG, "Output Path is null");
            }

            if (_bleInput2Char !=null)
            	SamsungGattConnector.this.mZcpHandles[ZCP_INPUT2] = _bleInput2Char.getCharPath();
            else{
                SamsungGattConnector.this.mZcpHandles[ZCP_INPUT2] = "";
                Log.i(TAG, "Input2 Path is null");
            }

            // Notifies the receiver only after all three handles are stored, since its charrefresh
            // branch reads them.
            Intent intent = new Intent();
            intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh");
            intent.putExtra(bd.EXTRA_DEVICE, bd);
            _context.sendBroadcast(intent);
        }

        @Override
        public void onLEDeviceConnected(BluetoothDevice bd) {
            super.onLEDeviceConnected(bd);
            Log.d(TAG, "onLEDeviceConnected");
            Intent intent = new Intent();
            intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.connected");
            intent.putExtra(bd.EXTRA_DEVICE, bd);
            _context.sendBroadcast(intent);
        }

        @Override
        public void onLEDeviceDisconnected(BluetoothDevice bd) {
            super.onLEDeviceDisconnected(bd);
            Log.d(TAG, "onLEDeviceDisconnected");
            Intent intent = new Intent();
            intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected");
            intent.putExtra(bd.EXTRA_DEVICE, bd);
            _context.sendBroadcast(intent);
        }

        /**
         * A failed registration is only logged; the connection still completes, but no input
         * values would arrive.
         */
        public void registerWatcher() {
            if (jm1Service.registerWatcher()!=true) 
    	        Log.e(TAG, "regsiterWtacher() return false!!!!");
        }
        public void unregisterWatcher() {
            if (! jm1Service.unregisterWatcher())
    	        Log.e(TAG, "unregsiterWtacher() return false!!!!");
        }
        /**
         * The characteristic is looked up again on every write; when it is absent nothing is
         * written and only a log line results.
         */
        public void writeChar(byte val) {
            BluetoothLEClientChar _bleChar =
                jm1Service.getCharbyUUID(SamsungGattConnector.this.mDevice, UUID_ZCP_OUTPUT);

            if (_bleChar != null) {
                byte[] value = new byte[1];
                value[0] = val;
                _bleChar.setCharValue(value);
                jm1Service.writeCharValue(_bleChar, 1);
            } else
                Log.i(TAG, "BluetoothLEClientChar outbc is null");
        }
        /**
         * Writes the descriptor of each input characteristic found; either or both may be absent,
         * depending on which one the device offers.
         */
        public void writeClientConfigDesc(BluetoothDevice device) {
            BluetoothLEClientChar _bleChar =
                jm1Service.getCharbyUUID(device, UUID_ZCP_INPUT);

            if (_bleChar != null) {
                _bleChar.setClientConfigDesc(new byte[0]);
                jm1Service.writeClientConfigDesc(_bleChar);
            }
            _bleChar =
                jm1Service.getCharbyUUID(device, UUID_ZCP_INPUT2);

            if (_bleChar != null) {
                _bleChar.setClientConfigDesc(new byte[0]);
                jm1Service.writeClientConfigDesc(_bleChar);
            }
        }
    }

    /**
     * Receives notification values and write confirmations; it reaches the outer connector's
     * handles, button state and Controller directly.
     */
    class LEClientService extends BluetoothLEClientService {
        public static final String TAG = "LEClientService";
        
        public LEClientService() {
        	super("");
            Log.d(TAG, "LEClientService");
        }
        
        public void onWatcherValueChanged(BluetoothLEClientChar blecc) {
            // Only values from the two discovered input paths are decoded; any other
            // characteristic is logged and dropped.
            if (!SamsungGattConnector.this.mZcpHandles[ZCP_INPUT].equals(blecc.getCharPath())
            		&& !SamsungGattConnector.this.mZcpHandles[ZCP_INPUT2].equals(blecc.getCharPath())) {
                Log.e(TAG, "Input Path=" + blecc.getCharPath() + " is invalid.");
            } else {
                // the value arrives as hex text, two characters per byte, least significant byte first
                byte value[] = blecc.getCharVaule();
                int powInteger = 0;
                int currentpos = 0;
                int buttonstate = 0;

                // Example: text "0A01" gives 0x0A, plus 0x01 shifted left by 8, for 0x010A, which
                // sets buttons 1, 3 and 8. A trailing odd character is skipped, and more than four
                // byte pairs shift past the width of an int.
                while (currentpos + 1 < value.length) {

                    buttonstate += Integer.parseInt(new String(value, currentpos,
                            2), 16) << powInteger;
                    currentpos += 2;
                    powInteger += 8;

                }
                Log.i(TAG, "onWatcherValueChanged   Value = 0x" + Integer.toHexString(buttonstate));
                // Compares each of the 32 bits with the previous mask: 0 to 1 fires a press, 1 to
                // 0 a release, and unchanged bits fire nothing.
                for (int i = 0; i < 32; i++) 
                {
                    if (((1 << i) & buttonstate) != 0 && (((1 << i) & SamsungGattConnector.this.mButtonBitState) == 0))
                        SamsungGattConnector.this.mController.fire_buttonPressed(i);
                    else if (((1 << i) & buttonstate) == 0 && (((1 << i) & SamsungGattConnector.this.mButtonBitState) != 0))
                        SamsungGattConnector.this.mController.fire_buttonReleased(i);
                }
                // Stored after the events so the next notification is compared against this one.
                SamsungGattConnector.this.mButtonBitState = buttonstate;
            }
        }
        
        /**
         * The status is ignored: any confirmation counts as a successful write and wakes the
         * waiting sendDigitalOutputReport.
         */
        public void onWriteCharValue(BluetoothLEClientChar blecc, String status) {

            synchronized (SamsungGattConnector.this) {
                SamsungGattConnector.this.mDidWrite = true;
                SamsungGattConnector.this.notifyAll();
            }
        }
    }

}
