/*
 * Tracks which actors a venue holds, through onActorAdded and onActorRemoved, and samples a queue
 * length from a supplier on each refreshMetrics. The supplier is transient, so a deserialized copy
 * carries the actor set and the last sampled length but cannot sample again. Without a supplier
 * the length keeps its last value, starting at 0.
 */
package monterey.venue.management.metrics;

import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * A venue's actor count, and the length of its actors' task queues at the last refresh.
 */
public class VenueMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final VenueId venueId;
    /**
     * Being a set, an actor added twice counts once toward getActorCount.
     */
    private final Set<ActorRef> actors = ConcurrentHashMap.newKeySet();
    private transient Supplier<Integer> queueLengthSupplier;
    /**
     * Volatile so that a length sampled on the refreshing thread is seen by threads that read or
     * report it.
     */
    private volatile int queueLength;

    public VenueMetrics(VenueId venueId) {
        this.venueId = venueId;
    }

    public void onActorAdded(ActorRef actorRef) {
        actors.add(actorRef);
    }

    public void onActorRemoved(ActorRef actorRef) {
        actors.remove(actorRef);
    }

    public void setQueueLengthSupplier(Supplier<Integer> queueLengthSupplier) {
        this.queueLengthSupplier = queueLengthSupplier;
    }

    /**
     * Does nothing until a supplier is set; a supplier that returns null makes the unboxing here
     * throw NullPointerException.
     */
    public void refreshMetrics() {
        if (queueLengthSupplier != null) {
            queueLength = queueLengthSupplier.get();
        }
    }

    public int getActorCount() {
        return actors.size();
    }

    public int getQueueLength() {
        return queueLength;
    }

    @Override
    public String toString() {
        return "VenueMetrics(" + venueId + ": " + getActorCount() + " actors, queue length " + queueLength + ")";
    }
}
