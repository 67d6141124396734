/*
 * Drives the bridge's static entry points under Robolectric and checks what reaches Unity through
 * the Laser.OnRx receiver. It covers setup, logging, the unit name filter, classic discovery,
 * bonding, socket links, BLE scanning, GATT links and the toast helper. Before each test the
 * singleton is cleared and the bridge rebuilt for the game object Laser, with OnRx as its receive
 * method and no filter. The main looper is then drained. Adapter, device and broadcast state are
 * faked through Robolectric shadows and helpers inherited from UnityHost. Several tests read
 * private fields by reflection, so renaming those fields breaks them.
 */
package se.brabevan.ex.plugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import se.brabevan.UnityHost;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.utils.GattAttributes;
import se.brabevan.ex.plugin.bluetooth.utils.ToastMessage;

@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest extends UnityHost {
    /**
     * The game object passed to GetInstance joined to the method passed to A_SetupRxCallback; most
     * assertions read the text sent to this target.
     */
    private static final String RX = "Laser.OnRx";
    /**
     * The main test unit; other tests use addresses that differ only in the last bytes for devices
     * that should be rejected or are never found.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Before
    public void startBridge() {
        // Clearing the static field makes GetInstance build a new bridge, so each test starts from
        // fresh state rather than one left by an earlier test.
        ReflectionHelpers.setStaticField(UnityBluetoothBridge.class, "instance", null);
        UnityBluetoothBridge.GetInstance("Laser", 1);
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
        // Null resets any pattern list an earlier test set.
        UnityBluetoothBridge.A_SetUnitFilter(null);
        // Runs whatever setup posted to the main looper before the test body asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getInstanceRegistersTheReceiversAndSetupReportsTheAdapter() {
        // The bridge must attach a fragment under its TAG to the host activity, and every entry in
        // its static receivers array must be registered with the application.
        assertNotNull(activity.getFragmentManager().findFragmentByTag(UnityBluetoothBridge.TAG));
        FilteredBroadcastReceiver[] receivers = ReflectionHelpers.getStaticField(UnityBluetoothBridge.class, "receivers");
        for (FilteredBroadcastReceiver receiver : receivers) {
            assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver));
        }
        assertTrue(unity("MessageReceiver.HandleMessage").contains("MADE FIXTURLASERUNITYBRIDGE"));
        // The enabled line is expected twice after startBridge alone, before this test runs setup
        // again.
        assertTrue(unity(RX).contains("Bluetooth enabled\nBluetooth enabled\n"));

        // Each of the two setup calls below is expected to add a not-enabled line, and the
        // unsupported adapter must also produce the not-available line.
        shadowOf(adapter).setEnabled(false);
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
        assertTrue(unity(RX).contains("Error: Bluetooth not enabled\nError: Bluetooth not enabled\n"));
        assertTrue(unity(RX).contains("Error: Bluetooth adapter not available\n"));
    }

    @Test
    public void logsGoToTheLoggerWhileDebugIsOnAndAlwaysToUnity() {
        // Debug output is on only around the debug and warning calls. Unity must still get all
        // three lines with their level prefixes, while the Android log under TAG must hold the
        // warning, prefixed with the game object name, and not the error logged after debug was
        // switched off.
        UnityBluetoothBridge.A_ComDebugOn(true);
        UnityBluetoothBridge.debugLog("d");
        UnityBluetoothBridge.warnLog("w");
        UnityBluetoothBridge.A_ComDebugOn(false);
        UnityBluetoothBridge.errorLog("e");

        assertTrue(unity(RX).endsWith("DEBUG:d\nWARN:w\nERROR:e\n"));
        assertTrue(ShadowLog.getLogsForTag(UnityBluetoothBridge.TAG).stream().anyMatch(l -> l.msg.equals("Laser w")));
        assertFalse(ShadowLog.getLogsForTag(UnityBluetoothBridge.TAG).stream().anyMatch(l -> l.msg.equals("Laser e")));
    }

    @Test
    public void unitFilterKeepsThePatternsBeforeABadOne() {
        // Patterns are split on semicolons and matched anywhere in the name: XA-FL-BT-12 passes
        // through its FL-BT-1 substring, while FL-BT-x fails FL-BT-\d and does not contain MEAX.
        UnityBluetoothBridge.A_SetUnitFilter("FL-BT-\\d;MEAX");
        assertArrayEquals(new String[]{"FL-BT-\\d", "MEAX"}, UnityBluetoothBridge.A_GetUnitFilter());
        assertTrue(UnityBluetoothBridge.unitFilter("XA-FL-BT-12"));
        assertFalse(UnityBluetoothBridge.unitFilter("FL-BT-x"));

        // [x is not a valid regular expression, so parsing stops there: ab is kept and cd, which
        // follows it, is dropped.
        UnityBluetoothBridge.A_SetUnitFilter("ab;[x;cd");
        assertArrayEquals(new String[]{"ab"}, UnityBluetoothBridge.A_GetUnitFilter());
    }

    @Test
    public void classicDiscoveryStoresAndReportsFilteredUnits() {
        // With filter FL-, only FL-ExM-1 is expected in both the Unity output and the found list,
        // so FL-Other and Phone must both be left out.
        UnityBluetoothBridge.A_SetUnitFilter("FL-");
        assertTrue(UnityBluetoothBridge.A_startDiscovery());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(BluetoothDevice.ACTION_FOUND, device(ADDRESS, "FL-ExM-1"));
        broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:BB", "FL-Other"));
        broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:CC", "Phone"));
        // A turning-on state broadcast must be reported as BT state: turningon.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertTrue(unity(RX).endsWith("discovery started\nfound bt:FL-ExM-1;\nBT state: turningon\ndiscovery finished\n"));
        // Found entries take the form name;address.
        assertArrayEquals(new String[]{"FL-ExM-1;" + ADDRESS}, UnityBluetoothBridge.A_getFoundDevices());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bondedDevicesBondingAndPairing() {
        // With no bonded devices the bridge returns the fixed string BT NPR. With one bonded unit
        // it returns address;name; with a trailing semicolon.
        assertEquals("BT NPR", UnityBluetoothBridge.A_getBondedDevices());
        BluetoothDevice unit = device(ADDRESS, "FL-BT-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(unit));
        assertEquals(ADDRESS + ";FL-BT-1;", UnityBluetoothBridge.A_getBondedDevices());

        // The shadow is told bond creation succeeds, so A_bondDevice returns true. The pairing
        // request then comes out as a debug line, and the bonded broadcast as bonded bt in the
        // address;name; form.
        shadowOf(unit).setCreatedBond(true);
        assertTrue(UnityBluetoothBridge.A_bondDevice(ADDRESS));
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, unit);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(unity(RX).endsWith("DEBUG:pairing request: " + ADDRESS + ";FL-BT-1;\nbonded bt:" + ADDRESS + ";FL-BT-1;\n"));
        // Unbonding the same unit is expected to return false.
        assertFalse(UnityBluetoothBridge.A_unbondDevice(ADDRESS));
    }

    @Test
    public void classicConnectSendAndDisconnectOnSocket2() throws Exception {
        BluetoothDevice unit = device(ADDRESS, "FL-BT-1");
        // The unit is made known through a found broadcast before it is connected by address.
        broadcast(BluetoothDevice.ACTION_FOUND, unit);
        // Sending on connection 2 before anything is connected returns Nack.
        assertEquals("Nack", UnityBluetoothBridge.A_sendCommand("?V", 2));
        // Each connect returns at once, and success is awaited as a Unity message. Connection 1 is
        // opened and released before the unit is connected again as connection 2.
        assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
        awaitUnity(RX, "connected socket 1");
        assertTrue(UnityBluetoothBridge.A_disconnectDevice(ADDRESS, 1));
        assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 2));
        awaitUnity(RX, "connected socket 2");
        assertTrue(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));

        // The connection Unity numbers 2 is stored under key 1, which is why the socket for the
        // writes below is read from key 1.
        SparseArray<BluetoothSocket> sockets = ReflectionHelpers.getField(UnityBluetoothBridge.bluetoothService, "sockets");
        BluetoothSocket socket = sockets.get(1);
        assertEquals("Ack", UnityBluetoothBridge.A_sendCommand("?V", 2));
        // The command bytes reach the socket output unchanged, two bytes for ?V.
        assertEquals("?V", read(shadowOf(socket).getOutputStreamSink(), 2));
        // Input is framed by << and >>: x before the frame and y after it are dropped. The frame,
        // split across two writes, is joined and sent to Unity as <<0:1.2>> with a newline.
        shadowOf(socket).getInputStreamFeeder().write("x>><<0:1".getBytes());
        shadowOf(socket).getInputStreamFeeder().write(".2>>y".getBytes());
        awaitUnity(RX, "<<0:1.2>>\n");
        // Ack is returned before any reply. With nothing fed to the input, the bridge later
        // reports rx timeout.
        assertEquals("Ack", UnityBluetoothBridge.A_sendCommand("?V", 2));
        awaitUnity(RX, "rx timeout");

        // After disconnecting, the unit no longer counts as connected. The ACL broadcast is
        // reported as disconnected bt in the address;name; form.
        assertTrue(UnityBluetoothBridge.A_disconnectDevice(ADDRESS, 2));
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, unit);
        assertTrue(unity(RX).endsWith("disconnected bt:" + ADDRESS + ";FL-BT-1;\n"));
    }

    @Test
    public void classicConnectFailureReachesUnity() throws Exception {
        broadcast(BluetoothDevice.ACTION_FOUND, device(ADDRESS, "FL-BT-1"));
        // Disabling the adapter after the unit is found makes the socket connect fail.
        // A_connectDevice still returns true, and the failure arrives later as connect socket
        // failed 1.
        shadowOf(adapter).setEnabled(false);

        assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
        awaitUnity(RX, "connect socket failed 1");
        // An address never found is refused at once with false.
        assertFalse(UnityBluetoothBridge.A_connectDevice("66:77:88:99:AA:BB", 1));
    }

    @Test
    public void bleDiscoveryReportsEachNamedFilteredPeripheralOncePerScan() {
        UnityBluetoothBridge.A_SetUnitFilter("FL-");
        assertTrue(UnityBluetoothBridge.A_startBleDiscovery());
        // Starting a second BLE scan while one runs returns false.
        assertFalse(UnityBluetoothBridge.A_startBleDiscovery());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice unit = device(ADDRESS, "FL-ExS-2");
        // The same unit is reported twice with different signal strengths but must be announced
        // once. Phone fails the filter, and the device from getRemoteDevice has no name and is
        // skipped.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unit, null, -50, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unit, null, -40, 1));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("66:77:88:99:AA:BB", "Phone"), null, -50, 2));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:CC"), null, -50, 3));

        assertTrue(unity(RX).endsWith("discovery started\nfound bt:FL-ExS-2;\n"));
        assertArrayEquals(new String[]{"FL-ExS-2;" + ADDRESS}, UnityBluetoothBridge.A_getFoundDevices());
        // Cancelling reports discovery finished and removes the scan callback, after which a new
        // scan can start.
        UnityBluetoothBridge.A_cancelDiscovery();
        assertTrue(unity(RX).endsWith("discovery finished\n"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(UnityBluetoothBridge.A_startBleDiscovery());
        // The restarted scan has not reported the unit, and connecting to it is expected to fail.
        assertFalse(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
    }

    @Test
    public void bleConnectSendReceiveAndDisconnect() throws Exception {
        BluetoothDevice unit = device(ADDRESS, "FL-ExS-2");
        UnityBluetoothBridge.A_startBleDiscovery();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unit, null, -50, 0));
        // Connection number 3 is expected to be refused for this unit.
        assertFalse(UnityBluetoothBridge.A_connectDevice(ADDRESS, 3));

        // Connecting twice on the same number closes the first GATT client and opens a second, so
        // the test works with the second.
        assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
        assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
        assertTrue(shadowOf(shadowOf(unit).getBluetoothGatts().get(0)).isClosed());
        BluetoothGatt gatt = shadowOf(unit).getBluetoothGatts().get(1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic fifo = serialPortService(shadowGatt);
        // Until the shadow reports the link, the unit counts as not connected. Afterwards the
        // bridge reports connected socket 1 gatt.
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));
        shadowGatt.notifyConnection(ADDRESS);
        assertTrue(unity(RX).endsWith("connected socket 1 gatt\n"));
        assertTrue(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));

        // Every packet of a command longer than 20 bytes goes out, in order, each after the last is written.
        BluetoothGattCallback plugin = shadowGatt.getGattCallback();
        // A wrapper records each written value, then passes the event to the bridge's own callback
        // so its send can go on.
        List<String> packets = new ArrayList<>();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(new String(c.getValue()));
                plugin.onCharacteristicWrite(g, c, status);
            }
        });
        String command = "<<0:SET;ANGLE=12.5;DIST=1500;MODE=3;UNIT=mm>>";
        assertEquals("Ack", UnityBluetoothBridge.A_sendCommand(command, 1));
        // The 45-character command splits into packets of 20, 20 and 5 bytes.
        assertEquals(List.of(command.substring(0, 20), command.substring(20, 40), command.substring(40)), packets);
        // Restoring the bridge's callback lets the notifications below reach it directly.
        shadowGatt.setGattCallback(plugin);

        // Notifications are assembled like socket input, but a new << discards the unfinished
        // frame. So <<0:old is dropped, and <<0:A=12.5;B=3>> is built from the last three pieces.
        for (String chunk : new String[]{"<<0:old", "<<0:A=1", "2.5;", "B=3>>"}) {
            fifo.setValue(chunk.getBytes());
            plugin.onCharacteristicChanged(gatt, fifo);
        }
        assertTrue(unity(RX).endsWith("<<0:A=12.5;B=3>>\n"));

        // For GATT the disconnect is reported at once. A later send on the same number returns
        // Nack.
        assertTrue(UnityBluetoothBridge.A_disconnectDevice(ADDRESS, 1));
        assertTrue(unity(RX).endsWith("disconnected bt:" + ADDRESS + ";FL-ExS-2;\n"));
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));
        assertEquals("Nack", UnityBluetoothBridge.A_sendCommand(command, 1));
    }

    @Test
    public void internalAddressAndNameAreNotProvided() {
        // Both queries return the fixed string NA.
        assertEquals("NA", UnityBluetoothBridge.A_getInternalAddress());
        assertEquals("NA", UnityBluetoothBridge.A_getInternalName());
    }

    @Test
    public void toastMessageShowsSharesAndRequestsBluetoothAndLocation() {
        ToastMessage toast = ToastMessage.instance();
        toast.setContext(activity);

        toast.showMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        toast.share("/sdcard/m.txt");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("MEAX measurement attached.", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", text.getType());
        assertEquals(Uri.parse("file:///sdcard/m.txt"), text.getParcelableExtra(Intent.EXTRA_STREAM));
        toast.sharepic("/sdcard/m.png");
        Intent picture = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picture.getType());
        assertEquals(Uri.parse("file:///sdcard/m.png"), picture.getParcelableExtra(Intent.EXTRA_STREAM));
        // requestBT must start an activity for result with request code 1, and requestLocation
        // opens the location settings screen.
        toast.requestBT();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        toast.requestLocation();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(toast.getStatusBarHeight() > 0);
    }

    /** A u-blox serial port service whose FIFO notifies and takes writes. */
    private static BluetoothGattCharacteristic serialPortService(ShadowBluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The FIFO takes writes and notifies, and gets a client configuration descriptor so
        // notification can be switched on.
        BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.UUID_CHARACTERISTIC_FIFO),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        fifo.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), 0));
        service.addCharacteristic(fifo);
        // The credits characteristic only notifies.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.UUID_CHARACTERISTIC_CREDITS),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // The service is exposed to discovery, and the FIFO is allowed to notify, so the bridge
        // can find it and enable notifications after the link is reported.
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(fifo);
        return fifo;
    }
}
