/*
 * Starts Bluetooth discovery and turns the adapter's paired devices into Bluetooth Device objects.
 * Discovery only starts a scan and returns nothing, while getPairedDevices returns a list
 * directly.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

final class DeviceSearcher {


    static void listBluetoothDevicesAsync(final BluetoothAdapter bluetoothAdapter) {
        searchDevices(bluetoothAdapter);
    }

    private static void searchDevices(final BluetoothAdapter bluetoothAdapter) {
        try {
            // A scan already in progress is cancelled first, so startDiscovery begins a fresh
            // scan; a null adapter throws here and is only logged.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            Logger.Log("Starting discovery");
            bluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            Logger.Log(LogLevel.Debug, "An error occurred while listing devices: " + e.getMessage());
        }
    }

    static List<Device> getPairedDevices(final BluetoothAdapter bluetoothAdapter) {
        final List<Device> list = new ArrayList<Device>();
        // A null adapter yields an empty list rather than an exception.
        if (bluetoothAdapter != null) {
            try {
                for (final BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                    // Port is empty and the default timeout applies.
                    final Device device = new Device(bluetoothDevice.getName(), bluetoothDevice.getAddress(), "", ConnectionMethod.BLUETOOTH);
                    list.add(device);
                }
            } catch (final Exception e) {
                // Devices added before the failure stay in the returned list.
                Logger.Log(LogLevel.Debug, "An error occurred while listing devices: " + e.getMessage());
            }
        }
        return list;
    }
}
