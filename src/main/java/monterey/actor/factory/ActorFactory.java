/*
 * Strategy for turning an ActorSpec into a new Actor instance.
 */
package monterey.actor.factory;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;

public interface ActorFactory {

    Actor newActor(ActorSpec spec);
}
