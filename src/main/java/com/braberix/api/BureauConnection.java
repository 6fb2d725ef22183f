/*
 * Opens a TLS socket to the bureau at the device's address and port, and is always in Manual mode,
 * so it never reconnects on its own. A busy flag backed by a one-shot timer tracks activity. Each
 * open, write and read sets the flag and restarts the timer, and the flag clears if the timer
 * fires before the next call. isCommunicating reports that flag. close clears it, releases the
 * socket and interrupts the reconnection thread.
 */
package com.braberix.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

final class BureauConnection extends InternetConnection {

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    private Timer communicationTimer;
    private volatile boolean inCommunication;
    /**
     * Milliseconds before the busy flag clears. The 40000 default is replaced by the device
     * timeout in open and by either timeout setter.
     */
    private int communicationTimerValue = 40000;

    public BureauConnection(Device myDevice) {
        super(myDevice, Mode.Manual);
    }

    @Override
    public boolean open() {
        boolean returnValue = true;
        communicationTimerValue = getDevice().getTimeout();

        if (device == null){
            throw new IllegalArgumentException("No device found");
        }

        if (isConnected()) {
            Logger.Log(LogLevel.Full, "Already connected.");
        } else {
            try {
                // The timer starts before connecting, so a slow connect still counts as
                // communicating until it ends or the timer fires.
                setInCommunication(true);
                SocketFactory socketFactory = new BraberixTLSSocketFactory();
                setConnectionStatus(ConnectionStatus.Connecting);
                // The port is parsed from a string. A bad port throws NumberFormatException, which
                // the general catch turns into a false return.
                socket = socketFactory.createSocket(device.getAddress(), Integer.parseInt(device.getPort()));
                // The device timeout also bounds each blocking read on the socket.
                socket.setSoTimeout(device.getTimeout());

                in = socket.getInputStream();
                out = socket.getOutputStream();
                // Unlike the Bluetooth transport, this goes straight to Connected and skips
                // Initializing.
                setConnectionStatus(ConnectionStatus.Connected);
            } catch (Exception e) {
                setInCommunication(false);
                Logger.Log("Unable to open bureau connection" + e.getMessage());
                returnValue = false;
            }
        }
        return returnValue;
    }

    @Override
    public boolean close() {
        boolean returnValue = false;
        setInCommunication(false);
        // Asked before the status changes, since Disconnecting no longer counts as connected.
        boolean connected = isConnected();
        setConnectionStatus(ConnectionStatus.Disconnecting);

        // The handles are only closed one by one when still connected, otherwise the socket is
        // closed, which closes its streams. The status stays Disconnecting in that path.
        if (connected) {
            try {
                in.close();
                out.close();
                socket.close();
                setConnectionStatus(ConnectionStatus.Disconnected);
                returnValue = true;
            } catch (IOException e) {
                Logger.Log("Unable to close bureau connection" + e.getMessage());
                setInCommunication(false);
                returnValue = false;
            }
        } else {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logger.Log("Unable to close bureau connection" + e.getMessage());
            }
            in = null;
            out = null;
            socket = null;
        }
        // A bureau connection never reconnects, so its reconnection thread ends with it.
        stopReconnectionThread();
        return returnValue;
    }

    @Override
    public void stopReconnectionThread() {
        // Interrupting makes the base reconnection loop throw InterruptedException at its next
        // sleep, so it closes and the thread ends.
        reconnectionThread.interrupt();
    }

    @Override
    public boolean write(byte[] data) {
        boolean returnValue = true;
        setInCommunication(true);

        if (isConnected()) {
            try {
                out.flush();
                out.write(data);
            } catch (IOException e) {
                returnValue = false;
                setInCommunication(false);
                Logger.Log("Unable to write to bureau connection" + e.getMessage());
            }
        } else {
            // Returns false when not connected, yet the busy timer was still restarted above.
            returnValue = false;
        }

        return returnValue;
    }

    @Override
    public int read(byte[] data) {
        // Returns 0 when not connected or when reading throws, including a socket read timeout. A
        // -1 end of stream from the stream is passed through unchanged.
        int returnValue = 0;
        setInCommunication(true);

        if (isConnected()) {
            try {
                returnValue = in.read(data);
            } catch (IOException e) {
                Logger.Log("Unable to read in bureau connection" + e.getMessage());
                setInCommunication(false);
            }
        }
        return returnValue;
    }

    @Override
    public boolean isCommunicating() {
        return inCommunication;
    }

    @Override
    protected boolean isHandleValid() {
        return socket != null &&
                socket.isConnected() &&
                !socket.isInputShutdown() &&
                !socket.isOutputShutdown();
    }

    @Override
    public void setReadTimeout(int timeout) {
        if (socket != null) {
            try {
                communicationTimerValue = timeout;
                socket.setSoTimeout(timeout);
            } catch (SocketException se) {
                Logger.Log(LogLevel.Debug, "Unable to set a timeout for the internet connection");
            }
        }
    }

    @Override
    public void setWriteTimeout(int timeout) {
        if (socket != null) {
            try {
                communicationTimerValue = timeout;
                socket.setSoTimeout(timeout);
            } catch (SocketException se) {
                Logger.Log(LogLevel.Debug, "Unable to set a timeout for the internet connection");
            }
        }
    }

    /**
     * Example: with 30000 ms, a write at t=0 schedules the clear for t=30000. A read at t=10000
     * cancels it and reschedules for t=40000.
     */
    private synchronized void setInCommunication(boolean valueToSet) {
        inCommunication = valueToSet;

        if (communicationTimer != null) {
            communicationTimer.cancel();
        }

        if (inCommunication) {
            Logger.Log(LogLevel.Debug, "Bureau timer started");
            communicationTimer = new Timer("Bureau communication timer");
            // A new Timer is created each time, because a cancelled java.util.Timer cannot
            // schedule further tasks.
            communicationTimer.schedule(new BureauConnection.BureauTimer(), communicationTimerValue);
        }
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onConnect() {

    }

    /**
     * Clears the outer flag directly when it fires. The timer thread is left running after this
     * one-shot task.
     */
    class BureauTimer extends TimerTask {

        @Override
        public void run() {
            Logger.Log(LogLevel.Full, "Bureau connection timed out.");
            inCommunication = false;
        }
    }
}
