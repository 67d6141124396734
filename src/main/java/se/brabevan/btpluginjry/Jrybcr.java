/*
 * Handles each discovery result. Devices without a name are skipped, names are matched against the
 * unit filter, and a name not yet in GarmetroUnityBridge.values is appended there as
 * "<address>;<name>;". A_startDiscovery resets that string and A_getFoundDevices returns it, so it
 * holds the results of the current scan.
 */
package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Collects discovery results into GarmetroUnityBridge.values and tells Unity once per new name.
 */
public class Jrybcr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				GarmetroUnityBridge.debugLog("btfound");
				
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// The null check comes first because unitFilter calls contains on the name.
				if (device.getName() != null) {
				
				GarmetroUnityBridge.debugLog("name:" + device.getName());
				
				
				if(GarmetroUnityBridge.unitFilter(device.getName())){
				
				boolean addflag = false;
				
				try {
					
					// skip devices whose name is already in the found list
					// Each name stands between two ';', so "BT-1" is not taken for a listed "BT-12".
					if (GarmetroUnityBridge.values.contains(";" + device.getName() + ";")) addflag = true;
					
					if (!addflag) {
						// Example: from an empty list, device BT-1 at address A gives "A;BT-1;". A
						// later report of BT-1, even from another address, finds ";BT-1;" and is
						// skipped, so only the first address for a name is kept.
						GarmetroUnityBridge.values = GarmetroUnityBridge.values + device.getAddress() + ';' + device.getName() + ';';
									
							try {
								
								GarmetroUnityBridge.debugLog("Calling UnitySendMessage with parameters: object=" + GarmetroUnityBridge.sobj + " method=" + GarmetroUnityBridge.smethod);	 
								
								 // Unity gets only the name here, and the address is read from the
								 // list through A_getFoundDevices.
								 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "found bt:" + device.getName()
								 + ';');

							}
							catch (java.lang.UnsatisfiedLinkError e) {
								GarmetroUnityBridge.warnLog("this is an UnsatisfiedLinkError catch clausule in Jrybcr (found device)");
								GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
							}
					}
			
				}
				
				catch (Exception e) {
									
				GarmetroUnityBridge.warnLog("this is the inner catch clausule in Jrybcr");
									
				// Unlike warnLog, this prints the stack trace whether or not debugOn is set.
				e.printStackTrace();
				
				}
				
				}
				
				}
				else {
					
					GarmetroUnityBridge.debugLog("name of found device is null so we don't care about it");
					
				}

			}
			
		} catch (Exception e) {
		
			GarmetroUnityBridge.warnLog("this is the main catch clausule in Jrybcr");
			GarmetroUnityBridge.warnLog((e.getMessage()==null)?"unknown":e.getMessage());
			
		}
	}
}
