package monterey.venue.management;

import monterey.actor.ActorSpec;

/**
 * What a venue tells, and asks of, the management node.
 */
public interface VenueOutboundControl extends VenueOutboundListener {

    void requestNewActor(ActorSpec spec);
}
