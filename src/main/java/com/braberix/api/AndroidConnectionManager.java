/*
 * Implements the connection manager for Android as an eagerly created singleton that depends on
 * setupConnectionManager running first, since that call stores the Context and Bluetooth adapter,
 * builds both broadcast receivers and registers the pairing receiver. listDevicesAsync registers
 * the discovery receiver and starts a scan. The receiver gathers unbonded devices as they are
 * found, then adds the paired devices, hands the combined list to EventHandler and unregisters
 * itself. isHardwareReady gates every Bluetooth path and asks the user to turn Bluetooth on, at
 * most once per throttle window. Only Bluetooth connections are produced, because the HTTPS
 * factory returns null.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AndroidConnectionManager extends ConnectionManager {
    /**
     * Created at class load with every field unset, so the context and adapter stay null until
     * setupConnectionManager is called.
     */
    private static AndroidConnectionManager INSTANCE = new AndroidConnectionManager();

    public static AndroidConnectionManager getInstance() {
        return INSTANCE;
    }

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver pairingReceiver;

    /**
     * Collects the devices of one discovery run. It is replaced by a fresh list after each run, so
     * the list already handed to EventHandler is not changed by later scans.
     */
    private List<Device> foundDevices;
    /**
     * Time in milliseconds of the last enable prompt. It starts at 0, so the first check on a
     * disabled adapter always prompts.
     */
    private long lastEnableBluetooth;
    private final long timeBetweenAttempts = 5000;

    private AndroidConnectionManager() {
    }

    public void setupConnectionManager(Context context) {
        this.context = context;
        foundDevices = new ArrayList<Device>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Besides reporting, this call throws UnsupportedOperationException when the phone has no
        // Bluetooth adapter, and it may open the system enable prompt.
        if (!isHardwareReady(ConnectionMethod.BLUETOOTH)) {
            Logger.Log(LogLevel.Info, "Please turn on bluetooth");
        }
        pairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
    
                    // A move from bonding to no bond means pairing was cancelled or failed. The
                    // active connection is torn down, and its reconnection thread is stopped
                    // before close so that thread does not reopen it.
                    if (prevState == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_NONE) {
                        if(activeConnection != null) {
                            Logger.Log("Pairing cancelled");
                            activeConnection.stopReconnectionThread();
                            activeConnection.close();
                            activeConnection = null;
                        }
                    }                   
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered as soon as setup runs, unlike the discovery receiver, which is registered
        // only while a scan runs.
        this.context.registerReceiver(pairingReceiver, filter);
        
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (bluetoothDevice != null) {
                            Logger.Log("Found device: " + bluetoothDevice.getName() + ", Address: " + bluetoothDevice.getAddress());
                            // Bonded devices are skipped here because the paired list is appended
                            // when discovery finishes, which keeps them from appearing twice.
                            if(bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                                foundDevices.add(new Device(bluetoothDevice.getName(), bluetoothDevice.getAddress(), "", ConnectionMethod.BLUETOOTH));
                            }
                        }
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        Logger.Log("Discovery finished");
                        foundDevices.addAll(listDevices(ConnectionMethod.BLUETOOTH));
                        EventHandler.getInstance().deviceDiscoveryFinished(foundDevices);
                        foundDevices = new ArrayList<Device>();
                        // unregisterReceiver throws IllegalArgumentException if the receiver is no
                        // longer registered. That can happen because both the finish branch and
                        // the state branch unregister.
                        try {
                            context.unregisterReceiver(broadcastReceiver);
                        } catch (IllegalArgumentException ex) {
                        }
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // Bluetooth is going off, so discovery cannot finish
                        if (BluetoothAdapter.STATE_TURNING_OFF == bluetoothAdapter.getState() || BluetoothAdapter.STATE_OFF == bluetoothAdapter.getState()) {
                            Logger.Log("Discovery failed");
                            foundDevices = new ArrayList<Device>();
                            try {
                                context.unregisterReceiver(broadcastReceiver);
                            } catch (IllegalArgumentException ex) {
                            }
                        }
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    protected BluetoothConnection getBluetoothConnection(@NotNull Device device, @NotNull Connection.Mode mode) {
        // Each call builds a new connection that shares the one adapter.
        return new BluetoothConnection(device, mode, bluetoothAdapter);
    }

    @Nullable
    @Override
    protected Connection getHTTPSConnection(@NotNull Device device, @NotNull Connection.Mode mode) {
        return null;
    }

    @Override
    @NotNull
    public List<Device> listDevices(@NotNull ConnectionMethod connectionMethod) {
        // Returns only paired devices, and only for Bluetooth when the adapter is enabled. Every
        // other case gets an empty list.
        return isHardwareReady(connectionMethod) && connectionMethod == ConnectionMethod.BLUETOOTH ? DeviceSearcher.getPairedDevices(bluetoothAdapter) : new ArrayList<Device>();
    }

    @Override
    public void listDevicesAsync(@NotNull ConnectionMethod method) {
        if (isHardwareReady(method) && method == ConnectionMethod.BLUETOOTH) {
            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // The receiver is registered before the scan starts, so early ACTION_FOUND broadcasts
            // are not missed. Results arrive only through the receiver.
            context.registerReceiver(broadcastReceiver, filter);
            DeviceSearcher.listBluetoothDevicesAsync(bluetoothAdapter);
        }
    }

    @Override
    @Nullable
    protected HardwareMonitor getHardwareMonitor() {
        final AndroidHardwareMonitor hardwareMonitor = AndroidHardwareMonitor.getInstance();
        // The shared monitor singleton is set up again on each call, with this manager and the
        // stored context.
        hardwareMonitor.setup(this, context);

        return hardwareMonitor;
    }

    @Override
    protected boolean isHardwareReady(@NotNull ConnectionMethod method) {
        if (method == ConnectionMethod.SIMULATOR) {
            return true;
        } else if (method == ConnectionMethod.BLUETOOTH) {
            if (bluetoothAdapter == null) {
                throw new UnsupportedOperationException("Device does not support bluetooth");
            } else if (!bluetoothAdapter.isEnabled()) {
                // Example: after a prompt at t=10000, a check at t=12000 compares 15000 < 12000,
                // which is false, so there is no prompt. A check at t=15001 prompts again. Either
                // way the result is false until the user enables Bluetooth.
                if (lastEnableBluetooth + timeBetweenAttempts < System.currentTimeMillis()) {
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context
                    // that may not be an Activity.
                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableBtIntent);
                    lastEnableBluetooth = System.currentTimeMillis();
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
