package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Frame class.
 */
final class Frame {
	
	/**
	 * The Constant FRAME_START_LENGTH.
	 */
	public static final int FRAME_START_LENGTH = 2;
	
	/**
	 * The Constant CODE_LENGTH.
	 */
	public static final int CODE_LENGTH = 4;
	
	/**
	 * The Constant STATUS_LENGTH.
	 */
	public static final int STATUS_LENGTH = 4;
	
	/**
	 * The Constant LENGTH_LENGTH.
	 */
	public static final int LENGTH_LENGTH = 6;
	
	/**
	 * The Constant FRAME_END_LENGTH.
	 */
	public static final int FRAME_END_LENGTH = 2;
	
	/**
	 * The Constant CHECKSUM_LENGTH.
	 */
	public static final int CHECKSUM_LENGTH = 2;
	
	/**
	 * The Enum ControlCharacters.
	 */
	enum ControlCharacters {
		
		/** The STX. */
		STX(0x02),
		
		/** The ETX. */
		ETX(0x03),
		
		/** The EOT. */
		EOT(0x04),
		
		/** The ENQ. */
		ENQ(0x05),
		
		/** The ACK. */
		ACK(0x06),
		
		/** The DLE. */
		DLE(0x10),
		
		/** The NAK. */
		NAK(0x15),
		
		/** The ETB. */
		ETB(0x17),
		
		/** The REQ. */
		REQ(0x30),
		
		/** The RES. */
		RES(0x31);
		
        /** The value. */
        private final int value;
        
        /**
         * Instantiates a new control characters.
         *
         * @param value the value
         */
        private ControlCharacters(int value) {
            this.value = value;
        }
        
        /**
         * Gets the byte.
         *
         * @return the byte
         */
        public byte getByte()  {
            // Every control value fits in one byte, so the cast keeps the value unchanged.
            return (byte) this.value;
        }
        
        /** The positive ack. */
        public static final byte [] POSITIVE_ACK = new byte[]{DLE.getByte(), ACK.getByte()};
        
        /** The negative ack. */
        public static final byte [] NEGATIVE_ACK = new byte[]{DLE.getByte(), NAK.getByte()};
        
        /** The session end. */
        public static final byte [] SESSION_END = new byte[]{DLE.getByte(), EOT.getByte()};
        
        /** The frame start. */
        public static final byte [] FRAME_START = new byte[]{DLE.getByte(), STX.getByte()};
        
        /** The frame end. */
        public static final byte [] FRAME_END = new byte[]{DLE.getByte(), ETX.getByte()};
        
        /** The partial frame end. */
        public static final byte [] PARTIAL_FRAME_END = new byte[]{DLE.getByte(), ETB.getByte()};
    }

    /**
     * The Enum Type.
     */
    enum Type {
    	
    	/** The Single frame. */
    	SingleFrame,
    	
    	/** The Multipart head. */
    	MultipartHead,
    	
    	/** The Multipart body. */
    	MultipartBody,
    	
    	/** The Multipart end. */
    	MultipartEnd
    }

    /**
     * The Enum Code.
     */
    enum Code {
    	
    	/** The Command request. */
    	CommandRequest("C000"), 
    	
    	/** The Command response. */
    	CommandResponse("C001"), 
    	
    	/** The Initialisation request. */
    	InitialisationRequest("I000"), 
    	
    	/** The Initialisation response. */
    	InitialisationResponse("I001"), 
    	
    	/** The Idle state request. */
    	IdleStateRequest("I010"), 
    	
    	/** The Idle state response. */
    	IdleStateResponse("I011"), 
    	
    	/** The Sale request. */
    	SaleRequest("F000"), 
    	
    	/** The Sale response. */
    	SaleResponse("F001"), 
    	
    	/** The Refund request. */
    	RefundRequest("F010"), 
    	
    	/** The Refund response. */
    	RefundResponse("F011"), 
    	
    	/** The Sale reversal request. */
    	SaleReversalRequest("F020"), 
    	
    	/** The Sale reversal response. */
    	SaleReversalResponse("F021"), 
    	
    	/** The Refund reversal request. */
    	RefundReversalRequest("F030"), 
    	
