package se.brabevan.ex.plugin.bluetooth.bluetooth;

/**
 * Something that scans for BLE peripherals and tells its delegate what it finds.
 */
public interface BluetoothCentral {

    enum State {
        IDLE,
        SCANNING
    }

    State getState();

    interface Delegate {
        void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral);

        void centralChangedState(BluetoothCentral central);
    }
}
