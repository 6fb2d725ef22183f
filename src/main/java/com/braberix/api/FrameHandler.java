/*
 * Plays the terminal side of a message exchange: it gathers an incoming request, possibly arriving
 * as several frames, and answers with a list of frames chosen by the request's code. Transaction
 * requests are decoded by DecipherRequest, and the decimal digits of the amount choose the
 * simulated outcome. Fields written on one call are read on later ones, so replies depend on the
 * order of messages: a sale, refund or reversal request, then the shared-secret challenge, then
 * the connect, send, receive and disconnect replies, then a signature request or financial result.
 * ClearHandler must run between messages so the next AppendData starts a new frame.
 */
package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.braberix.api.Crypto.SecretHolder;
import com.braberix.api.Frame.Code;
import com.braberix.api.Frame.Status;

class FrameHandler {
	/**
	 * Request being assembled; null until AppendData runs and again after ClearHandler.
	 */
	private Frame frame;
	/**
	 * Set when a signature is rejected, so that the next DisconnectResponse reports a declined
	 * void instead of the normal result.
	 */
	private boolean cancelTransaction = false;
	private boolean includeBalance;
	private Currency currency;
	/**
	 * Set by DecipherRequest from the amount's thousands digit and cleared only after the
	 * recovered result is sent.
	 */
	private boolean recoveredTransaction;
	private int sentAmount;
	private FinancialStatus desiredFinancialStatus;
	private VerificationMethod desiredVerificationMethod;
	private SimulationConnection connection;
	private String originalTransactionId;
	private TransactionType lastTransactionType;
	/**
	 * 32-byte challenge sent with each transaction request and later used to check the peer's
	 * challenge response.
	 */
	private byte[] ourRandomNumber;

	public FrameHandler(SimulationConnection connection) {
		this.connection = connection;
		frame = null;
	}

	/**
	 * The first frame is kept whole; later frames add only their data bytes to it, so the code,
	 * status and length of the first frame stand for the whole message, e.g. 1024 data bytes
	 * followed by 200 give 1224.
	 */
	public void AppendData(Frame frame) {
		if (this.frame == null) {
			this.frame = frame;
		} else {
			byte[] newDataBytes = new byte[this.frame.DataBytes.length + frame.DataBytes.length];
			System.arraycopy(this.frame.DataBytes, 0, newDataBytes, 0, this.frame.DataBytes.length);
			System.arraycopy(frame.DataBytes, 0, newDataBytes, this.frame.DataBytes.length, frame.DataBytes.length);
			
			this.frame.DataBytes = newDataBytes;
		}
	}

