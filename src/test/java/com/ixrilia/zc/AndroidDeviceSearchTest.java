/*
 * Checks that AndroidDeviceSearch first lists paired Bluetooth devices named as Ixrilia
 * controllers, then attached gamepads and alphabetic keyboards. With no Bluetooth support, only
 * the input devices remain. search formats Bluetooth connectors as name and URI, and all others by
 * name alone.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceSearchTest {

    @Test
    public void listsPairedIxriliaDevicesAndAttachedGamepadsAndKeyboards() {
        // Cleared so that getBluetoothAdapter looks the adapter up anew.
        AndroidDeviceFactory.adapter_ = null;
        BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(paired(adapter, "00:11:22:AA:BB:CC", " Ixrilia JS1 "));
        // A paired device with another name is left out.
        paired.add(paired(adapter, "00:11:22:DD:EE:FF", "Headset"));
        shadowOf(adapter).setBondedDevices(paired);
        attach(1, "Pad", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
        attach(2, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        // A gamepad named like the controller and a non-alphabetic keyboard are both left out of
        // the results.
        attach(3, "Ixrilia JS1", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
        attach(4, "Volume keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

        List<String> found = search();
        assertEquals(3, found.size());
        assertEquals("Ixrilia JS1(AABBCC) btspp://001122aabbcc" + AndroidDeviceSearch.URI_SUFFIX, found.get(0));
        // Input devices follow, each named with its id in parentheses.
        assertEquals("[Pad(1), Keys(2)]", found.subList(1, 3).toString());

        AndroidDeviceFactory.adapter_ = null;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support the search still lists the input devices, in the same order.
        assertEquals("[Pad(1), Keys(2)]", search().toString());
    }

    private static List<String> search() {
        AndroidDeviceSearch search = new AndroidDeviceSearch();
        // Called with null; the list is read as soon as the call returns.
        search.findDevices(null);
        List<String> names = new ArrayList<>();
        for (Object o : search.getStreamConnectorList()) {
            IStreamConnector connector = (IStreamConnector) o;
            names.add(connector instanceof AndroidStreamConnector
                    ? connector.getName() + " " + connector.getUri() : connector.getName());
        }
        return names;
    }

    private static BluetoothDevice paired(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void attach(int id, String name, int sources, int keyboardType) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setName(name).setSources(sources).setKeyboardType(keyboardType).build());
    }
}
