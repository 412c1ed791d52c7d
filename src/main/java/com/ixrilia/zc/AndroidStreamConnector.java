package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Ixrilia-specific implementation of {@link IStreamConnector} that allows for data to be read
 * from and written to a Ixrilia device using the RFCOMM Bluetooth layer.
 */
class AndroidStreamConnector implements IStreamConnector {

    private static final java.lang.String TAG = AndroidStreamConnector.class.getSimpleName();

    private static final int MAX_CONNECTION_ATTEMPTS = 1;
    private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;

    /**
     * Minimum pause in milliseconds between a disconnect and the next connect to the same address.
     */
    private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5000;

    /**
     * Address to elapsedRealtime of the last disconnect; shared by all connectors.
     */
    private static final ConcurrentHashMap disconnectedTimeTable_ = new ConcurrentHashMap(1);

    private static boolean mIsAPILevelMoreThan10 = false;

    /**
     * Device name prefix.
     */
    final static String DEVICE_PREFIX = "Ixrilia";
    final static String DEVICE_NAME_JS1_D = "Ixrilia JS1 D";


    private static boolean mUuidIsNULL = false;
    private static int mConnectMode = 0;

    private DataInputStream dis_;

    private volatile BluetoothSocket socket;
    private BluetoothDevice mDevice;
    private BluetoothAdapter adapter;

    private OutputStream os;
    private String name;
    private String uri;

    /**
     * Creates a connector with a friendly user name to display onscreen and the device URI.
     */
    AndroidStreamConnector(String friendlyName, String uri) {
        this.name = friendlyName;
        this.uri = uri;

        adapter = AndroidDeviceFactory.getBluetoothAdapter();

    }

