/*
 * Serves as the Bluetooth transport for EftConnection over an RFCOMM socket to the device's
 * address, and supplies a factory that builds bureau internet connections. open cancels any
 * running discovery, connects, and moves the status from Connecting to Initializing. The first
 * read that finds data promotes the status to Connected. If the connection fails or drops, the
 * code closes the handles and calls reconnect. The methods that touch the socket and streams are
 * synchronized, so those calls run one at a time.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

final class BluetoothConnection extends EftConnection {
    /**
     * This is the well-known Serial Port Profile service UUID.
     */
    private static final UUID API_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Constructs a bluetooth connection to use the ECRTerminal API
     * @param device              An object that represents a connected EFTTerminal device.
     * @param mode                Defines if the connection is automatically or manually managed.
     * @param bluetoothAdapter An object that represents a bluetooth adapter.
     */
    public BluetoothConnection(Device device, Mode mode, BluetoothAdapter bluetoothAdapter)
            throws IllegalArgumentException {
        // Any internet connection EftConnection asks for targets the bureau over TLS, through
        // BureauConnection.
        super(device, mode, new InternetConnectionFactory() {
            @Override
            public InternetConnection getInternetConnection(Device targetDevice) {
                return new BureauConnection(targetDevice);
            }
        });

        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public synchronized boolean open() throws IllegalArgumentException {
        boolean returnValue = true;

        if (bluetoothAdapter != null) {
            // Discovery is cancelled first, because an ongoing scan competes with the RFCOMM
            // connection attempt.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (this.isConnected()) {
                Logger.Log(LogLevel.Info, "Already connected.");
            } else {
                Logger.Log(LogLevel.Debug, "Connecting");
                setConnectionStatus(ConnectionStatus.Connecting);
                try {
                    final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
                    socket = bluetoothDevice.createRfcommSocketToServiceRecord(API_UUID);
                    // Blocks until the link is up or throws IOException.
                    socket.connect();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    setConnectionStatus(ConnectionStatus.Initializing);
                    Logger.Log(LogLevel.Debug, "Initializing connection");
                } catch (IOException e) {
                    // Releases partial handles before reconnect. In Manual mode, reconnect only
                    // logs or does nothing, so the method just returns false.
                    close();
                    Logger.Log(LogLevel.Debug, "Unable to open a connection to " + getDevice().getName() + ". Reason: " + e.getMessage());
                    reconnect();
                    returnValue = false;
                }
            }
        } else {
            Logger.Log(LogLevel.Debug, "bluetoothAdapter is null");
            returnValue = false;
        }

        return returnValue;
    }

    @Override
    public synchronized boolean close() {
        // Disconnecting is reported only when a connection existed, which keeps repeated closes
        // from emitting status events.
        if (connectionStatus != ConnectionStatus.Disconnected && connectionStatus != ConnectionStatus.NotConfigured) {
            setConnectionStatus(ConnectionStatus.Disconnecting);
            Logger.Log(LogLevel.Debug, "Disconnecting");
        }

        // Each handle is closed in its own try, so a null or failing handle does not skip the
        // others. A NullPointerException from a never-opened handle is caught here too.
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }

        out = null;
        in = null;
        socket = null;

        if (connectionStatus == ConnectionStatus.Disconnecting) {
            setConnectionStatus(ConnectionStatus.Disconnected);
            Logger.Log(LogLevel.Debug, "Disconnected");
        }
        return true;
    }

    @Override
    public synchronized boolean write(byte[] bytes) throws IOException {
        // Checks both the status and the socket, so a dropped link fails as IOException instead of
        // writing to a dead stream.
        if(!isConnected() || !socket.isConnected()) throw new IOException("Connection has been broken");
        out.write(bytes);
        return true;
    }

    @Override
    public synchronized int read(byte[] bytes) throws IOException {
        if(!isConnected()) throw new IOException("Connection has been broken");
        // Returns -1 without blocking when nothing is buffered, so callers must read -1 as "no
        // data yet" rather than end of stream.
        if (in.available() <= 0) return -1;
        // Promotion happens only on the first read that finds data, which makes Connected mean the
        // terminal has actually answered.
        if(connectionStatus == ConnectionStatus.Initializing) setConnectionStatus(ConnectionStatus.Connected);
        return in.read(bytes);
    }

    @Override
    protected synchronized boolean isHandleValid() {
        return in != null && out != null && socket != null;
    }

    @Override
    public void onConnect(){
    }

    @Override
    public void onDisconnect(){
        // Stops pending work and discards the queue before marking the link Disconnected and
        // starting a reconnect.
        stopWorking(true);
        setConnectionStatus(ConnectionStatus.Disconnected);
        reconnect();
    }
}
