package com.braberix.api;

import java.io.IOException;
import java.util.Map;

abstract class Connection implements HardwareListener {
    /**
     * Milliseconds the reconnection loop waits between checks and before each attempt.
     */
    private static final int RECONNECTION_WAIT = 1000;

    //region << Enums >>

    public enum Mode {
        //region << Documentation >>

        /**
         * Defines that the connection is managed manually. No automatic reconnection takes place.
         */

        //endregion
        Manual,

        //region << Documentation >>

        /**
         * Defines that the {@link ConnectionManager} shall manage the connections. Reconnection is taken care of automatically.
         */

        //endregion
        Automatic
    }

    //endregion

    //region << Variable declarations >>

    private final Mode mode;

    protected Device device;

    protected ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;

    protected volatile boolean isReconnecting;
    protected Thread reconnectionThread;

    private int reconnectAttempts;

    //endregion

    //region << Init >>

    /**
     * Constructor for Connection.
     *
     * @param device A device to connect to.
     * @param mode The mode of the connection. See {@link Mode}.
     */
    public Connection(Device device, Mode mode) {
        this.device = device;
        this.mode = mode;
        reconnectAttempts = 0;

        // reconnection thread
        reconnectionThread = createReconnectionThread();
        reconnectionThread.start();

        if (this.device == null)
        {
            Logger.Log(LogLevel.Debug, "Required parameter device is missing");
        }
    }

    void setDevice( Device value){
        device = value;
    }

    //endregion

    //region << Properties >>

    //region << ConnectionStatus >>

    /**
     * Indicates the connection status.
     * @return {@link ConnectionStatus}
     */

    public final ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    //endregion

    //region << Device >>

    /**
     * Returns the {@link Device} that this connection interface has been setup to communicate with. Not guaranteed to be connected.
     * @return {@link Device}
     */

    public final Device getDevice() {
        return device;
    }

    //endregion

    //endregion
    //region << mode >>

    /**
     Used to indicate the {@link Mode} that the {@link ConnectionManager} handles this connection in.
     */

    protected final Mode getMode() {
        return mode;
    }

    //endregion

    //region << Methods >>


    /**
     * Used to stop any communication immediately, resetting the internal state of the internal communication abstraction.
     * @param discardQueue If true. then the command queue is cleared.
     * @return bool
     */
    public boolean stopWorking(boolean discardQueue)
    {
        return true;
    }

    /**
     * Starts a reconnection procedure.
     */
    public void reconnect()
    {
        if (isReconnecting)
        {
            Logger.Log(LogLevel.Full, "We are already attempting to reconnect.");
        }
        else
        {
            if (mode == Mode.Automatic)
            {
                // Only Automatic mode sets the flag; in Manual mode this call does nothing.
                isReconnecting = true;
            }
        }

    }

    private Thread createReconnectionThread(){
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Effectively unlimited attempts; the count is reset to 0 whenever the status
                    // becomes Connected.
                    int maxReconnectAttempts = Integer.MAX_VALUE;
                    while(true) {
                        // Idles in one-second sleeps while no reconnect is requested.
                        if(!isReconnecting || reconnectAttempts >= maxReconnectAttempts) {
                            Thread.sleep(RECONNECTION_WAIT);
                            continue;
                        }
                        close();

                        Logger.Log(LogLevel.Full, "Attempting to reconnect. " + ++reconnectAttempts + " out of " + maxReconnectAttempts + " attempts.");

                        Thread.sleep(RECONNECTION_WAIT);

                        // Rechecks the flag after the wait so a cancelled reconnect does not open;
                        // a failed open leaves the flag set and the loop retries.
                        if (!isReconnecting || !open()) continue;
                        isReconnecting = false;
                    }
                } catch (InterruptedException ex) {
                    Logger.Log(LogLevel.Full, "Closing connection before thread dies");
                    close();
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Tries to find the API on the other side of the connection. Returns true if successful.
     * @return bool
     */

    public abstract boolean open();

    /**
     * Reads data from the connection.
     * @param buffer The buffer to read into
     * @return The amount of bytes read.
     * @throws IOException thrown when incurring IO exceptions trying to read from the connection.
     */

    public abstract int read(byte[] buffer) throws IOException;

    /**
     * Disconnects from the device
     * @return bool
     */

    public abstract boolean close();

    /**
     * Writes data into the connection.
     * @param bytes The bytes to write
     * @return boolean - true if successful
     * @throws IOException thrown when incurring IO exceptions trying to write to the connection.
     */

    public abstract boolean write(byte[] bytes) throws IOException;

    /**
     * Indicates whether the connection is established and its handle is valid.
     * @return boolean - true if connected
     */

    public boolean isConnected() {
        // Initializing counts as connected so the first reads can run before the first byte
        // arrives.
        return (connectionStatus == ConnectionStatus.Connected || connectionStatus == ConnectionStatus.Initializing) && isHandleValid();
    }

    /**
     * Indicates whether the connection is in the {@link ConnectionStatus#Connecting} state.
     * @return boolean
     */

    public boolean isConnecting() {
        return connectionStatus == ConnectionStatus.Connecting;
    }

    /**
     * Indicates whether the connection is busy handling data from the terminal.
     * @return boolean
     */

    public abstract boolean isCommunicating();

    /**
     * Indicates whether the connection handle is valid and not disposed.
     * @return boolean - true if valid
     */

    protected abstract boolean isHandleValid();

    protected void connectionStatusChanged( ConnectionStatus newStatus) {
        EventHandler.getInstance().connectionStatusChanged(newStatus, device);

        if (newStatus == ConnectionStatus.Connected) {
            reconnectAttempts = 0;
        }
    }

    /*
     * Sets the status and reports the change
     * @param connectionStatus the status to set
     */

    protected final void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        connectionStatusChanged(connectionStatus);
    }

    /*
     * Stops the reconnection thread
    * */
    public abstract void stopReconnectionThread();

    /**
     * Enqueue an action
     *
     * @param code {@link Frame} command code
     * @param parameterMap {@link Map} containing parameters to send
     * @return {@link Boolean}   if success
     */
    public abstract boolean enqueue( Frame.Code code,  Map<String, Object> parameterMap);

    //endregion
}
