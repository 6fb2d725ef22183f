package com.braberix.api;

import java.nio.charset.Charset;

/**
 * This class represents a physical device where the source application can establish a connection with for transactions.
 */
public final class Device {

    private static final int DEFAULT_TIMEOUT = 15000;
    /**
     * Looked up by name from the available charsets; the map returns null if UTF-8 were absent.
     */
    private final Charset encoding = Charset.availableCharsets().get("UTF-8");
    private final String address;
    private final String port;
    private final int timeout;
    private final ConnectionMethod connectionMethod;
    private String name;
    private String sharedSecret;

    /**
     * Constructs a Device wrapper to connect {@link com.braberix.api.Connection} and establish a communication with the card reader.
     *
     * @param timeout          the value in milliseconds used to timeout in case of no data exchanged between sevice and card reader.
     */
    public Device(final String name, final String address, final String port, final ConnectionMethod connectionMethod, final int timeout) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.connectionMethod = connectionMethod;
        this.timeout = timeout;
        // Null means no device secret, which lets ConnectionManager apply the global secret.
        this.sharedSecret = null;
    }

    /**
     * Constructs a Device instance for a card reader. Default timeout value is applied
     */
    public Device(final String name, final String address, final String port, final ConnectionMethod connectionMethod) {
        this(name, address, port, connectionMethod, DEFAULT_TIMEOUT);
    }

    /**
     * Constructs a Device instance for a card reader which requires a shared secret.
     * Default timeout value is applied
     */
    public Device(final String name, final String address, final String port, final ConnectionMethod connectionMethod, final String sharedSecret) {
        this(name, address, port, connectionMethod, DEFAULT_TIMEOUT);
        // Set after delegating, since the delegated constructor resets sharedSecret to null.
        this.sharedSecret = sharedSecret;
    }

    /**
     * Returns unique device id
     */
    public String getId() {
        // Built from connection method, address and name, e.g. "BLUETOOTH/00:11/Reader"; renaming
        // via setName changes the id, so a connected device then no longer matches isConnectedTo.
        return getConnectionMethod().toString() + "/" + address + "/" + name;
    }

    /**
     * Name used to identify device in the list of devices.
     */
    public String getName() {
        return name;
    }

    /**
     * Address of device, e.g. IP, BT address, etc.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Port of the device, e.g. 80.
     */
    public String getPort() {
        return port;
    }

    /**
     * Connection method, e.g. BT
     */
    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    /**
     * Shared secret used for the communication with the card reader.
     * Internal use only.
     *
     * @return shared secret
     */
    public String getEncryptedSharedSecret() {
        // Returns the stored value exactly as set through the constructor or setSharedSecret.
        return sharedSecret;
    }

    /**
     * Sets the shared secret used for the communication with the card reader.
     *
     * @param sharedSecret shared secret string in plain text
     */
    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public Charset getEncoding() {
        return encoding;
    }

    /**
     * Setter for the name field
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Getter for the timeout field
     */
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return getId();
    }
}
