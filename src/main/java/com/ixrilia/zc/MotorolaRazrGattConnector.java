/*
 * Connects to one bonded Bluetooth LE button controller through the com.motorola.bluetoothle GATT
 * library and turns its input reports into controller button events. connect() registers
 * mBroadcastReceiver, finds the service whose UUID is UUID_ZCP, starts the GATT link and then
 * waits on this object's monitor. The receiver handles the library's broadcasts in order: link up,
 * characteristic list, subscribe, build a Configuration. It then sets CONNECTED and wakes
 * connect(). After that, mGattServiceCallback decodes each indication or notification into a
 * button bit mask and fires press and release events. disconnect() and the GATT_DISCONNECTED
 * broadcast together tear the link down and unregister the receiver.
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

import com.motorola.bluetoothle.BluetoothGatt;
import com.motorola.bluetoothle.IBluetoothGattCallback;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

class MotorolaRazrGattConnector extends EventAdapter {
    String TAG = "BLE";

    /**
     * Slot indexes into mZcpHandles, one slot for each known characteristic.
     */
    private static final int ZCP_INPUT = 0;

    private static final int ZCP_OUTPUT = 1;

    private static final int ZCP_INPUT2 = 2;

    private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
    private static final String UUID_ZCP_INPUT =  "0000de01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_INPUT2 = "0000de05-0000-1000-8000-00805f9b34fb";

    /**
     * Longest time, in milliseconds, that connect() waits for the receiver to reach CONNECTED.
     */
    private static final int ZCP_CONNECT_TIMER = 10000;

    BluetoothGatt mGattService;
    BluetoothDevice mDevice;
    Controller mController;
    /**
     * Set only after a Configuration has been sent to mController. It makes a disconnect fire a
     * disconnection event only for links that were fully set up.
     */
    boolean mConfigCompleted;


    private String mUri;
    String mName;

    /**
     * Last reported button mask. Bit n set means button n is held. updateDigitalInput compares
     * against it to find changes.
     */
    int mButtonBitState;

    enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Written from connect(), disconnect() and the receiver. CONNECTING and CONNECTED both count
     * as connected for isConnected().
     */
    State mGattState = State.DISCONNECTED;

    /**
     * Characteristic handle strings, filled from the GATT_CHARACTERISTICS_GET broadcast. A null
     * slot means the device does not offer that characteristic.
     */
    final String[] mZcpHandles = new String[3];

    /* Constructor */
    public MotorolaRazrGattConnector( BluetoothDevice device, String uri, String name ) {

        // Adds the instance hash code so log lines from several connectors can be told apart.
        this.TAG += "@" + hashCode();

        // A device with no BluetoothClass is treated as Low Energy. Only bonded LE devices are
        // accepted, and anything else makes the constructor throw.
        boolean isLE = device.getBluetoothClass() == null;
        Log.i( TAG, "DEV-CHECK: LE=" + isLE );
        if ( !isLE || device.getBondState() != BluetoothDevice.BOND_BONDED ) {
            throw new RuntimeException();
        }

        mDevice = device;
        mUri = uri;
        mName = name;
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            Log.i( TAG, action );

            // The receiver is registered for global Bluetooth broadcasts, so every event about any
            // other device is ignored here.
            final BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

            if ( device != null && device.equals( mDevice ) ) {

                if ( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED".equals( action ) ) {

                    // Link results are acted on only while a connect() is pending and the GATT
                    // object still exists.
                    if ( mGattService != null && mGattState == State.CONNECTING ) {

                        boolean connected = intent.getBooleanExtra(
                                "com.motorola.bluetoothle.bluetoothgatt.extra.CONNECT_RESULT", false );

                        if( connected ) {
                            // Asks for the characteristic list 250 ms after the link comes up, on
                            // the main thread. The answer comes back as a GATT_CHARACTERISTICS_GET
                            // broadcast.
                            Handler handler = new Handler( Looper.getMainLooper() );
                            handler.postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    mGattService.getGattCharacteristics( device );
                                }
                            }, 250 );
                        } else {
                            // A refused link is torn down here. connect() still waits until its
                            // timeout, then fails because the state is not CONNECTED.
                            try {
                                Log.i( TAG, "Connection failed." );
                                disconnect();
                            } catch ( Exception ex ) {

                            }
                        }
                    }
                } else if ( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED".equals( action ) ) {

                    Log.i( TAG, "Disconnected from " + mName );

                    // Ends the connection whatever state it was in. The receiver is unregistered
                    // here because no further broadcasts are expected for this link.
                    mGattState = State.DISCONNECTED;
                    if ( mConfigCompleted ) {
                        mController.fire_disconnectionEvent();
                        mConfigCompleted = false;
                    }
                    // Uses the same Application as connect() did, so the receiver is unregistered
                    // from the context it was registered on.
                    Application application = AndroidLibUtil.getApplication();
                    if ( application == null ) {
                        application = IxriliaActivityManager.getActivity().getApplication();
                    }
                    application.unregisterReceiver( mBroadcastReceiver );

                } else if ( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET".equals( action ) ) {

                    if ( mGattService != null && mGattState == State.CONNECTING ) {

                        // The two extras are parallel arrays: entry i of the UUID array names the
                        // characteristic whose handle is entry i of the handle array.
                        String[] uuidArray = intent
                                .getStringArrayExtra( "com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_UUIDS" );
                        String[] handleArray = intent
                                .getStringArrayExtra( "com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_HANDLE" );
                        for( int i = 0; i < handleArray.length; i++ ) {
                            if( UUID_ZCP_INPUT.equals( uuidArray[ i ] ) ) {
                                Log.v( TAG, "- INPUT: [" + uuidArray[ i ] + "]" );
                                mZcpHandles[ ZCP_INPUT ] = handleArray[ i ];
                            } else if( UUID_ZCP_OUTPUT.equals( uuidArray[ i ] ) ) {
                                Log.v( TAG, "- OUTPUT: [" + uuidArray[ i ] + "]" );
                                mZcpHandles[ ZCP_OUTPUT ] = handleArray[ i ];
                            } else if( UUID_ZCP_INPUT2.equals( uuidArray[ i ] ) ) {
                                Log.v( TAG, "- INPUT2: [" + uuidArray[ i ] + "]" );
                                mZcpHandles[ ZCP_INPUT2 ] = handleArray[ i ];
                            } else {
                                Log.v( TAG, "- unknown: [" + uuidArray[ i ] + "]" );
                            }
                        }

                        // Reads the input characteristic once and asks for indications on it. The
                        // delay gives the library time after the characteristic query.
                        if( mZcpHandles[ ZCP_INPUT ] != null ) {
                            Handler handler = new Handler( Looper.getMainLooper() );
                            handler.postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    // disconnect() may have cleared the field since this was
                                    // posted, and then there is nothing left to subscribe on.
                                    BluetoothGatt gatt = mGattService;
                                    if ( gatt == null ) {
                                        return;
                                    }
                                    gatt.readGattCharacteristicValue( device, UUID_ZCP,
                                            mZcpHandles[ ZCP_INPUT ] );

                                    gatt.registerNotification(
                                        device,
                                        UUID_ZCP,
                                        mZcpHandles[ ZCP_INPUT ],
                                        BluetoothGatt.GATT_INDICATION_NOTIFICATION );
                                }
                            }, 250 );
                        }

                        // The second input characteristic is subscribed with plain notifications,
                        // which arrive through notificationGattCb.
                        if( mZcpHandles[ ZCP_INPUT2 ] != null ) {
                            Handler handler = new Handler( Looper.getMainLooper() );
                            handler.postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    // disconnect() may have cleared the field since this was
                                    // posted, and then there is nothing left to subscribe on.
                                    BluetoothGatt gatt = mGattService;
                                    if ( gatt == null ) {
                                        return;
                                    }
                                    gatt.readGattCharacteristicValue( device, UUID_ZCP,
                                            mZcpHandles[ ZCP_INPUT2 ] );

                                    gatt.registerNotification(
                                        device,
                                        UUID_ZCP,
                                        mZcpHandles[ ZCP_INPUT2 ],
                                        BluetoothGatt.GATT_NOTIFICATION );
                                }
                            }, 250 );
                        }

                        // The model is chosen from the handles found. With UUID_ZCP_INPUT present
                        // the device is set up as six buttons, model id 0, even if UUID_ZCP_INPUT2
                        // is present too. With only UUID_ZCP_INPUT2 it becomes ten buttons, model
                        // id 1.
                        Configuration newConfig = new Configuration();
                        if( mZcpHandles[ ZCP_INPUT ] != null ) {
                            Log.d(TAG, "TYPE L2D0604Z");

                            /* L2D0604Z */
                            newConfig.setModelName( "JM1-L2D0604Z" );
                            newConfig.setPlatformId( 10 );
                            newConfig.setModelId( 0 );
                            newConfig.setFirmwareVersionMajor( 1 );
                            newConfig.setFirmwareVersionMinor( 0 );
                            newConfig.setFirmwareVersionRevision( 0 );
                            newConfig.setButtonCount( 6 );
                            newConfig.setButtonGameAction( 0, KeyEvent.KEYCODE_BUTTON_1 );
                            newConfig.setButtonGameAction( 1, KeyEvent.KEYCODE_BUTTON_2 );
                            newConfig.setButtonGameAction( 2, KeyEvent.KEYCODE_BUTTON_3 );
                            newConfig.setButtonGameAction( 3, KeyEvent.KEYCODE_BUTTON_4 );
                            newConfig.setButtonGameAction( 4, KeyEvent.KEYCODE_BUTTON_5 );
                            newConfig.setButtonGameAction( 5, KeyEvent.KEYCODE_BUTTON_6 );
                            newConfig.setButtonLabel( 0, "1" );
                            newConfig.setButtonLabel( 1, "2" );
                            newConfig.setButtonLabel( 2, "3" );
                            newConfig.setButtonLabel( 3, "4" );
                            newConfig.setButtonLabel( 4, "5" );
                            newConfig.setButtonLabel( 5, "6" );
                        } else if( mZcpHandles[ ZCP_INPUT2 ] != null ) {
                            // Ten-button layout. Index n maps to KEYCODE_BUTTON_(n+1) and to label
                            // "n+1".
                            Log.d(TAG, "TYPE L2D1000Z");

                            /* L2D1000Z */
                            newConfig.setModelName( "JM1-L2D1000Z" );
                            newConfig.setPlatformId( 10 );
                            newConfig.setModelId( 1 );
                            newConfig.setFirmwareVersionMajor( 1 );
                            newConfig.setFirmwareVersionMinor( 0 );
                            newConfig.setFirmwareVersionRevision( 0 );
                            newConfig.setButtonCount( 10 );
                            newConfig.setButtonGameAction( 0, KeyEvent.KEYCODE_BUTTON_1 );
                            newConfig.setButtonGameAction( 1, KeyEvent.KEYCODE_BUTTON_2 );
                            newConfig.setButtonGameAction( 2, KeyEvent.KEYCODE_BUTTON_3 );
                            newConfig.setButtonGameAction( 3, KeyEvent.KEYCODE_BUTTON_4 );
                            newConfig.setButtonGameAction( 4, KeyEvent.KEYCODE_BUTTON_5 );
                            newConfig.setButtonGameAction( 5, KeyEvent.KEYCODE_BUTTON_6 );
                            newConfig.setButtonGameAction( 6, KeyEvent.KEYCODE_BUTTON_7 );
                            newConfig.setButtonGameAction( 7, KeyEvent.KEYCODE_BUTTON_8 );
                            newConfig.setButtonGameAction( 8, KeyEvent.KEYCODE_BUTTON_9 );
                            newConfig.setButtonGameAction( 9, KeyEvent.KEYCODE_BUTTON_10 );
                            newConfig.setButtonLabel( 0, "1" );
                            newConfig.setButtonLabel( 1, "2" );
                            newConfig.setButtonLabel( 2, "3" );
                            newConfig.setButtonLabel( 3, "4" );
                            newConfig.setButtonLabel( 4, "5" );
                            newConfig.setButtonLabel( 5, "6" );
                            newConfig.setButtonLabel( 6, "7" );
                            newConfig.setButtonLabel( 7, "8" );
                            newConfig.setButtonLabel( 8, "9" );
                            newConfig.setButtonLabel( 9, "10" );
                        } else {
                            // With neither input characteristic, the state stays CONNECTING.
                            // connect() then times out after ZCP_CONNECT_TIMER and reports
                            // failure.
                            Log.d(TAG, "TYPE unknown");
                            return;
                        }

                        Log.i( TAG, "Connected to " + mName );

                        // Must be set before notifyAll(), because connect() checks this state
                        // after waking to decide between success and failure.
                        mGattState = State.CONNECTED;

                        // wake up connect(), which waits on the connector
                        synchronized( MotorolaRazrGattConnector.this ) {
                            MotorolaRazrGattConnector.this.notifyAll();
                        }

                        // The controller gets its configuration before the connection event, so
                        // listeners see the new layout.
                        mController.setConfiguration( newConfig );
                        mController.fire_connectionEvent( newConfig );
                        // Clears the stored mask, so the first report after connecting is compared
                        // against all buttons released.
                        mButtonBitState = 0;
                        mConfigCompleted = true;
                    }
                } else if ( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ".equals( action ) ) {
                    /* do nothing */

                } else if ( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE".equals( action ) ) {
                    /* do nothing */

                } else if( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ) {
                    /* do nothing */
                } else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) ) {
                    /* do nothing */
                }
            }
        }
    };

    /**
     * Receives the input reports from the GATT library. Both callbacks decode the value into a bit
     * mask and pass it to updateDigitalInput.
     */
    private IBluetoothGattCallback.Stub mGattServiceCallback =
            new IBluetoothGattCallback.Stub() {

        @Override
        public void indicationGattCb( BluetoothDevice device, String deviceName,
                String attrHandle, String[] value ) {

            Log.i( TAG, "IndicationGatt" );
            // Indications arrive as hex strings, and only the first element is used.
            if( mZcpHandles[ ZCP_INPUT ].equals( attrHandle ) ||
                    mZcpHandles[ ZCP_INPUT2 ].equals( attrHandle ) ) {
                int digitalIn = 0;
                try {
                    // Example: value[0] of "0a" gives 10, binary 1010, which means buttons 1 and 3
                    // are held. Text that cannot be parsed leaves 0, which is read as every button
                    // released.
                    digitalIn = Integer.parseInt( value[ 0 ], 16 ); // Extract Byte
                } catch ( NumberFormatException ex ) {
                }
                updateDigitalInput( digitalIn );
            }
        }

        @Override
        public void notificationGattCb( BluetoothDevice device,
                String deviceName, String attrHandle, byte[] value ) {

            Log.i( TAG, "NotificationGatt" );
            if( attrHandle.equals( mZcpHandles[ ZCP_INPUT ] ) ||
                    attrHandle.equals( mZcpHandles[ ZCP_INPUT2 ] ) ) {
                int digitalIn = 0;
                // Bytes are combined little-endian, byte i shifted by 8·i. Example: {0x05, 0x01}
                // gives 0x0105, which means buttons 0, 2 and 8 are held.
                for( int i = 0, pos = 0; i < value.length ; i++, pos += 8 ) {
                    digitalIn += ( value[ i ] & 0xff ) << pos;
                }
                updateDigitalInput( digitalIn );
            }
        }

        // Fires one event for each bit that changed since the last report and leaves unchanged
        // bits silent. Example: the previous mask 0x3 followed by 0x6 presses button 2, releases
        // button 0 and leaves button 1 alone.
        private void updateDigitalInput( int digitalInput ) {

            Log.i( TAG, "DigitalInput:" + Integer.toHexString( digitalInput ) );

            for (int idx = 0; idx < 32; idx++) {
                int mask = (1 << idx);
                if (((mask & digitalInput) != 0) && ((mButtonBitState & mask) == 0)) {
                    /* Press */
                    mController.fire_buttonPressed(idx);
                } else if (((mask & digitalInput) == 0) && ((mButtonBitState & mask) != 0)) {
                    /* Release */
                    mController.fire_buttonReleased(idx);
                }
            }

            /* Update Button State  */
            mButtonBitState = digitalInput;
        }
    };

    /**
     * Throws a checked exception from a method that does not declare it. The unchecked cast to the
     * type parameter removes the compile-time check. Callers write "throw sneakyThrow(...)" so the
     * compiler sees that the method ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable e ) throws T {
        throw ( T ) e;
    }

    @Override
    public void connect() {

        if ( mDevice.getBondState() != BluetoothDevice.BOND_BONDED ) {
            throw sneakyThrow( new IOException( "Device is not paired." ) );
        }

        // CONNECTING also counts as busy, so a second connect() during a pending one fails here.
        if ( mGattState != State.DISCONNECTED ) {
            throw sneakyThrow( new IOException( "Already connected." ) );
        }

        Application application = AndroidLibUtil.getApplication();
        if ( application == null ) {
            application = IxriliaActivityManager.getActivity().getApplication();
        }

        try {
            // Registered before the link is started so that no GATT broadcast for this device is
            // missed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
            intentFilter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECTED );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE" );
            intentFilter.addAction( "com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE" );
            application.registerReceiver( mBroadcastReceiver, intentFilter );

            Log.i( TAG, "Connecting to " + mName );

            // Holds the monitor that the receiver notifies. wait() releases it while blocking,
            // which lets the receiver's synchronized block and sendDigitalOutputReport run.
            synchronized ( this ) {
                String[] serviceArray;

                mGattService = new BluetoothGatt( application );

                // The primary service list is searched for UUID_ZCP, ignoring case. If the list is
                // null or the service is absent, the state stays DISCONNECTED and connect() fails
                // below.
                serviceArray = mGattService.getGattPrimaryServices( mDevice );

                if( serviceArray != null ) {
                    for( int i = 0; i < serviceArray.length; i++ ) {
                        Log.i( TAG, "SERVICE:" + serviceArray[ i ] );
                        if( serviceArray[ i ].equalsIgnoreCase( UUID_ZCP ) ) {

                            mGattState = State.CONNECTING;

                            // The result is only whether the request started. Success is reported
                            // later through the GATT_CONNECTED broadcast.
                            boolean result = mGattService.connectGatt(
                                    mDevice, UUID_ZCP, mGattServiceCallback );
                            if( result ) {
                                try {
                                    // Returns on notifyAll() from the receiver, on timeout, or on
                                    // interrupt. An interrupt is ignored, and the state decides
                                    // the outcome in every case.
                                    wait( ZCP_CONNECT_TIMER );
                                } catch ( InterruptedException e ) {
                                }
                            }
                        }
                    }
                }

            }

        } catch ( Exception ex ) {
            // Any exception during setup becomes an IOException thrown without a declaration. The
            // finally block still runs first.
            ex.printStackTrace();
            throw sneakyThrow( new IOException( "Connection failed." ) );
        } finally {

            // On any failure the receiver is unregistered and the link is closed. disconnect()
            // only acts in CONNECTING or CONNECTED, and the state is then forced to DISCONNECTED
            // so a later connect() is allowed.
            if ( mGattState != State.CONNECTED ) {
                try {
                    application.unregisterReceiver( mBroadcastReceiver );
                } catch ( Exception ex2 ) {
                }
                disconnect();
                mGattState = State.DISCONNECTED;
            }
        }

        // A timeout, a missing service or a refused link is a failed connection, not a success.
        if ( mGattState != State.CONNECTED ) {
            throw sneakyThrow( new IOException( "Connection failed." ) );
        }
    }

    @Override
    public void disconnect() {

        // No-op unless the state is CONNECTING or CONNECTED, so repeated calls are harmless.
        if ( !isConnected() ) {
            return;
        }

        Log.i( TAG, "Disconnecting from " + mName );

        synchronized ( MotorolaRazrGattConnector.this ) {
            try {
                // DISCONNECTING makes isConnected() false at once. The later GATT_DISCONNECTED
                // broadcast sets DISCONNECTED.
                mGattState = State.DISCONNECTING;
                Log.i( TAG, "- invoke close." );
                mGattService.disconnectGatt( mDevice, UUID_ZCP );
            } catch ( Exception ex ) {
            } finally {
                // Cleared even if the close call throws. Delayed runnables check this field and
                // skip their work once it is null.
                mGattService = null;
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
        // A pending connection counts as connected so that disconnect() can cancel it.
        boolean connected = false;
        switch ( mGattState ) {
        case CONNECTING:
        case CONNECTED:
            connected = true;
            break;

        default:
            break;
        }
        return connected;
    }

    @Override
    public byte[] read( byte[] data ) throws IOException {
        // Stream reads are not supported. Input arrives only through the GATT callbacks.
        throw new IOException();
    }

    @Override
    public int sendDigitalOutputReport( boolean[] digitalOut ) {

        synchronized( this ) {
            // Writes only on a fully configured link. Otherwise RESULT_NOT_CONNECTED is returned.
            if( mGattService != null && mGattState == State.CONNECTED ) {
                // A device without the output characteristic cannot take the report.
                if( mZcpHandles[ ZCP_OUTPUT ] == null ) {
                    return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
                } else {

                    byte writeValue = 0x00;
                    // Packs the first four flags into the low bits. digitalOut needs at least four
                    // entries. Example: {true, false, true, false} gives 0x05.
                    for ( int i = 0; i < 4; i++ ) {
                        if ( digitalOut[ i ] ) {
                            writeValue |= ( 1 << i );
                        }
                    }
                    byte[] data = { writeValue };

                    Log.i( TAG, "DigitalOutput:" + Integer.toHexString( data[ 0 ] ) );

                    try {
                        // The library's boolean result maps to HANDSHAKE_SUCCESSFUL or
                        // HANDSHAKE_ERR_FATAL. A thrown exception is also reported as fatal.
                        boolean result = mGattService.writeGattCharacteristicValue(
                                mDevice, UUID_ZCP, mZcpHandles[ ZCP_OUTPUT ], data, 1 );
                        if( result ) {
                            return Controller.HANDSHAKE_SUCCESSFUL;
                        } else {
                            return Controller.HANDSHAKE_ERR_FATAL;
                        }
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                    return Controller.HANDSHAKE_ERR_FATAL;
                }
            }
        }
        return Controller.RESULT_NOT_CONNECTED;
    }

    @Override
    public void setAsyncReadListener( IAsyncReadListener listener ) throws IOException {
        // Asynchronous reading is not offered, matching supportsAsyncReading().
        throw new IOException();
    }

    @Override
    void setController( Controller controller ) {
        mController = controller;
    }

    @Override
    public boolean supportsAsyncReading() {
        // Callers must not expect stream-style reads, and read() and write() both throw.
        return false;
    }

    @Override
    public void write( byte[] data ) throws IOException {
        throw new IOException();
    }

}
