/*
 * Turns a byte stream from the terminal into protocol events. Bytes collect in a fixed buffer, and
 * processRawData parses repeatedly from its front, reporting ACK, NAK and end-of-session headers
 * and complete, checksum-checked frames through the EftEvent callback. Two states, Start and
 * FindEnd, record whether a header or a frame end is being looked for. translateBuffer shifts
 * consumed bytes off the front, and a partial frame waits for the next call. DLE is the escape
 * byte: control sequences are DLE plus a control character, and a doubled DLE in the payload
 * stands for one data byte.
 */
package com.braberix.api;

import static com.braberix.api.Frame.ControlCharacters.ACK;
import static com.braberix.api.Frame.ControlCharacters.DLE;
import static com.braberix.api.Frame.ControlCharacters.EOT;
import static com.braberix.api.Frame.ControlCharacters.ETB;
import static com.braberix.api.Frame.ControlCharacters.ETX;
import static com.braberix.api.Frame.ControlCharacters.NAK;
import static com.braberix.api.Frame.ControlCharacters.RES;
import static com.braberix.api.Frame.ControlCharacters.STX;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.charset.Charset;

final class EftProtocolProcessor {
    /**
     * A call that would take the buffer past this many bytes throws BufferOverflowException before
     * copying anything.
     */
    private final static int MAX_BUFFER_SIZE = 10000;
    /**
     * DLE STX, at least one payload byte, the DLE ETX or ETB ending and two checksum bytes.
     */
    private final static int MIN_FRAME_SIZE = 7;
    /**
     * Start expects a DLE-led header at index 0; FindEnd looks for the DLE ETB or ETX that closes
     * a frame.
     */
    private final static int Start = 0;
    private final static int FindEnd = 1;
    private EftEvent eftEvent;
    private Charset encoding;
    private int currentSize;
    private int state;
    private byte[] currentData;
    /**
     * True after a frame ending in ETB; the next frame is then a continuation with no code, status
     * or length header.
     */
    private boolean wasMultipart;


    public EftProtocolProcessor(EftEvent eftEvent, Charset encoding) {
        this.eftEvent = eftEvent;
        this.encoding = encoding;
        currentData = new byte[MAX_BUFFER_SIZE];
        resetState();
    }

    /**
     * Only the fill level is cleared; old bytes past currentSize are ignored.
     */
    public void resetState() {
        state = Start;
        currentSize = 0;
        wasMultipart = false;
    }