	/**
	 * Reads the transaction request data in order: two bytes of currency, four bytes of amount,
	 * then a length-prefixed transaction id. includeBalance is reset on each call, but
	 * recoveredTransaction is only ever set here.
	 */
	public void DecipherRequest(Frame frame) {
		ByteArrayInputStream stream = new ByteArrayInputStream(frame.DataBytes);

		includeBalance = false;

		byte[] tempBytes = new byte[2];

		stream.read(tempBytes, 0, 2);
		// The two currency bytes are decoded by Util.bcdToLong and looked up with
		// Currency.getCurrency.
		currency = Currency.getCurrency((int) Util.bcdToLong(tempBytes));

		tempBytes = new byte[4];
		stream.read(tempBytes, 0, 4);
		sentAmount = Util.binaryToInt(tempBytes);

		// The amount's decimal digits control the simulation: the hundreds digit picks the
		// financial status and the thousands digit picks the verification method.
		String amountString = "" + sentAmount;

		int financialStatus = 0;

		// Example: 12345 gives "12345", whose third-from-last character '3' sets includeBalance
		// while the status stays AUTHORISED; 150 gives '1', which means DECLINED; amounts under
		// 100 keep digit 0 and are authorised.
		if (amountString.length() > 2) {
			financialStatus = amountString.charAt(amountString.length() - 3) - '0';
		}
		
		desiredFinancialStatus = FinancialStatus.AUTHORISED;

		if (financialStatus == 1) {
			desiredFinancialStatus = FinancialStatus.DECLINED;
		} else if (financialStatus == 2) {
			desiredFinancialStatus = FinancialStatus.PARTIALLY_APPROVED;
		} else if (financialStatus == 3) {
			includeBalance = true;
		}

		int verificationMethod = 0;

		// With 12345 the fourth-from-last character is '2', which marks a recovered transaction
		// and keeps SIGNATURE; only digit 1 selects PIN, and amounts under 1000 use SIGNATURE.
		if (amountString.length() > 3) {
			verificationMethod = amountString.charAt(amountString.length() - 4) - '0';
			
			if(verificationMethod == 2)
			recoveredTransaction = true;
		}

		desiredVerificationMethod = VerificationMethod.SIGNATURE;

		if (verificationMethod == 1) {
			desiredVerificationMethod = VerificationMethod.PIN;
		}

		byte[] length = new byte[1];
		
		// Both reads go into the same one-byte array, so the first byte is overwritten and only
		// the second byte gives the id length.
		stream.read(length, 0, 1);
		
		stream.read(length, 0, 1);
		
		int intLength = Util.binaryToInt(length);	
		
		originalTransactionId = Util.readFromStream(stream, intLength, Formats.ALPHA);
	}

