/*
 * Watches ACL link events for devices whose names pass the unit filter. A connect is only logged.
 * A disconnect is also sent to Unity as "disconnected bt:<address>;<name>;", through the object
 * and method stored in GarmetroUnityBridge.
 */
package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class JryConnectBcr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			// Only ACL connect and disconnect are handled, and other actions are ignored.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				GarmetroUnityBridge.debugLog("name:" + device.getName());
				
				// The name is checked against the filter before anything else is logged, so links
				// from other devices produce only the name line.
				if(GarmetroUnityBridge.unitFilter(device.getName())){
				
				GarmetroUnityBridge.debugLog("connected: " + device.getAddress() + ";"
						+ device.getName() + ";");
				
				}

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
					.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				GarmetroUnityBridge.debugLog("name:" + device.getName());
				
				if(GarmetroUnityBridge.unitFilter(device.getName())){

				GarmetroUnityBridge.debugLog("disconnected: " + device.getAddress()
						+ ";" + device.getName() + ";");

				try {
					// Example: a filtered device named "BT-1" losing its link sends "disconnected
					// bt:<address>;BT-1;".
					UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj,
							GarmetroUnityBridge.smethod, "disconnected bt:" + device.getAddress()
									+ ";" + device.getName() + ";");
				}
				
				catch (java.lang.UnsatisfiedLinkError e) {
					GarmetroUnityBridge.warnLog("this is an UnsatisfiedLinkError catch clausule in JryConnectBcr (disconnect)");
					GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
				}
			}
				
			}
		} catch (Exception e) {
			// This catch keeps a failure in one broadcast from propagating out of onReceive, and
			// with debugOn off it is silent.
			GarmetroUnityBridge.warnLog("this is the main catch clausule in JryConnectBcr");
			GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
		}
	}
}
