/*
 * Lists the operations a management node invokes on a venue; VenueController exposes exactly this
 * interface as the venue's MBean. Every operation except getVenueId, getActors, injectActorMessage
 * and kill carries a TransitionId. Moving an actor takes two calls: moveOutActor on the old venue
 * and moveInActor, with the handover state, on the destination.
 */
package monterey.venue.management;

import java.io.Serializable;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * What the management node calls on a venue; the outcomes come back as outbound events.
 */
public interface VenueInboundControl {

    VenueId getVenueId();

    Set<ActorRef> getActors();

    void createActor(TransitionId transitionId, String strategy, ActorSpec spec, Object userData);

    void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue);

    void moveInActor(TransitionId transitionId, ActorHandoverState handoverState);

    void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);

    void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef);

    void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException;

    void addBroker(TransitionId transitionId, BrokerId brokerId);

    void removeBroker(TransitionId transitionId, BrokerId brokerId);

    void shutdown(TransitionId transitionId);

    void kill();
}