    	/** The Refund reversal response. */
    	RefundReversalResponse("F031"), 
    	
    	/** The Financial initialisation request. */
    	FinancialInitialisationRequest("F060"), 
    	
    	/** The Financial initialisation response. */
    	FinancialInitialisationResponse("F061"), 
    	
    	/** The Recover lost transaction request. */
    	RecoverLostTransactionRequest("F070"), 
    	
    	/** The Recover lost transaction response. */
    	RecoverLostTransactionResponse("F071"), 
    	
    	/** The Card tokenization request. */
    	CardTokenizationRequest("F080"), 
    	
    	/** The Card tokenization response. */
    	CardTokenizationResponse("F081"), 
    	
    	/** The Connect request. */
    	ConnectRequest("H000"), 
    	
    	/** The Connect response. */
    	ConnectResponse("H001"), 
    	
    	/** The Send request. */
    	SendRequest("H010"), 
    	
    	/** The Send response. */
    	SendResponse("H011"), 
    	
    	/** The Receive request. */
    	ReceiveRequest("H020"), 
    	
    	/** The Receive response. */
    	ReceiveResponse("H021"), 
    	
    	/** The Disconnect request. */
    	DisconnectRequest("H030"), 
    	
    	/** The Disconnect response. */
    	DisconnectResponse("H031"), 
    	
    	/** The Post request. */
    	PostRequest("H040"), 
    	
    	/** The Event info response. */
    	EventInfoResponse("R001"), 
    	
    	/** The Signature required request. */
    	SignatureRequiredRequest("R010"), 
    	
    	/** The Signature required response. */
    	SignatureRequiredResponse("R011"), 
    	
    	/** The Shared secret challenge request. */
    	SharedSecretChallengeRequest("R020"), 
    	
    	/** The Shared secret challenge response. */
    	SharedSecretChallengeResponse("R021"), 
    	
    	/** The Set log level request. */
    	SetLogLevelRequest("L000"), 
    	
    	/** The Set log level response. */
    	SetLogLevelResponse("L001"), 
    	
    	/** The Reset log info request. */
    	ResetLogInfoRequest("L010"), 
    	
    	/** The Reset log info response. */
    	ResetLogInfoResponse("L011"),
    	
    	/** The Get log info request. */
    	GetLogInfoRequest("L020"),
    	
    	/** The Get log info response. */
    	GetLogInfoResponse("L021"),
    	
    	/** The Unknown. */
    	Unknown("");
    	
    	/** The Constant StringToCodeMap. */
    	private static final Map<String, Code> StringToCodeMap = new HashMap<String, Code>();
    	
    	static {
    	    // Unknown is stored under the empty string key, so looking up "" returns Unknown.
    	    for (Code type : Code.values()) {
    	      StringToCodeMap.put(type.value, type);
    	    }
    	}
    	
	    /** The Constant value. */
	    private final String value;
	    
	    /**
	     * Gets the code.
	     *
	     * @param s the s
	     * @return the code
	     */
	    public static Code getCode(String s) {
	    	// Any unrecognised code string maps to Unknown, never to null.
	    	Code type = StringToCodeMap.get(s);
		    if (type == null) {
		      return Code.Unknown;
		    }
		    return type;
	    }
	    
	    /**
	     * Instantiates a new code.
	     *
	     * @param code the code
	     */
	    private Code(String code) {
            this.value = code;
        }
	    
	    /**
	     * To byte array.
	     *
	     * @return the byte[]
	     */
	    public byte[] toByteArray() {
    		// The bytes come from the platform default charset. The codes are ASCII, so for
    		// example "C000" always gives 4 bytes.
    		return value.getBytes();
        }

	    /**
  	     * Returns the enumerated value.
  	     *
  	     * @return string
  	     */
    	@Override
        public String toString(){
    		return this.value;
        }
    }
    
    /**
     * The Enum Status.
     */
    enum Status {
    	
	    /** Success. */
	    EFT_SUCCESS(0x01),
	    
	    /** Invalid data. */
	    EFT_INVALID_DATA(0x02),
	    
	    /** Processing error. */
	    EFT_PROCESSING_ERROR(0x03),
	    
	    /** Command not allowed. */
	    EFT_COMMAND_NOT_ALLOWED(0x04),
	    
