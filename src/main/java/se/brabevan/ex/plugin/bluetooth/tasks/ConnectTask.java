/*
 * Opens an insecure RFCOMM client socket to a classic Bluetooth device on a background thread and
 * reports the outcome through one of two listener callbacks. onPreExecute prepares the socket on
 * the calling thread, doInBackground makes the blocking connect, and onPostExecute or onCancelled
 * passes on the result. The socket field carries state from the preparation step to the connect
 * step.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public final class ConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {
    /**
     * Service record UUID passed to the socket factory. The remote device must advertise a
     * matching record for the connection to succeed.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String LOG_TAG = "ConnectTask";
    private final BluetoothDevice bluetoothDevice;
    private OnConnectListener onConnectListener;
    private OnConnectionFailedListener onConnectionFailedListener;
    private BluetoothSocket socket;

    public ConnectTask(BluetoothDevice bluetoothDevice, OnConnectListener onConnectListener,
                       OnConnectionFailedListener onConnectionFailedListener) {
        this.bluetoothDevice = bluetoothDevice;
        this.onConnectListener = onConnectListener;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // Discovery still running during a connect slows it down or makes it fail, so discovery is
        // stopped first.
        if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        Log.d(LOG_TAG, "Starting connect task for " + bluetoothDevice.getName());
        try {
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not create service record", e);
            // Cancelling here means the task ends through onCancelled, which reports failure, and
            // doInBackground never uses a socket that was not created.
            if(!isCancelled())
                cancel(true);
        }
    }

    @Override
    protected final BluetoothSocket doInBackground(Void... params) {
        try {
            Log.d(LOG_TAG, "Connecting to " + bluetoothDevice.getName());
            // Blocks until the link is made or fails, which is why it runs off the main thread.
            socket.connect();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect to socket for device " + bluetoothDevice.getName(), e);
            try {
                socket.close();
            } catch (IOException closeException) {
                Log.e(LOG_TAG, "Could not close socket", closeException);
            }
            // A null result is what tells onPostExecute to report failure instead of success.
            socket = null;
        }

        return socket;
    }

    @Override
    protected final void onPostExecute(BluetoothSocket socket) {
        // Runs on the main thread, so listeners may touch the UI; the listeners are optional, and
        // a missing one is skipped.
        if(socket != null) {
            if(onConnectListener != null)
                onConnectListener.onConnect(socket);
        } else {
            if(onConnectionFailedListener != null)
                onConnectionFailedListener.onFailed();
        }
    }

    /**
     * Any cancellation, including the one in onPreExecute, counts as a failed connection.
     */
    @Override
    protected final void onCancelled(BluetoothSocket s) {
        if(onConnectionFailedListener != null)
            onConnectionFailedListener.onFailed();
    }

    public interface OnConnectListener {
        void onConnect(BluetoothSocket socket);
    }

    public interface OnConnectionFailedListener {
        void onFailed();
    }
}
