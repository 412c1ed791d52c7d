/*
 * Compile-only stand-in for com.motorola.bluetoothle.BluetoothGatt, part of Motorola's Bluetooth
 * LE add-on for Android 2.3, which exists only in the firmware of Motorola devices. It carries
 * just the members MotorolaRazrGattConnector uses, so that it compiles. It is never on the runtime
 * or test classpath, so its bodies never run.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothGatt {

    // Not constants, so their values are read from the add-on on the device rather than copied
    // into the caller here.
    public static int GATT_NOTIFICATION;
    public static int GATT_INDICATION_NOTIFICATION;

    public BluetoothGatt(Context context) {
        throw new RuntimeException("Stub!");
    }

    public String[] getGattPrimaryServices(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean connectGatt(BluetoothDevice device, String service, IBluetoothGattCallback callback) {
        throw new RuntimeException("Stub!");
    }

    public void disconnectGatt(BluetoothDevice device, String service) {
        throw new RuntimeException("Stub!");
    }

    public void getGattCharacteristics(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public void readGattCharacteristicValue(BluetoothDevice device, String service, String handle) {
        throw new RuntimeException("Stub!");
    }

    public void registerNotification(BluetoothDevice device, String service, String handle, int type) {
        throw new RuntimeException("Stub!");
    }

    public boolean writeGattCharacteristicValue(BluetoothDevice device, String service, String handle,
            byte[] value, int writeType) {
        throw new RuntimeException("Stub!");
    }
}
