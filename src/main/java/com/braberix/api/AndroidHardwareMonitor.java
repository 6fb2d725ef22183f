/*
 * Turns Android Bluetooth ACL broadcasts into calls to the base monitor's connectDetected and
 * disconnectDetected, keyed by device address. setup must run before start, because it stores the
 * Context and builds the receiver. start and stop register and unregister that receiver, and the
 * isRunning flag turns repeated calls into log messages only.
 */
package com.braberix.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.jetbrains.annotations.NotNull;

public final class AndroidHardwareMonitor extends HardwareMonitor {
    private static AndroidHardwareMonitor INSTANCE = new AndroidHardwareMonitor();

    public static AndroidHardwareMonitor getInstance() {
        return INSTANCE;
    }

    private Context context;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Volatile, so start and stop called from different threads see the current registration
     * state.
     */
    private volatile boolean isRunning;

    private AndroidHardwareMonitor() {
    }

    public void setup(@NotNull ConnectionManager connectionManager, @NotNull Context context) {
        // Passes the connection manager to the base class, which receives the detected events.
        super.setup(connectionManager);
        this.context = context;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    final String deviceAddress = device.getAddress();
                    // Broadcasts with no device or with a blank address are dropped, so the base
                    // monitor only ever gets an address it can match.
                    if (!Util.isBlank(deviceAddress)) {
                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                            Logger.Log(LogLevel.Full, "A bluetooth device has connected.");
                            connectDetected(ConnectionMethod.BLUETOOTH, deviceAddress);
                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                            // Disconnect requests are ignored
                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                            Logger.Log(LogLevel.Full, "A bluetooth device has disconnected.");
                            disconnectDetected(ConnectionMethod.BLUETOOTH, deviceAddress);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void start() {
        if (!isRunning) {
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // The receiver hears connect, disconnect-requested and disconnect actions for every
            // device, not only the connected terminal.
            context.registerReceiver(broadcastReceiver, filter);
            isRunning = true;
            Logger.Log(LogLevel.Full, "Started monitoring active connections");
        } else {
            Logger.Log(LogLevel.Full, "The connection monitor was already running");
        }
    }

    @Override
    public void stop() {
        if (isRunning) {
            try {
                // The exception is ignored so that isRunning is still reset when the receiver was
                // already unregistered elsewhere.
                context.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException ex) {
            }
            isRunning = false;
            Logger.Log(LogLevel.Full, "Stopped monitoring active connections");
        } else {
            Logger.Log(LogLevel.Full, "The connection monitor was not running");
        }
    }
}
