/*
 * Compile-only stand-in for android.a.b, the GATT service callback class of Motorola's Bluetooth
 * LE add-on for Android 4, which exists only in the firmware of Motorola devices. It carries just
 * the members MotorolaIcsGattConnector uses, so that it compiles. It is never on the runtime or
 * test classpath.
 */
package android.a;

public abstract class b {

    public abstract void onCharacteristicChanged(String device, String characteristic, byte[] data);

    public abstract void onCharacteristicRead(int status, String device, String service, byte[] data);

    public abstract void onCharacteristicWrite(int status, String device, String service, byte[] data);

    public abstract void onConnectionStateChanged(String device, int state);

    public abstract void onDiscoverCharacteristics(String device, String service, String[] characteristics);

    public abstract void onReadRemoteRssi(String device, int rssi);
}