    /**
     * data is copied from index 0, so its first bytesReceived bytes must be the new ones; a count
     * of zero or less only re-runs the parser on what is already buffered.
     */
    public void processRawData(byte[] data, int bytesReceived) {

        if (bytesReceived > 0) {
            if (currentSize + bytesReceived <= MAX_BUFFER_SIZE) {
                System.arraycopy(data, 0, currentData, currentSize, bytesReceived);
                currentSize += bytesReceived;
            } else {
                throw new BufferOverflowException();
            }
        }

        // The loop ends when a step needs more bytes or the buffer empties; each pass drops read
        // bytes from the front.
        boolean needMoreData = false;
        do {
            int read = 0;
            // At least two bytes are needed to see a DLE and its control character.
            if (currentSize > 1) {
                switch (state) {
                    case Start:
                        // read becomes 1, pointing at the byte after the expected DLE.
                        if (currentData[read++] != DLE.getByte()) {
                            Logger.Log(LogLevel.Debug, "First character read is not a DLE. Message must be corrupt. Attempting to find a valid header.");
                            // Searches from index 1; the result is the index of the control byte,
                            // so newStart - 1 is where its DLE sits.
                            int newStart = findPattern(currentData, currentSize, read, STX.getByte(), ACK.getByte(), NAK.getByte(), EOT.getByte());
                            if (newStart == 0) {
                                Logger.Log(LogLevel.Debug, "Did not find a valid header. Throwing corrupt message away: " + Util.bytesToHexString(currentData, 0, currentSize));
                                currentSize = 0;
                                read = 0;
                                break;
                            }
                            Logger.Log(LogLevel.Debug, "Found a valid header. Fixing buffer. Throwing corrupt message away." + Util.bytesToHexString(currentData, 0, newStart - 1));
                            // For X Y DLE STX, newStart is 3, two bytes are dropped, and DLE STX
                            // now sit at indices 0 and 1 with read still 1.
                            currentSize = translateBuffer(currentData, newStart - 1, currentSize);
                        }

                        //Header found, now get the next character that also confirms the header
                        if (currentData[read] == ACK.getByte()) {
                            // ACK, NAK and EOT are two-byte headers: read becomes 2, and both
                            // bytes are dropped after the switch.
                            state = Start;
                            read += 1;
                            eftEvent.onEftEvent(EftEvent.Type.PositiveACKReceived, null);
                            break;
                        } else if (currentData[read] == NAK.getByte()) {
                            state = Start;
                            read += 1;
                            eftEvent.onEftEvent(EftEvent.Type.NegativeACKReceived, null);
                            break;
                        } else if (currentData[read] == EOT.getByte()) {
                            state = Start;
                            read += 1;
                            eftEvent.onEftEvent(EftEvent.Type.EndOfSessionReceived, null);
                            break;
                        } else if (currentData[read] == STX.getByte()) {
                            // read goes back to 0, so a frame that is not yet complete stays in
                            // the buffer from its DLE STX.
                            state = FindEnd;
                            //undo the read
                            read--;
                        }
                        // otherwise go on looking for the end of a frame
                    case FindEnd:
                        // Starts at index 2 to skip the DLE STX; end is the index of the ETB or
                        // ETX byte, and 0 means not found.
                        int end = findPattern(currentData, currentSize, 2, ETB.getByte(), ETX.getByte());
                        if (end != 0) {
                            // The frame runs through the two checksum bytes after the end byte:
                            // with ETX at index 10 it is 13 bytes long and is complete only once
                            // currentSize reaches 13.
                            if (end + 2 + 1 <= currentSize) {
                                read = end + 2 + 1;
                                if (validateChecksum(currentData, read)) {
                                    Logger.Log(LogLevel.Full, "checksum valid, will process");
                                    Frame currentFrame = createFrameFromBuffer(currentData, read, wasMultipart);
                                    // A frame ending in ETB makes the next frame parse as a
                                    // continuation.
                                    wasMultipart = currentFrame.isMultipart();
                                    eftEvent.onEftEvent(EftEvent.Type.FrameReceived, currentFrame);
                                } else {
                                    Logger.Log(LogLevel.Full, "Invalid checksum " + Util.bytesToHexString(currentData, 0, read));
                                    // A bad checksum still consumes the frame's bytes and leaves
                                    // wasMultipart unchanged.
                                    eftEvent.onEftEvent(EftEvent.Type.FaultyFrameReceived, null);
                                }
                                state = Start;
                            } else {
                                Logger.Log(LogLevel.Debug, "checksum not yet read");
                                // When arriving from STX, read stays 0, so the whole partial frame
                                // waits for more data.
                                needMoreData = true;
                            }
                        } else {
                            Logger.Log(LogLevel.Debug, "end not found");
                            // When no end is found, only what Start read is dropped: a DLE that
                            // an unknown byte follows. read is then 0, so the shift below keeps
                            // the rest of the buffer and waits.
                            currentSize = translateBuffer(currentData, read, currentSize);
                            read = 0;
                            needMoreData = true;
                        }
                        break;
                    default:
                        Logger.Log(LogLevel.Info, "Invalid case in ProcessRawData.");
                }
            } else {
                needMoreData = true;
            }
            if (read > 0) {
                Logger.Log(LogLevel.Debug, "Read: " + Util.bytesToHexString(currentData, 0, read));
            }
            // With read 0 nothing moves.
            currentSize = translateBuffer(currentData, read, currentSize);
        } while (!needMoreData && currentSize > 0);
    }

    /**
     * Reads one complete frame from the first size bytes. For a first or single frame, the
     * unescaped payload starts with the code, then a status only if the code's fourth byte is RES,
     * then the length field, and the rest is data. For a continuation, all of it is data, and
     * code, status and length stay zero-filled arrays. A missing or unknown field throws
     * IllegalArgumentException, which propagates out of processRawData.
     */
    private Frame createFrameFromBuffer(byte[] buffer, int size, boolean wasMultipart) {
        // DLE STX | CODE [STATUS, responses only] LENGTH DATA | DLE ETX/ETB | CHECKSUM (2 bytes)
        if (size >= MIN_FRAME_SIZE) {
            // Unescapes from after DLE STX up to the DLE ETX or ETB and checksum; with size 7 that
            // is the single byte at index 2.
            byte[] cleanBytes = cleanData(buffer, 2, size - 4);
            byte[] codeBytes = new byte[Frame.CODE_LENGTH];
            byte[] statusBytes = new byte[Frame.STATUS_LENGTH];
            byte[] lengthBytes = new byte[Frame.LENGTH_LENGTH];
            byte[] checksum = new byte[Frame.CHECKSUM_LENGTH];
            byte[] endingBytes = new byte[Frame.FRAME_END_LENGTH];

            int read = 0;

            if (!wasMultipart) {

                if (cleanBytes.length >= Frame.CODE_LENGTH) {
                    System.arraycopy(cleanBytes, read, codeBytes, 0, Frame.CODE_LENGTH);
                    if (Frame.Code.getCode(new String(codeBytes, encoding)) == Frame.Code.Unknown) {
                        throw new IllegalArgumentException("Illegal CODE. Code was Unknown");
                    }
                    read += Frame.CODE_LENGTH;
                } else {
                    throw new IllegalArgumentException("Frame read was too small. Unable to read CODE.");
                }

                // The fourth code byte marks a response; requests carry no status.
                if (codeBytes[3] == RES.getByte()) {
                    if (cleanBytes.length >= Frame.CODE_LENGTH + Frame.STATUS_LENGTH) {
                        System.arraycopy(cleanBytes, read, statusBytes, 0, Frame.STATUS_LENGTH);
                        if (Frame.Status.getStatus(statusBytes) == Frame.Status.Unknown) {
                            throw new IllegalArgumentException("Illegal STATUS. Status was Unknown.");
                        }
                        read += Frame.STATUS_LENGTH;
                    } else {
                        throw new IllegalArgumentException("Frame read was too small. Unable to read STATUS.");
                    }
                }

                if (cleanBytes.length >= read + Frame.LENGTH_LENGTH) {
                    System.arraycopy(cleanBytes, read, lengthBytes, 0, Frame.LENGTH_LENGTH);
                    read += Frame.LENGTH_LENGTH;
                } else {
                    throw new IllegalArgumentException("Frame read was too small. Unable to read LENGTH.");
                }
            }

            // Everything after the header is data; its count is not compared with the length field
            // here.
            byte[] dataBytes = new byte[cleanBytes.length - read];
            System.arraycopy(cleanBytes, read, dataBytes, 0, dataBytes.length);

            System.arraycopy(buffer, size - Frame.CHECKSUM_LENGTH - Frame.FRAME_END_LENGTH, endingBytes, 0, Frame.FRAME_END_LENGTH);
            System.arraycopy(buffer, size - Frame.CHECKSUM_LENGTH, checksum, 0, Frame.CHECKSUM_LENGTH);

            // ETB marks a piece that more pieces follow; ETX ends the message.
            Frame.Type type = (endingBytes[1] == ETB.getByte()) ? Frame.Type.MultipartBody : Frame.Type.SingleFrame;

            return new Frame(Frame.Code.getCode(new String(codeBytes, encoding)),
                    dataBytes,
                    Frame.Status.getStatus(statusBytes), type,
                    Util.asciiBytesToInt(lengthBytes));
        } else {
            throw new IllegalArgumentException("The frame read was too small");
        }
    }

