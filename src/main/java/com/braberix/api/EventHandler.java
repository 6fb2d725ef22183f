/*
 * Fans out device and transaction events to listeners registered by client code, with one
 * process-wide instance acting as both registry and dispatcher. The handler implements the five
 * listener interfaces itself, so event producers call a method on it and it forwards that call to
 * every listener registered for that interface. Registration, unregistration and dispatch all
 * synchronize on the instance, so a listener set never changes while it is being iterated. The
 * lock is held only while tasks are queued, not while listeners run, so listeners execute later on
 * the shared pool and may overlap with each other and with further events.
 */
package com.braberix.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.Nullable;

final class EventHandler implements Events.Required, Events.Status, Events.Log, Events.PendingResults, Events.ReportResult {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and never creates a
     * second handler.
     */
    private final static EventHandler instance = new EventHandler();

    /**
     * All event kinds share these 20 threads, so listeners may run at the same time. Their order
     * across listeners and across events is not guaranteed. They are daemon threads, so they do
     * not keep the application from exiting.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(20, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Delegates to the default factory so thread naming and priority stay the default
            // ones, and only the daemon flag is changed.
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Each listener interface has its own set, and a listener receives only the events of the sets
     * it was added to. An object implementing several interfaces has to be registered once per
     * interface, with a cast to pick the overload, because a call with its class type matches more
     * than one overload and does not compile.
     */
    private final Set<Events.Required> requiredList = new HashSet<Events.Required>();
    private final Set<Events.Status> statusList = new HashSet<Events.Status>();
    private final Set<Events.Log> logList = new HashSet<Events.Log>();
    private final Set<Events.PendingResults> pendingList = new HashSet<Events.PendingResults>();
    private final Set<Events.ReportResult> reportList = new HashSet<Events.ReportResult>();

    private EventHandler() {}

    public static synchronized EventHandler getInstance() {
        return instance;
    }


    // ********************************************************************************
    // Register
    // ********************************************************************************


    public synchronized boolean registerEvents(@Nullable Events.Required listener) {
        // Returns true only when the listener was newly added. Null and a listener already present
        // (by equals and hashCode) both give false, so registering the same object twice still
        // delivers each event to it once.
        return listener != null && requiredList.add(listener);
    }

    public synchronized boolean registerEvents(@Nullable Events.Status listener) {
        return listener != null && statusList.add(listener);
    }

    public synchronized boolean registerEvents(@Nullable Events.Log listener) {
        return listener != null && logList.add(listener);
    }

    public synchronized boolean registerEvents(@Nullable Events.PendingResults listener) {
        return listener != null && pendingList.add(listener);
    }

    public synchronized boolean registerEvents(@Nullable Events.ReportResult listener) {
        return listener != null && reportList.add(listener);
    }

    // ********************************************************************************
    // Unregister
    // ********************************************************************************

    public synchronized boolean unregisterEvents(@Nullable Events.ReportResult listener) {
        // Returns false for null or for a listener that was never registered. Removal does not
        // cancel tasks already queued for that listener, so it may still receive events dispatched
        // just before this call.
        return listener != null && reportList.remove(listener);
    }

    public synchronized boolean unregisterEvents(@Nullable Events.Required listener) {
        return listener != null && requiredList.remove(listener);
    }

    public synchronized boolean unregisterEvents(@Nullable Events.Status listener) {
        return listener != null && statusList.remove(listener);
    }

    public synchronized boolean unregisterEvents(@Nullable Events.Log listener) {
        return listener != null && logList.remove(listener);
    }

    public synchronized boolean unregisterEvents(@Nullable Events.PendingResults listener) {
        return listener != null && pendingList.remove(listener);
    }

