/*
 * Fans each outbound venue event out to a replaceable delegate and then to any registered
 * listeners, while requestNewActor goes to the delegate alone. The delegate can be swapped or
 * cleared with setDelegate at any time, and each event method reads it once through each, so a
 * null delegate is simply skipped. Listeners sit in a copy-on-write list, so adding or removing
 * one during a dispatch does not disturb the loop already running.
 */
package monterey.venue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.VenueOutboundListener;

/**
 * Passes each outbound event to the delegate and to every listener; requests go to the delegate.
 */
public class DelegatingVenueOutboundControl implements VenueOutboundControl {

    /**
     * Volatile so that a setDelegate on one thread is seen by threads dispatching events; may be
     * null.
     */
    private volatile VenueOutboundControl delegate;
    /**
     * Iteration runs over a snapshot, so concurrent add or remove never throws
     * ConcurrentModificationException; a listener added twice is called twice per event, and
     * remove drops only one of its entries.
     */
    private final List<VenueOutboundListener> listeners = new CopyOnWriteArrayList<VenueOutboundListener>();

    public DelegatingVenueOutboundControl(VenueOutboundControl delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(VenueOutboundControl delegate) {
        this.delegate = delegate;
    }

    public boolean hasDelegate() {
        return delegate != null;
    }

    public void addListener(VenueOutboundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VenueOutboundListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the delegate into a local once, so a concurrent setDelegate(null) between the check
     * and the call cannot cause a NullPointerException. The delegate is called first, then
     * listeners in registration order; an exception from any of them propagates and the remaining
     * ones are not called.
     */
    private void each(Consumer<VenueOutboundListener> event) {
        VenueOutboundControl current = delegate;
        if (current != null) {
            event.accept(current);
        }
        for (VenueOutboundListener listener : listeners) {
            event.accept(listener);
        }
    }

    /**
     * Unlike the events, this dereferences the delegate directly, so with no delegate set it
     * throws NullPointerException; hasDelegate lets a caller check first.
     */
    @Override public void requestNewActor(ActorSpec spec) {
        delegate.requestNewActor(spec);
    }

    @Override public void onVenueStarted(TransitionId transitionId) {
        each(l -> l.onVenueStarted(transitionId));
    }

    @Override public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
        each(l -> l.onActorCreated(transitionId, actorRef));
    }

    @Override public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
        each(l -> l.onActorTerminated(transitionId, actorRef));
    }

    @Override public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
        each(l -> l.onActorMoveOutComplete(transitionId, actorRef));
    }

    @Override public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
        each(l -> l.onActorMoveInComplete(transitionId, actorRef));
    }

    @Override public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
        each(l -> l.onBrokerSwitchedOver(transitionId, newPrimaryBroker));
    }

    @Override public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
        each(l -> l.onBrokerAdded(transitionId, brokerId));
    }

    @Override public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
        each(l -> l.onBrokerRemoved(transitionId, brokerId));
    }

    @Override public void onVenueShuttingDown(TransitionId transitionId) {
        each(l -> l.onVenueShuttingDown(transitionId));
    }

    @Override public void onTransitionError(TransitionId transitionId, Throwable cause) {
        each(l -> l.onTransitionError(transitionId, cause));
    }
}