	    /** Not initialised. */
	    EFT_NOT_INITIALISED(0x05),
	    
	    /** Connect timeout. */
	    EFT_CONNECT_TIMEOUT(0x06),
	    
	    /** Connect error. */
	    EFT_CONNECT_ERROR(0x07),
	    
	    /** Sending error. */
	    EFT_SENDING_ERROR(0x08),
	    
	    /** Receiving error. */
	    EFT_RECEIVING_ERROR(0x09),
	    
	    /** No data available. */
	    EFT_NO_DATA_AVAILABLE(0x0A),
	    
	    /** Trans not allowed. */
	    EFT_TRANS_NOT_ALLOWED(0x0B),
	    
	    /** Unsupported currency. */
	    EFT_UNSUPPORTED_CURRENCY(0x0C),
	    
	    /** No host available. */
	    EFT_NO_HOST_AVAILABLE(0x0D),
	    
	    /** Card reader error. */
	    EFT_CARD_READER_ERROR(0x0E),
	    
	    /** Card reading failed. */
	    EFT_CARD_READING_FAILED(0x0F),
	    
	    /** Invalid card. */
	    EFT_INVALID_CARD(0x10),
	    
	    /** Input timeout. */
	    EFT_INPUT_TIMEOUT(0x11),
	    
	    /** User cancelled. */
	    EFT_USER_CANCELLED(0x12),
	    
	    /** Shared secret invalid. */
	    EFT_SHARED_SECRET_INVALID(0x1D),
	    
	    /** Shared secret auth. */
	    EFT_SHARED_SECRET_AUTH(0x1E),
	    
	    /** Invalid signature. */
	    EFT_INVALID_SIGNATURE(0x13),
	    
	    /** Waiting card. */
	    EFT_WAITING_CARD(0x14),
	    
	    /** Card inserted. */
	    EFT_CARD_INSERTED(0x15),
	    
	    /** Application selection. */
	    EFT_APPLICATION_SELECTION(0x16),
	    
	    /** Application confirmation. */
	    EFT_APPLICATION_CONFIRMATION(0x17),
	    
	    /** Amount validation. */
	    EFT_AMOUNT_VALIDATION(0x18),
	    
	    /** Pin input. */
	    EFT_PIN_INPUT(0x19),
	    
	    /** Manual card input. */
	    EFT_MANUAL_CARD_INPUT(0x1A),
	    
	    /** Waiting card removal. */
	    EFT_WAITING_CARD_REMOVAL(0x1B),
	    
	    /** Tip input. */
	    EFT_TIP_INPUT(0x1C),
	    
	    /** Waiting signature. */
	    EFT_WAITING_SIGNATURE(0x1F),
	    
	    /** Waiting host connect. */
	    EFT_WAITING_HOST_CONNECT(0x20),
	    
	    /** Waiting host send. */
	    EFT_WAITING_HOST_SEND(0x21),
	    
	    /** Waiting host receive. */
	    EFT_WAITING_HOST_RECEIVE(0x22),
	    
	    /** Waiting host disconnect. */
	    EFT_WAITING_HOST_DISCONNECT(0x23),
	    
	    /** Pin input completed. */
	    EFT_PIN_INPUT_COMPLETED(0x24),
	    
	    /** POS cancelled. */
	    EFT_POS_CANCELLED(0x25),
	    
	    /** Request invalid. */
	    EFT_REQUEST_INVALID(0x26),
	    
	    /** Card cancelled. */
	    EFT_CARD_CANCELLED(0x27),
	    
	    /** Card blocked. */
	    EFT_CARD_BLOCKED(0x28),
	    
	    /** Request auth timeout. */
	    EFT_REQUEST_AUTH_TIMEOUT(0x29),
	    
	    /** Request payment timeout. */
	    EFT_REQUEST_PAYMENT_TIMEOUT(0x2A),
	    
	    /** Response auth timeout. */
	    EFT_RESPONSE_AUTH_TIMEOUT(0x2B),
	    
	    /** Response payment timeout. */
	    EFT_RESPONSE_PAYMENT_TIMEOUT(0x2C),
	    
                /**
                 * PP status ICC card swiped.
                 */
                EFT_PP_STATUS_ICC_CARD_SWIPED(0x2D),
                
