/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientChar, part of Samsung's
 * Bluetooth LE add-on, which exists only in the firmware of Samsung devices. It carries just the
 * members SamsungGattConnector uses, so that it compiles. It is never on the runtime or test
 * classpath, so its bodies never run.
 */
package com.samsung.bluetoothle;

public class BluetoothLEClientChar {

    public String getCharPath() {
        throw new RuntimeException("Stub!");
    }

    public byte[] getCharVaule() {
        throw new RuntimeException("Stub!");
    }

    public void setCharValue(byte[] value) {
        throw new RuntimeException("Stub!");
    }

    public void setClientConfigDesc(byte[] value) {
        throw new RuntimeException("Stub!");
    }
}
