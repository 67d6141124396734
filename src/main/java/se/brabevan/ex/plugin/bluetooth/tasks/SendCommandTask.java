package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Writes one command to a connected socket, then waits about 2 s for the unit's framed reply
 * "<<...>>", which goes to Unity; "rx timeout" goes instead when no whole frame arrives.
 */
public final class SendCommandTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "SendCommandTask";
    private static final int RESPONSE_TIMEOUT = 2000;
    private final BluetoothSocket socket;
    private final String command;

    public SendCommandTask(BluetoothSocket socket, String command) {
        this.socket = socket;
        this.command = command;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String reply = "rx timeout";
        try {
            InputStream inStream = socket.getInputStream();
            socket.getOutputStream().write(command.getBytes());

            String received = "";
            byte[] buffer = new byte[1024];
            long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
            while (System.currentTimeMillis() < deadline) {
                if (inStream.available() > 0) {
                    received += new String(buffer, 0, inStream.read(buffer));
                    // The frame runs from the first "<<" through the first ">>" after it.
                    int start = received.indexOf("<<");
                    int end = received.indexOf(">>", start);
                    if (start >= 0 && end > start) {
                        reply = received.substring(start, end + 2);
                        break;
                    }
                } else {
                    Thread.sleep(RESPONSE_TIMEOUT / 200);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.e(LOG_TAG, "Could not send " + command, e);
        }
        UnityBluetoothBridge.RXCallback(reply);
        return null;
    }
}
