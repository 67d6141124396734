/*
 * Static A_ entry points called from Unity route to a classic and a BLE Bluetooth service, and
 * results go back to Unity as strings through RXCallback and the PluginCallback installed by
 * A_SetupRxCallback. GetInstance must be called first: it stores the Unity object name, clears the
 * device store, adds this fragment to the activity once without a view, and replaces both services
 * on every call. A_SetupRxCallback then installs the callback and initializes both services, after
 * which discovery, connection and command calls can run. The fragment's lifecycle registers and
 * unregisters the broadcast receivers with its activity.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.Adapter;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceBond;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceConnect;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceFound;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DevicePairing;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.log.DefaultLogger;
import se.brabevan.ex.plugin.bluetooth.log.ILogger;
import se.brabevan.ex.plugin.bluetooth.utils.PluginCallback;
import se.brabevan.ex.plugin.bluetooth.utils.UnityCallback;

public class UnityBluetoothBridge extends Fragment {

    public static IBluetoothService bluetoothService;

    public static IBluetoothService bluetoothServiceBLE;

    protected static final int REQUEST_CHECK_SETTINGS = 0x1;

    private static UnityBluetoothBridge instance;
    /**
     * Shared by every instance; onCreate registers and onDestroy unregisters these same objects,
     * so the two calls must stay paired.
     */
    private static FilteredBroadcastReceiver[] receivers = new FilteredBroadcastReceiver[]{
            new Adapter(),
            new DeviceBond(),
            new DeviceConnect(),
            new DeviceFound(),
            new DevicePairing()
    };

    public static PluginCallback callback;
    public static String TAG = "UnityBluetoothBridge";
    public static String unityObjectName;
    public static String unityMessageFunction;


    /**
     * Compiled device name patterns; when the list is empty, unitFilter accepts every name.
     */
    private static List<Pattern> unitFilters = new ArrayList<>();

    public static ILogger logger = new DefaultLogger();

    public static boolean debugOn = true;




    //Fragment lifecycle method, called to initially create the fragment. Registers the events the we listen for
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("jry","OnCreate BT enter ");

        // Uses the activity the fragment is attached to, which exists once the commit in
        // GetInstance has added it.
        for (FilteredBroadcastReceiver receiver : receivers) {
            this.getActivity().registerReceiver(receiver, receiver.getIntentFilter());
        }

        Log.d("jry","OnCreate BT exit");
    }

    //Fragment lifecycle method, called when activity is destroyed. Unregisters the receivers
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("jry","onDestroy BT");

        for (FilteredBroadcastReceiver receiver : receivers) {
            this.getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Replaces all patterns with those in a semicolon-separated list, so "AB;^XY" gives two
     * patterns. An invalid regex stops parsing at that point: earlier patterns stay, later ones
     * are dropped, and the exception message goes to warnLog. A null argument leaves the list
     * empty.
     */
    public static void A_SetUnitFilter(String unitNamePatterns) {

        Log.d("jry","A_SetUnitFilter BT "+ unitNamePatterns);

        unitFilters.clear();
        String[] parsed = null;

        try {
            parsed = unitNamePatterns.split(";");

            for (String pattern : parsed) {
                unitFilters.add(Pattern.compile(pattern));
                debugLog("Bluetooth Unit Filter " + pattern);
            }

        } catch (Exception e) {
            warnLog(e.getMessage());
        }
    }

    public static String[] A_GetUnitFilter() {
        Log.d("jry","A_GetUnitFilter BT");
        // Returns the source strings of the compiled patterns, in the order they were added.
        String[] filters = new String[unitFilters.size()];
        for (int i = 0; i < unitFilters.size(); ++i) {
            filters[i] = unitFilters.get(i).pattern();
            debugLog("Bluetooth Unit Filter " + filters[i]);
        }
        return filters;
    }

    /**
     * A name passes when any pattern matches anywhere in it, since find rather than matches is
     * used; pattern "XY" accepts "MyXY-12".
     */
    public static boolean unitFilter(String deviceName) {

        if (unitFilters == null) return true;
        if (unitFilters.size() == 0) return true;

        boolean matchFound = false;

        for (Pattern filter : unitFilters) {
            Matcher m = filter.matcher(deviceName);
            if (m.find()) {
                matchFound = true;
            }
        }

        return matchFound;
    }

    public static void debugLog(String message) {

        // debugOn controls only the logger call; the message is passed to RXCallback with a
        // "DEBUG:" prefix either way. warnLog and errorLog below follow the same rule with their
        // own prefixes.
        if (UnityBluetoothBridge.debugOn)
            UnityBluetoothBridge.logger.debug(TAG, unityObjectName + " " + message);

        UnityBluetoothBridge.RXCallback("DEBUG:" + message);

    }

    public static void warnLog(String message) {

        if (UnityBluetoothBridge.debugOn)
            UnityBluetoothBridge.logger.warn(TAG, unityObjectName + " " + message);

        UnityBluetoothBridge.RXCallback("WARN:" + message);

    }

    public static void errorLog(String message) {

        if (UnityBluetoothBridge.debugOn)
            UnityBluetoothBridge.logger.error(TAG, unityObjectName + " " + message);

        UnityBluetoothBridge.RXCallback("ERROR:" + message);

    }


    /**
     * Returns the bridge instance, creating it on first use, and creates new Bluetooth services.
     *
     * @param mode BT_LE=0, otherwise BT_CLASSIC; only used for logging
     */
    public static UnityBluetoothBridge GetInstance(String unityObjectName, int mode) {

        UnityBluetoothBridge.logger.debug(TAG, "GetInstance:" + unityObjectName + ", Mode: " + ((mode == 0) ? "BLE" : "Classic"));

        UnityBluetoothBridge.unityObjectName = unityObjectName;

        BluetoothDeviceStore.Clear();


        // The fragment is created and added to the activity only on the first call; later calls
        // reuse it.
        if (instance == null) {

            instance = new UnityBluetoothBridge();
            UnityBluetoothBridge.logger.debug(TAG, UnityPlayer.currentActivity.getLocalClassName());

            UnityPlayer.UnitySendMessage("MessageReceiver", "HandleMessage", "MADE FIXTURLASERUNITYBRIDGE");

            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, UnityBluetoothBridge.TAG).commit();
        }

        // Each call replaces both services, dropping their slots and scanner, so A_SetupRxCallback
        // has to run again before the new services are used.
        bluetoothService = new BluetoothService();

        bluetoothServiceBLE = new BluetoothServiceLE();

        return instance;
    }

    public static void RXCallback(String message) {

        // Until A_SetupRxCallback installs a callback, messages are only logged.
        Log.d("jry", "RXCallback BTcom "+message);
        if (UnityBluetoothBridge.callback != null)
            UnityBluetoothBridge.callback.call(message);
    }

    public static void A_ComDebugOn(boolean enabled) {

        Log.d("jry","A_ComDebugOn BT");
        debugOn = enabled;

        if (debugOn)
            logger.debug(TAG, "Debug output is enabled");
    }

    public static void A_SetupRxCallback(String callbackMethodName) {

        Log.d("jry","A_SetupRxCallback BT "+callbackMethodName);

        // Uses unityObjectName stored by GetInstance and calls into both services created there,
        // so GetInstance must come first.
        UnityBluetoothBridge.callback = new UnityCallback(unityObjectName, callbackMethodName);

        bluetoothService.initBluetooth();

        bluetoothServiceBLE.initBluetooth();
    }

    public static boolean A_startDiscovery() {
        Log.d("jry","A_startDiscovery BT");
        return bluetoothService.startDiscovery();
    }

    public static boolean A_startBleDiscovery() {
        Log.d("jry","A_startBleDiscovery BT");
        return bluetoothServiceBLE.startDiscovery();

    }
    public static boolean A_cancelDiscovery() {
        Log.d("jry","A_cancelDiscovery BT");
        // Both scans are stopped, but the return value reflects only the classic service.
        bluetoothServiceBLE.cancelDiscovery();

        return bluetoothService.cancelDiscovery();
    }

    public static String A_getBondedDevices() {
        Log.d("jry","A_getBondedDevices BT");
        return bluetoothService.returnBondedDevices();
    }

    public static String[] A_getFoundDevices() {
        Log.d("jry","A_getFoundDevices BT");
        List<String> devices = new LinkedList<String>();
        for (ListIterator<BluetoothDeviceRepresentation> iter = BluetoothDeviceStore.getAllDevices(); iter.hasNext(); ) {
            BluetoothDeviceRepresentation device = iter.next();
            // Each entry is "name;address" from the shared store, covering classic and BLE devices
            // alike.
            devices.add(device.getName() + ";" + device.getAddress());
            Log.d("jry","jry bt dual A_getFoundDevices. DeviceStore device "+ device.getName() + ";" + device.getAddress() + ";"+device.GetIsBleDevice());
        }
        return devices.toArray(new String[0]);
    }

    //Called by unity, request pairing with a given device
    public static boolean A_bondDevice(String address) {

        Log.d("jry","A_bondDevice BT "+address);
        return bluetoothService.createBond(address);
    }

    public static boolean A_unbondDevice(String address) {

        return false;
    }

    public static boolean A_connectDevice(String address, int socket) {
        // Unity sockets are 1-based and plugin slots 0-based, so Unity socket 1 becomes slot 0.
        // The device must already be in the store from discovery, and its BLE flag picks which
        // service handles the request.
        socket--;//match socket number used on plugin
        Log.d("jry","A_connectDevice BT " + address+", socket: "+socket);

        BluetoothDeviceRepresentation device = BluetoothDeviceStore.getDeviceByAddress(address);
        if (device == null) {
            Log.d("jry", "jry bt dual A_connectDevice. Could not find device with address " + address + " in device store");
            return false;
        }

        return (device.GetIsBleDevice() ? bluetoothServiceBLE : bluetoothService).connectDevice(address,socket);
    }

    public static boolean A_disconnectDevice(String address, int socket) {
        socket--;//match socket number used on plugin
        Log.d("jry","A_disconnectDevice BT " + address+", socket: "+socket);

        BluetoothDeviceRepresentation device = BluetoothDeviceStore.getDeviceByAddress(address);
        if ( device == null){
            Log.d("jry","jry bt dual A_connectDevice. Could not find device with address "+address+" in device store");
            return  false;
        }

        return (device.GetIsBleDevice() ? bluetoothServiceBLE : bluetoothService).disconnectDevice(address, socket);

    }

    public static boolean A_checkIfConnected(String address) {
        Log.d("jry","A_checkIfConnected BT " + address);
        boolean classicIsConnected = bluetoothService.checkIfConnected(address);
        boolean bleIsConnected = bluetoothServiceBLE.checkIfConnected(address);
        // The non-short-circuit | means both services are always queried.
        return classicIsConnected | bleIsConnected;
    }

    public static boolean displayLocationSettingsRequest(Context context) {

        return true;

    }

    public static String A_sendCommand(String command, int socket) {

        socket--;//match socket number used on plugin
        Log.d("jry", "A_sendCommand BTcom " + command +" to socket: "+ socket);
        // The command is offered to both services for the same slot, and each sends it only if its
        // own slot is connected. The answer is "Ack" if either accepted it and "Nack" if neither
        // did.
        boolean classicIsSent = bluetoothService.sendCommand(command, socket);
        boolean bleIsSent = bluetoothServiceBLE.sendCommand(command, socket);
        if (classicIsSent | bleIsSent){
            Log.d("jry","jry bt dual A_sendCommand. Sent command on Unitysocket "+(socket+1)+", pluginsocket "+socket);
            return "Ack";
        }
        Log.d("jry","jry bt dual A_sendCommand. Failed to send command on Unitysocket "+(socket+1)+", pluginsocket "+socket);
        return "Nack";
    }

    public static String A_getInternalAddress(){return "NA";}

    public static String A_getInternalName(){return "NA";}

    private PackageInfo getPackageInfo() {

        // Returns null when the package lookup fails, after logging the error.
        PackageInfo pi = null;

        try {
            pi = getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            UnityBluetoothBridge.logger.error(TAG, e.getMessage());
        }

        return pi;
    }


}
