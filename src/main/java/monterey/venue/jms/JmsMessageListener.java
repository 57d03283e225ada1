/*
 * Callback for messages arriving for an actor, split into direct messages and messages published
 * on a named topic; both carry the broker they came through, the sender and the message
 * properties.
 */
package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * Receives an actor's inbound messages, with their JMS_monterey_* properties.
 */
public interface JmsMessageListener {

    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties);

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties);
}
