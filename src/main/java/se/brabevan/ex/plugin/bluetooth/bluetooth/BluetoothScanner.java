package se.brabevan.ex.plugin.bluetooth.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BLE scan through the adapter's BluetoothLeScanner. Each device is listed and handed to the
 * delegate once per scan; the list stays after stop() and is cleared when the next scan starts.
 */
public class BluetoothScanner implements BluetoothCentral {
    private final BluetoothAdapter adapter;
    private Delegate delegate;
    private State state = State.IDLE;
    private final List<BluetoothPeripheral> foundPeripherals = new ArrayList<>();
    private final Set<android.bluetooth.BluetoothDevice> foundDevices = new HashSet<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // BluetoothDevice equality is by address, so a device seen again is skipped.
            if (foundDevices.add(result.getDevice())) {
                BluetoothDevice peripheral = new BluetoothDevice(result.getDevice());
                foundPeripherals.add(peripheral);
                delegate.centralFoundPeripheral(BluetoothScanner.this, peripheral);
            }
        }
    };

    public BluetoothScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * @param serviceUuids services a peripheral must advertise; an empty list finds all
     */
    public void scan(List<String> serviceUuids) {
        foundPeripherals.clear();
        foundDevices.clear();
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
        }
        adapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        setState(State.SCANNING);
    }

    public void stop() {
        if (state == State.SCANNING) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            setState(State.IDLE);
        }
    }

    public List<BluetoothPeripheral> getFoundPeripherals() {
        return foundPeripherals;
    }

    private void setState(State state) {
        this.state = state;
        delegate.centralChangedState(this);
    }
}
