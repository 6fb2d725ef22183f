/*
 * Runs the send-and-acknowledge side of the terminal link on one background thread. Outgoing
 * frames wait in writingQueue, and incoming events from onEftEvent wait in readingQueue. The loop
 * always handles waiting events before writing, and it writes the next frame only once the
 * previous one has been ACKed. Each write starts an acknowledgement timer plus a response timer
 * chosen by the frame's code category; the matching ACK or response cancels it, and any timer that
 * fires resets the whole postman. Received frames are ACKed, joined across multipart pieces and
 * passed to the connection's logic for decoding, while NACKs trigger resends of the last written
 * bytes.
 */
package com.braberix.api;

import java.io.IOException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

class EftPostman implements EftEvent {

    /**
     * Codes whose replies are awaited under the FINANCIAL timeout; besides sales and refunds this
     * includes connect, send, receive, disconnect and card tokenisation.
     */
    private static final EnumSet<Frame.Code> FinancialCodes = EnumSet.of(Frame.Code.SaleRequest,
            Frame.Code.SaleResponse,
            Frame.Code.RefundRequest,
            Frame.Code.RefundResponse,
            Frame.Code.SaleReversalRequest,
            Frame.Code.SaleReversalResponse,
            Frame.Code.RefundReversalRequest,
            Frame.Code.RefundReversalResponse,
            Frame.Code.ConnectRequest,
            Frame.Code.ConnectResponse,
            Frame.Code.SendRequest,
            Frame.Code.SendResponse,
            Frame.Code.ReceiveRequest,
            Frame.Code.ReceiveResponse,
            Frame.Code.DisconnectRequest,
            Frame.Code.DisconnectResponse,
            Frame.Code.CardTokenizationRequest,
            Frame.Code.CardTokenizationResponse);
    /**
     * Holds every code outside FinancialCodes, so each code belongs to exactly one of the two
     * sets; InitialisationRequest and InitialisationResponse land here but are tested before this
     * set in the loop.
     */
    private static final EnumSet<Frame.Code> commandCodes = EnumSet.complementOf(FinancialCodes);
    /**
     * Shared by the writing thread and the timer threads, which cancel and start timers through
     * it.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    private final EftConnection eftConnection;
    /**
     * Encoded bytes of the last frame written, kept so a NACK can resend them; Util.empty means
     * there is nothing to resend.
     */
    private byte[] lastWrittenPackage = Util.empty;
    /**
     * Filled by addToWriteQueue from other threads and polled one frame at a time by the writing
     * thread.
     */
    private Queue<ExtendedFrame> writingQueue = new ConcurrentLinkedQueue<ExtendedFrame>();
    /**
     * Filled through onEftEvent; the loop checks this queue first on every pass.
     */
    private Queue<ExtendedFrame> readingQueue = new ConcurrentLinkedQueue<ExtendedFrame>();
    /**
     * True from the moment a frame is written until its ACK arrives or reset runs; while it is
     * true, no further frame is taken from writingQueue.
     */
    private volatile boolean waitingForAnswer;
    private boolean inTransaction;
    /**
     * Loop condition of the writing thread; stopThread and the IOException handler clear it.
     */
    private volatile boolean keepWriting;
    private Thread writingThread;
    /**
     * Released by the writing thread after its loop exits, and stopThread blocks on it; each new
     * thread gets a fresh semaphore.
     */
    private Semaphore writingStopped;
    /**
     * NACKs received since the last ACK or reset.
     */
    private int attempts;
    private static final int MAX_ATTEMPTS = 3;

    class ExtendedFrame {
        private final Frame frame;
        private final EftEvent.Type type;

        /**
         * Starts assembly of a received message: the new Frame copies code, data, status and
         * validation length but is always typed SingleFrame.
         */
        public ExtendedFrame(ExtendedFrame extendedFrame) {
            this.frame = new Frame(extendedFrame.getFrame().getCode(),
                    extendedFrame.getFrame().getData(),
                    extendedFrame.getFrame().getStatus(),
                    Frame.Type.SingleFrame,
                    extendedFrame.getFrame().getValidationLength());
            this.type = extendedFrame.getType();
        }

        public ExtendedFrame(EftEvent.Type type, Frame frame) {
            this.frame = frame;
            this.type = type;
        }

