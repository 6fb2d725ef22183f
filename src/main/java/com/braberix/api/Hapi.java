package com.braberix.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the main class of this library. It is a singleton. This object acts
 * as a device agnostic Device manager and provide a simple way to connect to a device and perform different operations.
 */
public class Hapi
{

	/**
	 * Eagerly created when the class loads, so getInstance never returns null, but the connection
	 * manager stays unset until setup runs.
	 */
	private static Hapi INSTANCE = new Hapi();
	
	protected ConnectionManager connectionManager;
	public static HapiManager  hapiManager = new HapiManager();
	
	private Hapi()
	{
	}

	public static Hapi getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Sets the same manager on this instance and on HapiManager, so both paths see one connection
	 * state; hardware monitoring starts right away.
	 */
	void setup(@NotNull ConnectionManager connectionManager)
	{
		this.connectionManager = connectionManager;
		HapiManager.connectionManager = connectionManager;
		connectionManager.startHardwareMonitor();
	}
	
	/**
	 * A null secret is only logged and ignored; any earlier default secret stays in place.
	 */
	@NotNull
	public Hapi defaultSharedSecret(@Nullable String defaultSharedSecret)
	{
		if(defaultSharedSecret == null){
			Logger.Log(LogLevel.Info, "Unable to set a null default shared secret");
		}else{
			getConnectionManager().defaultSharedSecret(defaultSharedSecret);
		}
		return this;
	}
	
	/**
	 * Returns false without any call when the device is null; otherwise returns whatever the
	 * connection manager reports.
	 */
	@NotNull
    public synchronized boolean connect(@Nullable Device device)
	{				
		boolean ret = false;
		if (device == null) {
			Logger.Log(LogLevel.Info, "Unable to use a null device");
		} else {
			ret = getConnectionManager().connect(device);
		}
		return ret;
	}

	/**
	 * Connects to the given device and returns this instance.
	 *
	 */
	@NotNull
    public synchronized Hapi useDevice(@Nullable Device device)
	{	
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to use a null device");
		}else{
			getConnectionManager().connect(device);
		}
		return this;
	}
	/**
	 * Returns null until setup has run, so every public method that uses it throws
	 * NullPointerException before initialisation.
	 */
	@NotNull
    ConnectionManager getConnectionManager()
	{
		return this.connectionManager;
	}


