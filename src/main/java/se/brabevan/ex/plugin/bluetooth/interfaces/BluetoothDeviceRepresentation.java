/*
 * Describes a Bluetooth device as a Parcelable, giving its name, address, bond state, a GATT
 * connection wrapped in BluetoothGattRepresentation, and a BLE flag the caller can set.
 */
package se.brabevan.ex.plugin.bluetooth.interfaces;

import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Parcelable;

public interface BluetoothDeviceRepresentation extends Parcelable
{
    String getName();
    String getAddress();
    int getBondState();
    BluetoothGattRepresentation connectGatt(Context context, BluetoothGattCallback callback, boolean autoConnect);
    boolean GetIsBleDevice();
    void SetIsBleDevice(boolean value);
}
