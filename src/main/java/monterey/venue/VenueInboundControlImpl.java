/*
 * Adapts a Venue to the VenueInboundControl interface by passing each inbound operation straight
 * to it, and keeps its own set of live actors to answer getActors. That set changes only through
 * onActorAdded and onActorRemoved, so it reflects just what the venue side reports through those
 * calls; the inbound operations themselves never touch it.
 */
package monterey.venue;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

/**
 * The venue's inbound operations, as the management node calls them.
 */
public class VenueInboundControlImpl implements VenueInboundControl {

    private final Venue venue;
    /**
     * Concurrent key set, so add and remove notifications and getActors on different threads need
     * no locking; adding an actor already present keeps a single entry.
     */
    private final Set<ActorRef> actors = ConcurrentHashMap.newKeySet();

    public VenueInboundControlImpl(Venue venue) {
        this.venue = venue;
    }

    public void onActorAdded(ActorRef actorRef) {
        actors.add(actorRef);
    }

    public void onActorRemoved(ActorRef actorRef) {
        actors.remove(actorRef);
    }

    @Override
    public VenueId getVenueId() {
        return venue.getId();
    }

    @Override
    public Set<ActorRef> getActors() {
        // Returns a snapshot copy, so callers cannot change the tracked set and do not see later
        // changes; the copy keeps whatever order the concurrent set iterated in, not the order
        // actors were added.
        return new LinkedHashSet<ActorRef>(actors);
    }

    @Override
    public void createActor(TransitionId transitionId, String strategy, ActorSpec spec, Object userData) {
        venue.createActor(transitionId, strategy, spec, userData);
    }

    @Override
    public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
        venue.moveOutActor(transitionId, actorRef, destinationVenue);
    }

    @Override
    public void moveInActor(TransitionId transitionId, ActorHandoverState handoverState) {
        venue.moveInActor(transitionId, handoverState);
    }

    @Override
    public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        venue.terminateActor(transitionId, actorRef, force);
    }

    @Override
    public void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        venue.injectActorMessage(actorRef, payload, pseudoSenderRef);
    }

    @Override
    public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        // Waits for the venue's switchover and passes an InterruptedException on to the caller
        // unchanged.
        venue.switchoverPrimaryBroker(transitionId, brokerId);
    }

    @Override
    public void addBroker(TransitionId transitionId, BrokerId brokerId) {
        venue.addBroker(transitionId, brokerId);
    }

    @Override
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
        venue.removeBroker(transitionId, brokerId);
    }

    @Override
    public void shutdown(TransitionId transitionId) {
        venue.shutdown(transitionId);
    }

    @Override
    public void kill() {
        venue.kill();
    }
}
