/*
 * Reports classic Bluetooth link disconnections of matching devices to
 * UnityBluetoothBridge.RXCallback. onReceive logs each ACL action it recognises, and only the
 * disconnected action goes on to handleAclDisconnected, which builds the message.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * BroadcastReceiver to capture android.bluetooth.device.action.ACL_* action intents.
 */
public final class DeviceConnect extends FilteredBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Log.d("DeviceConnect", "disconnected");
            handleAclDisconnected(intent);

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            Log.d("DeviceConnect", "disconnect requested");

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Log.d("DeviceConnect", "connected");
            Log.d("jry","btconn classic device connected");
        }
    }

    private void handleAclDisconnected(Intent intent) {
        // The device comes from the EXTRA_DEVICE extra, and its name is logged before any
        // filtering.
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d("jry","btconn classic device disconnected");
        UnityBluetoothBridge.debugLog("name:"+btDevice.getName());
        // Both checks must pass, unitFilter and then one of three name substrings; e.g. an
        // accepted name "FL-BT-7" gives "disconnected bt:<address>;FL-BT-7;".
        if(UnityBluetoothBridge.unitFilter(btDevice.getName()) && (btDevice.getName().contains("FL-BT-") || btDevice.getName().contains("LASERDIAL")  || btDevice.getName().contains("FL-Ex")))
            UnityBluetoothBridge.RXCallback("disconnected bt:"+btDevice.getAddress()+";"+btDevice.getName()+";");
    }


    @Override
    public IntentFilter getIntentFilter() {
        // The system delivers to this receiver only the actions listed in this filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }
}
