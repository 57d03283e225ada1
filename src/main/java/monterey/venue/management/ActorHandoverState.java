package monterey.venue.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * What a venue sends to the new venue of an actor that it moves out.
 */
public class ActorHandoverState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TransitionId transitionId;
    private final ActorRef actorRef;
    private final ActorSpec actorSpec;
    private final String actorFactoryStrategy;
    private final ActorMetrics metrics;
    private final VenueId oldVenueId;
    private final Serializable state;
    private final int routeId;
    private final List<String> topics;
    private final List<Serializable> destinations;

    public ActorHandoverState(TransitionId transitionId, ActorRef actorRef, ActorSpec actorSpec, String actorFactoryStrategy,
            ActorMetrics metrics, VenueId oldVenueId, Serializable state, int routeId, Collection<String> topics,
            Collection<? extends Serializable> destinations) {
        this.transitionId = transitionId;
        this.actorRef = actorRef;
        this.actorSpec = actorSpec;
        this.actorFactoryStrategy = actorFactoryStrategy;
        this.metrics = metrics;
        this.oldVenueId = oldVenueId;
        this.state = state;
        this.routeId = routeId;
        this.topics = new ArrayList<String>(topics);
        this.destinations = new ArrayList<Serializable>(destinations);
    }

    public TransitionId getTransitionId() {
        return transitionId;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorSpec getActorSpec() {
        return actorSpec;
    }

    public String getActorFactoryStrategy() {
        return actorFactoryStrategy;
    }

    public ActorMetrics getMetrics() {
        return metrics;
    }

    public VenueId getOldVenueId() {
        return oldVenueId;
    }

    /**
     * @return the actor's state, or null when it is not a StatefulActor
     */
    public Serializable getState() {
        return state;
    }

    /**
     * @return the route id that the actor sent on in its old venue
     */
    public int getRouteId() {
        return routeId;
    }

    public List<String> getTopics() {
        return topics;
    }

    /**
     * @return the actors (ActorRef) and topics (String) that the actor has sent to
     */
    public List<Serializable> getDestinations() {
        return destinations;
    }
}
