/*
 * Passes each BluetoothGattRepresentation call to the one Android BluetoothGatt it holds,
 * returning Android's results and service list unchanged.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothGattRepresentation;

/**
 * BluetoothGattRepresentation over Android's BluetoothGatt.
 */
public class UBloxGatt implements BluetoothGattRepresentation {
    /**
     * Set once at construction; UBloxDevice.connectGatt creates one wrapper per connection.
     */
    private final BluetoothGatt gatt;

    public UBloxGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public boolean discoverServices() {
        return gatt.discoverServices();
    }

    @Override
    public List<BluetoothGattService> getServices() {
        return gatt.getServices();
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    @Override
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void disconnect() {
        // disconnect only drops the link and keeps the client; close, which
        // BluetoothLeService.close calls before dropping its reference, releases it.
        gatt.disconnect();
    }

    @Override
    public void close() {
        gatt.close();
    }
}
