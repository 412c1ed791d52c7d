/*
 * Turns a "btspp:" URI into a connector for a Bluetooth Low Energy device, picking the vendor
 * class by probing which GATT libraries the platform has. createInstance checks the prefix and
 * that the adapter is on, rebuilds a colon-separated address from twelve hex digits in the URI,
 * and looks up the device. It then builds the class chosen by getDeviceType through reflection.
 * getDeviceType probes once and caches its answer in a static field, and the failed checks along
 * the way give null rather than an exception.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

class LowEnergyConnectorFactory {
    static final String TAG = "BLE";

    enum DeviceType {
        UNKNOWN,                // for init.
        MOTOROLA_ICS,           // Motorola Android ver.4.x.x
        MOTOROLA_GB,            // Motorola Android ver.2.3.x
        SAMSUNG,
        HTC,
        STANDARD_ANDROID        // Normal case.
    }

    private static final String URI_PREFIX = "btspp:";
    /**
     * Cached result of getDeviceType; UNKNOWN means not yet probed, and the first call always
     * replaces it.
     */
    private static DeviceType mDeviceType = DeviceType.UNKNOWN;

    public static IStreamConnector createInstance(String uri, String name) {
        EventAdapter conn = null;
        // Each break jumps to the return with conn still null, so the do-while(false) serves as an
        // early exit for every failed check.
        do {
            // A URI shorter than the prefix fails the match and breaks like any other.
            if ((uri == null) ||
                !(uri.regionMatches(true, 0, URI_PREFIX, 0, URI_PREFIX.length()))) {
                break;
            }

            BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
            if ((adapter == null) || (!adapter.isEnabled())) {
                break;
            }

            String address = null;

            // extract address info
            try {
                String addr = uri.substring(URI_PREFIX.length() + 2, URI_PREFIX.length() + 2 + 12);
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < 6; i++) {
                    buf.append(addr.substring(i * 2, i * 2 + 2));
                    if (i < 5) {
                        buf.append(":");
                    }
                }
                // Upper case is needed because checkBluetoothAddress accepts only upper-case hex
                // letters.
                address = buf.toString().toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            // getRemoteDevice throws for an address that is not hexadecimal.
            if ((address == null) || !BluetoothAdapter.checkBluetoothAddress(address)) {
                break;
            }

            // check existing of remote device instance.
            BluetoothDevice dev = adapter.getRemoteDevice(address);
            if (dev == null) {
                break;
            }

            // creates via reflection.
            do {
                try {
                    Class<?> cls = null;
                    // Only the three vendor types map to a class; any other type leaves cls null
                    // and the factory returns null.
                    switch (LowEnergyConnectorFactory.getDeviceType()) {
                        case MOTOROLA_ICS:
                            cls = Class.forName("com.ixrilia.zc.MotorolaIcsGattConnector");
                            break;
                        case MOTOROLA_GB:
                            cls = Class.forName("com.ixrilia.zc.MotorolaRazrGattConnector");
                            break;
                        case SAMSUNG:
                            cls = Class.forName("com.ixrilia.zc.SamsungGattConnector");
                            break;
                        default:
                            break;
                    }

                    if (cls == null) {
                        break;
                    }

                    // Each connector class needs a constructor taking the device, URI and name. A
                    // constructor that throws, as MotorolaIcsGattConnector does for a non-LE or
                    // unpaired device, surfaces as InvocationTargetException and leaves conn null.
                    conn = (EventAdapter) cls.getDeclaredConstructor(BluetoothDevice.class, String.class, String.class)
                                             .newInstance(dev, uri, name);
                    Log.i(TAG, "Created:" + conn);
                } catch (InvocationTargetException e) {
                    // no deal with this case. (In general, caused by invalid device.)
                } catch (Exception e) {
                }
            } while (false);
        } while (false);

        return conn;
    }

    /**
     * Probes in order: the Motorola add-on for ICS, then for Gingerbread, then Samsung's library,
     * else STANDARD_ANDROID. Every path sets a non-UNKNOWN type, so the lookups run only once.
     */
    static final DeviceType getDeviceType() {
        if (mDeviceType != DeviceType.UNKNOWN) {
            return mDeviceType;
        }

        do {
            try {
                // Both Motorola types need this class; without it only the Samsung check remains.
                Class.forName("com.motorola.bluetoothle.BluetoothGatt");
            } catch (ClassNotFoundException e) {
                break;
            }

            try {
                Class<?> clazz = Class.forName("android.bluetooth.BluetoothGattService");
                try {
                    clazz.getDeclaredMethod("discoverCharacteristics", new Class[] {});
                    clazz.getDeclaredMethod("getCharacteristics", new Class[] {});
                    // ICS needs both methods plus API level 14 or later; if any part fails, the
                    // Gingerbread probe still runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Log.i(TAG, "FOUND MOTOROLA ICS ADD-ON SDK");
                        mDeviceType = DeviceType.MOTOROLA_ICS;
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // do nothing.
                }
            } catch (ClassNotFoundException e) {
                // do nothing
            }


            try {
                Class.forName("android.server.BluetoothGattService");
                Class.forName("com.motorola.bluetoothle.IBluetoothGattCallback");
                // Gingerbread needs the API level to be exactly 10.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Log.i(TAG, "FOUND MOTOROLA GB ADD-ON SDK");
                    mDeviceType = DeviceType.MOTOROLA_GB;
                    break;
                }
            } catch (ClassNotFoundException e) {
                // do nothing
            }
        } while (false);

        if (mDeviceType == DeviceType.UNKNOWN) {
            try {
                Class.forName("com.samsung.bluetoothle.BluetoothLEClientProfile");

                Log.i(TAG, "FOUND SAMSUNG BLUETOOTH LE");
                mDeviceType = DeviceType.SAMSUNG;
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "Not found low energy module.");
                mDeviceType = DeviceType.STANDARD_ANDROID;
            }
        }

        return mDeviceType;
    }
}
