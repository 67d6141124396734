/*
 * Wraps one Android BluetoothDevice found by a scan, giving its name to the scan code and turning
 * it into a UBloxDevice for the connection code.
 */
package se.brabevan.ex.plugin.bluetooth.bluetooth;

import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/**
 * A scanned peripheral backed by Android's BluetoothDevice.
 */
public class BluetoothDevice implements BluetoothPeripheral {
    private final android.bluetooth.BluetoothDevice device;

    public BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String name() {
        return device.getName();
    }

    public UBloxDevice toUbloxDevice() {
        return new UBloxDevice(device);
    }
}
