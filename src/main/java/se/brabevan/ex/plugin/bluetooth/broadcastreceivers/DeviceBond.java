/*
 * Turns bond-state broadcasts into Unity messages: onReceive checks the action, and
 * handleBondStateChanged reports the device only when it has a name, passes UnityBluetoothBridge's
 * unit filter and is now bonded.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * BroadcastReceiver to capture android.bluetooth.device.action.BOND_STATE_CHANGED action intents.
 */
public final class DeviceBond extends FilteredBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            handleBondStateChanged(intent);
        }
    }

    /**
     * Only a filtered device that is now bonded is reported, e.g. "bonded bt:00:11:22:33:44:55;FL-BT-1;".
     */
    private void handleBondStateChanged(Intent intent) {
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A missing state extra reads as BOND_NONE, so such an intent reports nothing;
        // BOND_BONDING is ignored too.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        // The null check comes first so the filter never sees a null name.
        if (btDevice.getName() != null && UnityBluetoothBridge.unitFilter(btDevice.getName())
                && state == BluetoothDevice.BOND_BONDED) {
            UnityBluetoothBridge.RXCallback("bonded bt:" + btDevice.getAddress() + ";" + btDevice.getName() + ";");
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }
}
