/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientProfile, part of Samsung's
 * Bluetooth LE add-on, which exists only in the firmware of Samsung devices. It carries just the
 * members SamsungGattConnector uses, so that it compiles. It is never on the runtime or test
 * classpath, so its bodies never run.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public class BluetoothLEClientProfile {

    public BluetoothLEClientProfile(Context context) {
        throw new RuntimeException("Stub!");
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterLEProfile() {
        throw new RuntimeException("Stub!");
    }

    public void setRemoteDevice(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean connectLEDevice(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public void disconnectLEDevice(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public void discoverCharacteristics(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public void onLEDeviceConnected(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public void onLEDeviceDisconnected(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }
}
