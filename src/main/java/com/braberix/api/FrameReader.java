/*
 * Turns raw packets from the link into message types and frames. DetermineMessageType sorts a
 * packet by its DLE-prefixed control bytes into an acknowledgement, a session end, a partial frame
 * or a final frame. ValidateChecksum then removes the DLE escaping from a data frame, splits it
 * into header, data, trailer and checksum, and stores the result for GetFrame. It also compares
 * the CRC it computes with the one the frame carries.
 */
package com.braberix.api;

import static com.braberix.api.Frame.ControlCharacters.ACK;
import static com.braberix.api.Frame.ControlCharacters.DLE;
import static com.braberix.api.Frame.ControlCharacters.EOT;
import static com.braberix.api.Frame.ControlCharacters.ETB;
import static com.braberix.api.Frame.ControlCharacters.NAK;
import static com.braberix.api.Frame.ControlCharacters.RES;

import java.io.ByteArrayOutputStream;

class FrameReader
{
	/**
	 * Ack, Nack and SessionEnd are bare two-byte control packets; PartialFrame and EndFrame are
	 * data frames told apart by their trailer.
	 */
	public enum MessageType { Ack, Nack, SessionEnd, PartialFrame, EndFrame }
	
	private Frame currentFrame;

	public FrameReader()
	{
		currentFrame = null;
	}

	public FrameReader.MessageType DetermineMessageType(byte[] dataBytes)
	{	
		FrameReader.MessageType type;

		if (dataBytes.length < 2)
		{
			throw new IllegalArgumentException("Invalid frame from SDK");
		}

		if (dataBytes[0] != DLE.getByte())
		{
			throw new IllegalArgumentException("First character not DLE");
		}

		if (dataBytes[1] == ACK.getByte())
		{
			type = FrameReader.MessageType.Ack;
		}
		else if (dataBytes[1] == NAK.getByte())
		{
			type = FrameReader.MessageType.Nack;
		}
		else if (dataBytes[1] == EOT.getByte())
		{
			type = FrameReader.MessageType.SessionEnd;
		}
		else if (dataBytes[dataBytes.length - 4] != DLE.getByte())
		{
			throw new IllegalArgumentException("Fourth last character not DLE");
		}
		else if (dataBytes[dataBytes.length - 3] == ETB.getByte())
		{
			type = FrameReader.MessageType.PartialFrame;
		}
		else
		{
			type = FrameReader.MessageType.EndFrame;
		}

		return type;
	}

	/**
	 * Removes DLE escaping from the range start to end (end exclusive) by writing one DLE for each
	 * doubled one: DLE DLE X becomes DLE X.
	 */
	private byte[] CleanData(byte[] escapedData, int start, int end) 
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		boolean wasDle = false;
		
		for(int i = start; i < end; i++)
		{
			if(escapedData[i] == DLE.getByte())
			{
				if(wasDle)
				{
					wasDle = false;
					continue;
				}
				
				wasDle = true;
			}
						
			stream.write(escapedData[i]);
		}
		
		return stream.toByteArray();
	}

	public boolean ValidateChecksum(byte[] frameBytes, boolean shouldReadCode)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// The CRC is calculated over the escaped bytes after the leading DLE+start byte, up to and
		// including the trailing DLE+end byte, as Frame.encapsulate writes it.
		stream.write(frameBytes, 2, frameBytes.length - 4);
			
		byte[] rawBytes = CleanData(frameBytes, 2, frameBytes.length - 4);
		
		byte[] codeBytes = new byte[Frame.CODE_LENGTH];
		byte[] statusBytes = new byte[Frame.STATUS_LENGTH];
		byte[] lengthBytes = new byte[Frame.LENGTH_LENGTH];
		byte[] checksum = new byte[Frame.CHECKSUM_LENGTH];
		byte[] endingBytes = new byte[Frame.FRAME_END_LENGTH];

		int read = 0;

		// Only a first frame has a header: the code, then a status only when the code's fourth
		// byte is RES, then the length. Continuation frames keep these arrays zero-filled and give
		// all their unescaped bytes as data.
		if (shouldReadCode)
		{
			System.arraycopy(rawBytes, read, codeBytes, 0, Frame.CODE_LENGTH);
			read += Frame.CODE_LENGTH;

			if (codeBytes[3] == RES.getByte())
			{
				System.arraycopy(rawBytes, read, statusBytes, 0, Frame.STATUS_LENGTH);
				read += Frame.STATUS_LENGTH;
			}

			System.arraycopy(rawBytes, read, lengthBytes, 0, Frame.LENGTH_LENGTH);
			read += Frame.LENGTH_LENGTH;
		}

		byte[] dataBytes = new byte[rawBytes.length - read];

		System.arraycopy(rawBytes, read, dataBytes, 0, dataBytes.length);

		
		System.arraycopy(frameBytes, frameBytes.length - Frame.CHECKSUM_LENGTH - Frame.FRAME_END_LENGTH, endingBytes, 0, Frame.FRAME_END_LENGTH);
		System.arraycopy(frameBytes, frameBytes.length - Frame.CHECKSUM_LENGTH, checksum, 0, Frame.CHECKSUM_LENGTH);
		

		// The frame is stored even when the checksums differ, so GetFrame returns it either way.
		currentFrame = new Frame(codeBytes, statusBytes, lengthBytes, dataBytes, checksum, endingBytes);

		byte[] tempBytes = stream.toByteArray();
		
		int readChecksum = Crypto.getCrc(checksum);
		int calcChecksum = Crypto.crc(tempBytes, 0,tempBytes.length);
		
		return (readChecksum == calcChecksum);
	}

	public Frame GetFrame() {

		return currentFrame;
	}
}
