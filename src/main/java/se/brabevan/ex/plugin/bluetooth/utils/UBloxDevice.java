/*
 * Adapts Android's BluetoothDevice to BluetoothDeviceRepresentation: name, address and bond state
 * come straight from the device, connectGatt wraps the new Android GATT in UBloxGatt, and a BLE
 * flag set by the caller travels with it, also through a Parcel.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Parcel;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothGattRepresentation;

/**
 * A found unit over Android's BluetoothDevice, flagged as BLE or classic.
 */
public class UBloxDevice implements BluetoothDeviceRepresentation {
    private final BluetoothDevice device;
    /**
     * False until SetIsBleDevice is called; nothing here derives it from the device.
     */
    private boolean isBleDevice;

    public UBloxDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public int getBondState() {
        return device.getBondState();
    }

    @Override
    public BluetoothGattRepresentation connectGatt(Context context, BluetoothGattCallback callback, boolean autoConnect) {
        // Android's connectGatt takes autoConnect before the callback, so the arguments are
        // reordered; each call gives a new wrapper.
        return new UBloxGatt(device.connectGatt(context, autoConnect, callback));
    }

    @Override
    public boolean GetIsBleDevice() {
        return isBleDevice;
    }

    @Override
    public void SetIsBleDevice(boolean value) {
        isBleDevice = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        // The flag follows the device as 1 or 0, so a reader must take them in that order.
        dest.writeInt(isBleDevice ? 1 : 0);
    }
}
