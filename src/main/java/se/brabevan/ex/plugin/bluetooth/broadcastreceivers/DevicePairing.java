/*
 * Reports pairing requests for named devices that pass UnityBluetoothBridge's unit filter, through
 * its debug log rather than the receive callback.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * BroadcastReceiver to capture android.bluetooth.device.action.PAIRING_REQUEST action intents.
 * The request is only reported; the user answers it in the system's pairing dialog.
 */
public final class DevicePairing extends FilteredBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices without a name are skipped before the filter, so unnamed requests leave no
            // trace.
            if (btDevice.getName() != null && UnityBluetoothBridge.unitFilter(btDevice.getName())) {
                UnityBluetoothBridge.debugLog("pairing request: " + btDevice.getAddress() + ";" + btDevice.getName() + ";");
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Registration with this filter is what limits onReceive to pairing requests; the action
        // check repeats it.
        return new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
    }
}
