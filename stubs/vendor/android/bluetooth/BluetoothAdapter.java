/*
 * Compile-only stand-in for android.bluetooth.BluetoothAdapter as the firmware of Samsung devices
 * with Bluetooth LE has it: the framework's class plus startLeDiscovery(), which the framework
 * lacks. It carries just the members SamsungLEDeviceSearch uses (its constant has the framework's
 * value), so that it compiles when this comes before the framework on the classpath. It is never
 * on the runtime or test classpath, so its bodies never run.
 */
package android.bluetooth;

import java.util.Set;

public final class BluetoothAdapter {

    public static final String ACTION_DISCOVERY_FINISHED = "android.bluetooth.adapter.action.DISCOVERY_FINISHED";

    public boolean isDiscovering() {
        throw new RuntimeException("Stub!");
    }

    public Set<BluetoothDevice> getBondedDevices() {
        throw new RuntimeException("Stub!");
    }

    public void startLeDiscovery() {
        throw new RuntimeException("Stub!");
    }
}
