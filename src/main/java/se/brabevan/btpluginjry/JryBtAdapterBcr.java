package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Relays discovery start and finish, connection state and adapter power state to Unity as plain
 * text messages.
 */
public class JryBtAdapterBcr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each send catches its own UnsatisfiedLinkError, because this outer catch handles only
		// Exception.
		try {
			
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				
				GarmetroUnityBridge.debugLog("discovery started");
				
				try {
					
					 // The quoted text is the whole message Unity gets, so changing the wording
					 // changes what the callback receives.
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "discovery started");
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}
				
			}
			
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				
				GarmetroUnityBridge.debugLog("discovery finished");
				
				try {
					
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "discovery finished");
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}
				
			}
			
			else if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
				
				GarmetroUnityBridge.debugLog("connection state changed");
				
				String returnstring = "unknown state";
				
				// The action and extra names are literal strings. A missing extra defaults to 0
				// and reports "disconnected". Values outside 0–3 report "unknown state".
				if (intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0) == 2) returnstring = "connected";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0) == 1) returnstring = "connecting";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0) == 0) returnstring = "disconnected";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0) == 3) returnstring = "disconnecting";
				
				try {
					
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connection state: " + returnstring);
					
				} catch (java.lang.UnsatisfiedLinkError e) {GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());}


			}
			
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				
				GarmetroUnityBridge.debugLog("BT state changed");
				
				String returnstring = "unknown state";
				
				// 10 to 13 map to off, turning on, on and turning off. A missing extra (0) or any
				// other value reports "unknown state".
				if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0) == 10) returnstring = "off";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0) == 11) returnstring = "turningon";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0) == 12) returnstring = "on";
				else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0) == 13) returnstring = "turningoff";
				
				try {
					
					 UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "BT state: " + returnstring);

				}
					
				catch (java.lang.UnsatisfiedLinkError e)
				{
					
					GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in JryBtAdapterBcr");
					GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
				}

			}
			
		} catch (Exception e) {
			GarmetroUnityBridge.warnLog("this is the main catch clausule in JryBtAdapterBcr");
			GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
			
		}
	}
}