    /**
     * The CRC covers the still-escaped bytes from index 2 to length - 3, including the closing DLE
     * ETX or ETB, and the last two bytes are the received checksum; a 13-byte frame checks 9 bytes
     * at indices 2 to 10 against indices 11 and 12.
     */
    private boolean validateChecksum(byte[] buffer, int length) {
        byte[] tempBytes = new byte[length - 4];
        System.arraycopy(buffer, 2, tempBytes, 0, tempBytes.length);
        byte[] checksum = new byte[2];
        System.arraycopy(buffer, tempBytes.length + 2, checksum, 0, 2);
        int readChecksum = Crypto.getCrc(checksum);

        int calcChecksum = Crypto.crc(tempBytes, 0, tempBytes.length);
        return readChecksum == calcChecksum;
    }

    /**
     * Returns the index of a byte that matches one of patterns right after a DLE, or 0 when none
     * is found; the dleFound toggle handles escaping, so in DLE ETX the ETX at index 1 is
     * returned, while in DLE DLE ETX the pair is treated as escaped data and the ETX is passed
     * over.
     */
    private int findPattern(byte[] buffer, int bufferSize, int startingIndex, byte... patterns) {
        boolean dleFound = false;
        byte currentByte;
        byte lastByte = 0;
        int i = startingIndex;
        for (; i < bufferSize; i++) {
            currentByte = buffer[i];

            if (lastByte == DLE.getByte()) {
                if (!dleFound) {
                    dleFound = true;
                } else {
                    dleFound = false;
                }

                if (dleFound) {
                    for (byte pattern : patterns) {
                        if (currentByte == pattern) {
                            return i;
                        }
                    }
                }
            }
            lastByte = currentByte;
        }
        return 0;
    }

    /**
     * Moves the bytes from currentReadIndex up to currentSize to the front and returns the new
     * fill level; size 10 with index 4 moves bytes 4 to 9 to 0 to 5 and returns 6.
     */
    private int translateBuffer(byte[] buffer, int currentReadIndex, int currentSize) {
        int newSize;
        if (currentReadIndex == 0)
            return currentSize;
        else {
            newSize = (currentSize - currentReadIndex);
            if (newSize != 0) {
                byte[] tempBuffer = new byte[newSize];
                System.arraycopy(buffer, currentReadIndex, tempBuffer, 0, newSize);
                System.arraycopy(tempBuffer, 0, buffer, 0, newSize);
            }
        }
        return newSize;
    }

    /**
     * Copies escapedData from start up to end, dropping the second DLE of each DLE DLE pair, so a
     * doubled DLE becomes one data byte.
     */
    private byte[] cleanData(byte[] escapedData, int start, int end) {
        boolean wasDle = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = start; i < end; i++) {
            if (escapedData[i] == DLE.getByte()) {
                if (!wasDle) {
                    wasDle = true;
                } else {
                    wasDle = false;
                    continue;
                }
            }
            stream.write(escapedData[i]);
        }
        return stream.toByteArray();
    }
}
