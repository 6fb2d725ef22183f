/*
 * Pairs a timeout with bytes; the constructor copies the array, and getData hands back that held
 * copy.
 */
package com.braberix.api;

class HostData
{
    private int    timeout;
    private byte[] data;
    
    public HostData(int timeout, byte[] data)
    {
	    this.timeout = timeout;
	    this.data = data.clone();
    }
    
    public int getTimeout()
    {
        return this.timeout;
    }
    
    public byte[] getData()
    {
	    return this.data;
    }
}
