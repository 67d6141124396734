/*
 * Drives classic Bluetooth for a Unity bridge: it sets up the default adapter, runs discovery,
 * bonds, lists paired devices, and opens, checks, closes and writes to sockets. Results and errors
 * go back to Unity as plain strings through UnityBluetoothBridge.RXCallback. initBluetooth must
 * succeed before the other methods are called, because they all dereference the adapter field it
 * sets. Connecting and sending run as asynchronous tasks. Successful connections are stored under
 * a caller-chosen socket id, and the later calls look them up by that id.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Set;

import se.brabevan.ex.plugin.bluetooth.tasks.ConnectTask;
import se.brabevan.ex.plugin.bluetooth.tasks.SendCommandTask;

final class BluetoothService implements IBluetoothService {
    private static final String LOG_TAG = "BluetoothService";

    /**
     * This field is set only by initBluetooth and stays null there if the device has no adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * An entry is added only when a ConnectTask reports success. Disconnecting never removes it,
     * so a closed socket can remain stored under its id.
     */
    private SparseArray<BluetoothSocket> sockets = new SparseArray<BluetoothSocket>();

    @Override
    public void initBluetooth() {
        Log.d("jry", "initBluetooth BTC");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each failed check reports an "Error:" string and returns early, so "Bluetooth enabled"
        // is sent only when both checks pass.
        if ( bluetoothAdapter == null ) {
            UnityBluetoothBridge.RXCallback( "Error: Bluetooth adapter not available" );
            return;
        }

        if ( !bluetoothAdapter.isEnabled() ) {
            UnityBluetoothBridge.RXCallback( "Error: Bluetooth not enabled" );
            return;
        }

        UnityBluetoothBridge.RXCallback( "Bluetooth enabled" );
    }

    @Override
    public boolean startDiscovery() {
        Log.d("jry", "startDiscovery BTC");

        // Any scan already in progress is cancelled first, so every call starts a new scan.
        cancelDiscovery();
        return bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean cancelDiscovery() {
        // The && short-circuits, so when no scan is running this returns false without calling
        // cancel on the adapter.
        return isDiscovering() && bluetoothAdapter.cancelDiscovery();
    }

    @Override
    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    @Override
    public boolean createBond(String address)
    {
        return bluetoothAdapter.getRemoteDevice(address).createBond();
    }

    @Override
    public String returnBondedDevices()
    {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.isEmpty()) {
            // This fixed marker is returned instead of an empty string when no devices are paired.
            return "BT NPR";
        } else {
            StringBuilder devices = new StringBuilder();

            for (BluetoothDevice device : pairedDevices) {
                // Each device adds an "address;name;" pair. For example, two devices give
                // "A1;Phone;B2;Headset;", which ends with a trailing separator.
                devices.append(device.getAddress()).append(";").append(device.getName()).append(";");
            }

            return devices.toString();
        }
    }

    @Override
    public boolean checkIfConnected(String address) {
        // Every stored socket to that address is checked, so a closed one left under another id
        // does not hide the connected one.
        for(int i=0; i< sockets.size(); i++ ) {
            BluetoothSocket s = sockets.valueAt(i);
            if ( s.getRemoteDevice().getAddress().equals(address) && s.isConnected() ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean connectDevice(final String address, final int socketId) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        Log.d(LOG_TAG, "Connecting to " + device.getName() + "@" + socketId);

        // A still-connected socket stored under this id is closed before the new attempt, and the
        // result of that call is ignored.
        disconnectDevice(address, socketId);

        // The connection is made on the task, so this method returns true at once and the real
        // outcome arrives later through one of the two listeners.
        new ConnectTask(device, new ConnectTask.OnConnectListener() {
            @Override
            public void onConnect(BluetoothSocket socket) {
                // This replaces whatever socket was stored under the same id.
                sockets.put(socketId, socket);
                Log.d("jry", "btconn classic device connected");
                // Ids reported to Unity are one-based, so socket id 0 is announced as "connected
                // socket 1".
                UnityBluetoothBridge.RXCallback("connected socket " + (socketId+1));
            }
        },
        new ConnectTask.OnConnectionFailedListener() {
            @Override
            public void onFailed() {
                Log.d("jry", "btconn classic device connection failed");
                UnityBluetoothBridge.RXCallback("connect socket failed " + (socketId+1));
            }
        }).execute();

        return true;
    }

    @Override
    public boolean disconnectDevice(final String address, final int socketId) {
        BluetoothSocket socket = sockets.get(socketId);

        if ( socket == null ) {
            return false;
        }

        BluetoothDevice device = socket.getRemoteDevice();

        try {
            // Only a connected socket is closed, and it then stays in the map. True is returned
            // only after close succeeds. A socket that was never connected, or whose close throws,
            // gives false.
            if (socket.isConnected()) {
                Log.d(LOG_TAG, "Disconnecting from " + device.getName() + "@" + socketId);
                socket.close();
                return true;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to disconnect device: " + device.getName(), e);
        }
        return false;
    }

    @Override
    public boolean sendCommand(String cmd, int socketId) {
        // With no stored sockets at all, the call fails early before any id lookup.
        if ( sockets.size() < 1) {
            Log.d("jry", "jry bt dual sendCommand classic. No sockets");
            return false;
        }

        BluetoothSocket socket = sockets.get(socketId);

        if (socket == null || !socket.isConnected()) {
            Log.d("jry", "jry bt dual sendCommand classic. Socket " + socketId + " is not connected (" + socketId + ")" );
            return false;
        }

        // The write happens on the task, so true means the command was queued, not that it was
        // delivered.
        new SendCommandTask(socket, cmd).execute();
        return true;
    }
}