//----------------- EVENT HANDLERS
	/**
	 * Adds a EventListener for RequiredEvents that implement the required interface [Events.Required]
	 * @param listener an object implementing the required interface [Events.Required]
	 */
	public boolean addRequiredEventHandler(@Nullable Events.Required listener)
	{
	    return EventHandler.getInstance().registerEvents(listener);
	}
	
	
	/**
	 * Adds a EventListener for events that implement the interface [Events.Status]
	 * @param listener an object implementing the interface [Events.Status]
	 */
	public boolean addStatusNotificationEventHandler(@Nullable Events.Status listener)
	{
		return EventHandler.getInstance().registerEvents(listener);
	}
	
	
	/**
	 * Adds a EventListener for events that implement the interface [Events.Log]
	 * @param listener an object implementing the interface [Events.Log]
	 */
	public boolean addLogEventHandler(@Nullable Events.Log listener)
	{
		return EventHandler.getInstance().registerEvents(listener);
	}
	
	
	/**
	 * Adds a EventListener for events that implement the interface [Events.PendingResults]
	 * @param listener an object implementing the interface [Events.PendingResults]
	 */
	public boolean addPendingResultsEventHandler(@Nullable Events.PendingResults listener)
	{
		return EventHandler.getInstance().registerEvents(listener);
	}
	
	
	/**
	 * Adds a EventListener for events that implement the interface [Events.ReportResult]
	 * @param listener an object implementing the interface [Events.ReportResult]
	 */
	public boolean addReportResultEventHandler(@Nullable Events.ReportResult listener)
	{
		return EventHandler.getInstance().registerEvents(listener);
	}
		
		
	/**
	 * Remove the given registered EventListener for required events
	 * @param listener an object implementing the required interface [Events.Required]
	 * @return true if successful.
	 */
	public boolean removeRequiredEventHandler(@Nullable Events.Required listener)
	{
		return EventHandler.getInstance().unregisterEvents(listener);
	}
	
	
	/**
	 * Remove the given registered EventListener for Status notifications
	 * @param listener an object implementing the interface [Events.Status]
	 * @return true if successful.
	 */
	public boolean removeStatusNotificationEventHandler(@Nullable Events.Status listener)
	{
		return EventHandler.getInstance().unregisterEvents(listener);
	}

	
	/**
	 * Remove the given registered EventListener for log events
	 * @param listener an object implementing the interface [Events.Log]
	 * @return true if successful.
	 */
	public boolean removeLogEventHandler(@Nullable Events.Log listener)
	{
		return EventHandler.getInstance().unregisterEvents(listener);
	}
	
		
	/**
	 * Remove the given registered EventListener for pending result events
	 * @param listener an object implementing the interface [Events.PendingResults]
	 * @return true if successful.
	 */
	public boolean removePendingResultsEventHandler(@Nullable Events.PendingResults listener)
	{
		return EventHandler.getInstance().unregisterEvents(listener);
	}
	
	
	/**
	 * Remove the given registered EventListener for report result events
	 * @param listener an object implementing the interface [Events.ReportResult]
	 * @return true if successful.
	 */
    public boolean removeReportResultEventHandler(@Nullable Events.ReportResult listener)
	{
		return EventHandler.getInstance().unregisterEvents(listener);
	}

	
	/**
	 * Starts a search for devices
	 * @param connectionMethod The connection method for searching the devices
	 */
    public final void listDevices(@Nullable ConnectionMethod connectionMethod)
	{
		if(connectionMethod == null){
			Logger.Log(LogLevel.Info, "Unable to list devices. Please provide a connectionMethod.");
		}else{
			getConnectionManager().listDevicesAsync(connectionMethod);
		}
	}

	
	/**
	 * Disconnects from actually connected device
	 * @return true if device is disconnected
	 */
    public final synchronized boolean disconnect()
	{
		return disconnect(getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Disconnects from selected device
	 * @return true if device is disconnected
	 */
    public final boolean disconnect(@Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to disconnect from a null device.");
		}else{
			ret = getConnectionManager().disconnect(device);
		}
		return ret;
	}

	
	/**
	 * Sends a financial initialisation request to the default device.
	 */
    public final boolean update()
	{
		return update(getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Sends a financial initialisation request to the given device.
	 * @param device on which perform update.
	 */
    public final boolean update(@Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to update a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.FinancialInitialisationRequest, new HashMap<>());
		}
		
		return ret;
	}


	/**
	 * Changes different device parameters
	 * @param parameter DeviceParameter to be set from @see DeviceParameter.
	 * @param value to be set to the device parameter
	 * @return true if the parameter is set.
	 */
    public final boolean setParameter(@Nullable DeviceParameter parameter, @Nullable String value)
	{
		return setParameter(parameter, value, getConnectionManager().getDefaultDevice());
	}
	
	/**
	 * Changes different device parameters in the given device
	 * @param parameter DeviceParameter to be set from @see DeviceParameter
	 * @param value to be set to the device parameter
	 * @param device on which set the parameter
	 * @return true if the parameter is set.
	 */
    public final boolean setParameter(@Nullable DeviceParameter parameter, @Nullable String value, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to set parameters to a null device.");
		}else if(parameter != null && value != null){
			Map<String, Object> setParameter = new HashMap<>();
			setParameter.put(parameter.tag(), value);
			String parametersStr = Parser.mapToXML("set" + parameter.name(), setParameter);
			ret = getConnectionManager().sendToDevice(device, Frame.Code.CommandRequest, Util.simpleDataMap(parametersStr));
			// The local device name is updated only after a successful send of BluetoothName, so a
			// failed send leaves the local name unchanged.
			if ((ret) && (parameter == DeviceParameter.BluetoothName))
				device.setName(value);
		}else{
			Logger.Log(LogLevel.Info, "Unable to set parameters. Invalid values");
		}
		return ret;
	}


	/**
	 * Change the logLevel of the actual selected device
	 * @param logLevel to be set.
	 * @return true if the logLevel is set.
	 */
    public final boolean setLogLevel(@Nullable LogLevel logLevel)
	{
		return setLogLevel(logLevel, getConnectionManager().getDefaultDevice());
	}

	/**
	 * Change the logLevel of the given device
	 * @param logLevel to be set
	 * @param device on which set the logLevel
	 * @return true if the logLevel is set.
	 */
    public final boolean setLogLevel(@Nullable LogLevel logLevel, @Nullable Device device)
	{
		boolean ret = false;
		if(logLevel == null){
			Logger.Log(LogLevel.Info, "Unable to set logLevel. Invalid level");
		}else{
			Logger.setLogLevel(logLevel);
			HapiManager.logLevel = logLevel;
			if(device == null){
				// Returns true with no device because the level is stored for sending once a
				// connection is made.
				ret = true;
				Logger.Log(LogLevel.Info, "Unable to set logLevel to a null device. The logLevel will be saved and sent when a connection has been made");
			}else{
				ret = getConnectionManager().sendToDevice(device, Frame.Code.SetLogLevelRequest, Util.simpleDataMap(logLevel.getLevel()));
			}
		}
		return ret;
	}

	/**
	 * Fetch the actual logger of the actual device. The logger will be found in the logInfoResult event.
	 * @return true if the logs are fetching.
	 */
    public final boolean getDeviceLogs()
	{
		return getDeviceLogs(getConnectionManager().getDefaultDevice());
	}

	/**
	 * Fetch the actual logger of the actual device. The logger will be found in the logInfoResult event.
	 * @param device from which get device logs
	 * @return true if the logs are fetching.
	 */
    public final boolean getDeviceLogs(@Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.GetLogInfoRequest, new HashMap<>());
		}
		
		return ret;
	}

	/**
	 * Requests the EMV configuration report from the connected device.
	 */
    public final boolean getEMVConfiguration()
	{
		return getEMVConfiguration(getConnectionManager().getDefaultDevice());
	}

	/**
	 * Requests the EMV configuration report from the given device.
	 */
    public final boolean getEMVConfiguration(@Nullable Device device)
	{
		return getReport(device, "EMVConfiguration");
	}

	/**
	 * Requests a report from the connected device.
	 * @param reportName the name of the report
	 * @return true is the sending is successful
	 */
    public final boolean getReport(String reportName)
	{
		return getReport(getConnectionManager().getDefaultDevice(), reportName);
	}
	
	/**
	 * Requests a report from the given device.
	 * @param reportName the name of the report
	 * @return true is the sending is successful
	 */
    public final boolean getReport(@Nullable Device device, String reportName)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
		}else if(reportName != null && !reportName.isEmpty()){
			Map<String, Object> report = new HashMap<>();
			report.put("name", reportName);
			ret = getConnectionManager().sendToDevice(device, Frame.Code.CommandRequest,Util.simpleDataMap(Parser.mapToXML("getReport", report)));
		}else{
			Logger.Log(LogLevel.Info, "Need a value for the report parameter");
		}
		return ret;
	}

	/**
	 * Returns actual device status on the connected device.
	 */
    public final boolean getStatus()
	{
		return getStatus(getConnectionManager().getDefaultDevice());
	}

	/**
	 * Returns actual device status on the given device.
	 * @param device the device from which the status is wanted.
	 */
    public final boolean getStatus(@Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.CommandRequest,Util.simpleDataMap(Parser.mapToXML("getStatus", null)));
		}
		
		return ret;
	}

	/**
	 * Returns actual bluetooth name of the connected device 
	 */
    public final boolean getBluetoothName()
	{
		return getBluetoothName(getConnectionManager().getDefaultDevice());
	}

	/**
	 * Returns actual bluetooth name of the given device 
	 */
    public final boolean getBluetoothName(@Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.CommandRequest,Util.simpleDataMap(Parser.mapToXML("getBluetoothName", null)));
		}
		
		return ret;
	}

	/**
	 * Sets the shared secret of the actual connected device.
	 * @param sharedSecret a transaction key value.
	 */
    public final void setSharedSecret(@Nullable String sharedSecret)
	{
		setSharedSecret(sharedSecret, getConnectionManager().getDefaultDevice());
	}

	/**
	 * Sets the shared secret of the given device.
	 * @param sharedSecret a transaction key value.
	 * @param device the device on which to set the sharedSecret.
	 */
    public final void setSharedSecret(@Nullable String sharedSecret, @Nullable Device device)
	{
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to set a shared secret on a null device.");
		}else if(sharedSecret == null){
			Logger.Log(LogLevel.Info, "Unable to set parameters. Invalid sharedSecret");
		}else{
			getConnectionManager().setSharedSecret(device, sharedSecret);
		}
	}

	/**
	 * Starts monitor connect/disconnect events for all the devices.
	 */
    public final void startMonitoringConnections()
	{
		getConnectionManager().startHardwareMonitor();
	}

	
	/**
	 * Stops monitoring connections on all the devices.
	 */
    public final void stopMonitoringConnections()
	{
		getConnectionManager().stopHardwareMonitor();
	}
	
	/**
	 * Requests the pending transaction from the connected device.
	 * @return true if the request is succesful
	 */
    public boolean getPendingTransaction() {
    	return getPendingTransaction(getConnectionManager().getDefaultDevice());
    }
    
    /**
	 * Requests the pending transaction from the given device.
	 * @param device on which to perform the action.
	 * @return true if the request is succesful
	 */
    public boolean getPendingTransaction(@Nullable Device device) {
    	boolean ret = false;
    	if(device == null){
    		Logger.Log(LogLevel.Info, "Unable to fetch pending transaction on a null device.");
    	}else{
    		ret = getConnectionManager().sendToDevice(device, Frame.Code.RecoverLostTransactionRequest,new HashMap<>());
    	}
    	return ret;
    }
    
    
