/*
 * Compile-only stand-in for com.motorola.bluetoothle.IBluetoothGattCallback, part of Motorola's
 * Bluetooth LE add-on for Android 2.3, which exists only in the firmware of Motorola devices. It
 * carries just the members MotorolaRazrGattConnector uses, so that it compiles. It is never on the
 * runtime or test classpath.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothGattCallback {

    void indicationGattCb(BluetoothDevice device, String deviceName, String attrHandle, String[] value);

    void notificationGattCb(BluetoothDevice device, String deviceName, String attrHandle, byte[] value);

    public static abstract class Stub implements IBluetoothGattCallback {
    }
}
