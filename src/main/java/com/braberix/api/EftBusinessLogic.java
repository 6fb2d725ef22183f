/*
 * Drives the host side of the card reader protocol. handleFrame turns a command code and a
 * parameter map into a Frame and queues it on the postman. decodeFrame sends each frame the reader
 * returns to a decoder, which updates state, raises EventHandler events and usually answers
 * through handleFrame. Financial, recovery and tokenization results are kept in
 * storedTransactionResult; when they carry a receipt, or the reader challenged us or asked for a
 * signature, they wait until the reader answers our shared-secret challenge, and while
 * challengeSent is set decodeFrame drops every other frame. The reader can also have us open a
 * host socket, send, receive, disconnect or make an HTTPS post, and each reply goes back as a
 * response frame.
 */
package com.braberix.api;

import static com.braberix.api.Frame.Code.*;
import static com.braberix.api.Frame.Status.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.braberix.api.Frame.Code;
import com.braberix.api.Frame.Status;
import com.braberix.api.Frame.Type;

/**
 * Contains the business logic that translates postman events into commands and
 * commands into postman actions.
 */
class EftBusinessLogic {

	private static final String AUTHENTICATING_STR = "Authenticating pos.";
	/**
	 * Frame size used for both init request forms, and the fallback when the initialisation
	 * response gives no COMM_BUFFER_SIZE.
	 */
	private final static int DEFAULT_PACKAGE_SIZE = 2048;
	/**
	 * The same size as text, passed to buildInitRequest in the XML init form.
	 */
	private final static String DEFAULT_BUFFER_SIZE = "2048";
	/**
	 * Map key for the numeric status in ReceiveResponse parameters; the payload itself travels
	 * under "data".
	 */
	private static final String STATUS_KEY = "Status";

	/**
	 * Static, so it is shared by every instance; it is only read when the XML init request is
	 * built.
	 */
	public static boolean usePostMessage = false;
	public static final String UNABLE_PARSE_FIN_TXN = "Unable to parse the financial transaction.";

	/**
	 * Shared zero-length payload for frames with no body; it is also the value of ourRandomNumber
	 * until a challenge is sent.
	 */
	private static final byte[] empty = new byte[0];
	private final EftConnection connection;
	private final Charset encoding;
	private InternetConnection internetConnection;
	private boolean isBufferRequestSupported;
	/**
	 * The 32 random bytes sent in our last challenge; the reader's answer is verified against
	 * them.
	 */
	private byte[] ourRandomNumber;
	/**
	 * While true, decodeFrame drops every frame except SharedSecretChallengeResponse. It is
	 * cleared when a result is delivered, on a shared-secret mismatch, or by reset.
	 */
	private boolean challengeSent;
	/**
	 * Taken from TransactionResultPending in the initialisation response; it decides whether the
	 * log-level response starts a recovery.
	 */
	private boolean isTransactionPending;
	/**
	 * Result of the last financial, recovery or tokenization response, held until the challenge is
	 * answered; it starts as the invalid-response result.
	 */
	private TransactionResult storedTransactionResult;
	/**
	 * Size passed to prepare for every outgoing frame except the init request.
	 */
	private int maxFrameSize;

    //Set when the card reader sends a challenge or a signature request; forces our own
    //challenge at the end of the transaction
    private boolean forceSSChallenge;
    /**
     * Supplies a new internetConnection for each ConnectRequest.
     */
    private InternetConnectionFactory internetConnectionFactory;

    //Set while a recovered transaction result waits for the card reader to authenticate itself
    private boolean recovered;

	/**
	 * The encoding is read from the connection once and used for command text in both directions.
	 * Buffer requests start unsupported, so init sends the timestamp form while the flag stays
	 * false.
	 */
	public EftBusinessLogic(EftConnection connection, InternetConnectionFactory internetConnectionFactory) {
		this.connection = connection;
		encoding = connection.getEncoding();
		this.internetConnectionFactory = internetConnectionFactory;
		ourRandomNumber = empty;
		storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
		maxFrameSize = DEFAULT_PACKAGE_SIZE;
		isBufferRequestSupported = false;
	}

	public EftPostman getPostman() {
		return connection.getPostman();
	}

	public EventHandler getEventHandler() {
		return EventHandler.getInstance();
	}

	/**
	 * Reflects the last initialisation response, or false after a recovery response that parsed.
	 */
	public boolean isTransactionResultPending() {
		return isTransactionPending;
	}

    /**
     * Cleans out all the previous state of the transaction.
     */
    public void reset(){
        storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
        challengeSent = false;
        forceSSChallenge = false;
        recovered = false;
	}

