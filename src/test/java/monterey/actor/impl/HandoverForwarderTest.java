/*
 * Checks the two handover forwarders against a recording listener. A HandoverForwarder must pass
 * on messages from each of its streams until every stream has ended with a lastToSubscriber
 * control message. It must refuse messages on an ended stream and report completion only once
 * every stream has ended. The durable variant completes when its future does and then appends a
 * LastForwarded marker.
 */
package monterey.actor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public class HandoverForwarderTest {

    private static final BrokerId BROKER = new BrokerId("tcp://localhost:1");
    private static final ActorRef SELF = new BasicActorRef("self");
    private static final ActorRef SENDER = new BasicActorRef("sender");
    private static final Map<String, Object> NORMAL = ImmutableMap.<String, Object>of("JMS_monterey_routeId", 0);
    /**
     * The control flag together with the payload lastToSubscriber makes
     * ControlMessages.isLastToSubscriber true.
     */
    private static final Map<String, Object> LAST = ImmutableMap.<String, Object>of("JMS_monterey_control", true, "JMS_monterey_broker", true);

    private final List<Object> forwarded = new ArrayList<Object>();
    private boolean complete;

    private final HandoverForwardingListener listener = new HandoverForwardingListener() {
        // Records payloads into forwarded; the assertion below shows published ones as
        // topic:payload.
        private final JmsMessageListener recorder = InboundOrderGuarantorTest.recorder(forwarded);

        @Override
        public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties) {
            recorder.onDirectMessage(brokerId, senderRef, message, properties);
        }

        @Override
        public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties) {
            recorder.onPublishedMessage(brokerId, senderRef, topicName, message, properties);
        }

        @Override
        public void onForwardingComplete() {
            complete = true;
        }
    };

    @Test
    public void forwardsUntilEveryStreamHasEndedAndRefusesClosedStreams() {
        // One broker and one topic give two streams: the actor's queue and its subscription to
        // topic.
        HandoverForwarder forwarder = new HandoverForwarder(SELF, new VenueId("venue"), List.of(BROKER), List.of("topic"), listener);
        forwarder.onDirectMessage(BROKER, SENDER, "a", NORMAL);
        // Ends the queue stream; the topic stream stays open, so completion must not fire yet.
        forwarder.onDirectMessage(BROKER, null, "lastToSubscriber", LAST);
        forwarder.onPublishedMessage(BROKER, SENDER, "topic", "b", NORMAL);
        assertFalse(complete);
        try {
            // A message on the already ended queue stream must throw IllegalStateException.
            forwarder.onDirectMessage(BROKER, SENDER, "late", NORMAL);
            fail();
        } catch (IllegalStateException expected) {
        }

        forwarder.onPublishedMessage(BROKER, null, "topic", "lastToSubscriber", LAST);
        assertTrue(complete);
        // The end markers are forwarded too, in arrival order, and the refused message is absent.
        assertEquals(List.of("a", "lastToSubscriber", "topic:b", "topic:lastToSubscriber"), forwarded);
    }

    @Test
    public void durableForwarderCompletesWhenItsFutureDoes() {
        SettableFuture<Void> future = SettableFuture.create();
        HandoverForwarderForDurableSubscription forwarder = new HandoverForwarderForDurableSubscription(SELF, new VenueId("venue"), future, listener);
        forwarder.onDirectMessage(BROKER, SENDER, "a", NORMAL);
        assertFalse(complete);

        // Completing the future, not any message, is what triggers completion.
        future.set(null);
        assertTrue(complete);
        assertEquals("a", forwarded.get(0));
        // On completion a LastForwarded follows the messages already forwarded.
        assertTrue(forwarded.get(1) instanceof ControlMessages.LastForwarded);
    }
}
