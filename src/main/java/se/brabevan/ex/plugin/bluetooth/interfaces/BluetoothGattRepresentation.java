/*
 * Narrows Android's GATT client to the calls BluetoothLeService makes on a link, so the service
 * works through this type rather than BluetoothGatt; UBloxGatt passes Android's boolean results
 * through.
 */
package se.brabevan.ex.plugin.bluetooth.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The GATT client calls the plugin makes on a connected device.
 */
public interface BluetoothGattRepresentation {
    boolean discoverServices();

    List<BluetoothGattService> getServices();

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    boolean writeDescriptor(BluetoothGattDescriptor descriptor);

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    void disconnect();

    void close();
}