//----------------- FINANCIAL
	
	
	/**
	 * Tells to the actual pairedDevice to start a transaction
	 * @param amount
	 * @param currency
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency)
	{
		// The cast picks the overload that takes a Map, since a bare null would be ambiguous
		// between Map and Device.
		return sale(amount, currency, (Map)null);
	}

	
	/**
	 * Tells to the actual pairedDevice to start a transaction
	 * @param amount
	 * @param currency
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Device device)
	{
		return sale(amount, currency, null, device);
	}
	

	/**
	 * Tells to the actual pairedDevice to start a transaction
	 * @param amount
	 * @param currency
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map additionalParameters)
	{
		return sale(amount, currency, additionalParameters, getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Tells to the given device to start a transaction
	 * @param amount
	 * @param currency
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map additionalParameters, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
		}else if(currency == null || amount == null){
			Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency or amount.");
		}else{
			Map<String, String> payLoad = new HashMap<>();
			// The amount goes as a decimal string with no scaling; for example, 1000 is sent as
			// "1000".
			payLoad.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
			payLoad.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
			if (additionalParameters != null)
				payLoad.putAll(additionalParameters);
			ret = getConnectionManager().sendToDevice(device, Frame.Code.SaleRequest, payLoad);
		}
		return ret;
	}

	/**
	 * Tells to the actual pairedDevice to start a transaction and tokenize card
	 * @param amount
	 * @param currency
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean saleAndTokenizeCard(@Nullable BigInteger amount, @Nullable Currency currency)
	{
		return saleAndTokenizeCard(amount, currency, new HashMap());
	}

	/**
	 * Tells to the actual pairedDevice to start a transaction and tokenize card
	 * @param amount Amount of the transaction.
	 * @param currency
	 * @param additionalParameters key-value to add to the saleRequest
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean saleAndTokenizeCard(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map additionalParameters)
	{
		if (additionalParameters == null)
			additionalParameters = new HashMap();
		additionalParameters.put("tokenizeCard", "1");
		return sale(amount, currency, additionalParameters);
	}

	/**
	 * Tells to the actual pairedDevice to start a refund
	 * @param amount
	 * @param currency
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency)
	{
		return refund(amount, currency, (Map) null);
	}

	/**
	 * Tells to the given device to start a refund
	 * @param amount
	 * @param currency
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Device device)
	{
		return refund(amount, currency, null, device);
	}
	
	/**
	 * Tells to the actual pairedDevice to start a refund
	 * @param amount
	 * @param currency
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map additionalParameters)
	{
		return refund(amount, currency, additionalParameters, getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Tells to the given device to start a refund
	 * @param amount
	 * @param currency
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map additionalParameters, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
		}else if(currency == null || amount == null){
			Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency or amount.");
		}else{
			Map<String, String> payLoad = new HashMap<>();	
			payLoad.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
			payLoad.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
			if (additionalParameters != null)
				payLoad.putAll(additionalParameters);
			
			ret = getConnectionManager().sendToDevice(device, Frame.Code.RefundRequest, payLoad);
		}
		return ret;
	}

	/**
	 * Tells to the actual pairedDevice to start a refund reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId)
	{
		return refundReversal(amount, currency, transactionId, (Map) null);
	}

	/**
	 * Tells to the given device to start a refund reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Device device)
	{
		return refundReversal(amount, currency, transactionId, null, device);
	}
	
	/**
	 * Tells to the actual pairedDevice to start a refund reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Map additionalParameters)
	{
		return refundReversal(amount, currency, transactionId, additionalParameters, getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Tells to the given device to start a refund reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Map additionalParameters, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
		}else if(currency == null || amount == null || transactionId == null){
			Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency, amount or transactionId.");
		}else{
			Map<String, String> payLoad = new HashMap<>();	
			payLoad.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
			payLoad.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
			payLoad.put(ParsingRule.ORIG_TRANS_ID.getName(), transactionId);
			if (additionalParameters != null)
				payLoad.putAll(additionalParameters);
			
			ret = getConnectionManager().sendToDevice(device, Frame.Code.RefundReversalRequest, payLoad);
		}
		return ret;
	}

	/**
	 * Tells to the actual pairedDevice to start a sale reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId)
	{
		return saleReversal(amount, currency, transactionId, (Map) null);
	}

	
	/**
	 * Tells to the given device to start a sale reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Device device)
	{
		return saleReversal(amount, currency, transactionId, null, device);
	}
	

	/**
	 * Tells to the actual pairedDevice to start a sale reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @return true if the connected pairedDevice received correctly the request
	 */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Map additionalParameters)
	{
		return saleReversal(amount, currency, transactionId, additionalParameters, getConnectionManager().getDefaultDevice());
	}

	
	/**
	 * Tells to the given device to start a sale reversal
	 * @param amount
	 * @param currency
	 * @param transactionId of the referenced sale.
	 * @param additionalParameters to set in the transaction. E.g. ZIP code, etc
	 * @param device
	 * @return true if the given device received correctly the request
	 */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String transactionId, @Nullable Map additionalParameters, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
		}else if(currency == null || amount == null || transactionId == null){
			Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency, amount or transactionId.");
		}else{
			Map<String, String> payLoad = new HashMap<>();	
			payLoad.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
			payLoad.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
			payLoad.put(ParsingRule.ORIG_TRANS_ID.getName(), transactionId);
			if (additionalParameters != null)
				payLoad.putAll(additionalParameters);
			
			ret = getConnectionManager().sendToDevice(device, Frame.Code.SaleReversalRequest, payLoad);
		}
		return ret;
	}

	/**
	 * Sends a tip adjustment request to the host using the global shared secret.
	 * @param tipAmount the amount of tips to add.
	 * @param transactionId the original transaction Id to adjust
	 * @return the status of the request
	 */
    public final FinancialStatus tipAdjustment(@Nullable BigDecimal tipAmount, @Nullable String transactionId)
	{
		FinancialStatus ret;
		String sharedSecret = getConnectionManager().getGlobalSharedSecret();
		
		if (transactionId == null || transactionId.isEmpty()){
			Logger.Log(LogLevel.Info, "Invalid originalTransactionId");
			ret = FinancialStatus.FAILED;
		}else if (tipAmount == null || tipAmount.signum() == -1){
			Logger.Log(LogLevel.Info, "Negative tips not accepted");
			ret = FinancialStatus.FAILED;
		}else if(sharedSecret.isEmpty()){
			Logger.Log(LogLevel.Info, "Shared secret not set, use SetGlobalSharedSecret");
			ret = FinancialStatus.FAILED;
		}else{
			ret = RemoteHostOperations.sendTipAdjustmentRequest(tipAmount, transactionId, sharedSecret);
		}
		
		return ret;
	}

	/**
	 * Sends a signature accepted or declined.
	 * @param isSignatureOk
	 * @return true if the signature Result requested is done correctly
	 */
    public final boolean signatureResult(boolean isSignatureOk)
	{
		return signatureResult(isSignatureOk, getConnectionManager().getDefaultDevice());
	}

	/**
	 * Sends a signature accepted or declined.\n
	 * @param isSignatureOk
	 * @param device
	 * @return true if the signature Result requested is done correctly
	 */
    public final boolean signatureResult(boolean isSignatureOk, @Nullable Device device)
	{
		boolean ret = false;
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to send signature result to a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.SignatureRequiredResponse, Util.simpleDataMap(isSignatureOk));
		}
		return ret;
	}

	/**
	 * Uses pairedDevice to tokenize the card.\n
	 * @param cardHandling
	 * @return true if the device receive correctly the tokenize request
	 */
    public final boolean tokenizeCard(@Nullable Map cardHandling)
	{
		boolean ret = false;
		Device device = getConnectionManager().getDefaultDevice();
		if(device == null){
			Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
		}else{
			ret = getConnectionManager().sendToDevice(device, Frame.Code.CardTokenizationRequest, cardHandling);
		}
		return ret;
	}

	/**
	 * @return the actual connection status of the SDK. @see ConnectionStatus
	 */
    public final ConnectionStatus getConnectionStatus()
	{
		ConnectionStatus ret = ConnectionStatus.NotConfigured;
		if(getConnectionManager().activeConnection != null){
			ret = getConnectionManager().activeConnection.connectionStatus;
		}
		return ret;
	}

}
