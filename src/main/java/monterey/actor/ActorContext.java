package monterey.actor;

import java.io.Serializable;

/**
 * What an actor can do through its venue.
 */
public interface ActorContext {

    void sendTo(ActorRef target, Serializable payload);

    void publish(String topic, Serializable payload);

    void subscribe(String topic);

    /**
     * Requests a new actor of the given spec (which must have no id); it is created by the
     * management node, and messages sent to the returned ref reach it once it exists.
     */
    ActorRef newActor(ActorSpec spec);
}
