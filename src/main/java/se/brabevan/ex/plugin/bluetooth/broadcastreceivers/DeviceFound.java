/*
 * Collects classic Bluetooth devices found during discovery. For each ACTION_FOUND broadcast,
 * handleFound takes a device whose name passes unitFilter and contains one of four substrings. It
 * wraps the device in a UBloxDevice marked as not BLE, adds it to BluetoothDeviceStore, then
 * reports "found bt:<name>;" through UnityBluetoothBridge.RXCallback.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import se.brabevan.ex.plugin.bluetooth.BluetoothDeviceStore;
import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/**
 * BroadcastReceiver to capture android.bluetooth.device.action.FOUND action intents.
 */
public final class DeviceFound extends FilteredBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            handleFound(intent);
        }

    }

    private void handleFound(Intent intent) {

        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Devices without a name are skipped, which also keeps the substring checks below from
        // calling contains on null.
        if (btDevice.getName() != null) {
            Log.d("jry DeviceFound", "Classic Found bluetooth device:" + btDevice.getName());
            if(UnityBluetoothBridge.unitFilter(btDevice.getName())) {
                if (btDevice.getName().contains("FL-BT-") || btDevice.getName().contains("FL-ExM") || btDevice.getName().contains("LASERDIAL") || btDevice.getName().contains("FL-ExS")) {
                    UBloxDevice uBloxDevice = new UBloxDevice(btDevice);
                    // The entry is flagged as not BLE before it enters the shared store.
                    uBloxDevice.SetIsBleDevice(false);
                    BluetoothDeviceStore.addDevice(uBloxDevice);
                    // The report follows the store add, so the device is already stored when the
                    // callback runs.
                    UnityBluetoothBridge.RXCallback("found bt:" + btDevice.getName() + ";");
                }
            }
        }

    }

    @Override
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        return filter;
    }
}
