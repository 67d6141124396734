/*
 * Implements the BLE side of the Unity Bluetooth service. It scans for peripherals, filters them
 * by name into the shared device store, and keeps two connection slots, each pairing a
 * BluetoothLeService with a GattUpdateReceiver bound to that slot's index. initBluetooth must run
 * first, because it gets the adapter and creates the slots and the scanner that the discovery and
 * connect methods use. connectDevice puts a scanned device into a slot, GATT callbacks mark the
 * slot CONNECTED and enable notifications on its FIFO characteristic, and sendCommand then writes
 * chunked bytes to that characteristic while incoming packets are reassembled and passed to Unity
 * through UnityBluetoothBridge.RXCallback.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothCentral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothDevice;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothPeripheral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothScanner;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.utils.ConnectionState;
import se.brabevan.ex.plugin.bluetooth.utils.GattAttributes;
import se.brabevan.ex.plugin.bluetooth.utils.PacketChunker;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

final class BluetoothServiceLE implements
        BluetoothCentral.Delegate, IBluetoothService{


    /**
     * Slot count. Socket arguments are 0-based indices below this, so Unity sockets 1 and 2 become
     * slots 0 and 1 after the bridge decrements them.
     */
    private static final int maxConnections = 2;


    /**
     * Per-slot state: the device assigned to the slot, its GATT service wrapper, its connection
     * state and the characteristic that commands are written to and notifications come from.
     */
    private class SensorConnection{
        private BluetoothDeviceRepresentation mDevice;
        private BluetoothLeService mBluetoothLeService;
        private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
        private GattUpdateReceiver mGattUpdateReceiver;
        public BluetoothGattCharacteristic characteristic;

        /**
         * The receiver is registered only if the service initializes with the shared adapter. On
         * failure Unity gets an error string and the slot keeps an unregistered receiver.
         */
        private SensorConnection(Context context, int socket){
            mBluetoothLeService = new BluetoothLeService();
            mGattUpdateReceiver = new GattUpdateReceiver(socket);
            if(!mBluetoothLeService.initialize(context, mBluetoothAdapter)){
                UnityBluetoothBridge.RXCallback("Error: Could not initialize bluetooth service.");
                return;
            }
            mBluetoothLeService.register(mGattUpdateReceiver);
        }
    }

    /**
     * Handles GATT events for one slot; socket is used to index back into SensorConnections, so
     * that entry must exist whenever a callback arrives.
     */
    private class GattUpdateReceiver implements BluetoothLeService.Receiver{

        private int socket;
        public GattUpdateReceiver(int socket){
            this.socket = socket;
        }
        @Override
        public void onPhyAvailable(boolean isComplete) {

        }

        /**
         * Unity is told the link is up here, when a descriptor write completes, rather than in
         * onGattConnected. The socket is reported 1-based, so slot 0 sends "connected socket 1
         * gatt".
         */
        @Override
        public void onDescriptorWrite() {

            Log.d("jry","btconn ble device connected");
            UnityBluetoothBridge.RXCallback("connected socket "+(socket+1)+" gatt");
        }

        @Override
        public void onMtuUpdate(int mtu, int status) {
        }

        @Override
        public void onRssiUpdate(int rssi) {

        }

        /**
         * Buffer kept across calls because one message can arrive split over several notification
         * packets.
         */
        private String incomingMessage = "";
        /**
         * Any packet containing "<<" restarts the buffer, and the buffer is forwarded once it
         * contains ">>" and starts with "<<0:". Example: packets "<<0:AB" then "C>>" send
         * "<<0:ABC>>" in one callback. A complete message not starting with "<<0:" stays buffered
         * until a later packet containing "<<" clears it. Bytes are decoded with the platform
         * default charset.
         */
        @Override
        public void onDataAvailable(UUID uuid, int status, byte[] value) {
            String incomingBytes = new String(value);
            if (incomingBytes.contains("<<")) {
                incomingMessage = "";
            }
            incomingMessage += incomingBytes;
            if (incomingMessage.contains(">>") && incomingMessage.startsWith("<<0:")) {
                Log.d("JRY", "Sending message to Unity: " + socket + " " + incomingMessage);
                UnityBluetoothBridge.RXCallback(incomingMessage);
                incomingMessage = "";
            }
        }

        @Override
        public void onServicesDiscovered() {

            // Walks every characteristic of every discovered service and passes the FIFO one to
            // setCharacteristicFifo, which enables notifications on it.
            for (BluetoothGattService gattService : SensorConnections[socket].mBluetoothLeService.getSupportedGattServices()) {

                List<BluetoothGattCharacteristic> availableServiceCharacteristics = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic gattCharacteristic : availableServiceCharacteristics) {

                    String uuid = gattCharacteristic.getUuid().toString();
                    if (uuid.equals(GattAttributes.UUID_CHARACTERISTIC_FIFO)) {
                        setCharacteristicFifo(gattCharacteristic,socket);
                    } else if (uuid.equals(GattAttributes.UUID_CHARACTERISTIC_CREDITS)) {
                    }
                }
            }
        }

        /**
         * Closes the slot's service, marks it disconnected and reports "disconnected
         * bt:address;name;" to Unity. The report reads mDevice, so clearing the device has to come
         * last.
         */
        @Override
        public void onGattDisconnected() {

            Log.d("jry","btconn ble onGattDisconnected device disconnected from socket " +socket);
            SensorConnections[socket].mBluetoothLeService.close();
            SensorConnections[socket].mConnectionState = ConnectionState.DISCONNECTED;

            UnityBluetoothBridge.RXCallback(
                    "disconnected bt:"
                            + SensorConnections[socket].mDevice.getAddress() + ";"
                            + SensorConnections[socket].mDevice.getName() + ";");

            SensorConnections[socket].mDevice = null;
        }

        /**
         * Only the state changes here; the connected message to Unity waits for onDescriptorWrite.
         */
        @Override
        public void onGattConnected() {
            Log.d("JRY","onGattConnected BluetoothServiceLE socket "+socket);
            SensorConnections[socket].mConnectionState = ConnectionState.CONNECTED;
        }
    }




    private static final String LOG_TAG = "BluetoothService";


    /**
     * Indexed by slot number; initBluetooth fills every entry and connectDevice replaces single
     * entries.
     */
    private SensorConnection[] SensorConnections = new SensorConnection[maxConnections];
    private BluetoothAdapter mBluetoothAdapter;
    private Context context;
    private BluetoothScanner scanner;






    /**
     * Scanner callback. Devices without a name are dropped, as are names rejected by the bridge's
     * unit filter patterns. A match is converted, flagged as BLE so the bridge routes its connect
     * and disconnect calls to this class, stored, and announced to Unity as "found bt:name;".
     */
    public void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral) {
        Log.d("jry DeviceFound","LE Found a ble device: "+peripheral.name());
        if (peripheral.name()!=null){
            if (UnityBluetoothBridge.unitFilter(peripheral.name())) {

                BluetoothDevice bluetoothDevice = (BluetoothDevice)peripheral;
                UBloxDevice uBloxDevice = bluetoothDevice.toUbloxDevice();
                uBloxDevice.SetIsBleDevice(true);


                BluetoothDeviceStore.addDevice(uBloxDevice);
                UnityBluetoothBridge.RXCallback("found bt:" + peripheral.name() + ";");

                Log.d("jry DeviceFound","LE Found filtered bluetooth device:" + peripheral.name());
            }
        }
    }

    public void centralChangedState(BluetoothCentral central) {

    }


    /**
     * Whichever branch runs, the slot ends up holding the given characteristic before
     * notifications are enabled on it. An exception is logged and not rethrown, so
     * onServicesDiscovered goes on with the remaining characteristics.
     */
    private void setCharacteristicFifo(BluetoothGattCharacteristic gattCharacteristic, int socket) {

        try
        {

            if (SensorConnections[socket].characteristic == null) {
                SensorConnections[socket].characteristic = gattCharacteristic;
            }
            else if (!SensorConnections[socket].characteristic.equals(gattCharacteristic)) {
                SensorConnections[socket].characteristic = gattCharacteristic;
            }
            SensorConnections[socket].mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,true);

        }catch (Exception e){
            Log.e("JRY","failed setCharacteristicFifo socket "+socket);
            e.printStackTrace();
        }
    }

    @Override
    public void initBluetooth() {
        Log.d("jry","initBluetooth BLE ");
        // Must run before the other methods. If there is no adapter or it is disabled, it reports
        // an error and returns before the slots and the scanner are created.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
        }


        if (mBluetoothAdapter == null) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }

        if (SensorConnections == null){
            SensorConnections = new SensorConnection[maxConnections];
        }

        // The current Unity activity is the context for every slot, and each call replaces all
        // slot objects.
        context = UnityPlayer.currentActivity;
        for (int i =0;i<SensorConnections.length;++i){
            SensorConnections[i] = new SensorConnection(context, i);
        }
        scanner = new BluetoothScanner(mBluetoothAdapter);
        scanner.setDelegate(this);
        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    @Override
    public boolean startDiscovery() {
        Log.d("jry","startDiscovery BLE");
        // Returns false without restarting when a scan is already running. Name filtering happens
        // later in centralFoundPeripheral.
        if (scanner.getState()==BluetoothCentral.State.SCANNING)return false;

        scanner.scan(new ArrayList<String>());
        UnityBluetoothBridge.RXCallback("discovery started");
        return true;
    }

    @Override
    public boolean cancelDiscovery() {
        Log.d("jry","cancelDiscovery BLE");

        // Unity hears "discovery finished" only when a running scan was actually stopped.
        if (scanner.getState()==BluetoothCentral.State.SCANNING){
            scanner.stop();
            UnityBluetoothBridge.RXCallback("discovery finished");
            return true;
        }else{
            return false;
        }

    }

    @Override
    public boolean isDiscovering() {
        Log.d("jry","isDiscovering BLE");
        return scanner.getState() == BluetoothCentral.State.SCANNING;
    }
    @Override
    public boolean createBond(String address) {
        return true;
    }

    @Override
    public String returnBondedDevices() {
        return "";
    }
    @Override
    public boolean checkIfConnected(String address) {

        Log.d("JRY","btconn try checkIfConnected BLE"+address);
        // Only the first slot holding the address is checked. Result is false when no slot holds
        // it or when that slot is not yet CONNECTED, for example still CONNECTING.
        for (SensorConnection connection : SensorConnections) {
            if (connection != null && connection.mDevice != null && connection.mDevice.getAddress().equals(address)) {
                return connection.mConnectionState == ConnectionState.CONNECTED;
            }
        }
        return false;
    }

    @Override
    public boolean connectDevice(String deviceAddress, int socket) {
        // Only devices in the scanner's current found list can be connected. Scanning stops even
        // when the request then fails. True means a connect attempt has started, not that the link
        // is up.
        Log.d("JRY","btconn try connectDevice BLE"+" " +deviceAddress + ", " +socket);

        //Stop scanning
        scanner.stop();

        //Check that the requested socket is within range
        if (socket < 0 || socket >= SensorConnections.length){
            return false;
        }

        //Check if the requested device is among the devices found in the previous scan
        Log.d("JRY","btconn try connectDevice BLE scanner.getFoundPeripherals().size(): " + scanner.getFoundPeripherals().size());
        for (int i = 0; i<scanner.getFoundPeripherals().size(); i++){
            String foundAddress=((BluetoothDevice)scanner.getFoundPeripherals().get(i)).toUbloxDevice().getAddress();

            // Matching uses contains, so a found address that includes the requested string counts
            // as a hit.
            if (foundAddress.contains(deviceAddress)){
                Log.d("JRY","btconn Found requested device to connect in scan results");
                // The slot's old GATT link is closed and the slot gets a new connection object
                // before connecting. It stays CONNECTING until onGattConnected marks it CONNECTED.
                SensorConnections[socket].mBluetoothLeService.close();
                SensorConnections[socket] = new SensorConnection(context,socket);
                SensorConnections[socket].mBluetoothLeService.socket = socket;
                SensorConnections[socket].mDevice = ((BluetoothDevice)scanner.getFoundPeripherals().get(i)).toUbloxDevice();

                SensorConnections[socket].mBluetoothLeService.connect(SensorConnections[socket].mDevice);
                SensorConnections[socket].mConnectionState = ConnectionState.CONNECTING;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean disconnectDevice(String deviceAddress, int socket) {

        Log.d("JRY","btconn try disconnectDevice");
        // The address is not used; the slot alone selects the link. Cleanup and the "disconnected"
        // message follow in onGattDisconnected.
        scanner.stop();

        SensorConnections[socket].mBluetoothLeService.disconnect();

        return true;
    }

    @Override
    public boolean sendCommand(String command, int socket) {


        // Returns false without sending when the slot is empty or not CONNECTED.
        if (SensorConnections[socket] == null) {
            Log.d("jry", "jry bt dual sendCommand BLE. Socket " + socket + " is null");
            return false;
        }

        if (SensorConnections[socket].mConnectionState != ConnectionState.CONNECTED) {
            Log.d("jry", "jry bt dual sendCommand BLE. Socket " + socket + " is not connected");
            return false;
        }

        // The command bytes are split by PacketChunker with a size of 20, the payload that fits
        // the default BLE ATT MTU of 23 bytes.
        List<byte[]> packets = PacketChunker.chunkify(command.getBytes(), 20);

        //send it

        for (byte[] packet : packets) {
            SensorConnections[socket].mBluetoothLeService.writeCharacteristic(SensorConnections[socket].characteristic, packet);
        }

        // True means every packet was passed to writeCharacteristic; it does not report the
        // outcome of individual writes.
        return true;
    }


}
