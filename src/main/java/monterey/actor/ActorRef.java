/*
 * A serializable handle to an actor, identified by its id string.
 */
package monterey.actor;

import java.io.Serializable;

public interface ActorRef extends Serializable {

    String getId();
}
