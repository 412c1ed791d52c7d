/*
 * Checks that AndroidApplicationStorage hands out one instance per application. It also checks
 * that a connector it remembers, with auto-connect turned off, still reconnects the controller.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationStorageTest {

    @Test
    public void theRememberedControllerConnectsAgainAndAutoConnectPersists() throws Exception {
        ZcpDevice device = new ZcpDevice();
        // The name uses a bar, a backslash and parentheses, and it must come back from storage
        // unchanged.
        String name = "Pad|1\\2(00FF10)";
        IStorage storage = AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication());
        // A fresh storage starts with auto-connect on.
        assertTrue(storage.isAutoConnectEnabled());
        storage.setLastStreamConnector(1, new AndroidStreamConnector(name, device.connector.getUri()));
        storage.setAutoConnectEnabled(false);

        // another context of the application: the same storage, which keeps no such context
        IStorage again = AndroidApplicationStorage.getStorage(new ContextWrapper(RuntimeEnvironment.getApplication()));
        assertSame(storage, again);
        assertFalse(again.isAutoConnectEnabled());
        // The device now connects through the connector read back, so success shows that its
        // stored URI still reaches the device.
        device.connector = again.getLastStreamConnector(1);
        assertEquals(name, device.connector.getName());
        Controller controller = new Controller(1);
        Future<Void> connecting = device.connect(controller);
        device.configure();
        ZcpDevice.await(connecting);
        assertTrue(controller.isConnected());
        device.hangUp();
    }
}
