/*
 * Keeps one process-wide list of discovered device representations that any caller can add to,
 * clear, iterate, or search by name or address. Every method is static and synchronized on the
 * class, so these operations do not interleave with each other. Lookups scan the list in insertion
 * order and return the first case-insensitive match, or null when nothing matches.
 */
package se.brabevan.ex.plugin.bluetooth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

public class BluetoothDeviceStore
{
    /**
     * Duplicates are allowed, because addDevice never checks whether an equal entry is already
     * stored.
     */
    static private final List<BluetoothDeviceRepresentation> foundDevices = new ArrayList<BluetoothDeviceRepresentation>();

    static public synchronized void addDevice(BluetoothDeviceRepresentation representation)
    {
        foundDevices.add(representation);
    }

    /**
     * If the same name was added twice, the earliest entry is the one returned.
     */
    static public synchronized BluetoothDeviceRepresentation getDeviceByName(String name)
    {
        Iterator<BluetoothDeviceRepresentation> it = foundDevices.iterator();

        while (it.hasNext()) {
            BluetoothDeviceRepresentation device = it.next();

            if (device.getName().equalsIgnoreCase(name))
            {
                return device;
            }
        }

        return null;
    }

    static public synchronized BluetoothDeviceRepresentation getDeviceByAddress(String address)
    {
        Iterator<BluetoothDeviceRepresentation> it = foundDevices.iterator();

        while (it.hasNext()) {
            BluetoothDeviceRepresentation device = it.next();

            // Matching ignores case, so a stored address "AA:BB" is found by a lookup for "aa:bb".
            if (device.getAddress().equalsIgnoreCase(address))
            {
                return device;
            }
        }

        return null;
    }

    static public synchronized void Clear()
    {
        foundDevices.clear();
    }

    static public synchronized ListIterator<BluetoothDeviceRepresentation> getAllDevices() {
        return foundDevices.listIterator();
    }
}