                /**
                 * Remove card.
                 */
                EFT_REMOVE_CARD(0x2E),
                
                /**
                 * Scanner is not supported.
                 */
                EFT_SCANNER_IS_NOT_SUPPORTED(0x2F),
                
                /**
                 * Scanner event.
                 */
                EFT_SCANNER_EVENT(0x30),
                
                /**
                 * Battery too low.
                 */
                EFT_BATTERY_TOO_LOW(0x31),
                
                /**
                 * Account type selection.
                 */
                EFT_ACCOUNT_TYPE_SELECTION(0x32),
                
                /**
                 * BT is not supported.
                 */
                EFT_BT_IS_NOT_SUPPORTED(0x33),

	    /** The Unknown. */
	    Unknown(0x00);
    	
    	/** The Constant IntToCodeMap. */
    	private static final Map<Integer, Status> IntToCodeMap = new HashMap<Integer, Status>();
    	
    	static {
    	    for (Status type : Status.values()) {
    	      IntToCodeMap.put(type.value, type);
    	    }
    	}
    	
    	/**
    	 * Gets the status.
    	 *
    	 * @param bytes the bytes
    	 * @return the status
    	 */
    	public static Status getStatus(byte[] bytes) {
    		// The status arrives as ASCII hex digits. For example, "0012" parses to 0x12, which is
    		// EFT_USER_CANCELLED. Digits that cannot be parsed, or a value with no status, give
    		// Unknown.
    		String status = "";
            for (byte b : bytes) 
                status += ((char) b);
            Status result = Status.Unknown;
            try{
            	result = getStatus(Integer.parseInt(status, 16));
            }catch(Exception e){
            	result = Status.Unknown;
            }
    		return result;
    	}
    	
	    /**
	     * Gets the status.
	     *
	     * @param code the code
	     * @return the status
	     */
	    public static Status getStatus(int code) {
	    	Status type = IntToCodeMap.get(code);
		    if (type == null) {
		      return Status.Unknown;
		    }
		    return type;
	    }

	    /** The Constant value. */
	    private final int value;
	    
	    /**
	     * Instantiates a new status.
	     *
	     * @param code the code
	     */
	    private Status(int code) {
            this.value = code;
        }
	    
	    /**
  	     * Gets the value.
  	     *
  	     * @return int
  	     */
    	public int getValue() {
            return this.value;
        }
    	
	    /**
  	     * Returns the enumerated value.
  	     *
  	     * @return string
  	     */
    	@Override
        public String toString(){
    		// Prints the decimal value. For example, EFT_INVALID_CARD (0x10) prints "16", not
    		// "0010".
    		return String.valueOf(this.value);
        }
    }

    /** The type. */
    private final Type type;
    
    /** The code. */
    private final Code code;
    
    /** The status. */
    private final Status status;
    
    /** The data. */
    private final ByteArrayOutputStream data;
    
    /** The validation length. */
    private final int validationLength;


    /**
     * Instantiates a new frame.
     *
     * @param code the command
     * @param data the data
     */
    public Frame(Code code, byte[] data) {
        this(code, data, Status.Unknown, Type.SingleFrame);
    }

/**
 * Instantiates a new frame.
 *
 * @param code the command
 * @param data the data
 * @param status the status
 * @param type the type
 */
public Frame(Code code, byte[] data, Status status, Type type) {
        this(code, data, status, type, 0);
    }

    /**
     * Instantiates a new frame.
     *
     * @param code the command
     * @param data the data
     * @param status the status
     * @param type the type
     * @param validationLength the validation length
     */
    public Frame(Code code, byte[] data, Status status, Type type, int validationLength) {
        this.code = code;
        this.data = new ByteArrayOutputStream();
        // Copying the array means later changes to the caller's array do not alter this frame.
        final byte[] dataToStore = data.clone();
        this.data.write(dataToStore, 0, dataToStore.length);
        this.status = status;
        this.type = type;
        this.validationLength = validationLength;
	}

