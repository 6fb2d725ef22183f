/*
 * Holds static state shared across the library: the connection manager that Hapi.setup installs,
 * the log level that Hapi.setLogLevel records, and the tunable flags in Settings. Every helper
 * that needs the device link goes through getConnectionManager, so Hapi must be set up before any
 * of them is called. The transaction checks look only at the single active connection; their
 * device argument is checked just for null.
 */
package com.braberix.api;

import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a HapiManager to handle all shared variables
 */
public class HapiManager {

	static ConnectionManager connectionManager;
	static LogLevel logLevel = LogLevel.Info;
    
    /**
	 * Returns the actual connectionManager
	 */
	@NotNull
	static ConnectionManager getConnectionManager()
	{
		// Throws rather than returning null, so a helper called before Hapi.setup fails at once
		// with this message instead of a later null dereference.
		if (connectionManager == null)
		    throw new IllegalArgumentException("No connectionManager set. Please initialize hapi first.");
		return connectionManager;
	}
    
	@NotNull
	static public LogLevel getLogLevel()
	{
		return logLevel;	
	}
	  
	/**
	* Returns actual default transaction key.
	*/
	@NotNull
	static public String getDefaultSharedSecret()
	{
		// Comes from the same global secret that Hapi.tipAdjustment reads, and throws like every
		// caller of getConnectionManager if setup has not run.
		return getConnectionManager().getGlobalSharedSecret();
	}
	
	static public boolean inTransaction(@Nullable Device device)
	{
		boolean isCommunicating = false;
		if (device == null){
			Logger.Log(LogLevel.Info, "Unable to check on a null device");
		}else{
			Connection connection = getConnectionManager().activeConnection;
			// A missing connection or a connection without a device yields false, with only an
			// Info log.
			if(connection == null || connection.device == null){
				Logger.Log(LogLevel.Info, "Device is not connected.");
			}else{
				isCommunicating = connection.isCommunicating();    				
			}
		}
		return isCommunicating;
	}
	
	@NotNull
	static public String getSdkVersion()
	{
		// Stays empty when the properties resource cannot be loaded, because the failure is caught
		// and only logged at Full level.
		String versionNumber = "";
		Properties prop = new Properties();
		String propFileName = "project.properties";

		try (InputStream inputStream = Hapi.class.getClassLoader().getResourceAsStream(propFileName)) {
			prop.load(inputStream);

			versionNumber = prop.getProperty("project.version.number");

		} catch (Exception e) {
			Logger.Log(LogLevel.Full, "Unable to get version number.");
		}
		return versionNumber;
	}
	
	
	static public boolean isTransactionResultPending(@Nullable Device device)
	{
		boolean isTransactionResultPending = false;
		if (device == null){
			Logger.Log(LogLevel.Info, "Unable to check on a null device");
		}else{
			Connection connection = getConnectionManager().activeConnection;
			if(connection == null || connection.device == null){
				Logger.Log(LogLevel.Info, "Device is not connected.");
			}else{
				try {
					// The cast throws if the active connection is not an EftConnection; the catch
					// turns that into a false result.
					isTransactionResultPending = ((EftConnection)connection).getLogic().isTransactionResultPending();
				} catch (Exception e) {
					Logger.Log(LogLevel.Info, "Unable to verify that a TransactionResult is pending.");
				}    				
			}
		}
		return isTransactionResultPending;	
	}
	  	
	static public class Settings
	{
		/**
		 * Public static fields that any code can change at runtime; their defaults apply until
		 * someone does.
		 */
		static public boolean autoRecoverTransactionResult = false;
		static public boolean AutomaticReconnection = true;
		static public boolean Analytics = false;
		static public int SendToDeviceMaxAttempts = 3;
		/**
		 * The payment host's tip adjustment endpoint; tip adjustments fail while it is unset.
		 */
		static public String TipAdjustmentUrl = "";
	}
}
