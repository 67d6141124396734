/*
 * Turns Bluetooth adapter broadcasts into text messages passed to UnityBluetoothBridge.RXCallback.
 * onReceive picks one handler per intent action, and getIntentFilter declares those same three
 * actions. The discovery-finished handler also calls UnityBluetoothBridge.A_cancelDiscovery after
 * it reports.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * BroadcastReceiver to capture android.bluetooth.adapter.* action intents.
 */
public final class Adapter extends FilteredBroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            handleDiscoveryStarted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            handleDiscoveryFinished();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleStateChanged(intent);
        }
    }

    private void handleDiscoveryStarted() {
        // The start message is sent only if the default adapter still reports discovery in
        // progress when the broadcast is handled; otherwise nothing is reported.
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return;
        }
        UnityBluetoothBridge.RXCallback("discovery started");
    }

    private void handleDiscoveryFinished() {
        UnityBluetoothBridge.RXCallback("discovery finished");
        // This runs after the finished message has been passed to the callback.
        UnityBluetoothBridge.A_cancelDiscovery();
    }

    private void handleStateChanged(Intent intent) {
        // A missing EXTRA_STATE yields 0, which matches no case in stateToString, so the message
        // becomes "BT state: unknown state".
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        String message = "BT state: " + stateToString(state);
        UnityBluetoothBridge.RXCallback(message);
    }

    /**
     * Any state other than on, off, turning on or turning off maps to "unknown state".
     */
    private String stateToString(final int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return "on";
            case BluetoothAdapter.STATE_OFF:
                return "off";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "turningon";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "turningoff";
            default:
                return "unknown state";
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }
}