    /**
     * Instantiates a new frame.
     *
     * @param code the code
     * @param status the status
     * @param length the length
     * @param data the data
     * @param crc the crc
     * @param ending the ending
     */
    public Frame(byte[] code, byte[] status, byte[] length, byte[] data, byte[] crc, byte[] ending) {
	  // The length field is ASCII digits turned into the expected data size. validateLength()
	  // later checks it against the received data.
	  this(Code.getCode(new String(code, Charset.availableCharsets().get("UTF-8"))), data, Status.getStatus(status), Type.SingleFrame, Util.asciiBytesToInt(length));
      // These raw parts are set only by this parsing constructor. Frames built from a Code leave
      // them null.
      CodeBytes = code;
      StatusBytes = status;
      LengthBytes = length;
      DataBytes = data;
      ChecksumBytes = crc;
      EndingBytes = ending;
	}

    /**
     * Append data.
     *
     * @param moreData the more data
     */
    public void appendData(byte[] moreData) {
        // Appended bytes count toward getDataLength(), so a multipart body can be collected before
        // validateLength() is called.
        this.data.write(moreData, 0, moreData.length);
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public byte[] getData() {
        return this.data.toByteArray();
    }

    /**
     * Gets the command.
     *
     * @return the command
     */
    public Code getCode() {
        return this.code;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return this.status;
    }

    /**
     * Escape data by copying its contents into new byte array while escaping 0x10 (DLE) control
     * character (i.e. writing additional 0x10 - DLE byte next to it)
     *
     * @param dataToEscape The data to transform. Must not be null.
     * @return The escaped data transformed from the dataToEscape
     */
    private static byte[] escape(byte[] dataToEscape) {
        // Every DLE is doubled. For example, {0x10, 0x41} becomes {0x10, 0x10, 0x41}, so a DLE in
        // the data cannot be read as the start of a control pair.
        final ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        for (byte aDataToEscape : dataToEscape) {
            escaped.write(aDataToEscape);
            if (aDataToEscape == ControlCharacters.DLE.getByte()) {
                escaped.write(aDataToEscape);
            }
        }
        return escaped.toByteArray();
    }

    /**
     * Method used to escape the length of the object (not the contained data).
     *
     * @param length the length
     * @return the byte[]
     */
    private byte[] lengthToEscapedByteArray(int length) {
        // Six uppercase hex digits. For example, a length of 300 becomes "00012C". Escaping only
        // matters if the digits ever include a DLE byte.
        return escape(String.format("%06X", length).getBytes(Charset.availableCharsets().get("UTF-8")));
    }

    /**
     * Status to escaped byte array.
     *
     * @param status the status
     * @return the byte[]
     */
    private byte[] statusToEscapedByteArray(Status status) {
    	// Four uppercase hex digits. For example, EFT_USER_CANCELLED (0x12) becomes "0012".
    	return escape(String.format("%04X", status.getValue()).getBytes(Charset.availableCharsets().get("UTF-8")));
    }



    /**
     * Command to escaped byte array.
     *
     * @param code the code
     * @return the byte[]
     */
    private byte[] commandToEscapedByteArray(Code code) {
        return escape(code.toByteArray());
    }

    /**
     * Method used to encapsulated this wire protocol object into the expected REQ format.
     *
     * @return The encapsulated object as expected by the device
     */
    public byte[] encapsulate() {
        final ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        try {
			envelope.write(ControlCharacters.FRAME_START);
	
			// Only the first frame of a message carries code, status and length. Body and end
			// frames hold data alone, which matches the smaller header size in calculateChunkSize.
			if ((type == Type.SingleFrame) || (type == Type.MultipartHead)) {
				final byte[] command = commandToEscapedByteArray(code);
				// An Unknown status is left off the wire entirely. calculateChunkSize also counts
				// zero status bytes in that case, so the two must stay in step.
				final byte[] escapedStatus = (status != Status.Unknown) ? statusToEscapedByteArray(status) : Util.empty;
				final byte[] len = lengthToEscapedByteArray(validationLength);
				envelope.write(command);
				envelope.write(escapedStatus);
				envelope.write(len);
			}
	
			// The data is written as stored. Frames built by prepare() already hold escaped
			// chunks, so escaping is not done again here.
			envelope.write(data.toByteArray());
	
			// DLE ETX closes the last or only frame. DLE ETB tells the device that more frames
			// follow.
			envelope.write((type == Type.SingleFrame) || (type == Type.MultipartEnd) ? ControlCharacters.FRAME_END : ControlCharacters.PARTIAL_FRAME_END);
	
			// The CRC covers everything after DLE STX, up to and including the closing DLE ETX or
			// DLE ETB.
			final int checksum = Crypto.crc(envelope.toByteArray(), ControlCharacters.FRAME_START.length, envelope.size());
			envelope.write(Crypto.processCrc(checksum));
		} catch (IOException e) {
			Logger.Log("Unable to write to stream in prepare" + e.getMessage());
		}

        // If a write fails, the partial envelope is still returned. The only sign of the failure
        // is the log entry.
        return envelope.toByteArray();
     }

    /**
     * Method used to prepare the object into a valid REQ package as expected by the device.<br/>
     * If the object fits into a single package, a single item list will be returned containing the full package.<br/>
     * If the object doesn't fit into a single package, the object will be broken into multiple REQ package.<br/>
     * The multiple package REQ can be distinguished by their type, in this context they may appear as:<br/>
     * MultipartHead, MultipartBody, and/or MultipartEnd<br/>
     * <br/>
     * A typical REQ package:
     * <ol>
     * <li>(START) DLE STX</li>
     * <li>Command Code - 4 digits or DLE_DLE (HEX-hand point command)</li>
     * <li>Status Code - 4 digits or DLE_DLE (HEX Eft_status_code)</li>
     * <li>Data Length - 6 digits or DLE_DLE (HEX - number of bytes)</li>
     * <li>If Data Length > 0 <br/>
     * 		then <br/>
     *                  a) DATA<br/>
     *                 b) DLE ETX - if this is last package<br/>
     *                         DLE ETB - if there are more packages coming<br/> </li>
     * <li>2 bytes CRC of everything that comes between STX and CRC</li></ol>
     *
     * @param byteSize the byte size
     * @return The REQ package[s] ready to be dispatched
     */
    public List<Frame> prepare(int byteSize) {
        final List<Frame> frames = new ArrayList<Frame>();
        final List<byte[]> rawChunks = getEscapedDataChunks(byteSize, data.toByteArray());
        
        // Empty data still produces exactly one SingleFrame, with a length of 0 and no data bytes.
        if (rawChunks.isEmpty()) {
            frames.add(new Frame(this.code, Util.empty, this.status, Type.SingleFrame, 0));
        } else {

	        for (int x = 0; x < rawChunks.size(); x++) {
	
	            Type frameType;
	            Code frameCode;
	            Status frameStatus;
	            int frameLength;
	
	            if (x == 0) {
	                // A single chunk gives a SingleFrame. Otherwise the first chunk becomes the
	                // head.
	                frameType = (rawChunks.size() > 1) ? Type.MultipartHead : Type.SingleFrame;
	                frameCode = this.code;
	                frameStatus = this.status;
	                // The head carries the total unescaped data size of the whole message, not the
	                // size of its own chunk. Later frames carry 0.
	                frameLength = data.size();
	            } else if ((x > 0) && (x == rawChunks.size() - 1)) {
	                frameType = Type.MultipartEnd;
	                frameCode = this.code;
	                // Only the head sends a status. Unknown makes encapsulate() leave the status
	                // out.
	                frameStatus = Status.Unknown;
	                frameLength = 0;
	            } else {
	                frameType = Type.MultipartBody;
	                frameCode = this.code;
	                frameStatus = Status.Unknown;
	                frameLength = 0;
	            }
	
	            frames.add(new Frame(frameCode, rawChunks.get(x), frameStatus, frameType, frameLength));
	        }
        }
        return frames;
    }

    /**
     * Get the data chunks that should be contained in each packages taking into account that some
     * of this data might have to be escaped (e.g. 0x10 or DLE byte inside data has to be replaced with 0x10 0x10 - DLE DLE)
     *
     * @param chunkSize The maximum size of an REQ frame allowed.
     * @param rawData   The content or data to be split into acceptable chunks for the REQ frame
     * @return The list contain the data chunks properly escaped for multiple REQ frame package
     */
    private List<byte[]> getEscapedDataChunks(int chunkSize, byte[] rawData) {
        final List<byte[]> dataChunks = new ArrayList<byte[]>();
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (byte b : rawData) {
            boolean escaped = (b == ControlCharacters.DLE.getByte());
            final int escapedSize = escaped ? 1 : 0;
            // The limit is recomputed for every byte because it shrinks only for the first chunk,
            // which also holds the header. Once any chunk has been stored, the larger non-head
            // limit applies.
            final int expectedChunkSize = calculateChunkSize(chunkSize, dataChunks.isEmpty());

            // The check runs before the byte is written, so a doubled DLE pair is never split
            // across two frames. A plain byte flushes when the chunk has reached the limit, and a
            // DLE flushes one byte earlier.
            if (chunk.size() + escapedSize >= expectedChunkSize) {
                dataChunks.add(chunk.toByteArray());
                chunk.reset();
            }
            chunk.write(b);
            if (escaped) {
                chunk.write(b);
            }
        }

        // The leftover bytes become the last chunk. Empty input returns an empty list.
        if (chunk.size() > 0) {
            dataChunks.add(chunk.toByteArray());
        }

        return dataChunks;
    }

    /**
     * Method used to calculate the amount of space available in the data chunk required because of the Frame structure.<br/>
     * A typical REQ frame package:<br/>
     * <ol>
     * <li>(START) DLE STX</li>
     * <li>Command Code - 4 digits or DLE_DLE (HEX-hand point command)</li>
     * <li>Status Code - 4 digits or DLE_DLE (HEX Eft_status_code)</li>
     * <li>Data Length - 6 digits or DLE_DLE (HEX - number of bytes)</li>
     * <li>If Data Length > 0 <br/>
     * 		then <br/>
     *                  a) DATA<br/>
     *                 b) DLE ETX - if this is last package<br/>
     *                         DLE ETB - if there are more packages coming<br/> </li>
     * <li>2 bytes CRC of everything that comes between STX and CRC</li></ol>
     *
     * @param maximumChunkSize The max withstood byte size
     * @param isRootFrame      Tells whether or not the frame is the root (head) frame
     * @return The byte size left for the data of the frame
     */
    private int calculateChunkSize(int maximumChunkSize, boolean isRootFrame) {
        // The status bytes are counted only when encapsulate() will actually write them, that is,
        // when the status is not Unknown.
        final int frameStatusLength = (status == null || status == Status.Unknown) ? 0 : STATUS_LENGTH;
        // Example: with a maximum of 100 and a known status, the head holds 100-2-4-4-6-2-2 = 80
        // data bytes, and other frames hold 100-2-2-2 = 94.
        final int rootFrameBaseSize = maximumChunkSize - FRAME_START_LENGTH - CODE_LENGTH - frameStatusLength - LENGTH_LENGTH - FRAME_END_LENGTH - CHECKSUM_LENGTH;
        final int nonRootFrameBaseSize = maximumChunkSize - FRAME_START_LENGTH - FRAME_END_LENGTH - CHECKSUM_LENGTH;
        return (isRootFrame) ? rootFrameBaseSize : nonRootFrameBaseSize;
    }

    /**
     * Returns true if the frame is the head or a body part of a multipart frame series.
     *
     * @return True for MultipartHead and MultipartBody frames.
     */
    public boolean isMultipart() {
    	// MultipartEnd returns false because it closes the series, the same as a SingleFrame does.
    	return ((type == Type.MultipartHead) || (type == Type.MultipartBody));
    }

    /**
     * Gets the actual data length
     *
     * @return the actual data length
     */
    private int getDataLength() {
        return data.size();
    }

    /**
     * Validate the length value returned by the frame with the actual data length.
     *
     * @return True if and only if the actual data length equal the expected data length.
     */
    public boolean validateLength() {
        // The comparison uses the stored data size, including any data added with appendData.
        return (validationLength == getDataLength());
    }

    /**
     * Gets the validation length
     *
     * @return the expected data length
     */
    public int getValidationLength() {
        return validationLength;
    }
    
    public byte[] CodeBytes;
    public byte[] StatusBytes;
    public byte[] LengthBytes;
    public byte[] DataBytes;
    public byte[] ChecksumBytes;
    public byte[] EndingBytes;

}
