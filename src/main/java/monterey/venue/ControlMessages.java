package monterey.venue;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.impl.BufferedMessage;
import monterey.venue.management.BrokerId;

/**
 * The messages that venues exchange about an actor's routes and moves.
 */
public class ControlMessages {

    private static final String LAST_TO_SUBSCRIBER = "lastToSubscriber";

    /**
     * A message that an actor's old venue forwards to its new venue while it moves.
     */
    public static class ForwardedMessage extends BufferedMessage {

        private static final long serialVersionUID = 1L;

        private ForwardedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            super(brokerId, senderRef, topicName, payload, properties);
        }

        public static ForwardedMessage newDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, null, payload, properties);
        }

        public static ForwardedMessage newSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        public static ForwardedMessage newControlMessage(Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(null, null, null, payload, properties);
        }
    }

    /**
     * Tells a receiver that a sender's messages change from route oldRouteId to newRouteId.
     */
    public abstract static class Changeover implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int oldRouteId;
        private final int newRouteId;

        protected Changeover(int oldRouteId, int newRouteId) {
            this.oldRouteId = oldRouteId;
            this.newRouteId = newRouteId;
        }

        public int getOldRouteId() {
            return oldRouteId;
        }

        public int getNewRouteId() {
            return newRouteId;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + oldRouteId + "->" + newRouteId + ")";
        }
    }

    /** The last message from the sender's old venue. */
    public static class LastFromOld extends Changeover {
        private static final long serialVersionUID = 1L;

        public LastFromOld(int oldRouteId, int newRouteId) {
            super(oldRouteId, newRouteId);
        }
    }

    /** The first message from the sender's new venue. */
    public static class FirstFromNew extends Changeover {
        private static final long serialVersionUID = 1L;

        public FirstFromNew(int oldRouteId, int newRouteId) {
            super(oldRouteId, newRouteId);
        }
    }

    /** The last message through the sender venue's old primary broker. */
    public static class LastViaOld extends Changeover {
        private static final long serialVersionUID = 1L;

        public LastViaOld(int oldRouteId, int newRouteId) {
            super(oldRouteId, newRouteId);
        }
    }

    /** The first message through the sender venue's new primary broker. */
    public static class FirstViaNew extends Changeover {
        private static final long serialVersionUID = 1L;

        public FirstViaNew(int oldRouteId, int newRouteId) {
            super(oldRouteId, newRouteId);
        }
    }

    /**
     * Ends the messages that an old venue forwards for a moving actor.
     */
    public static class LastForwarded implements Serializable {

        private static final long serialVersionUID = 1L;

        private final ActorRef actorRef;

        public LastForwarded(ActorRef actorRef) {
            this.actorRef = actorRef;
        }

        @Override
        public String toString() {
            return "LastForwarded(" + actorRef + ")";
        }
    }

    /**
     * @return whether this is a control message that ends a subscriber's stream
     */
    public static boolean isLastToSubscriber(Serializable payload, Map<String, ? extends Object> properties) {
        return properties.get("JMS_monterey_control") != null && LAST_TO_SUBSCRIBER.equals(payload);
    }
}
