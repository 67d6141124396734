/*
 * Drives GarmetroUnityBridge as a Unity script would. Each test starts from a fresh bridge with
 * its callback set to Garmetro.OnRx and a three-fragment unit filter. The tests check the messages
 * Unity receives, the values the bridge returns, and the state of Robolectric's shadow adapter,
 * sockets and activity. They cover discovery, bonding, socket connections, adapter events and the
 * share and toast helpers.
 */
package se.brabevan.btpluginjry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import se.brabevan.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class GarmetroUnityBridgeTest extends UnityHost {
    private static final String RX = "Garmetro.OnRx";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    private GarmetroUnityBridge bridge;

    @Before
    public void startBridge() {
        bridge = new GarmetroUnityBridge();
        bridge.A_CreateInstance();
        bridge.A_SetupRxCallback("Garmetro", "OnRx");
        // Names containing FL-BT-, MEAX- or LASERDIAL pass; the tests below rely on this filter.
        bridge.A_SetUnitFilter("FL-BT-;MEAX-;LASERDIAL");
    }

    @Test
    public void startReportsTheAdapterState() {
        // The start message comes from creating the bridge while the adapter is on.
        assertTrue(unity(RX).contains("Bluetooth enabled"));

        shadowOf(adapter).setEnabled(false);
        assertFalse(bridge.jBT.initBluetooth());
        // With support also turned off, initBluetooth reports the missing adapter rather than the
        // disabled one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(bridge.jBT.initBluetooth());
        assertTrue(unity(RX).contains("Error: Bluetooth not enabled"));
        assertTrue(unity(RX).contains("Error: Bluetooth adapter not available"));
    }

    @Test
    public void debugOutputAndBuildTime() {
        bridge.A_ComDebugOn(true);
        GarmetroUnityBridge.debugLog("hello");
        bridge.A_ComDebugOn(false);
        GarmetroUnityBridge.debugLog("silent");

        // A fixed string, so this fails whenever the bridge's build time changes.
        assertEquals("2016-02-05 09:21", bridge.A_GetBuildTime());
        // With debug on, the message goes to the log prefixed with Garmetro; with it off, nothing
        // is logged.
        assertTrue(ShadowLog.getLogsForTag("FIXTURLASERJRYBT").stream().anyMatch(l -> l.msg.equals("Garmetro hello")));
        assertFalse(ShadowLog.getLogsForTag("FIXTURLASERJRYBT").stream().anyMatch(l -> l.msg.contains("silent")));
    }

    @Test
    public void unitFilterMatchesAnyFragment() {
        bridge.A_SetUnitFilter("A1;B2");

        // The filter splits on semicolons into fragments.
        assertArrayEquals(new String[]{"A1", "B2"}, bridge.A_GetUnitFilter());
        // xB2x contains the fragment B2, while A2 contains neither A1 nor B2.
        assertTrue(GarmetroUnityBridge.unitFilter("xB2x"));
        assertFalse(GarmetroUnityBridge.unitFilter("A2"));
        bridge.A_SetUnitFilter("");
        // An empty filter lets every name through.
        assertTrue(GarmetroUnityBridge.unitFilter("anything"));
    }

    @Test
    public void discoveryReportsEachFilteredDeviceOnce() {
        assertTrue(bridge.A_startDiscovery());
        BluetoothDevice unit = device(ADDRESS, "FL-BT-12");
        // The same device twice, an unmatched Phone and a second unit: only two found messages are
        // expected.
        broadcast(BluetoothDevice.ACTION_FOUND, unit);
        broadcast(BluetoothDevice.ACTION_FOUND, unit);
        broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:CC", "Phone"));
        broadcast(BluetoothDevice.ACTION_FOUND, device(OTHER, "FL-BT-1"));

        // Counts occurrences: split with limit -1 keeps trailing empties, so n occurrences give n
        // + 1 pieces.
        assertEquals(2, unity(RX).split("found bt:", -1).length - 1);
        assertTrue(unity(RX).contains("found bt:FL-BT-12;\nfound bt:FL-BT-1;\n"));
        // Found devices are listed in discovery order as address;name; pairs, while the found
        // message carries only the name.
        assertEquals(ADDRESS + ";FL-BT-12;" + OTHER + ";FL-BT-1;", bridge.A_getFoundDevices());
        assertTrue(bridge.A_cancelDiscovery());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void adapterEventsReachUnity() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Connection state 1 is BluetoothAdapter.STATE_CONNECTING, reported as connecting.
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 1));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Without the state extra, the bridge reports an unknown state.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Each broadcast idles the looper, so the messages appear in the order sent.
        assertTrue(unity(RX).contains("discovery started\ndiscovery finished\nconnection state: connecting\nBT state: off\nBT state: turningoff\nBT state: unknown state"));
    }

    @Test
    public void bondedDevicesAsAddressAndName() {
        // With nothing bonded, the bridge returns BT NPR instead of an empty string.
        assertEquals("BT NPR", bridge.A_getBondedDevices());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(ADDRESS, "MEAX-1")));
        assertEquals(ADDRESS + ";MEAX-1;", bridge.A_getBondedDevices());
    }

    @Test
    public void bondingReportsTheBondedUnit() {
        BluetoothDevice unit = device(ADDRESS, "LASERDIAL 2");
        // Makes the shadow's createBond succeed, so A_bondDevice returns true.
        shadowOf(unit).setCreatedBond(true);

        assertTrue(bridge.A_bondDevice(ADDRESS));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The BONDING broadcast adds nothing, so the BONDED report is the last line.
        assertTrue(unity(RX).endsWith("bonded bt:" + ADDRESS + ";LASERDIAL 2;\n"));
        // A_unbondDevice returns false even for this bonded unit.
        assertFalse(bridge.A_unbondDevice(ADDRESS));
    }

    @Test
    public void connectSendAndDisconnectOnSocket1() throws Exception {
        BluetoothDevice unit = device(ADDRESS, "FL-BT-1");
        // The connected message is awaited by polling before the link is checked.
        assertTrue(bridge.A_connectDevice(ADDRESS, 1));
        awaitUnity(RX, "connected socket 1");
        assertTrue(bridge.A_checkIfConnected(ADDRESS));

        // Reads the bridge's private socket to reach its shadow streams.
        BluetoothSocket socket = ReflectionHelpers.getField(bridge.jBT, "btSocket");
        assertEquals("Ack", bridge.A_sendCommand("?V", 1));
        assertEquals("?V", read(shadowOf(socket).getOutputStreamSink(), 2));
        // The reply arrives in two chunks with stray bytes around it, so the bridge must join the
        // reads and cut out the <<...>> frame.
        shadowOf(socket).getInputStreamFeeder().write("x<<V:1".getBytes());
        shadowOf(socket).getInputStreamFeeder().write(".2>>y".getBytes());
        awaitUnity(RX, "<<V:1.2>>\n");

        // With no reply fed, the same command should time out within awaitUnity's 5 s.
        assertEquals("Ack", bridge.A_sendCommand("?V", 1));
        awaitUnity(RX, "rx timeout");

        assertTrue(bridge.A_disconnectDevice(ADDRESS, 1));
        assertFalse(socket.isConnected());
        // The disconnect report comes from the ACL broadcast, not from A_disconnectDevice.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, unit);
        assertTrue(unity(RX).contains("disconnected bt:" + ADDRESS + ";FL-BT-1;"));
    }

    @Test
    public void emptyFailedAndReplacedSlots() throws Exception {
        assertFalse(bridge.A_checkIfConnected(ADDRESS));
        // Empty slots refuse sends with Nack.
        assertEquals("Nack", bridge.A_sendCommand("?V", 1));
        assertEquals("Nack", bridge.A_sendCommand("?V", 2));
        shadowOf(adapter).setEnabled(false);
        // A disabled adapter refuses the connection at once.
        assertFalse(bridge.A_connectDevice(ADDRESS, 1));

        shadowOf(adapter).setEnabled(true);
        assertTrue(bridge.A_connectDevice(ADDRESS, 1));
        awaitUnity(RX, "connected socket 1");
        BluetoothSocket first = ReflectionHelpers.getField(bridge.jBT, "btSocket");
        // Connecting another device on the same slot closes the first socket and reports connected
        // again, so slot 1 then belongs to OTHER only.
        assertTrue(bridge.A_connectDevice(OTHER, 1));
        awaitUnity(RX, "connected socket 1\nconnected socket 1");
        assertFalse(first.isConnected());
        assertFalse(bridge.A_checkIfConnected(ADDRESS));
        assertTrue(bridge.A_checkIfConnected(OTHER));
    }

    @Test
    public void socketNumbersOtherThan1And2AreRefused() {
        // Slots are numbered 1 and 2 here, so 0 and 3 are refused in each call.
        assertFalse(bridge.A_connectDevice(ADDRESS, 3));
        assertEquals("Nack", bridge.A_sendCommand("?V", 0));
        assertFalse(bridge.A_disconnectDevice(ADDRESS, 3));
    }

    @Test
    public void internalAddressAndNameAreNotProvided() {
        // Both queries return the placeholder NA.
        assertEquals("NA", bridge.A_getInternalAddress());
        assertEquals("NA", bridge.A_getInternalName());
    }

    @Test
    public void toastMessageShowsSharesAndRequestsBluetooth() {
        ToastMessage toast = ToastMessage.instance();
        toast.setContext(activity);

        toast.showMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A file path becomes a file URI inside a chooser intent with a fixed subject and the
        // text/plain type.
        toast.share("/sdcard/m.txt");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("MEAX measurement", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", text.getType());
        assertEquals(Uri.parse("file:///sdcard/m.txt"), text.getParcelableExtra(Intent.EXTRA_STREAM));
        // sharepic takes a URI string as it is and shares it as an image.
        toast.sharepic("file:///sdcard/m.png");
        Intent picture = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picture.getType());
        assertEquals(Uri.parse("file:///sdcard/m.png"), picture.getParcelableExtra(Intent.EXTRA_STREAM));
        toast.requestBT();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Only a positive height is checked.
        assertTrue(toast.getStatusBarHeight() > 0);
    }

    @Test
    public void mainActivityShowsItsLayoutAndMenu() {
        // The content frame must hold a layout view.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(content);
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
