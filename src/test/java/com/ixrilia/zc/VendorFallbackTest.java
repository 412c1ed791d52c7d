package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This host is a standard Android device: it has none of the vendors' Bluetooth LE add-ons, so a
 * controller connects over RFCOMM and the search is the classic one.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorFallbackTest {

    @Test
    public void withoutAnAddOnConnectionsUseRfcommAndTheSearchIsClassic() {
        shadowOf(AndroidDeviceFactory.getBluetoothAdapter()).setEnabled(true);
        // The URI is given as is and must come back unchanged from the connector.
        String uri = "btspp://0123456789ab:1;authenticate=false;encrypt=false;master=false";

        IStreamConnector connector = DeviceFactory.getStreamConnector("Ixrilia(6789AB)", uri);

        // On this host, detection finds no vendor add-on.
        assertEquals(LowEnergyConnectorFactory.DeviceType.STANDARD_ANDROID, LowEnergyConnectorFactory.getDeviceType());
        assertEquals(AndroidStreamConnector.class, connector.getClass());
        assertEquals(uri, connector.getUri());
        assertEquals(AndroidDeviceSearch.class, DeviceFactory.getDeviceSearch().getClass());
    }
}
