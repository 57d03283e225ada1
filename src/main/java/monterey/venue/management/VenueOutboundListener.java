/*
 * Defines the events a venue reports, each tagged with the TransitionId it belongs to: venue start
 * and shutdown, actor creation, termination and both halves of a move, changes to the broker set
 * and primary, and a transition's failure.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

/**
 * The events that a venue reports.
 */
public interface VenueOutboundListener {

    void onVenueStarted(TransitionId transitionId);

    void onActorCreated(TransitionId transitionId, ActorRef actorRef);

    void onActorTerminated(TransitionId transitionId, ActorRef actorRef);

    void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef);

    void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef);

    void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker);

    void onBrokerAdded(TransitionId transitionId, BrokerId brokerId);

    void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId);

    void onVenueShuttingDown(TransitionId transitionId);

    void onTransitionError(TransitionId transitionId, Throwable cause);
}
