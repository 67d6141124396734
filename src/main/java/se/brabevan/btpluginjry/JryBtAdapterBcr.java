/*
 * Turns Bluetooth adapter broadcasts into short text messages for Unity, sent to the object and
 * method that A_SetupRxCallback stored in GarmetroUnityBridge. Discovery start and finish are
 * passed on as fixed strings. Connection state and adapter power state are mapped from their
 * integer extras to words and prefixed with "connection state: " or "BT state: ". Actions other
 * than these four are ignored. Each send has its own catch for UnsatisfiedLinkError, because that
 * is an Error and the outer catch only takes Exception.
 */
package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class JryBtAdapterBcr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			String action = intent.getAction();

			// The started message pairs with A_startDiscovery, which clears the found-device list
			// before it asks for a scan.
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				
				GarmetroUnityBridge.debugLog("discovery started");
				
				try {
					
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "discovery started");
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}
				
			}
			
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				
				GarmetroUnityBridge.debugLog("discovery finished");
				
				try {
					
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "discovery finished");
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}
				
			}
			
			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				
				GarmetroUnityBridge.debugLog("connection state changed");
				
				String returnstring = "unknown state";
				
				// A missing extra defaults to 0 (STATE_DISCONNECTED) and reports "disconnected".
				// Values outside 0–3 report "unknown state".
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_CONNECTED) returnstring = "connected";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_CONNECTING) returnstring = "connecting";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_DISCONNECTED) returnstring = "disconnected";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_DISCONNECTING) returnstring = "disconnecting";
				
				try {
					
					 // Example: an extra equal to STATE_CONNECTING sends "connection state:
					 // connecting".
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connection state: " + returnstring);
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}


			}
			
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				
				GarmetroUnityBridge.debugLog("BT state changed");
				
				String returnstring = "unknown state";
				
				// A missing extra (0) or any other value reports "unknown state".
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) returnstring = "off";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_TURNING_ON) returnstring = "turningon";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) returnstring = "on";
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_TURNING_OFF) returnstring = "turningoff";
				
				try {
					
					 // Example: an extra equal to STATE_TURNING_ON sends "BT state: turningon",
					 // and the two-word states are sent without a space.
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "BT state: " + returnstring);

				}
					
				catch (java.lang.UnsatisfiedLinkError e)
				{
					
					GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");
					GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
				}

			}
			
		} catch (Exception e) {
			// Failures here are only logged, and only when debugOn is set, so with debugging off
			// they pass silently.
			GarmetroUnityBridge.warnLog("this is the main catch clausule in JryBtAdapterBcr");
			GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
			
		}
	}
}