    /**
     * This event occurs when the device requires a signature
     */
    @Override
    public synchronized void signatureRequired(final SignatureRequest request, final Device device) {
        // Iterates a snapshot-free set under the lock, which is why every register and unregister
        // method is synchronized too. Each listener gets its own task, so one slow listener does
        // not delay the others.
        for (final Events.Required e : requiredList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        // Runs on a pool thread, not the caller's. An exception thrown here is not
                        // caught by the surrounding try, which only guards queuing the task.
                        e.signatureRequired(request, device);
                    }
                };
                // Returns as soon as the task is queued, so this method finishes before listeners
                // run. The catch covers a failure to queue, which is logged at Debug level and
                // skipped so the remaining listeners still get the event.
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send signatureRequired successfully to the user of the hapi-interface");
            }
        }
    }

    /**
     * Occurs when transaction has been completed.
     */
    @Override
    public synchronized void endOfTransaction(final TransactionResult result, final Device device) {
        // Goes to the same Required set as signature requests. Because every task is independent,
        // a listener may see endOfTransaction while its signatureRequired call for the same device
        // is still running.
        for (final Events.Required e : requiredList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.endOfTransaction(result, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send endOfTransaction successfully to the user of the hapi-interface");
            }
        }
    }

    @Override
    public synchronized void deviceDiscoveryFinished(final List<Device> devices) {
        // The same list object is handed to every listener, possibly at the same time on different
        // threads. Changes one listener makes to it are visible to the others.
        for (final Events.Required e : requiredList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.deviceDiscoveryFinished(devices);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send deviceDiscoveryFinished successfully to the user of the hapi-interface");
            }
        }
    }
    
 // ********************************************************************************
    // Status
    // ********************************************************************************

    /**
     * Reports a change of the connection status of a device
     */
    @Override
    public synchronized void connectionStatusChanged(final ConnectionStatus status, final Device device) {
        // Connection and transaction status share the Status set, so a listener registered for one
        // of these events also receives the other.
        for (final Events.Status e : statusList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.connectionStatusChanged(status, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send connectionStatusChanged successfully to the user of the hapi-interface");
            }
        }
    }


    /**
     * Report current status of transaction
     */
    @Override
    public synchronized void currentTransactionStatus(final StatusInfo info, final Device device) {
        // With a pool of 20 threads, two status updates sent in quick succession can reach the
        // same listener concurrently or in reverse order.
        for (final Events.Status e : statusList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.currentTransactionStatus(info, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send currentTransactionStatus successfully to the user of the hapi-interface");
            }
        }
    }

 // ********************************************************************************
    // Logs
    // ********************************************************************************
    
    /**
     * Delivers the device logs as a string
     */
    @Override
    public synchronized void deviceLogsReady(final String logs, final Device device) {
        // The log text is passed unchanged to each Log listener on its own task.
        for (final Events.Log e : logList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.deviceLogsReady(logs, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send deviceLogsReady successfully to the user of the hapi-interface");
            }
        }
    }

    /**
     * A log message arrives
     */
    @Override
    public synchronized void onMessageLogged(final LogLevel level, final String message) {
        // Dispatched like the other events, so listeners receive messages asynchronously and not
        // necessarily in the order they were logged.
        for (final Events.Log e : logList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.onMessageLogged(level, message);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the user of the hapi-interface");
            }
        }
    }
    
 // ********************************************************************************
    // PendingResults
    // ********************************************************************************

    @Override
    public synchronized void pendingTransactionResult(final Device device) {
        // Only the device is passed. Listeners learn that a result is pending, and
        // transactionResultReady later delivers the result to the same set.
        for (final Events.PendingResults e : pendingList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.pendingTransactionResult(device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the user of the hapi-interface");
            }
        }
    }

    @Override
    public synchronized void transactionResultReady(final TransactionResult transactionResult, final Device device) {
        // Sends the same TransactionResult instance to every PendingResults listener.
        for (final Events.PendingResults e : pendingList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.transactionResultReady(transactionResult, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the user of the hapi-interface");
            }
        }
    }

 // ********************************************************************************
    // ReportResult
    // ********************************************************************************

    @Override
    public synchronized void reportResult(final TypeOfResult type, final String report, final DeviceStatus status, final Device device) {
        // All four arguments are captured by the task as they are, so the report string and status
        // reach each ReportResult listener without being copied or checked.
        for (final Events.ReportResult e : reportList) {
            try {
                Runnable worker = new Runnable() {
                    public void run() {
                        e.reportResult(type, report, status, device);
                    }
                };
                executor.execute(worker);
            } catch (Exception e1) {
                Logger.Log(LogLevel.Debug, "Unable to send reportResult successfully to the user of the hapi-interface");
            }
        }
    }
}
