/*
 * The plain ActorRef, identified only by its id string.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef extends AbstractIdentifier implements ActorRef {

    private static final long serialVersionUID = 1L;

    public BasicActorRef(String id) {
        super(id);
    }
}