	/**
	 * Requires a frame from AppendData; its code selects the replies. A code with no case throws
	 * IllegalArgumentException. IdleStateRequest returns an empty list.
	 */
	public List<Frame> GenerateResponse() {
		List<Frame> frames = new ArrayList<>();

		switch (frame.getCode()) {
		case CommandRequest:
			frames.add(FrameHolder.CommandResponse);
			break;
		case InitialisationRequest:
			frames.add(FrameHolder.InitResponse);
			break;
		case FinancialInitialisationRequest:
			frames.add(FrameHolder.EventInfoConnectingToHost);
			frames.add(FrameHolder.ConnectToHost);
			
			lastTransactionType = TransactionType.UNDEFINED;
			break;
		case IdleStateRequest:
			break;
		case SaleRequest:
			frames.add(FrameHolder.EventInfoAuthentication);
			// A fresh challenge is made for each transaction request and replaces the previous
			// one, so only the newest challenge can pass the later HMAC check.
			ourRandomNumber = Crypto.getRandomBytes(32);
			frames.add(FrameHolder.CreateSharedSecretChallenge(ourRandomNumber));
			lastTransactionType = TransactionType.SALE;
			DecipherRequest(frame);				
			break;
		case RefundRequest:
			frames.add(FrameHolder.EventInfoAuthentication);
			ourRandomNumber = Crypto.getRandomBytes(32);
			frames.add(FrameHolder.CreateSharedSecretChallenge(ourRandomNumber));
			lastTransactionType = TransactionType.REFUND;

			DecipherRequest(frame);
		break;	
		case SaleReversalRequest:
			frames.add(FrameHolder.EventInfoAuthentication);
			ourRandomNumber = Crypto.getRandomBytes(32);
			frames.add(FrameHolder.CreateSharedSecretChallenge(ourRandomNumber));
			lastTransactionType = TransactionType.VOID_SALE;
	
			DecipherRequest(frame);			
			break;
			
		case RefundReversalRequest:
			frames.add(FrameHolder.EventInfoAuthentication);
			ourRandomNumber = Crypto.getRandomBytes(32);
			frames.add(FrameHolder.CreateSharedSecretChallenge(ourRandomNumber));
			lastTransactionType = TransactionType.VOID_REFUND;
	
			DecipherRequest(frame);
			break;
		case ConnectResponse:
			frames.add(FrameHolder.EventInfoSendingData);
			frames.add(FrameHolder.SendRequest);
			break;
		case SendResponse:
			frames.add(FrameHolder.EventInfoWaitingData);
			frames.add(FrameHolder.ReceiveResponse);
			break;
		case ReceiveResponse:
			frames.add(FrameHolder.EventInfoDisconnecting);
			frames.add(FrameHolder.Disconnect);
			break;
		case DisconnectResponse:
			// The cancel flag is cleared first so that only one disconnect after a rejected
			// signature gives the declined void.
			if (cancelTransaction) {
				cancelTransaction = false;
				
				// A SALE is reversed as VOID_SALE; any other last type, including REFUND, is
				// reported as VOID_REFUND.
				frames.add(FrameHolder.CreateFinancialResult(sentAmount, originalTransactionId, 
						lastTransactionType == TransactionType.SALE ? TransactionType.VOID_SALE : TransactionType.VOID_REFUND, 
								currency, FinancialStatus.DECLINED, 
								desiredVerificationMethod, 
								false,
								includeBalance));
			} else {
				if (desiredVerificationMethod == VerificationMethod.SIGNATURE) {
					frames.add(FrameHolder.EventInfoWaitingForSignature);
					frames.add(FrameHolder.CreateSignatureRequest(sentAmount, lastTransactionType, currency));
				} else {
					frames.add(FrameHolder.CreateFinancialResult(sentAmount, originalTransactionId, lastTransactionType, currency, desiredFinancialStatus,
							desiredVerificationMethod, false, includeBalance));
				}
			}
			break;	
			
		case SignatureRequiredResponse:
			// A rejected signature starts another connect cycle; the DisconnectResponse that ends
			// it goes down the cancel branch above.
			if (frame.getStatus() == Frame.Status.EFT_INVALID_SIGNATURE) {
				frames.add(FrameHolder.EventInfoConnectingToHost);
				frames.add(FrameHolder.ConnectToHost);

				cancelTransaction = true;
			} else {
				frames.add(FrameHolder.CreateFinancialResult(sentAmount, originalTransactionId, lastTransactionType, currency, desiredFinancialStatus,
						desiredVerificationMethod, false, includeBalance));
			}
			break;
			
		case SharedSecretChallengeRequest:
			byte[] randomNumber = EftCommandParser.parseSharedSecretChallengeRequest(frame);
			
			// Answers the peer's challenge with our mx and zx, built from the device's encrypted
			// shared secret held as hex.
			frames.add(new Frame(Code.SharedSecretChallengeResponse, BuildPosSecretChallengeResponse(connection.getDevice().getEncryptedSharedSecret(), randomNumber), Status.EFT_SUCCESS, Frame.Type.SingleFrame));
			break;
		
		case SharedSecretChallengeResponse:
			Map<String, Object> response = EftCommandParser.parseSharedSecretChallengeResponse(frame);
		
			byte[] mxBytes = (byte[])response.get(ParsingRule.Mx_INFO_DATA.getName());
			byte[] zxBytes = (byte[])response.get(ParsingRule.Zx_INFO_DATA.getName());
			
			// The peer's mx, our stored challenge, its zx and a fixed hex key are passed to
			// Crypto.verifyHmac; on failure only InvalidSharedSecretResponse is sent and the
			// transaction goes no further.
			if(!Crypto.verifyHmac(mxBytes, ourRandomNumber, zxBytes, Util.hexToBytes("0102030405060708091011121314151617181920212223242526272829303132")))
			{
				frames.add(FrameHolder.InvalidSharedSecretResponse);
				break;	
			}
			
			// A recovered transaction skips the card, PIN and host steps and returns its result at
			// once with the recovered flag set to true.
			if (recoveredTransaction)  {
				frames.add(FrameHolder.CreateFinancialResult(sentAmount, originalTransactionId, lastTransactionType, currency, desiredFinancialStatus,
						desiredVerificationMethod, true, includeBalance));
				
				recoveredTransaction = false;
			} else {
				frames.add(FrameHolder.EventInfoWaitingForCard);
	
				if (desiredVerificationMethod == VerificationMethod.PIN) {
					frames.add(FrameHolder.EventInfoWaitingForPin);
					frames.add(FrameHolder.EventInfoPinVerified);
	
					frames.add(FrameHolder.EventInfoConnectingToHost);
					frames.add(FrameHolder.ConnectToHost);
				} else {
					frames.add(FrameHolder.EventInfoAmountValidation);
	
					frames.add(FrameHolder.EventInfoConnectingToHost);
					frames.add(FrameHolder.ConnectToHost);
				}
			}
			break;
		case SetLogLevelRequest:
			frames.add(FrameHolder.SetLogLevelResponse);
			break;
		case GetLogInfoRequest:
			frames.add(FrameHolder.LogInfoResponse);
			break;
		default:
			throw new IllegalArgumentException("Simulator error");
		}
		return frames;
	}
	
