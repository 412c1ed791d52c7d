/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientService, part of Samsung's
 * Bluetooth LE add-on, which exists only in the firmware of Samsung devices. It carries just the
 * members SamsungGattConnector uses, so that it compiles. It is never on the runtime or test
 * classpath, so its bodies never run.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEClientService {

    public BluetoothLEClientService(String uuid) {
        throw new RuntimeException("Stub!");
    }

    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String uuid) {
        throw new RuntimeException("Stub!");
    }

    public boolean registerWatcher() {
        throw new RuntimeException("Stub!");
    }

    public boolean unregisterWatcher() {
        throw new RuntimeException("Stub!");
    }

    public void writeCharValue(BluetoothLEClientChar characteristic, int writeType) {
        throw new RuntimeException("Stub!");
    }

    public void writeClientConfigDesc(BluetoothLEClientChar characteristic) {
        throw new RuntimeException("Stub!");
    }
}
