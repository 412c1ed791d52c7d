/*
 * Compile-only stand-in for android.bluetooth.BluetoothGattService as Motorola's Bluetooth LE
 * add-on for Android 4 has it in the firmware of Motorola devices; it is not the framework's class
 * of that name. It carries just the members MotorolaIcsGattConnector uses, so that it compiles
 * when this comes before the framework on the classpath. It is never on the runtime or test
 * classpath, so its bodies never run.
 */
package android.bluetooth;

import android.os.ParcelUuid;

public class BluetoothGattService {

    public BluetoothGattService(BluetoothDevice device, ParcelUuid uuid, String path,
            IBluetoothGattProfile profile) {
        throw new RuntimeException("Stub!");
    }

    public void discoverCharacteristics() {
        throw new RuntimeException("Stub!");
    }

    public void registerCharacteristic(String characteristic) {
        throw new RuntimeException("Stub!");
    }

    public void deregisterWatcher() {
        throw new RuntimeException("Stub!");
    }

    public boolean writeCharacteristicRaw(String characteristic, byte[] value, boolean waitForResponse) {
        throw new RuntimeException("Stub!");
    }

    public void close() {
        throw new RuntimeException("Stub!");
    }
}
