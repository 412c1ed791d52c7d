/*
 * Compile-only stand-in for android.bluetooth.IBluetoothGattProfile, which Motorola's Bluetooth LE
 * add-on for Android 4 adds to the firmware of Motorola devices. MotorolaIcsGattConnector only
 * hands it to BluetoothGattService, so it has no members. It is never on the runtime or test
 * classpath.
 */
package android.bluetooth;

public interface IBluetoothGattProfile {
}
