/*
 * Runs one BLE GATT link for a plugin socket. connect opens the link through a device
 * representation, passing the inner callback, and that callback turns connection, discovery,
 * notification and write events into calls on the registered Receiver. On connecting, the service
 * starts service discovery itself. Characteristic writes are serialised through a FIFO guarded by
 * the instance's monitor, which writeCharacteristic, close and the write callback share.
 * initialize and register must come before connect, since connect uses the stored context and
 * every callback uses the receiver.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothGattRepresentation;
import se.brabevan.ex.plugin.bluetooth.utils.GattAttributes;

/**
 * GATT client for one BLE slot. Events of the link reach the registered Receiver.
 */
public class BluetoothLeService {
    private static final String LOG_TAG = "BluetoothLeService";

    /**
     * The zero-based plugin socket this service serves.
     */
    public int socket;

    private Context context;
    private Receiver receiver;
    private BluetoothGattRepresentation gatt;

    /**
     * Android's GATT takes one write at a time: the head of the queue is in flight, the next
     * goes out from onCharacteristicWrite.
     */
    private final Queue<byte[]> pendingWrites = new LinkedList<>();
    /**
     * Target of every queued write: the characteristic passed to writeCharacteristic most
     * recently, so all values still queued go to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    public interface Receiver {
        void onPhyAvailable(boolean isComplete);

        void onDescriptorWrite();

        void onMtuUpdate(int mtu, int status);

        void onRssiUpdate(int rssi);

        void onDataAvailable(UUID uuid, int status, byte[] value);

        void onServicesDiscovered();

        void onGattDisconnected();

        void onGattConnected();
    }

    /**
     * Only onCharacteristicWrite takes the instance lock; the other events go to the receiver
     * directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(LOG_TAG, "Connected on socket " + socket + ", discovering services");
                receiver.onGattConnected();
                // Discovery starts right after connecting, so the receiver's onServicesDiscovered
                // can follow without any further call.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Other states, such as connecting, reach the receiver not at all.
                receiver.onGattDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery reports nothing to the receiver.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                receiver.onServicesDiscovered();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Notified values always carry GATT_SUCCESS as their status.
            receiver.onDataAvailable(characteristic.getUuid(), BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            receiver.onDescriptorWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Removes the finished head whatever the status and sends the next value; on an empty
            // queue, e.g. after close, poll and writeNext do nothing.
            synchronized (BluetoothLeService.this) {
                pendingWrites.poll();
                writeNext();
            }
        }
    };

    public boolean initialize(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        // The context is kept even when false is returned; true needs both arguments non-null.
        return context != null && bluetoothAdapter != null;
    }

    public void register(Receiver receiver) {
        this.receiver = receiver;
    }

    public void connect(BluetoothDeviceRepresentation device) {
        // Replaces any earlier gatt reference; the callback is this instance's, so its events
        // reach this service's receiver.
        gatt = device.connectGatt(context, gattCallback, false);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Holds the lock so the queue is not emptied while the write callback is sending the next
     * value; with gatt null, a later writeNext sends nothing.
     */
    public synchronized void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        pendingWrites.clear();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Gives the services found by the last discovery on the current link.
        return gatt.getServices();
    }

    /**
     * Also writes the characteristic's client configuration descriptor, so the unit starts or
     * stops notifying.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // Without the descriptor, only the local notification flag changes and no
        // onDescriptorWrite follows.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic = characteristic;
        pendingWrites.add(value);
        // Size 1 means the queue was empty, so nothing is in flight and the write starts now; e.g.
        // values A then B: A goes out at once, B waits for A's onCharacteristicWrite.
        if (pendingWrites.size() == 1) {
            writeNext();
        }
    }

    private void writeNext() {
        byte[] value = pendingWrites.peek();
        // Peeks instead of polling: the value stays at the head until its write callback removes
        // it. Called only with the instance lock held.
        if (value != null && gatt != null) {
            writeCharacteristic.setValue(value);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }
}
