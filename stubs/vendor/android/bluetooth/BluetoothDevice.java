/*
 * Compile-only stand-in for android.bluetooth.BluetoothDevice as the firmware of Samsung and
 * Motorola devices with Bluetooth LE has it: the framework's class plus getDeviceType(),
 * getRemoteServicePaths(), isLEDeviceConnected(), getBluetoothDeviceType() and
 * getGattServices(UUID), which the framework lacks. It carries just the members
 * SamsungLEDeviceSearch, SamsungGattConnector and MotorolaIcsGattConnector use (its constants
 * have the framework's values), so that they compile when this comes before the framework on the
 * classpath. It is never on the runtime or test classpath, so its bodies never run. It is
 * abstract only so that it needs none of Parcelable's members, which those files don't call.
 */
package android.bluetooth;

import android.os.Parcelable;

import java.util.UUID;

public abstract class BluetoothDevice implements Parcelable {

    public static final String ACTION_FOUND = "android.bluetooth.device.action.FOUND";
    public static final String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
    public static final String ACTION_BOND_STATE_CHANGED = "android.bluetooth.device.action.BOND_STATE_CHANGED";
    public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
    public static final String EXTRA_UUID = "android.bluetooth.device.extra.UUID";
    public static final int BOND_NONE = 10;
    public static final int BOND_BONDED = 12;

    public String getAddress() {
        throw new RuntimeException("Stub!");
    }

    public String getName() {
        throw new RuntimeException("Stub!");
    }

    public BluetoothClass getBluetoothClass() {
        throw new RuntimeException("Stub!");
    }

    public int getBondState() {
        throw new RuntimeException("Stub!");
    }

    public boolean createBond() {
        throw new RuntimeException("Stub!");
    }

    public boolean removeBond() {
        throw new RuntimeException("Stub!");
    }

    public int getDeviceType() {
        throw new RuntimeException("Stub!");
    }

    public String[] getRemoteServicePaths() {
        throw new RuntimeException("Stub!");
    }

    public boolean isLEDeviceConnected() {
        throw new RuntimeException("Stub!");
    }

    public String getBluetoothDeviceType() {
        throw new RuntimeException("Stub!");
    }

    public void getGattServices(UUID uuid) {
        throw new RuntimeException("Stub!");
    }
}
