/*
 * Base for platform monitors of link connect and disconnect events. Subclasses implement start and
 * stop and report events through connectDetected and disconnectDetected. Those forward to the
 * active connection only for Bluetooth events whose session id is found in the connected device's
 * address. setup must run before either callback, since both read connectionManager.
 */
package com.braberix.api;

abstract class HardwareMonitor
{
    private  ConnectionManager connectionManager;

    public HardwareMonitor()
    {
    }

    public abstract void start();
    
    public abstract void stop();

    void setup(ConnectionManager connectionManager)
    {
    	this.connectionManager = connectionManager;
    }
    
    /**
     * Synchronized so that a connect and a disconnect report from this monitor cannot reach the
     * connection interleaved.
     */
    protected synchronized void disconnectDetected(ConnectionMethod connectionMethod, String sessionId)
    {
		if(connectionManager.activeConnection != null){
    		Connection connection = connectionManager.activeConnection;
    		Device device = connection.device;
    		if (connectionMethod == ConnectionMethod.BLUETOOTH && (device.getAddress() != null)){
    			String addr = device.getAddress();
    			// A substring match: any address that contains sessionId counts, not only an exact
    			// match.
    			if (addr.contains(sessionId)) {
	    			//** notify the disconnection. **/
					connection.onDisconnect();    						    				
    			}
    		}
    	}    	
    }
    
    protected synchronized void connectDetected(ConnectionMethod connectionMethod, String sessionId)
    {
		if(connectionManager.activeConnection != null){
    		Connection connection = connectionManager.activeConnection;
    		Device device = connection.device;
    		if (connectionMethod == ConnectionMethod.BLUETOOTH && (device.getAddress() != null)){
    			String addr = device.getAddress();
    			if (addr.contains(sessionId)) {
	    			//** notify the connection. **/
					connection.onConnect();    						    				
    			}
    		}
    	}    	
    }
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Stops monitoring when the object is finalized, so a dropped monitor does not keep
		// listening.
		this.stop();
	}
}
