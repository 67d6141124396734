package se.brabevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import se.brabevan.btpluginjry.MainActivity;

/**
 * Plays Unity's part for the tests: runs the activity, reads what the Unity stand-in prints, and
 * sends broadcasts as Android would.
 */
public abstract class UnityHost {
    /**
     * Collects everything printed during one test, Unity messages and other output alike.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private PrintStream console;
    protected MainActivity activity;
    protected BluetoothAdapter adapter;

    @Before
    public void startUnity() {
        console = System.out;
        // Autoflush is on, so lines printed from other threads reach the buffer as they are
        // written.
        System.setOut(new PrintStream(received, true));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopUnity() {
        System.setOut(console);
    }

    /** The messages that one object's method has received, a line each, after the main looper has run. */
    protected String unity(String receiver) {
        // Running the looper first lets posted work and broadcasts print before the buffer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // E.g. "Garmetro.OnRx" gives the prefix "UnitySendMessage Garmetro.OnRx: ".
        String prefix = "UnitySendMessage " + receiver + ": ";
        StringBuilder messages = new StringBuilder();
        for (String line : received.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                messages.append(line.substring(prefix.length())).append('\n');
            }
        }
        return messages.toString();
    }

    /** Waits up to 5 s for a message to reach the receiver. */
    protected void awaitUnity(String receiver, String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Checks every 10 ms; the final assert re-reads, so the failure shows all received text.
        while (!unity(receiver).contains(message) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(message + " not in:\n" + unity(receiver), unity(receiver).contains(message));
    }

    /** Reads what the plug-in wrote to a socket. */
    protected static String read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length) {
            // A read may return fewer bytes than asked, so it loops until length bytes are in.
            n += in.read(bytes, n, length - n);
        }
        return new String(bytes);
    }

    protected BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected void broadcast(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    protected void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
