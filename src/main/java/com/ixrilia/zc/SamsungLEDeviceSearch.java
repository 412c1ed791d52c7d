/*
 * Builds the list of stream connectors for controllers found by a Bluetooth LE scan, by the
 * bonded-device list and by the input system. The constructor registers a receiver that collects
 * scanned devices into leDeviceList and starts an LE scan. findDevices() merges the scanned
 * devices with the bonded ones by address and keeps those whose name starts with "Ixrilia" as
 * Bluetooth connectors. It then adds gamepad, joystick and alphabetic-keyboard input devices as
 * HID adapters. isSearching is true for the whole of findDevices().
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * An implementation of device search on the Android platform with BLE function.
 * This class searches for and classifies available device and create an array of
 * IStreamConnectors which can be used by Controller classes.
 * 
 */
public class SamsungLEDeviceSearch extends AndroidDeviceSearch {

	private static final String TAG = "SamsungLEDeviceSearch";

	/**
	 * Filled by the receiver and only added to. Devices from earlier scans stay listed across
	 * calls to findDevices().
	 */
	ArrayList leDeviceList = new ArrayList();
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			if ( BluetoothDevice.ACTION_FOUND.equals( action ) ) {
				BluetoothDevice device = intent
						.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				// The same device can be added more than once if it is reported by several scan
				// results.
				leDeviceList.add(device);
				Log.i( TAG, "ACTION_FOUND" );
			} else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) ) {
				Log.i( TAG, "ACTION_DISCOVERY_FINISHED" );
			}
		}
	};

	/**
	 * Constructor
	 */
	public SamsungLEDeviceSearch() {
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		Application application = AndroidLibUtil.getApplication();
        if ( application == null ) {
            application = IxriliaActivityManager.getActivity().getApplication();
        }
		application.registerReceiver(mBroadcastReceiver, intentFilter);
		
		// Emptied only here, before the first scan starts.
		leDeviceList.clear();
		
		adapter.startLeDiscovery();
		
		Log.i(TAG, "===== SamsungLEDeviceSearch created =====");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void findDevices( IProgressMonitor monitor ) {

		// set for the whole search, the LE scan and the input-device scan included
		isSearching = true;

		// start LE device scan
		if ( !adapter.isDiscovering() ) {

			adapter.startLeDiscovery();
			// If nothing has been found yet, waits one second so that the scan results can arrive
			// before the list is read.
			if ( leDeviceList.size() == 0 ) {
				try {
					Thread.sleep( 1000 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
					// keeps the interrupt for the caller instead of dropping it
					Thread.currentThread().interrupt();
				}
			}
		}

		streamConnectorList = new Vector();

		if ( adapter != null ) {

			deviceList = new HashSet();
			// A scanned device with the same address as a bonded one replaces it, so the set keeps
			// the instance that was seen in the scan.
			deviceList.addAll( adapter.getBondedDevices() );

			for ( int i=0; i<leDeviceList.size(); i++ ) {

				BluetoothDevice device = (BluetoothDevice)leDeviceList.get(i);

				Iterator iter = deviceList.iterator();
				while ( iter.hasNext() ) {
					BluetoothDevice bonded = (BluetoothDevice)iter.next();
					if ( bonded.getAddress().equals(device.getAddress()) ) {
						deviceList.remove(bonded);
						deviceList.add(device);
						break;
					}
				}
				if ( !iter.hasNext() ) deviceList.add(device);
			}

			Iterator iter = deviceList.iterator();
			while ( iter.hasNext() ) {

				BluetoothDevice device = (BluetoothDevice) iter.next();
				String deviceAddress = device.getAddress();
				String deviceName = device.getName();
				Log.d( TAG, "friendlyName=" + deviceName );
				if ( deviceName != null ) {
					deviceName = deviceName.trim();
					if ( deviceName.length() <= 0 ) {
						deviceName = null;
					}
				}
				// A name that is null, or empty after trimming, falls back to the device address.
				String name = deviceName != null ? deviceName : deviceAddress;
				
				// Only devices whose name starts with "Ixrilia" become stream connectors.
				if ( name.startsWith("Ixrilia") ) {
					deviceAddress = device.getAddress().toLowerCase(); 
					// Adds characters 14 to 19 of the URI, in upper case, to the name. This tells
					// apart devices that share a name.
					name += "(" + TransferUri(deviceAddress).substring("btspp://".length()+6, "btspp://".length()+12).toUpperCase() + ")";
					// The LE factory is tried first, and a plain stream connector is used when it
					// returns null.
					IStreamConnector streamConnector = LowEnergyConnectorFactory.createInstance(TransferUri(deviceAddress), name);
					if ( streamConnector == null ) {
						streamConnector = new AndroidStreamConnector( name, TransferUri( deviceAddress ) );
					}
					streamConnectorList.addElement( streamConnector );
				}
			}

		}

		// Get external connected devices
		for ( int id : InputDeviceZC.getDeviceIds() ) {

			InputDeviceZC device = InputDeviceZC.getDevice( id );
			if ( device == null ) {
				Log.i( TAG, "InputDevice for id=" + id + " not found" );
				continue;
			}

			// Clears the class bits so that only the specific source bits are tested below.
			int sources = device.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;

			// Gamepads and joysticks are listed only from HONEYCOMB_MR1 onward and only if they
			// are not also touchscreens. Otherwise an alphabetic keyboard is listed as a keyboard
			// adapter.
			if ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
					&& (((sources & InputDeviceZC.SOURCE_GAMEPAD) != 0) || ((sources & InputDeviceZC.SOURCE_JOYSTICK) != 0))
					&& ((sources & InputDeviceZC.SOURCE_TOUCHSCREEN) == 0) ) {
				String deviceName = device.getName();
				// Devices named "Ixrilia" are skipped here because the Bluetooth pass above
				// already lists them. The id suffix keeps names unique.
				if ( !deviceName.startsWith("Ixrilia") ) {
					deviceName += "(" + device.getId() + ")";
					streamConnectorList.add( new AndroidHidEventAdapter( device.getId(),
							deviceName, "hid://gamepad/" ) );
				}
			} else if ( ((sources & InputDeviceZC.SOURCE_KEYBOARD) != 0)
					&& (device.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) ) {
				String deviceName = device.getName();
				if ( !deviceName.startsWith("Ixrilia") ) {
					deviceName += "(" + device.getId() + ")";
					streamConnectorList.add( new AndroidHidEventAdapter( device.getId(),
							deviceName, "hid://keyboard/" ) );
				}
			}

		}

		// Cleared only on normal return. An exception in the search leaves it true.
		isSearching = false;
	}

}
