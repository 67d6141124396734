// Plays Unity's part, under Robolectric (Android's host here): starts the plug-in's activity with
// Bluetooth on and calls both bridges as a Unity script does. The Unity stand-in prints what Unity
// receives; this prints what each call returns. Run: mvn -q test-compile exec:java@example
package se.brabevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import se.brabevan.btpluginjry.GarmetroUnityBridge;
import se.brabevan.btpluginjry.MainActivity;
import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Exits at once: Robolectric's main thread would keep the JVM alive. */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityHostExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playUnity() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GarmetroUnityBridge garmetro = new GarmetroUnityBridge();
        garmetro.A_CreateInstance();
        garmetro.A_SetupRxCallback("BluetoothManager", "OnBluetoothMessage");
        returned("A_startDiscovery", garmetro.A_startDiscovery());
        returned("A_getBondedDevices", garmetro.A_getBondedDevices());
        returned("A_cancelDiscovery", garmetro.A_cancelDiscovery());

        UnityBluetoothBridge.GetInstance("BluetoothManager", 1);
        shadowOf(Looper.getMainLooper()).idle();
        UnityBluetoothBridge.A_SetupRxCallback("OnBluetoothMessage");
        returned("A_startDiscovery", UnityBluetoothBridge.A_startDiscovery());
        returned("A_startBleDiscovery", UnityBluetoothBridge.A_startBleDiscovery());
        returned("A_getFoundDevices", Arrays.toString(UnityBluetoothBridge.A_getFoundDevices()));
        returned("A_cancelDiscovery", UnityBluetoothBridge.A_cancelDiscovery());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void returned(String call, Object value) {
        System.out.println(call + " returned " + value);
    }
}
