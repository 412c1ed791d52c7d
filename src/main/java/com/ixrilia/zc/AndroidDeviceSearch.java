/*
 * Builds, in one synchronous pass, the list of connectors a user can pick from. Bonded Bluetooth
 * devices whose label starts with the device prefix become low-energy or RFCOMM connectors.
 * Attached input devices that report gamepad or joystick sources, or an alphabetic keyboard,
 * become HID adapters. Each findDevices call replaces the list, getStreamConnectorList returns
 * null until the first call, and cancel only logs, so a running search always finishes.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Finds Ixrilia devices among the paired Bluetooth devices, as well as HID gamepads and
 * keyboards. This is only capable of finding Ixrilia devices that have been paired with the
 * Android device on which the application runs.
 */
class AndroidDeviceSearch implements IDeviceSearch {

    private static final String TAG = "AndroidDeviceSearch";

    public final static String DEVICE_PREFIX = "Ixrilia";
    public final static String URI_PREFIX = "btspp://";
    public final static String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";

    Set deviceList = null;
    Vector streamConnectorList = null;
    BluetoothAdapter adapter = null;
    volatile boolean isSearching = false;

    public AndroidDeviceSearch() {
        adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }

    public void cancel() {
        Log.d(TAG, "cancel()");
    }

    String TransferUri(String in)
    {
        StringBuffer addressDigits = new StringBuffer();
        for (int i = 0; i < 6; i++){
            addressDigits.append(in.subSequence(0+i*3, 2+i*3));
        }
        return URI_PREFIX+addressDigits.toString()+URI_SUFFIX;
    }

    public void findDevices(IProgressMonitor monitor) {
        Log.d(TAG, "Attempting to discover devices");
        streamConnectorList = new Vector();
        // Set for the whole search, the input-device scan included, and cleared at its end.
        isSearching = true;

        if (adapter != null)
        {
            deviceList = this.adapter.getBondedDevices();
            Iterator it = deviceList.iterator();
            while (it.hasNext())
            {
                BluetoothDevice device = (BluetoothDevice) it.next();
                String label = device.getAddress();
                String friendlyName = device.getName();
                Log.d(TAG, "friendlyName=" + friendlyName);
                // A null or blank name falls back to the address as the label, so such a device is
                // listed only if its address string starts with the prefix.
                if(friendlyName != null) {
                    friendlyName = friendlyName.trim();
                    if(friendlyName.length() <= 0) {
                        friendlyName = null;
                    }
                }

                if(friendlyName != null) {
                    label = friendlyName;
                }
                if(label.startsWith(DEVICE_PREFIX))
                {
                    String address = device.getAddress().toLowerCase() ;
                    // The bracketed part is the last six address digits upper-cased, taken from
                    // the URI just past the prefix and the first six digits: address
                    // 00:11:22:aa:bb:cc with label Ixrilia X gives Ixrilia X(AABBCC).
                    String name = new StringBuilder()
                    .append(label)
                    .append("(")
                    .append(TransferUri(address).substring(URI_PREFIX.length() + 6, URI_PREFIX.length() + 12).toUpperCase())
                    .append(")")
                    .toString();

                    // A low-energy connector is preferred when the factory returns one for this
                    // URI; otherwise the device gets an RFCOMM connector.
                    IStreamConnector connector = LowEnergyConnectorFactory.createInstance(TransferUri(address), name);
                    if (connector == null) {
                        connector = new AndroidStreamConnector(name, TransferUri(address));
                    }
                    streamConnectorList.addElement(connector);
                }
            }
        }

        for (int id : InputDeviceZC.getDeviceIds()) {
            final InputDeviceZC d = InputDeviceZC.getDevice(id);
            if (d == null) {
                Log.i(TAG, "InputDevice for id=" + id + " not found");
                continue;
            }

            int sources = d.getSources();
            // Bits in SOURCE_CLASS_MASK are cleared before testing, so only the remaining source
            // bits decide the device type.
            sources &= ~InputDeviceZC.SOURCE_CLASS_MASK;

            // The gamepad or joystick check applies only from HONEYCOMB_MR1 and skips devices that
            // also report a touchscreen; otherwise an alphabetic keyboard qualifies. Names
            // starting with the prefix are skipped in both cases, and the bracketed id keeps
            // same-named devices apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    && (sources & (InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK)) != 0
                    && (sources & InputDeviceZC.SOURCE_TOUCHSCREEN) == 0) {
                final String name = d.getName();
                if (!name.startsWith(DEVICE_PREFIX)) {
                    streamConnectorList.add(new AndroidHidEventAdapter(d.getId(), name + "(" + d.getId() + ")", "hid://gamepad/"));
                }

            } else if ((sources & InputDeviceZC.SOURCE_KEYBOARD) != 0
                    && d.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) {
                final String name = d.getName();
                if (!name.startsWith(DEVICE_PREFIX)) {
                    streamConnectorList.add(new AndroidHidEventAdapter(d.getId(), name + "(" + d.getId() + ")", "hid://keyboard/"));
                }
            }
        }

        isSearching = false;
    }


    public Vector getStreamConnectorList() {
        return streamConnectorList;
    }


    public boolean isSearching() {
        return isSearching;
    }
}
