/*
 * Listens for bond state changes and tells Unity when a device whose name passes the unit filter
 * becomes bonded. The message goes to the object and method stored by A_SetupRxCallback, in the
 * form "bonded bt:<address>;<name>;". Other bond states are only logged.
 */
package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class JryBondBcr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				GarmetroUnityBridge.debugLog("name:" + device.getName());
				
				
				if(GarmetroUnityBridge.unitFilter(device.getName())){
					
					// If the extra is missing the state reads as 99, which matches no bond state,
					// so nothing is sent.
					int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
							99);

					GarmetroUnityBridge.debugLog("bond state changed: "
							+ device.getAddress() + ";" + device.getName()
							+ "; State:" + state);
					
					if (state == BluetoothDevice.BOND_BONDED) {
						
						try {

							GarmetroUnityBridge.debugLog(device.getName());

		
							// UnsatisfiedLinkError is an Error, so the outer Exception catch would
							// not take it, and this inner catch keeps a failed send from escaping
							// onReceive.
							UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj,
									GarmetroUnityBridge.smethod,
									"bonded bt:" + device.getAddress() + ";"
											+ device.getName() + ";");
							
						}
						
						catch (java.lang.UnsatisfiedLinkError e) {
							GarmetroUnityBridge.warnLog("this is the UnsatisfiedLinkError catch clausule in Jrybondbcr");
							GarmetroUnityBridge.warnLog((e.getMessage()==null)?" unknown ":e.getMessage());
						}
					}
				}
				
			}
		} catch (Exception e) {
			GarmetroUnityBridge.warnLog("this is the main catch clausule in Jrybondbcr");
			GarmetroUnityBridge.warnLog((e.getMessage()==null)?"apa":e.getMessage());
		}
	}
}
