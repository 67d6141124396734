package se.brabevan.ex.plugin.bluetooth.bluetooth;

/**
 * A BLE peripheral seen by a scan.
 */
public interface BluetoothPeripheral {
    /**
     * The advertised name, or null when the peripheral has none.
     */
    String name();
}
