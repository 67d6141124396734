package se.brabevan.ex.plugin.bluetooth;

/**
 * One Bluetooth transport (classic or BLE) as UnityBluetoothBridge drives it. Socket ids are the
 * plugin's zero-based ones.
 */
public interface IBluetoothService {
    void initBluetooth();

    boolean startDiscovery();

    boolean cancelDiscovery();

    boolean isDiscovering();

    boolean createBond(String address);

    String returnBondedDevices();

    boolean checkIfConnected(String address);

    boolean connectDevice(String address, int socketId);

    boolean disconnectDevice(String address, int socketId);

    boolean sendCommand(String command, int socketId);
}
