/*
 * Queues the reply frames, each split by prepare(1024) and wrapped by encapsulate, and hands them
 * out one package per call. The last package handed out is kept, and fixed two-byte DLE replies
 * serve as ACK and NAK. The public sendAck and sendNack flags are set by the caller and cleared
 * when the matching reply is taken.
 */
package com.braberix.api;

import static com.braberix.api.Frame.ControlCharacters.ACK;
import static com.braberix.api.Frame.ControlCharacters.DLE;
import static com.braberix.api.Frame.ControlCharacters.EOT;
import static com.braberix.api.Frame.ControlCharacters.NAK;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class FrameSender {
	private byte[] POSITIVE_ACK = { DLE.getByte(), ACK.getByte() };
	private byte[] NEGATIVE_ACK = { DLE.getByte(), NAK.getByte() };
	private byte[] SESSION_END = { DLE.getByte(), EOT.getByte() };
	
	private ConcurrentLinkedQueue<byte[]> sendQueue;
	/**
	 * Holds the package most recently returned by GetNextPackage, or null if the queue was empty
	 * at that call.
	 */
	private byte[] lastPackage;
	
	public boolean sendAck;
	public boolean sendNack;
	
	public FrameSender() {	
		sendQueue = new ConcurrentLinkedQueue<>();
	}
		
	/**
	 * Frames are queued in list order, and the pieces of each frame stay in order behind it.
	 */
	public void addResponse(List<Frame> commandFrames) {
		
		for(Frame frm : commandFrames) {
			
			List<Frame> partials = frm.prepare(1024);
		
			for(Frame f : partials) {
				sendQueue.add(f.encapsulate());		
			}
		}
	}
	
	public byte[] GetNextPackage() {		
		
		// poll returns null when the queue is empty, and that null also replaces lastPackage.
		lastPackage = sendQueue.poll();
		
		return lastPackage;
	}
	
	
	public byte[] SendAck()
	{
		sendAck = false;		
		return POSITIVE_ACK;
	}

	public byte[] SendNack()
	{
		sendNack = false;
		return NEGATIVE_ACK;
	}

	public byte[] GetLastPackage() {
		return this.lastPackage;
	}

	public boolean HasNextPackage() {	
		return !this.sendQueue.isEmpty();
	}
	
	

}