	/**
	 * Computes HMAC-SHA256, keyed with the shared secret, over 32 fresh random bytes mx followed
	 * by the peer's random number, and returns mx together with the 32-byte result zx. Returns
	 * null if computing the MAC throws.
	 */
	private static SecretHolder PosHmac(byte[] ss, byte[] randomNumber) {
		Mac mac = null;
		
		try {
			mac = Mac.getInstance("HmacSHA256");

			mac.init( new SecretKeySpec( ss, "HmacSHA256" ) );
		} catch (Exception e) {
			Logger.Log("No such algorithm " + e.getMessage());
		}

		SecureRandom random = new SecureRandom();
		byte[] mx = new byte[32];
		random.nextBytes(mx);
		
		SecretHolder secretHolder = null;
		
		try
		{	
			assert mac != null;
			
			// The update order matters: mx first, then the peer's number; the peer must hash the
			// same concatenation to get the same zx.
			mac.update(mx);
			mac.update(randomNumber);
						
			byte[] zx = mac.doFinal();
			
			secretHolder = new SecretHolder(mx, zx);
			
			mac.reset();
		} catch(Exception e) {
			Logger.Log("Unable to hash sharedSecret " + e.getMessage());
		}
		return secretHolder;
	}
	
	/**
	 * Writes the challenge response as a 2-byte length and mx, then a 2-byte length and zx; with
	 * 32-byte values that is 2+32+2+32 = 68 bytes.
	 */
	private byte[] BuildPosSecretChallengeResponse(String ss, byte[] randomNumber) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream( );

		byte[] ssByte = Util.hexToBytes(ss);

		try {
			SecretHolder secretHolder = PosHmac(ssByte, randomNumber);
						
			int mxLength = secretHolder.mx.length;
			int zxLength = secretHolder.zx.length;
		
			byte[] mxLengthBytes = Util.intToBinary(mxLength, 2);
			
			stream.write(mxLengthBytes, 0, mxLengthBytes.length);
			stream.write(secretHolder.mx, 0, secretHolder.mx.length);
			
			byte[] zxLengthBytes = Util.intToBinary(zxLength, 2);
			
			stream.write(zxLengthBytes, 0, zxLengthBytes.length);
			stream.write(secretHolder.zx, 0, secretHolder.zx.length);

		} catch (Exception e) {
			Logger.Log(LogLevel.Debug, "Unable to create secretChallenge " + e.getMessage());
		}

		// If an exception stops the writes, the bytes written so far are returned, which may be an
		// empty array.
		return stream.toByteArray();
	}

	/**
	 * Only the assembled frame is dropped; transaction state such as the challenge and the cancel
	 * flag carries over to the next message.
	 */
	public void ClearHandler() {
		frame = null;
	}

	/**
	 * Compares the header's length field, read by Util.asciiBytesToInt, with the data byte count,
	 * so it should be called after every partial frame has been appended.
	 */
	public boolean ValidateLength() {

		int readLength = Util.asciiBytesToInt(frame.LengthBytes);

		int actualLength = frame.DataBytes.length;

		return readLength == actualLength;
	}
}
