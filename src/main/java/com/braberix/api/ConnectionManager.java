package com.braberix.api;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to perform actions over a {@link Connection}.
 * If no active connection exists, then a new one will be established.
 */
abstract class ConnectionManager {

    /**
     * Upper bound on enqueue attempts per sendToDevice call; with a value of zero or less no
     * attempt is made and the send returns false.
     */
    private static final int MAX_ATTEMPTS = HapiManager.Settings.SendToDeviceMaxAttempts;
    /***
     * Stores the current (active) connection.
     */
    Connection activeConnection;

    private HardwareMonitor hardwareMonitor;

    /**
     * Empty means no global secret; getConnection only copies it onto a device when this is not
     * empty.
     */
    private String globalSharedSecret = "";

    /**
     * Sets the shared secret applied to devices that have none of their own.
     *
     * @param sharedSecret global shared secret
     * @return this manager
     */
    @NotNull
    ConnectionManager defaultSharedSecret(@NotNull final String sharedSecret) {
        globalSharedSecret = sharedSecret;
        return this;
    }

    /**
     * Gets the current stored default {@link Device} if any.
     *
     * @return current active device or null
     */
    @Nullable
    protected Device getDefaultDevice() {
        return activeConnection != null ? activeConnection.device : null;
    }

    /**
     * This method should be called with a valid shared secret.
     *
     * @param sharedSecret Shared secret string in String
     */
    public void setSharedSecret(@NotNull final Device device, @NotNull final String sharedSecret) {
        device.setSharedSecret(sharedSecret);
    }

    /**
     * Get devices for connection method
     */
    @NotNull
    public abstract java.util.List<Device> listDevices(@NotNull final ConnectionMethod connectionMethod);

    public abstract void listDevicesAsync(@NotNull final ConnectionMethod connectionMethod);

