package jp.co.sellerex.camerakit.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Passes push events from the socket thread to a polling client. The semaphore holds at most one
 * permit, and that permit means the list is not empty.
 */
public class EventQueue {
    /***
     * Synchronous event dispatcher class,
     * that allows you to send an event and
     * receive the different thread.
     *
     */

    /**
     * Unbounded capacity.
     */
    private static final int UNBOUNDED = 0;

    /**
     * Fair, so waiting pollers acquire in arrival order.
     */
    protected final Semaphore available = new Semaphore(0, true);
    private Object lock = new Object();
    private boolean running = false;
    private List<PushEvent> events = new ArrayList<PushEvent>();

    private int capacity;

    private EventQueue(int capacity) {
        this.capacity = capacity;
    }

    public void start() {
        synchronized (this) {
            // Clearing first keeps events from an earlier session from leaking into the new one.
            clear();
            running = true;
        }
    }

    public void stop() {
        synchronized (this) {
            clear();
            running = false;
            // Releases a permit so a poller blocked in tryAcquire wakes up and sees the empty
            // list.
            available.release();
        }
    }

    public static EventQueue create() {
        return new EventQueue(UNBOUNDED);
    }

    public static EventQueue withCapacity(int capacity) {
        assert(capacity >= 0) : "capacity = " + capacity;
        return new EventQueue(capacity);
    }

    /***
     * Events can be received from the camera, that processes to add.
     * @param event Queuing message (Event).
     */
    public void offer(PushEvent event) {
        synchronized (this) {
            if (!running) return;
            // When bounded, the oldest event is dropped to make room for the newest.
            if (capacity != UNBOUNDED && events.size() >= capacity) {
                events.remove(0);
            }
            events.add(event);
            // Releases only when no permit is held, keeping the count at one however many events
            // are queued.
            if (available.availablePermits() == 0) {
                available.release();
            }
        }
    }

    /***
     * Events can be received from the client,
     * that the process to remove a queued event.
     *
     * If an event is not registered, to wait until the event arrives.
     *
     * @param timeout Timeout (in milliseconds). Time to wait until an event arrives.
     * @return Queuing message (Event)
     * @throws TimeoutException Timeout
     */
    public PushEvent poll(long timeout) throws TimeoutException {
        // Serializes pollers so only one waits on the semaphore at a time.
        synchronized (lock) {
            synchronized (this) {
                if (!running) return null;
            }
            PushEvent ev = null;
            try {
                // On timeout this throws, but after stop() it returns null; callers must handle
                // both outcomes.
                if (!available.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException();
                }
                synchronized (this) {
                    if (events.size() == 0) return null;
                    ev = events.get(0);
                    events.remove(0);
                    // Puts the permit back for the remaining events, since offer() only
                    // re-releases once the count reaches zero (unless an offer since the acquire
                    // already did).
                    if (events.size() > 0 && available.availablePermits() == 0) available.release();
                }
            } catch(InterruptedException ex) {
                // An interrupt is logged and swallowed, and null is returned without restoring the
                // interrupt flag.
                ex.printStackTrace();
            }
            return ev;
        }
    }

    /***
     * To clear the queue and the semaphore.
     */
    private void clear() {
        synchronized (this) {
            events.clear();
            // Drains leftover permits so the semaphore matches the now-empty list. A permit that a
            // woken poller is about to take is left to it: blocking here while holding the monitor
            // would keep that poller out for ever.
            while(available.availablePermits() > 0) {
                try {
                    available.tryAcquire(0, TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