    private void cleanup() throws IOException {
        IOException cause = null;
        if (dis_ != null) {
            try {
                dis_.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                cause = ex;
            }
            dis_ = null;
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                cause = ex;
            }
            os = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                cause = ex;
            }
            socket = null;
        }
        if (cause != null) {
            throw cause;
        }
    }

    private void cleanupFinally() {
        try {
            cleanup();
        } catch (IOException cause) {
            Log.i(TAG, "cleanup failed", cause);
        }
    }


    /**
     * Creates a subclass of this class if the url given is of the kind that this class supports.
     *
     * @param url This url must point to the Bluetooth address of the Ixrilia device as well as
     *         refer to an RFCOMM connection to be used (the latter is ignored).
     * @param name A name for the device
     *
     * @return {@code null} if the URL given was not of a kind supported by this class. Otherwise,
     *         will return a working instance of this class.
     */
    public static IStreamConnector createInstance(String url, String name) {
        IStreamConnector connector = null;
        if(url.startsWith("btspp:")) {
            connector = new AndroidStreamConnector(name, url);
        }

        return connector;
    }


    private BluetoothDevice initBluetoothDevice() throws IOException
    {
        BluetoothDevice device = null;
        if(this.uri != null) {
            String addr = null;
            if(isBtSppUrl(this.uri)) {
                addr = uri.substring("btspp:".length() + 2, "btspp:".length() + 2 + 12);
            }
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                buf.append(addr.substring(i * 2, i * 2 + 2));
                if (i < 5) {
                    buf.append(":");
                }
            }

            // a phone without Bluetooth has no adapter, and fails the same way as a disabled one
            if (adapter == null || !adapter.isEnabled()) {
                throw new IOException();
            }

            // Builds "AA:BB:CC:DD:EE:FF" in upper case, which getRemoteDevice requires.
            device = adapter.getRemoteDevice(buf.toString().toUpperCase());
        }
        if (device == null) {
            throw new IOException();
        }

        return device;
    }

    private boolean isBtSppUrl(String url) {
        return url != null && url.length() >= "btspp:".length() && url.substring(0, "btspp:".length()).equalsIgnoreCase("btspp:");
    }


    /**
     * Reads a packet whose first byte is its length.
     *
     * @param buf A buffer to read the data into, if possible.
     * @return the input buffer {@code buf} unless the size of data read is larger than the input
     *         buffer, in which case a new buffer is returned. The first byte holds the length.
     * @throws java.io.IOException If the underlying input stream throws an exception when read.
     */
    private byte[] streamRead(byte[] buf) throws IOException {
        // Packet format: one unsigned length byte, then that many bytes. The result's byte 0 holds
        // the length, so a 5-byte payload needs a buffer of 6. The negative branch can never run
        // after the 0xFF mask. At end of stream readFully throws EOFException.
        byte[] b_size = new byte[1];
        dis_.readFully(b_size);
        // the length byte is unsigned, so values above 127 are supported
        int bytesToRead = b_size[0] & 0xFF;
        if (bytesToRead < 0) {
            buf = null;
        } else {
            if (buf == null || buf.length < bytesToRead + 1) {
                buf = new byte[bytesToRead + 1];
            }
            if (socket != null) {
                /*
                  This means that we will block until we completely fill the buf parameter. That
                  turns out to be the number of bytes as reported by the length header.
                 */
                dis_.readFully(buf, 1, bytesToRead);
            }
            buf[0] = (byte) bytesToRead;
        }
        return buf;
    }

    /**
     * Writes the data to the OutputStream as is.
     *
     * @param buf The data to write out over the OutputStream.
     * @throws java.io.IOException If there is an exception writing out the data.
     */
    private void streamWrite(byte[] buf) throws IOException {
        os.write(buf);
    }


    /**
     * Modes: 1 and 5 (and unknown) use plain sockets, 2 and 4 reflected sockets, 3 reflected with
     * a null UUID. The null-UUID plus plain-socket combination is rejected. Insecure sockets are
     * chosen only on API 10+ in plain-socket modes. This updates shared static state each time it
     * runs.
     */
    static final void updateConfiguration() {
        mUuidIsNULL = false;
        mConnectMode = AndroidLibUtil.getIntSharedPreference("connect-mode");
        Log.i(TAG, "CONNECT-METHOD: " + mConnectMode);
        boolean reflectedSocket= false;
        switch(mConnectMode) {
            case 1 :
                reflectedSocket = false; mUuidIsNULL = false;
                break;
            case 2 :
                reflectedSocket = true; mUuidIsNULL = false;
                break;
            case 3 :
                reflectedSocket = true; mUuidIsNULL = true;
                break;
            case 4 :
                reflectedSocket = true; mUuidIsNULL = false;
                break;
            case 5 :
            default:
                reflectedSocket = false; mUuidIsNULL = false;
                break;
        }

        // Check the configuration
        if(mUuidIsNULL && !reflectedSocket) {

            Log.e(TAG, "Failed configuration.");
            throw new RuntimeException("illegal mode");
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !reflectedSocket)  {
            mIsAPILevelMoreThan10 = true;
        } else {
            mIsAPILevelMoreThan10 = false;
        }

        return;
    }


    public void connect() throws IOException
    {
        if (socket != null) {
            throw new IOException("illegal state");
        }
        if (getUri() == null) {
            throw new IOException("illegal argument");
        }
        if (mDevice == null)
        {
            mDevice = initBluetoothDevice();
            if (mDevice == null)
            {
                throw new IOException();
            }
        }

        ParcelUuid serviceUuid = null;

        // Drops stale disconnect stamps, then waits out the rest of the 5000 ms gap if this device
        // disconnected recently. For example, 1200 ms after a disconnect it sleeps 3800 ms. The
        // log says "sec" but the value is in ms.
        Iterator it = disconnectedTimeTable_.entrySet().iterator();
        long now = SystemClock.elapsedRealtime();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            long time = (Long) entry.getValue();
            if ((now - time) >= MAX_DERAY_TIME_DISCON_TO_CON) {
                it.remove();
            }
        }

        Long time = (Long) disconnectedTimeTable_.get(mDevice.getAddress());
        if (time != null) {
            long interval = SystemClock.elapsedRealtime() - time.longValue();
            if (interval < MAX_DERAY_TIME_DISCON_TO_CON) {
                try {
                    Log.i(TAG, "connect()"
                            + " wait for " + (MAX_DERAY_TIME_DISCON_TO_CON - interval) + " sec to make sure bluetooth is stabled");
                    Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON - interval);
                } catch (InterruptedException e) {
                    throw new RuntimeException("interrupt:" + e.getMessage());
                }
            }
            disconnectedTimeTable_.remove(mDevice.getAddress());
        }

        try {

            // SPP is "00001101-0000-1000-8000-00805F9B34FB"
            // NON SPP is "8E1F0CF7-508F-4875-B62C-FBB67FD34812"
            updateConfiguration();
            // getName() may return null while the name is not yet known, which matches no model.
            if (DEVICE_NAME_JS1_D.equals(mDevice.getName()))
            {
                if (!mIsAPILevelMoreThan10) {
                    serviceUuid = null;
                } else {
                    serviceUuid = new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }

            } else {
                if(!mIsAPILevelMoreThan10 && mUuidIsNULL) {
                    serviceUuid = null;
                } else {
                    serviceUuid = new ParcelUuid(UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
                }
            }

            int count = 0;
            Log.i(TAG, "**** Connecting... ******");
            try
            {
                IOException cause = null;
                // With MAX_CONNECTION_ATTEMPTS = 1 only one attempt is made; the back-off (1000 ms
                // times the attempt count) only matters if that limit is raised.
                while (socket == null && count < MAX_CONNECTION_ATTEMPTS)
                {
                    if (count > 0) {
                        try {
                            Thread.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS * count);
                        } catch (InterruptedException ie) {
                        }
                    }
                    try {
                        try {
                            if (mConnectMode == 5) {
                                // serviceUuid is null in the null-UUID paths, so getUuid() here
                                // throws NullPointerException, which is turned into an IOException
                                // "failed:". Only the hidden-constructor branch accepts null.
                                socket = mDevice.createRfcommSocketToServiceRecord(serviceUuid.getUuid());
                            } else {
                                if(mIsAPILevelMoreThan10) {
                                    socket = (BluetoothSocket) mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(mDevice, serviceUuid.getUuid());
                                } else {
                                    // Port -1 in mode 4, otherwise channel 1; the arguments follow
                                    // the hidden BluetoothSocket constructor signature.
                                    int port = (mConnectMode == 4) ? -1 : 1;
                                    Constructor c = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
                                    c.setAccessible(true);
                                    socket = (BluetoothSocket)c.newInstance(1, -1, false, true, mDevice, port, serviceUuid);
                                }
                            }
                        } catch (InvocationTargetException e) {
                            Throwable target = e.getCause();
                            if (target != null && target instanceof IOException) {
                                throw new IOException("sock: " + target.getMessage());
                            }
                            throw new RuntimeException("sock: " + e.getMessage());
                        } catch (Exception e) {
                            throw new RuntimeException("sock: " + e.getMessage());
                        }
                        // An ongoing discovery slows or breaks RFCOMM connects, so it is cancelled
                        // first.
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                        socket.connect();
                        os = socket.getOutputStream();
                        dis_ = new DataInputStream(socket.getInputStream());
                        Log.i(TAG, "**** Connected. ******");
                        cause = null;
                    } catch (IOException ioe) {
                        // If the job failed, then clean it up.
                        cleanupFinally();
                        cause = ioe;
                    }
                    count++;
                }
                if (socket == null) {
                    Log.i(TAG, "**** Connect failed. ******");
                    if (cause != null) {
                        String message = cause.getMessage();
                        if (message != null && message.length() > 0) {
                            throw new IOException(message);
                        }
                    }
                    throw new IOException("connect failed");
                }
            }
            finally {
            }
        } catch (IllegalArgumentException iae) {
            cleanupFinally();
            throw new IOException("failed:" + iae.getMessage());
        } catch (SecurityException se) {
            cleanupFinally();
            throw se;
        } catch (RuntimeException re) {
            cleanupFinally();
            throw new IOException("failed:" + re.getMessage());
        }
    }

    /**
     * Records the disconnect time so the next connect waits, also when a close fails, which is
     * logged.
     */
    public void disconnect() {
        if (socket != null) {
            cleanupFinally();
            disconnectedTimeTable_.put(mDevice.getAddress(), SystemClock.elapsedRealtime());
        }
    }

    public String getName()
    {
        return name;
    }

    public String getUri()
    {
        return uri;
    }

    public boolean isConnected()
    {
        return this.socket != null;
    }

    public byte[] read(byte[] buf) throws IOException {
        return streamRead(buf);
    }

    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        throw new IOException();
    }

    public boolean supportsAsyncReading() {
        return false;
    }

    public void write(byte[] buf) throws IOException
    {
        streamWrite(buf);
    }
}
