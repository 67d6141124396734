package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * UUIDs of u-blox's BLE serial port service, in lower case as UUID.toString() gives them.
 */
public final class GattAttributes {
    public static final String UUID_CHARACTERISTIC_FIFO = "2456e1b9-26e2-8f83-e744-f34f01e9d703";
    public static final String UUID_CHARACTERISTIC_CREDITS = "2456e1b9-26e2-8f83-e744-f34f01e9d704";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