	/**
	 * The answer to this request starts the chain of log-level setting and an optional recovery.
	 */
	public void init() {
		handleFrame(Code.InitialisationRequest, null);
	}


	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public void setMaxFrameSize(int length) {
		this.maxFrameSize = length;
	}

	/**
	 * Each case builds the frame for the code, prepares it for the current size and queues it. The
	 * result is what addToWriteQueue reports, or false for codes that send nothing.
	 * Waiting-for-signature is cleared first, so any command sent, including the signature answer,
	 * ends that wait.
	 */
	public boolean handleFrame(Code code, @SuppressWarnings("rawtypes") Map parameters) {
		connection.setWaitingForSignature(false);
		boolean ret = false;
		switch (code) {
			case InitialisationRequest:
				if (isBufferRequestSupported) {
					Logger.Log(LogLevel.Debug, "Init request with XML added. usePostMessage = " + usePostMessage);
					byte[] initRequest = EftCommandParser.buildInitRequest("1.0", DEFAULT_BUFFER_SIZE, usePostMessage);
					Frame initFrame = new Frame(code, initRequest, Status.Unknown, Type.SingleFrame);
					// The reader's buffer size is not known yet, so both init forms use the
					// default size.
					ret = getPostman().addToWriteQueue(initFrame.prepare(DEFAULT_PACKAGE_SIZE));
				} else {
					Logger.Log(LogLevel.Debug, "Init request without XML.");
					// The local time as 14 digits (yyyyMMddHHmmss) is parsed to a long and handed
					// to Util.longToBcd with a length of 7.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

					String date = dateFormat.format(new Date());

					ret = getPostman().addToWriteQueue(new Frame(code, Util.longToBcd(Long.parseLong(date), 7), Status.Unknown, Type.SingleFrame).prepare(DEFAULT_PACKAGE_SIZE));
				}
				break;
			case IdleStateRequest:
				ret = getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildIdleStateRequest(), Status.Unknown, Type.SingleFrame).prepare(getMaxFrameSize()));
				break;
			case SaleRequest:
			case RefundRequest:
			case SaleReversalRequest:
			case RefundReversalRequest:
				// buildTransactionRequest throws IllegalArgumentException on bad parameters; that
				// is logged and reported as false, and nothing is queued.
				try {
					ret = getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildTransactionRequest(parameters), Status.Unknown, Type.SingleFrame).prepare(getMaxFrameSize()));
				} catch (IllegalArgumentException e) {
					Logger.Log(LogLevel.Info, e.getMessage());
					ret = false;
				}
				break;
			case FinancialInitialisationRequest:
				ret = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
				break;
			case RecoverLostTransactionRequest:
                ret = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
				break;
			case ConnectResponse:
			case SendResponse:
			case DisconnectResponse:
				// The status comes from the text of "data", as put there by Status.getValue in the
				// decoders. If the key is absent, toString throws NullPointerException.
				int responseStatus = Integer.parseInt(parameters.get("data").toString());
				ret = getPostman().addToWriteQueue(new Frame(code, empty, Status.getStatus(responseStatus), Type.SingleFrame).prepare(getMaxFrameSize()));
				break;
			case ReceiveResponse:
				// If data is null, as in the no-connection path of decodeReceiveRequestFrame, the
				// frame carries only the status. Otherwise the payload is a 4-byte length from
				// Util.intToBinary followed by the bytes, so 300 host bytes become 304 payload
				// bytes.
				byte[] data = (byte[]) parameters.get("data");
				responseStatus = Integer.parseInt(parameters.get(STATUS_KEY).toString());
				Frame tempFrame = new Frame(Code.ReceiveResponse, empty, Status.getStatus(responseStatus), Type.SingleFrame);
				if (data != null) {
                    tempFrame.appendData(Util.intToBinary(data.length, 4));
                    tempFrame.appendData(data);
				}
				ret = getPostman().addToWriteQueue(tempFrame.prepare(getMaxFrameSize()));
				break;
			case SignatureRequiredResponse:
				// true answers EFT_SUCCESS and false answers EFT_INVALID_SIGNATURE; the value must
				// be a Boolean or the cast fails.
				boolean accepted = (boolean) parameters.get("data");
				Frame frame = new Frame(code, empty, (accepted) ? Status.EFT_SUCCESS : Status.EFT_INVALID_SIGNATURE, Type.SingleFrame);
				ret = getPostman().addToWriteQueue(frame.prepare(getMaxFrameSize()));
				break;
			case SetLogLevelRequest:
				// The level is sent as a single byte.
				int level = (int) parameters.get("data");
				ret = getPostman().addToWriteQueue(new Frame(code, Util.intToBinary(level, 1), Status.Unknown, Type.SingleFrame).prepare(getMaxFrameSize()));
				break;
			case SharedSecretChallengeResponse:
				// Answers the reader's challenge with the device's encrypted shared secret and the
				// reader's random bytes.
				byte[] randomNumber = (byte[]) parameters.get("data");
				byte[] response = EftCommandParser.buildSharedSecretChallengeResponse(connection.getDevice().getEncryptedSharedSecret(), randomNumber);
				ret = getPostman().addToWriteQueue(new Frame(code, response, Status.EFT_SUCCESS, Type.SingleFrame).prepare(getMaxFrameSize()));
				break;
			case SharedSecretChallengeRequest:
				// A fresh 32-byte nonce for each challenge. challengeSent is set after queuing,
				// and from then on decodeFrame ignores everything except the reader's challenge
				// response.
				ourRandomNumber = Crypto.getRandomBytes(32);
				byte[] request = EftCommandParser.buildSharedSecretChallengeRequest(ourRandomNumber);
				ret = getPostman().addToWriteQueue(new Frame(Code.SharedSecretChallengeRequest, request, Status.Unknown, Type.SingleFrame).prepare(getMaxFrameSize()));
				challengeSent = true;
				break;
			case ResetLogInfoRequest:
				Logger.Log(code.toString() + " has not been implemented");
				break;
			case GetLogInfoRequest:
				ret = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
				break;
			case CommandRequest:
				// String.valueOf turns an absent value into the text "null", so this case does not
				// throw on a missing key.
				ret = getPostman().addToWriteQueue(new Frame(code, String.valueOf(parameters.get("data")).getBytes(encoding)).prepare(getMaxFrameSize()));
				break;
			case CardTokenizationRequest:
				ret = getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildCardTokenizationRequest(parameters), Status.Unknown, Type.SingleFrame).prepare(getMaxFrameSize()));
				break;
			// Nothing is sent, and the call returns false.
			case Unknown:
				Logger.Log(code.toString() + " what is happening?");
				break;
			default:
				break;
		}
		return ret;
	}


	/**
	 * Called when a EFT frame is ready from the card reader. This method handles
	 * the frames depending on their type.
	 *
	 * @param frame Frame that is ready to be read.
	 */
	@SuppressWarnings("unchecked")
    public boolean decodeFrame(Frame frame) {
		// As in handleFrame, waiting-for-signature is cleared for every incoming frame; only
		// SignatureRequiredRequest sets it again below.
		connection.setWaitingForSignature(false);
		boolean ret = false;

		// Holds until decodeSharedSecretChallengeResponseFrame or handleSharedSecretInvalid clears
		// the flag; a failed verification leaves it set.
		if (challengeSent && frame.getCode() != Code.SharedSecretChallengeResponse) {
			Logger.Log(LogLevel.Info, "Ignoring card reader because it hasn't authenticated itself properly");
			return false;
		}

		Logger.Log("Decoding: " + frame.getCode().name());
		switch (frame.getCode()) {
			case SharedSecretChallengeResponse:
				ret = decodeSharedSecretChallengeResponseFrame(frame);
				break;
			case SharedSecretChallengeRequest:
				// A challenge started by the reader sets forceSSChallenge, so the next financial
				// or tokenization result is verified with our own challenge even when it has no
				// receipt.
				forceSSChallenge = true;
				byte[] randomNumber = EftCommandParser.parseSharedSecretChallengeRequest(frame);
				ret = handleFrame(SharedSecretChallengeResponse, Util.simpleDataMap(randomNumber));
				break;
			case InitialisationResponse:
				ret = decodeInitialisationResponseFrame(frame);
				break;
			case IdleStateResponse:
				// Responses that close an exchange clear the postman's in-transaction flag; the
				// others leave that to a later step in the chain.
				getPostman().setInTransaction(false);
				break;
			case EventInfoResponse:
				Map<String, String> response = EftCommandParser.parseEventInfoResponse(frame);
				StatusInfo statusInfo = new StatusInfo(response);
				// Each status update from the reader sets whether the app may cancel now.
				connection.setCancelAllowed(statusInfo.isCancelAllowed());
				getEventHandler().currentTransactionStatus(statusInfo, connection.getDevice());
				ret = true;
				break;
			case RecoverLostTransactionResponse:
				ret = decodeRecoverLostTransactionResponseFrame(frame);
				break;
			case SaleResponse:
			case RefundResponse:
			case SaleReversalResponse:
			case RefundReversalResponse:
				ret = decodeSaleOrRefundResponseFrame(frame);
				break;
			case FinancialInitialisationResponse:
				ret = decodeFinancialInitialisationResponse(frame);
				break;

			case ConnectRequest:
				ret = decodeConnectRequestFrame(frame);
				break;
			case SendRequest:
				ret = decodeSendRequestFrame(frame);
				break;
			case ReceiveRequest:
				ret = decodeReceiveRequestFrame(frame);
				break;
			case DisconnectRequest:
				ret = decodeDisconnectRequestFrame();
				break;
			case PostRequest:
				ret = decodePostRequestFrame(frame);
				break;

			case SignatureRequiredRequest:
				// Forces our challenge on the coming result, as with a reader challenge.
				forceSSChallenge = true;
				Map<String, String> signatureFields = EftCommandParser.parseSignatureRequest(frame);
				connection.setWaitingForSignature(true);
				getEventHandler().signatureRequired(new SignatureRequest(signatureFields), connection.getDevice());
				ret = true;
				break;
			case SetLogLevelResponse:
				ret = decodeSetLogLevelResponseFrame();
				break;
			case ResetLogInfoResponse:
				Logger.Log(frame.getCode().toString() + " has not been implemented");
				getPostman().setInTransaction(false);
				break;
			case GetLogInfoResponse:
				getEventHandler().deviceLogsReady(EftCommandParser.parseLogResponse(frame), connection.getDevice());
				getPostman().setInTransaction(false);
				ret = true;
				break;
			case CommandResponse:
				// The flag is cleared whether or not the XML was recognised.
				ret = handleCommandResponse(frame);
				getPostman().setInTransaction(false);
				break;

			case CardTokenizationResponse:
				ret = decodeCardTokenizationResponseFrame(frame);
				break;

			default:
				Logger.Log(frame.getCode().toString() + " unknown!!!!");
				break;
		}

		return ret;
	}

	/**
	 * Reports the init status and adopts COMM_BUFFER_SIZE as the frame size for all later frames:
	 * "4096" gives 4096, while absent or blank gives 2048, and a non-numeric value throws
	 * NumberFormatException. It then records whether a result is pending and sends our log level,
	 * and decodeSetLogLevelResponseFrame continues the chain.
	 */
	private boolean decodeInitialisationResponseFrame(
			Frame frame) {
		Map<String, String> response = EftCommandParser.parseInitialisationResponse(frame);
		Logger.Log(LogLevel.Full, "InitialisationResponse: " + response);
		StatusInfo statusInfo = new StatusInfo(response);
		getEventHandler().currentTransactionStatus(statusInfo, connection.getDevice());

		String responseValue = response.get("COMM_BUFFER_SIZE");
		if (Util.isNotBlank(responseValue)) {
			setMaxFrameSize(Integer.parseInt(responseValue));
		} else {
			setMaxFrameSize(DEFAULT_PACKAGE_SIZE);
		}

		responseValue = response.get("TransactionResultPending");
		if (Util.isNotBlank(responseValue)) {
			// Boolean.parseBoolean gives true only for "true", in any case; any other text means
			// no pending result.
			isTransactionPending = Boolean.parseBoolean(responseValue);
		} else {
			isTransactionPending = false;
		}

		return handleFrame(SetLogLevelRequest, Util.simpleDataMap(HapiManager.getLogLevel().getLevel()));
	}

	/**
	 * Works like decodeSaleOrRefundResponseFrame, but delivers through transactionResultReady and
	 * sets recovered so that the challenge answer uses the same event.
	 */
	private boolean decodeRecoverLostTransactionResponseFrame(Frame frame) {
		boolean result;
		if (Status.EFT_SHARED_SECRET_INVALID.equals(frame.getStatus())) {
			result = handleSharedSecretInvalid();
		} else {
			Logger.Log(LogLevel.Info, AUTHENTICATING_STR);
			try {
				storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
				// Cleared only when parsing succeeds; on a parse failure the pending flag keeps
				// its earlier value.
				isTransactionPending = false;
			} catch (Exception e) {
				Logger.Log(LogLevel.Debug, UNABLE_PARSE_FIN_TXN);
				storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
			}

			// For example, a result with a merchant receipt, or any result after a signature
			// request, waits for verification; a result with neither receipt and no forcing is
			// delivered at once and the logs are fetched.
			if (forceSSChallenge || Util.isNotBlank(storedTransactionResult.getMerchantReceipt())
					|| Util.isNotBlank(storedTransactionResult.getCustomerReceipt())) {
				forceSSChallenge = false;
				//Transaction completed but we need to issue an authentication challenge
				//To make sure the signature is correct
				recovered = true;
				// recovered must be set before the challenge goes out, because the answer is
				// handled by decodeSharedSecretChallengeResponseFrame.
				result = handleFrame(SharedSecretChallengeRequest, new HashMap<>());
			} else {
				getEventHandler().transactionResultReady(storedTransactionResult, connection.getDevice());
				challengeSent = false;
				// A GetLogInfoRequest follows each delivered result; its response clears the
				// in-transaction flag.
				result = handleFrame(GetLogInfoRequest, null);
			}
		}
		return result;
	}

	/**
	 * Answers sale, refund and both reversal requests. A shared-secret mismatch ends the
	 * transaction at once; otherwise the parsed result is delivered through endOfTransaction,
	 * either now or after our challenge.
	 */
	private boolean decodeSaleOrRefundResponseFrame(Frame frame) {
		boolean result;
		if (frame.getStatus().equals(Status.EFT_SHARED_SECRET_INVALID)) {
			result = handleSharedSecretInvalid();
		} else {
			Logger.Log(LogLevel.Info, AUTHENTICATING_STR);
			try {
				storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
			} catch (Exception e) {
				Logger.Log(LogLevel.Debug, UNABLE_PARSE_FIN_TXN);
				storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
			}




			if (forceSSChallenge || Util.isNotBlank(storedTransactionResult.getMerchantReceipt())
					|| Util.isNotBlank(storedTransactionResult.getCustomerReceipt())) {
				forceSSChallenge = false;
				//Transaction completed but we need to issue an authentication challenge
				//To make sure the signature is correct
				result = handleFrame(SharedSecretChallengeRequest, new HashMap<>());
			} else {
				getEventHandler().endOfTransaction(storedTransactionResult, connection.getDevice());
				challengeSent = false;
				result = handleFrame(GetLogInfoRequest, null);
			}
		}
		return result;
	}

	/**
	 * Opens a socket to the host parsed from the frame and answers ConnectResponse; a factory that
	 * returns null and an open that fails both give EFT_CONNECT_ERROR.
	 */
	private boolean decodeConnectRequestFrame(Frame frame) {
		Status sendStatus = Status.EFT_CONNECT_ERROR;

		Device bureau = EftCommandParser.parseHostConnect(frame);
		if (internetConnection != null) {
			// Any earlier connection is closed and dropped before a new one is made for the host.
			internetConnection.close();
			internetConnection = null;
		}

		internetConnection = internetConnectionFactory.getInternetConnection(bureau);
		if (internetConnection != null) {
			if (internetConnection.open()) {
				sendStatus = Status.EFT_SUCCESS;
			} else {
				sendStatus = Status.EFT_CONNECT_ERROR;
			}
		}
		return handleFrame(ConnectResponse, Util.simpleDataMap(sendStatus.getValue()));
	}

	private boolean decodeSendRequestFrame(Frame frame) {
		boolean res = false;

		if (internetConnection != null) {
			HostData dataReq = EftCommandParser.parseHostSend(frame);
			// The reader's timeout is multiplied by 1000 before use, so 30 becomes 30000.
			int timeout = dataReq.getTimeout() * 1000;

			internetConnection.setWriteTimeout(timeout);
			try {
				res = internetConnection.write(dataReq.getData());
			} catch (IOException e) {
				Logger.Log(LogLevel.Debug, "Unable to write to internet connection. Reason: " + e.getMessage());
			}
		}

		// A write that returns false, a write that throws, or no connection at all each give
		// EFT_SENDING_ERROR.
		Status status = res ? Status.EFT_SUCCESS : Status.EFT_SENDING_ERROR;
		return handleFrame(SendResponse, Util.simpleDataMap(status.getValue()));
	}

    /**
     * Reads in chunks of 1024 bytes until read returns 0 or less or throws, keeping any bytes read
     * before an exception. No bytes at all gives EFT_RECEIVING_ERROR, but the empty array still
     * goes out with a 4-byte zero length.
     */
    private boolean decodeReceiveRequestFrame(Frame frame) {
		boolean ret;
		if (internetConnection != null) {
			HostData dataReq = EftCommandParser.parseHostReceive(frame);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Status sendStatus = EFT_SUCCESS;
			int timeout = dataReq.getTimeout() * 1000;

			internetConnection.setReadTimeout(timeout);

			byte[] buff = new byte[1024];
			int read;
			do {
				try {
					read = internetConnection.read(buff);
					if (read > 0) {
						stream.write(buff, 0, read);
					}
				} catch (IOException e) {
					Logger.Log(LogLevel.Debug, "Unable to read from internet connection. Reason: " + e.getMessage());
					read = -1;
				}
			} while (read > 0);
			if (stream.size() <= 0) {
				sendStatus = Status.EFT_RECEIVING_ERROR;
			}
            byte[] data = stream.toByteArray();

            Map response = Util.simpleDataMap(data);
			response.put(STATUS_KEY, sendStatus.getValue());
			ret = handleFrame(ReceiveResponse, response);
		} else {
			// With no connection, the map has no "data" key, so the ReceiveResponse carries only
			// EFT_PROCESSING_ERROR.
			Map<String, Integer> badResponse = new HashMap<>();
			badResponse.put(STATUS_KEY, Status.EFT_PROCESSING_ERROR.getValue());
			ret = handleFrame(ReceiveResponse, badResponse);
		}
		return ret;
	}

	/**
	 * Answers DisconnectResponse. With no open connection it reports EFT_PROCESSING_ERROR, and the
	 * connection is dropped whether or not close succeeded.
	 */
	private boolean decodeDisconnectRequestFrame() {

		Status sendStatus = Status.EFT_PROCESSING_ERROR;

		if (internetConnection != null) {
			if (internetConnection.close()) {
				sendStatus = Status.EFT_SUCCESS;
			} else {
				sendStatus = Status.EFT_PROCESSING_ERROR;
			}
			internetConnection = null;
		}

		return handleFrame(DisconnectResponse, Util.simpleDataMap(sendStatus.getValue()));
	}

	private boolean decodePostRequestFrame(Frame frame) {

        Logger.Log(LogLevel.Debug, "Processing PostRequest");
		PostData postReq = EftCommandParser.parseHostPost(frame);
		int timeout = postReq.getTimeout() * 1000;

		String httpHeader = extractHeaderFromDataPart(postReq.getData());
		byte[] data = extractDataFromDataPart(postReq.getData(), httpHeader);
		String requestUrl = extractHttpRequestUrl(postReq, httpHeader);

		HttpsURLConnection con = null;
		ResponseToCardReader responseToCardReader;

		try {
			con = (HttpsURLConnection) HttpConnectionHandler.postToUrl(requestUrl, data);
			HttpPostResponse httpResponse = HttpConnectionHandler.readResponse(con);

			responseToCardReader = generateResponseToCardReader(httpResponse);
		} catch (Exception ex) {
			Logger.Log(LogLevel.Debug, "Caught exception in post code: " + ex.toString());
			responseToCardReader = new ResponseToCardReader(Status.EFT_PROCESSING_ERROR);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		// A post is answered with the same code as a socket receive.
		return handleFrame(ReceiveResponse, responseToCardReader.toMap());
	}

	/**
	 * Last step of the init chain. With a pending result and autoRecoverTransactionResult set, it
	 * requests the lost transaction and stays in transaction; otherwise it ends the transaction,
	 * first telling the app when a result is pending.
	 */
	private boolean decodeSetLogLevelResponseFrame() {
		boolean result = false;
		Logger.Log(LogLevel.Full, "Succesfully set the logging level");
		if (isTransactionPending) {
			Logger.Log(LogLevel.Full, "There is a pending TransactionResult");
			if (HapiManager.Settings.autoRecoverTransactionResult) {
				Logger.Log(LogLevel.Full, "Auto recovering the TransactionResult");
				result = handleFrame(RecoverLostTransactionRequest, new HashMap<>());
			} else {
				Logger.Log(LogLevel.Full, "Not auto recovering the TransactionResult. Set HapiManager.Settings.autoRecoverTransactionResult to true to recover the transaction automatically.");
				getEventHandler().pendingTransactionResult(connection.device);
				getPostman().setInTransaction(false);
			}
		} else {
			getPostman().setInTransaction(false);
		}
		return result;
	}

	/**
	 * Verifies the reader's answer with Crypto.verifyHmac over our nonce, the Mx and Zx fields and
	 * the shared secret. On success the stored result goes out through transactionResultReady
	 * after a recovery, or endOfTransaction otherwise, and the logs are fetched. On failure a
	 * tampered-reader result is delivered instead, and challengeSent stays true, so decodeFrame
	 * keeps dropping the reader's frames.
	 */
	private boolean decodeSharedSecretChallengeResponseFrame(Frame frame) {
		byte[] mx = empty;
		byte[] zx = empty;
		try {
			@SuppressWarnings("rawtypes")
			Map response = EftCommandParser.parseSharedSecretChallengeResponse(frame);
			// If parsing throws, mx and zx stay as the empty arrays and verification runs with
			// them.
			mx = (byte[]) response.get(ParsingRule.Mx_INFO_DATA.getName());
			zx = (byte[]) response.get(ParsingRule.Zx_INFO_DATA.getName());
		} catch (Exception e) {
			Logger.Log(LogLevel.Debug, "This exception is handled. Card reader has not been configured with a shared secret");
		}
		try {
			if (Crypto.verifyHmac(ourRandomNumber, mx, zx, Util.hexToBytes(connection.getDevice().getEncryptedSharedSecret()))) {
				Logger.Log(LogLevel.Info, "Card reader authenticated.");
				if (recovered) {
					getEventHandler().transactionResultReady(storedTransactionResult, connection.getDevice());
					recovered = false;
				} else {
					getEventHandler().endOfTransaction(storedTransactionResult, connection.getDevice());
				}
				challengeSent = false;
				return handleFrame(GetLogInfoRequest, null);
			} else {
				Logger.Log(LogLevel.Info, "Card reader failed to authenticate it self properly. We will now ignore the card reader");
				if (recovered) {
					getEventHandler().transactionResultReady(new TransactionResult(Util.tamperedCardReader()), connection.device);
					recovered = false;
				} else {
					getEventHandler().endOfTransaction(new TransactionResult(Util.tamperedCardReader()), connection.getDevice());
				}
			}
		} catch (Exception e) {
			Logger.Log(LogLevel.Info, "Unable to authenticate card reader. We will now ignore the card reader");
		}
		// Also reached when verification throws; in that case no result event is raised at all.
		// Either way the transaction is over, so the app can still disconnect from the reader.
		getPostman().setInTransaction(false);
		return false;
	}

	/**
	 * Same flow as a sale response, but the result is built by parseCardTokenizationResponse and
	 * is never treated as a recovery.
	 */
	private boolean decodeCardTokenizationResponseFrame(Frame frame) {
		boolean result;
		if (Status.EFT_SHARED_SECRET_INVALID.equals(frame.getStatus())) {
			result = handleSharedSecretInvalid();
		} else {
			Logger.Log(LogLevel.Info, AUTHENTICATING_STR);
			try {
				storedTransactionResult = new TransactionResult(EftCommandParser.parseCardTokenizationResponse(frame));
			} catch (Exception e) {
				Logger.Log(LogLevel.Debug, "Unable to parse card tokenization transaction");
				storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
			}
			if (forceSSChallenge || Util.isNotBlank(storedTransactionResult.getMerchantReceipt())
					|| Util.isNotBlank(storedTransactionResult.getCustomerReceipt())) {
				forceSSChallenge = false;
				result = handleFrame(SharedSecretChallengeRequest, new HashMap<>());
			} else {
				getEventHandler().endOfTransaction(storedTransactionResult, connection.getDevice());
                challengeSent = false;
                result = handleFrame(GetLogInfoRequest, null);
            }
        }
        return result;
    }

	/**
	 * The result is delivered at once without our challenge; challengeSent is cleared only when
	 * parsing succeeds.
	 */
	private boolean decodeFinancialInitialisationResponse(Frame frame) {
		// Cleared before parsing, so a parse failure still ends the transaction, with the invalid
		// result raised for it.
		getPostman().setInTransaction(false);
		try {
			storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
			challengeSent = false;
		} catch (Exception e) {
			Logger.Log(LogLevel.Debug, UNABLE_PARSE_FIN_TXN);
			storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
		}
		getEventHandler().endOfTransaction(storedTransactionResult, connection.getDevice());
		return true;
	}

	/**
	 * Runs when the reader reports EFT_SHARED_SECRET_INVALID. The result is reported through
	 * endOfTransaction even during a recovery, and the logs are fetched afterwards.
	 */
	private boolean handleSharedSecretInvalid() {
		//Our key doesn't match
		Logger.Log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
		getEventHandler().endOfTransaction(new TransactionResult(Util.InvalidSSResult()), connection.getDevice());
		challengeSent = false;
		return handleFrame(GetLogInfoRequest, new HashMap<>());
	}

	/**
	 * Decodes the payload with the connection's encoding, flattens the XML with Parser.xmlToMap
	 * and raises reportResult for the three known top-level elements; blank text or any other
	 * element returns false.
	 */
	boolean handleCommandResponse(Frame frame) {
		String xml = new String(frame.getData(), encoding);


		if (Util.isBlank(xml)) {
			Logger.Log(LogLevel.Info, "Error, blank xml in command response");
			return false;
		}

		Map<String, String> xmlMap = Parser.xmlToMap(xml);

		if (xmlMap.containsKey("topLevelElement")) {
			switch (xmlMap.get("topLevelElement")) {
				case "getReportResponse":
					// Expects StatusMessage in the map; if it is absent, equalsIgnoreCase is
					// called on null and throws.
					if (xmlMap.get("StatusMessage").equalsIgnoreCase("Success")) {
						if (xmlMap.containsKey("Data")) {
							getEventHandler().reportResult(TypeOfResult.EMVCONFIGURATION, xmlMap.get("Data"), null, connection.getDevice());
							return true;
						} else {
							Logger.Log(LogLevel.Info, "getReportResponse received but no valid data");
							return false;
						}
					} else {
						Logger.Log(LogLevel.Info, "getReportResponse received but no valid data");
						return false;
					}
				case "getStatusResponse":
					DeviceStatus status = new DeviceStatus(xmlMap);
					getEventHandler().reportResult(TypeOfResult.STATUS, null, status, connection.getDevice());
					return true;
				case "getBluetoothNameResponse":
					status = new DeviceStatus(xmlMap);
					getEventHandler().reportResult(TypeOfResult.BLUETOOTHNAME, null, status, connection.getDevice());
					return true;
				default:
					break;
			}
		}

		Logger.Log(LogLevel.Info, "Error, invalid xml in command response");
		return false;
	}

	// -------------------------------------------------------- - //
/*	                ------- HELPERS ---------                  */
	// -------------------------------------------------------- - //
	private String extractHeaderFromDataPart(byte[] dataPart) {

		// Decoded with the platform default charset. The header is the text before the first CRLF
		// CRLF; with no separator, split returns the whole text.
		return new String(dataPart).split("\r\n\r\n")[0];

	}

	private byte[] extractDataFromDataPart(byte[] dataPart, String httpHeader) {

		// The body starts after the header plus the 4 separator bytes, so a 40-character header in
		// a 100-byte part leaves 56 bytes of body.
		int headerSize = httpHeader.length();

		byte[] data = new byte[dataPart.length - (headerSize + 4)];
		System.arraycopy(dataPart, headerSize + 4, data, 0, dataPart.length - (headerSize + 4));

		return data;

	}

	private String extractHttpRequestUrl(PostData postReq, String httpHeader) {
		// The path is the second space-separated token of the request line, so "POST /auth
		// HTTP/1.1" gives "/auth".
		String path = httpHeader.split("\r\n")[0].split(" ")[1];
		String httpRequestUrl = "https://" + postReq.getMainHost() + ":"
				+ postReq.getMainPort() + path;
		Logger.Log(LogLevel.Debug, "http request: " + httpRequestUrl);
		return httpRequestUrl;
	}

	/**
	 * Builds "HTTP/1.1 <code> <message>" and a blank line, then appends the body; a 200 OK with 10
	 * body bytes gives the header length plus 10. An empty body gives EFT_RECEIVING_ERROR, and the
	 * header bytes are not copied into the buffer.
	 */
	private ResponseToCardReader generateResponseToCardReader(HttpPostResponse httpResponse) {
		byte[] buffer;
		Status eftStatus = Status.EFT_SUCCESS;
		String header = MessageFormat.format("HTTP/1.1 {0} {1}\r\n\r\n", httpResponse.getResponseCode(), httpResponse.getResponseMessage());
		Logger.Log(LogLevel.Debug, header);
		byte[] headerBytes = header.getBytes();
		int headerLength = headerBytes.length;
		int responseLength = httpResponse.getResponseData().length;

		buffer = new byte[headerLength + responseLength];
		if (responseLength > 0) {
			System.arraycopy(headerBytes, 0, buffer, 0, headerBytes.length);
			System.arraycopy(httpResponse.getResponseData(), 0, buffer, headerLength, responseLength);
		} else {
			eftStatus = Status.EFT_RECEIVING_ERROR;
		}

		return new ResponseToCardReader(eftStatus, buffer);
	}

	/**
	 * Carries the status and payload for the ReceiveResponse that answers a PostRequest.
	 */
	private class ResponseToCardReader {

		private Status status;
		private byte[] data;


		ResponseToCardReader(Status status) {
			this.status = status;
		}

		ResponseToCardReader(Status status, byte[] data) {
			this.status = status;
			this.data = data;
		}

		/**
		 * EFT_PROCESSING_ERROR maps to a status-only map, so data left null by the one-argument
		 * constructor never reaches simpleDataMap. Every other status sends data under "data"
		 * along with the status.
		 */
		Map<String, Object> toMap() {
			Map mapResponse;
			switch (status) {
				case EFT_PROCESSING_ERROR:
					mapResponse = new HashMap<>();
					mapResponse.put(STATUS_KEY, EFT_PROCESSING_ERROR.getValue());
					break;
				default:
					mapResponse = Util.simpleDataMap(data);
					mapResponse.put(STATUS_KEY, status.getValue());
			}
			return mapResponse;
		}
	}
}