        public EftEvent.Type getType() {
            return type;
        }

        public Frame getFrame() {
            return frame;
        }
    }

    public EftPostman(EftConnection eftConnection) {
        this.eftConnection = eftConnection;
        this.waitingForAnswer = false;
        this.attempts = 0;
    }

    /**
     * Delays in milliseconds as passed to Timer.schedule: 20 s for an ACK, 15 s for a command
     * response, 120 s for a financial response and 5 s for the initialisation response.
     */
    enum TimeoutNames {
        AKNOWLEDGMENT(20000),
        COMMAND(15000),
        FINANCIAL(120000),
        INITIALISATION(5000);

        private final long value;

        TimeoutNames(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Runs on the Timer's own thread when a delay elapses: any expiry resets the postman, which
     * drops queued frames and cancels every timer including this one, and only the initialisation
     * timeout also closes the connection.
     */
    class HPTimerTask extends TimerTask {

        private final TimeoutNames timer;

        HPTimerTask(TimeoutNames timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            try {
                reset();
                if(timer.equals(TimeoutNames.INITIALISATION)) {
                    Logger.Log(LogLevel.Full, "activateTimer: Timeout");
                    eftConnection.close();
                }
            } catch (ConcurrentModificationException e) {
                Logger.Log(LogLevel.Full, "Unable to cancel timer due to concurrent usage.");
            }
        }
    }

    /**
     * Keyed by TimeoutNames, so at most one timer is pending per name; the synchronized methods
     * let the writing thread and timer threads use it at the same time.
     */
    class TimeoutHandler {
        private final HashMap<TimeoutNames, Timer> timers = new HashMap<TimeoutNames, Timer>();

        public TimeoutHandler() {
        }

        /**
         * Cancelling a name with no timer does nothing, which lets reset cancel every name
         * unconditionally.
         */
        public synchronized void cancelTimer(TimeoutNames timer) {
            if (timers.containsKey(timer)) {
                timers.get(timer).cancel();
                timers.remove(timer);
            }
        }

        public synchronized void activateTimer(TimeoutNames timer) {
            // Restarting a running timer replaces it, so a resend pushes the ACK deadline out by
            // the full delay again.
            cancelTimer(timer);
            // Each activation creates a new Timer and so a new daemon timer thread; cancelTimer is
            // what ends it.
            Timer newTimer = new Timer(true);
            newTimer.schedule(new HPTimerTask(timer), timer.getValue());
            timers.put(timer, newTimer);
        }
    }

    /**
     * Blocks the caller until the loop sees keepWriting false and releases writingStopped; called
     * from the writing thread itself, it would wait on its own release.
     */
    public void stopThread() {
        if (this.writingThread != null && this.writingThread.isAlive()) {
            Logger.Log(LogLevel.Full, "Attempting to stop writing thread");
            this.keepWriting = false;
            this.writingStopped.acquireUninterruptibly();
        } else {
            Logger.Log(LogLevel.Full, "Writing thread was not running");
        }
    }

    /**
     * A new thread, with a fresh semaphore and keepWriting set, is built only when none exists or
     * the last one terminated; one built but not yet started is started as is.
     */
    public void startThread() {
        if (this.writingThread == null || this.writingThread.getState() == Thread.State.TERMINATED) {
            writingThread = writingThread();
        }
        if (!writingThread.isAlive()) {
            writingThread.start();
            Logger.Log(LogLevel.Full, "Postman thread started");
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void setInTransaction(boolean inTransaction) {
        this.inTransaction = inTransaction;
    }

    /**
     * Only queues the event, so all handling happens on the writing thread.
     */
    @Override
    public void onEftEvent(EftEvent.Type type, Frame frame) {
        addToReadQueue(type, frame);
    }

    /**
     * Drops all queued frames in both directions, any pending resend and every pending timer; runs
     * on timer threads as well as the writing thread.
     */
    public void reset() {
        for (TimeoutNames timer : TimeoutNames.values()) {
            timeoutHandler.cancelTimer(timer);
        }
        this.writingQueue.clear();
        this.readingQueue.clear();
        this.waitingForAnswer = false;
        this.attempts = 0;
        setInTransaction(false);
        lastWrittenPackage = Util.empty;
        Logger.Log(LogLevel.Debug, "Reset EftPostman");
    }

    /**
     * Marks a transaction as in progress and queues the frame with a null event type, which the
     * write path never reads.
     */
    public boolean addToWriteQueue(Frame frame) {
        setInTransaction(true);
        return this.writingQueue.add(new ExtendedFrame(null, frame));
    }

    /**
     * Returns the result of the last add, so an empty list gives false.
     */
    public boolean addToWriteQueue(List<Frame> frames) {
        boolean ret = false;
        for (Frame frame : frames) {
            ret = addToWriteQueue(frame);
        }
        return ret;
    }

    public boolean addToReadQueue(EftEvent.Type type, Frame frame) {
        return this.readingQueue.add(new ExtendedFrame(type, frame));
    }

    /**
     * Pairs types and frames by index; types needs at least as many entries as frames.
     */
    public boolean addToReadQueue(List<EftEvent.Type> types, List<Frame> frames) {
        boolean ret = false;
        for (int i = 0; i < frames.size(); i++) {
            ret = addToReadQueue(types.get(i), frames.get(i));
        }
        return ret;
    }

    /**
     * Builds but does not start the loop thread; keepWriting and writingStopped are set here first
     * so that stopThread waits on this thread's semaphore.
     */
    private Thread writingThread() {
        this.writingStopped = new Semaphore(0, true);
        this.keepWriting = true;
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing written by an earlier thread is resent by this one.
                lastWrittenPackage = Util.empty;
                ExtendedFrame currentFrame;
                // Collects the pieces of a multipart message until a piece that is not multipart
                // completes it.
                ExtendedFrame preparedFrame = null;
                while (keepWriting) {
                    try {
                        if (!readingQueue.isEmpty()) {
                            currentFrame = readingQueue.poll();
                            switch (currentFrame.getType()) {
                                case FrameReceived:

                                    // InitialisationResponse is also in commandCodes, so it is
                                    // tested first so that it cancels INITIALISATION rather than
                                    // COMMAND.
                                    if (currentFrame.getFrame().getCode().equals(Frame.Code.InitialisationResponse)) {
                                        timeoutHandler.cancelTimer(TimeoutNames.INITIALISATION);
                                    } else if (commandCodes.contains(currentFrame.getFrame().getCode())) {
                                        timeoutHandler.cancelTimer(TimeoutNames.COMMAND);
                                    } else if (FinancialCodes.contains(currentFrame.getFrame().getCode())) {
                                        timeoutHandler.cancelTimer(TimeoutNames.FINANCIAL);
                                    } else {
                                        Logger.Log(LogLevel.Debug, "We just received a strange frame");
                                    }

                                    // Every checksum-valid frame is ACKed before decoding, so a
                                    // frame that later fails length validation or decoding has
                                    // already been acknowledged.
                                    eftConnection.write(Frame.ControlCharacters.POSITIVE_ACK);

                                    Logger.Log(LogLevel.Debug, "We received a good frame");
                                    // For a three-piece message, the first piece is copied here,
                                    // the second and third have their data appended, and the
                                    // third, not being multipart, triggers validation and
                                    // decoding.
                                    if (preparedFrame == null) {
                                        preparedFrame = new ExtendedFrame(currentFrame);
                                    } else {
                                        Logger.Log(LogLevel.Full, "Adding data from partial message");
                                        preparedFrame.getFrame().appendData(currentFrame.getFrame().getData());
                                    }

                                    if (!currentFrame.getFrame().isMultipart()) {
                                        try {
                                            // The length check runs on the assembled message, not
                                            // on the last piece alone.
                                            if (preparedFrame.getFrame().validateLength()) {
                                                eftConnection.getLogic().decodeFrame(preparedFrame.getFrame());
                                            } else {
                                                Logger.Log(LogLevel.Debug, "Lenght was not validated");
                                                // A length mismatch ends the session and resets,
                                                // which also discards any events still waiting in
                                                // readingQueue.
                                                eftConnection.write(Frame.ControlCharacters.SESSION_END);
                                                reset();
                                            }
                                        } catch (Exception e) {
                                            Logger.Log(LogLevel.Full, "Exception caught when decoding frame " + e.getMessage());

                                        } finally {
                                            // Cleared even when decoding throws, so the next frame
                                            // starts a new message.
                                            preparedFrame = null;
                                        }
                                    }
                                    break;
                                case FaultyFrameReceived:
                                    // A bad checksum is answered with a NACK so the peer resends;
                                    // nothing is assembled.
                                    eftConnection.write(Frame.ControlCharacters.NEGATIVE_ACK);
                                    Logger.Log(LogLevel.Debug, "We received a bad frame");
                                    break;
                                case PositiveACKReceived:
                                    timeoutHandler.cancelTimer(TimeoutNames.AKNOWLEDGMENT);
                                    Logger.Log(LogLevel.Debug, "We received an ACK");
                                    // Lets the loop send the next queued frame.
                                    waitingForAnswer = false;
                                    attempts = 0;
                                    break;
                                case NegativeACKReceived:
                                    // With MAX_ATTEMPTS at 3, the first and second NACK each
                                    // resend and restart the ACK timer; the third also resends,
                                    // then writes SESSION_END and throws, ending the thread
                                    // through the IOException handler.
                                    attempts++;
                                    timeoutHandler.cancelTimer(TimeoutNames.AKNOWLEDGMENT);
                                    Logger.Log(LogLevel.Debug, "We received a NACK");

                                    //Resend
                                    if (!Arrays.equals(lastWrittenPackage, Util.empty)) {
                                        // With nothing written yet or after a reset, a NACK only
                                        // counts toward attempts and cancels the ACK timer.
                                        eftConnection.write(lastWrittenPackage);
                                        timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);

                                        if (attempts == MAX_ATTEMPTS) {
                                            Logger.Log(LogLevel.Debug, "No more attempts will be done");
                                            eftConnection.write(Frame.ControlCharacters.SESSION_END);
                                            throw new IOException("Handle will be broken");
                                        }
                                    }
                                    break;
                                case EndOfSessionReceived:
                                    Logger.Log(LogLevel.Debug, "End of session");
                                    // An end of session from the peer is handled like a broken
                                    // link.
                                    throw new IOException("Handle will be broken");
                                default:
                                    break;
                            }
                        } else if (!waitingForAnswer && !writingQueue.isEmpty()) {
                            // Only one frame is outstanding at a time: the next is taken only when
                            // no ACK is pending and no received event is waiting.
                            currentFrame = writingQueue.poll();
                            waitingForAnswer = true;
                            // Encoded once and kept, so a NACK resends identical bytes.
                            lastWrittenPackage = currentFrame.getFrame().encapsulate();
                            // The response timer started here is cancelled by a received frame of
                            // the same category, not by the ACK.
                            if (currentFrame.getFrame().getCode().equals(Frame.Code.InitialisationRequest)) {
                                Logger.Log(LogLevel.Debug, Util.bytesToHexString(lastWrittenPackage));
                                eftConnection.write(lastWrittenPackage);
                                timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                timeoutHandler.activateTimer(TimeoutNames.INITIALISATION);
                            } else if (commandCodes.contains(currentFrame.getFrame().getCode())) {
                                Logger.Log(LogLevel.Debug, Util.bytesToHexString(lastWrittenPackage));
                                eftConnection.write(lastWrittenPackage);
                                timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                timeoutHandler.activateTimer(TimeoutNames.COMMAND);
                            } else if (FinancialCodes.contains(currentFrame.getFrame().getCode())) {
                                Logger.Log(LogLevel.Debug, Util.bytesToHexString(lastWrittenPackage));
                                eftConnection.write(lastWrittenPackage);
                                timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                timeoutHandler.activateTimer(TimeoutNames.FINANCIAL);
                            } else {
                                Logger.Log(LogLevel.Debug, "We just wrote a strange frame");
                            }
                        }
                    } catch (IOException e) {
                        // A write failure, a third NACK or an end of session all land here; after
                        // reset and reconnect the loop ends, the connection's stopThread is
                        // called, and writingStopped is still released below.
                        Logger.Log(LogLevel.Full, "Unable to write to socket.");
                        reset();
                        eftConnection.reconnect();
                        keepWriting = false;
                        eftConnection.stopThread();
                    } catch (Exception e) {
                        Logger.Log(LogLevel.Full, "Butterflies in the EftPostman: " + e.getMessage());
                    }
                }
                // Lets a caller blocked in stopThread return.
                writingStopped.release();
                Logger.Log(LogLevel.Full, "Postman thread stopped");
            }
        });
    }
}
