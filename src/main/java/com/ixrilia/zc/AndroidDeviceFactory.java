/*
 * Chooses and builds the Bluetooth objects the library uses. It fetches a shared BluetoothAdapter
 * on the main thread when needed, picks one cached device search by probing the platform's
 * Bluetooth classes, and makes stream connectors by trying each connector type on a URI. The
 * adapter sits in a static volatile field, so once it is set, later callers get the same instance.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An Android-specific implementation of the {@link IDeviceFactory} used to create
 * {@link IDeviceSearch} and {@link IStreamConnector} objects.
 */
class AndroidDeviceFactory implements IDeviceFactory {

    private static final String TAG = AndroidDeviceFactory.class.getSimpleName();

    /**
     * Written by the main-thread runnable and read by the waiting thread, so volatile makes the
     * posted result visible without a lock.
     */
    static volatile BluetoothAdapter adapter_;

    static BluetoothAdapter getBluetoothAdapter() {
        if (adapter_ != null) {
            return adapter_;
        }
        // A thread without a Looper hands the lookup to the main thread and polls every 10 ms for
        // at most 1000 rounds, about ten seconds, before throwing a RuntimeException; an interrupt
        // is rethrown wrapped. Threads with a Looper fetch the adapter directly.
        if (Looper.myLooper() == null) {
            Handler h = new Handler(Looper.getMainLooper());
            final class Result {
                volatile boolean done;
            }
            final Result result = new Result();
            h.post(new Runnable() {
                @Override
                public void run() {
                    adapter_ = BluetoothAdapter.getDefaultAdapter();
                    result.done = true;
                }
            });
            int count = 1000;
            try {
                while (!result.done && count-- > 0) {
                    Thread.sleep(10);
                }
                if (!result.done) {
                    throw new RuntimeException("timeout");
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            adapter_ = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter_;
    }

    private IDeviceSearch deviceSearch;

    public IDeviceSearch getDeviceSearch() {
        if (deviceSearch == null) {
            boolean supports = false;
            try {
                // Any one missing method or field leaves supports false, so the reflective search
                // is tried only when all five are present.
                BluetoothAdapter.class.getDeclaredMethod("startLeDiscovery");
                BluetoothDevice.class.getDeclaredMethod("getDeviceType");
                BluetoothDevice.class.getDeclaredMethod("getRemoteServicePaths");
                BluetoothDevice.class.getDeclaredMethod("getUuids");
                BluetoothDevice.class.getDeclaredField("DEVICE_TYPE_LE");
                supports = true;
            } catch (NoSuchMethodException e) {
            } catch (NoSuchFieldException e) {
            } catch (SecurityException e) {
            }
            if (supports) {
                try {
                    final Class<?> c = Class.forName("com.ixrilia.zc.SamsungLEDeviceSearch");
                    if (c != null) {
                        deviceSearch = (IDeviceSearch) c.getDeclaredConstructor().newInstance();
                        Log.i(TAG, "SamsungLEDeviceSearch created.");
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    deviceSearch = new AndroidDeviceSearch();
                }
            } else {
                deviceSearch = new AndroidDeviceSearch();
            }
        }
        return deviceSearch;
    }


    /**
     * Create a StreamConnector based on a URI, trying the HID, low-energy and RFCOMM connector
     * types in turn.
     *
     * @param name User-friendly name.
     * @param uri for to the Ixrilia device to connect to.
     * @return the matching connector, or {@code null} if none was found.
     */
    public IStreamConnector getStreamConnector(String name, String uri) {
        Log.d(getClass().getSimpleName(), "getStreamConnector() name=" + name + " uri=" + uri);

        // Connector types are tried in a fixed order and the first non-null one wins. An exception
        // from any of them is printed and null is returned, because every earlier attempt returned
        // null.
        IStreamConnector connector = null;
        try {
            connector = AndroidHidEventAdapter.createInstance(uri, name);
            if (connector == null) {
                connector = LowEnergyConnectorFactory.createInstance(uri, name);
                if (connector == null) {
                    connector = AndroidStreamConnector.createInstance(uri, name);
                    if (connector == null) {
                        Log.i(TAG, uri + " not found");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connector;
    }

}