    /**
     * Connects to a device.
     * If any connection to another device exists, it will be terminated.
     */
    public final boolean connect(@NotNull final Device device) {
        boolean ret = false;
        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
        } else {
            // Any previous device is resolved first: reused if it matches by id, otherwise
            // disconnected before a new connection is built.
            final Device oldDevice = getDefaultDevice();
            if (oldDevice != null) {
                if (isConnectedTo(device)) {
                    Logger.Log(LogLevel.Debug, "Already connected to device");
                    // Status is reasserted as Connected even though isConnectedTo already saw
                    // Connected.
                    activeConnection.setConnectionStatus(ConnectionStatus.Connected);
                    ret = true;
                } else if (isConnectingTo(device)) {
                    Logger.Log(LogLevel.Debug, "Already connecting to device");
                    ret = true;
                } else {
                    Logger.Log(LogLevel.Debug, "Disconnecting from previous device");
                    // If disconnect fails (for example a transaction is in progress), the old
                    // connection stays active and the new device is not connected.
                    if (!disconnect(oldDevice)) {
                        return false;
                    }
                }
            }

            if (!ret) {
                // Returns activeConnection when one exists, so this only builds a new connection
                // after a successful disconnect or when none existed.
                final Connection conn = getConnection(device);
                if (conn == null) {
                    Logger.Log(LogLevel.Info, "Unable to start a connection to device. Unsupported connection method.");
                } else {
                    try {
                        if (conn.open()) {
                            ret = true;
                        } else {
                            Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName());
                        }
                    } catch (Exception e) {
                        Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName() + ". Reason " + e.getMessage());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Disconnect from a device.
     */
    public boolean disconnect(@NotNull final Device device) {
        boolean ret = false;
        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
        } else if (activeConnection == null) {
            // If no active connection, then it is already disconnected
            ret = true;
        } else if (!activeConnection.stopWorking(true)) {
            Logger.Log(LogLevel.Info, "Unable to disconnect from " + device.getName() + ". A transaction is in progress");
        } else {
            try {
                Logger.Log(LogLevel.Info, "Disconnecting from " + device.getName() + ".");
                // The reconnection thread is stopped before close so it cannot reopen the link
                // being torn down.
                activeConnection.stopReconnectionThread();
                activeConnection.close();
                // Cleared only after close succeeds; if close throws, the old connection stays
                // active and false is returned.
                activeConnection = null;
                ret = true;
            } catch (Exception e) {
                Logger.Log(LogLevel.Info, "Unable to close a connection. Reason: " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Sends a message to the provided device.
     */
    public final boolean sendToDevice(@NotNull final Device device, @NotNull final Frame.Code code, @NotNull final java.util.Map parameters) {
        boolean ret = false;
        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");

        } else {
            final Connection conn = getConnection(device);
            if (conn == null) {
                Logger.Log(LogLevel.Info, "Unable to send to device. Unsupported connection method.");
            } else if ((conn.connectionStatus == ConnectionStatus.Disconnected || conn.connectionStatus == ConnectionStatus.NotConfigured || conn.connectionStatus == ConnectionStatus.Connected) && (isConnectedTo(device) || connect(device))) {
                int attempts = 0;
                // Retries until enqueue succeeds or MAX_ATTEMPTS is reached; each attempt,
                // including a successful one, is followed by a 300 ms sleep, so 3 attempts take
                // about 900 ms.
                while (!ret) {
                    if (MAX_ATTEMPTS <= attempts)
                        break;

                    attempts++;
                    // connect may have replaced the connection, for example one to another device.
                    ret = activeConnection.enqueue(code, parameters);
                    // Compares against attempts + 1, so no retry message is logged on the last two
                    // attempts even when another attempt follows.
                    if (!ret && MAX_ATTEMPTS > attempts + 1) {
                        Logger.Log("Unable to send message to card reader. Will attempt again.");
                    }

                    try {
                        Thread.sleep(300);
                    } catch (final InterruptedException e) {
                        Logger.Log("Exception while sleeping in send " + e.getMessage());
                        // Restores the interrupt flag; the loop still continues until success or
                        // the attempt limit.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Confirms whether the connection is established with a certain Device
     *
     * @param device connection will be analyse if exists.
     */
    public boolean isConnectedTo(@NotNull final Device device) {
        final Device oldDevice = getDefaultDevice();
        // Device identity is compared by id (method/address/name), not by object reference.
        return oldDevice != null && oldDevice.getId().equals(device.getId()) && activeConnection != null && activeConnection.connectionStatus == ConnectionStatus.Connected;
    }

    /**
     * Confirms whether the connection is being established with a certain Device.
     * It only applies when automatic reconnection is enabled.
     *
     * @param device connection will be analyse if exists.
     */
    public boolean isConnectingTo(@NotNull final Device device) {
        final Device oldDevice = getDefaultDevice();
        // Unlike isConnectedTo, this does not check activeConnection for null before calling
        // isConnecting.
        return oldDevice != null && oldDevice.getId().equals(device.getId()) && HapiManager.Settings.AutomaticReconnection && activeConnection.isConnecting();
    }

    /**
     * Gets a connection for the provided device.
     * If no active connection exists, a new one is created.
     */
    @Nullable
    protected final Connection getConnection(@NotNull final Device device) {
        Connection ret = null;
        // A device without its own secret inherits the global one; the device object is modified
        // in place.
        if (Util.isBlank(device.getEncryptedSharedSecret()) && !getGlobalSharedSecret().equals("")){
            device.setSharedSecret(getGlobalSharedSecret());
        }
        if (activeConnection == null) {
            // Other connection methods leave ret null, which callers treat as unsupported.
            switch (device.getConnectionMethod()) {
                case BLUETOOTH:
                    ret = getBluetoothConnection(device, getMode());
                    break;
                case SIMULATOR:
                    ret = getSimulatorConnection(device, getMode());
                    break;
                case HTTPS:
                    ret = getHTTPSConnection(device, getMode());
                    break;
            }

            // Stored even when null, so an unsupported method leaves no active connection.
            activeConnection = ret;
        } else {
            ret = activeConnection;
        }
        return ret;
    }

    /**
     * Starts monitoring the hardware state
     */
    public void startHardwareMonitor() {
        // The monitor is created lazily once and then reused; a null result is retried on the next
        // call.
        if (hardwareMonitor == null) {
            hardwareMonitor = getHardwareMonitor();
        }

        if (hardwareMonitor != null) {
            hardwareMonitor.start();
        }
    }

    /**
     * Stops monitoring the hardware state
     */
    public void stopHardwareMonitor() {
        if (hardwareMonitor != null) {
            hardwareMonitor.stop();
        }
    }

    @NotNull
    protected Connection getSimulatorConnection(Device device, Connection.Mode mode) {
        return new SimulationConnection(device, mode);
    }

    @Nullable
    protected abstract Connection getBluetoothConnection(@NotNull final Device device, @NotNull final Connection.Mode mode);

    @Nullable
    protected abstract Connection getHTTPSConnection(@NotNull final Device device, @NotNull final Connection.Mode mode);

    @Nullable
    protected abstract HardwareMonitor getHardwareMonitor();

    @NotNull
    protected Connection.Mode getMode() {
        // Automatic reconnection in settings selects Automatic mode for every new connection.
        return HapiManager.Settings.AutomaticReconnection ? Connection.Mode.Automatic : Connection.Mode.Manual;
    }

    protected abstract boolean isHardwareReady(@NotNull final ConnectionMethod connectionMethod);

    @NotNull
    protected String getGlobalSharedSecret() {
        return globalSharedSecret;
    }
}
