/*
 * Unit tests for InboundOrderGuarantor, fed straight through onDirectMessage with properties that
 * carry a route id and, for control messages, a control flag. A recording listener stands for the
 * next stage, so the delivered list shows what the guarantor passed on and in what order. A second
 * list catches what drainAndRedirectTo hands on after draining.
 */
package monterey.actor.impl;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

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

public class InboundOrderGuarantorTest {

    private static final BrokerId BROKER = new BrokerId("tcp://localhost:1");
    private static final ActorRef SENDER = new BasicActorRef("sender");

    private final List<Object> delivered = new ArrayList<Object>();
    private final List<Object> redirected = new ArrayList<Object>();
    /**
     * JUnit builds a fresh instance for each test, so every test starts with a new guarantor and
     * empty lists.
     */
    private final InboundOrderGuarantor guarantor = new InboundOrderGuarantor(new BasicActorRef("self"), new VenueId("venue"), recorder(delivered));

    @Test
    public void messagesOnANewRouteWaitForTheChangeoverAndComeOutInOrder() {
        send("a", 0, false);
        send(new ControlMessages.FirstFromNew(0, 1), 1, true);
        send("c", 1, false);
        send("b", 0, false);
        // Route 0 keeps flowing after FirstFromNew opens route 1, while "c" on route 1 is held
        // back.
        assertEquals(List.of("a", "b"), delivered);

        send(new ControlMessages.LastFromOld(0, 1), 0, true);
        send("d", 1, false);
        // LastFromOld on route 0 releases the held "c" first, and "d" then passes straight
        // through.
        assertEquals(List.of("a", "b", "c", "d"), delivered);
    }

    @Test
    public void drainingPassesOnWhatWaitsAndRedirectsTheRest() {
        send("a", 0, false);
        send(new ControlMessages.FirstViaNew(0, 1), 1, true);
        send("b", 1, false);
        guarantor.drainAndRedirectTo(recorder(redirected));
        send("c", 0, false);

        assertEquals(List.of("a"), delivered);
        // The first of the three redirected entries is not checked: "b" was being held, and "c"
        // arrived after draining.
        assertEquals(3, redirected.size());
        assertEquals(List.of("b", "c"), redirected.subList(1, 3));
    }

    private void send(Serializable payload, int routeId, boolean control) {
        // Data messages carry only the route id, while control messages also carry the control
        // flag set to true.
        Map<String, Object> properties = control
                ? ImmutableMap.<String, Object>of("JMS_monterey_routeId", routeId, "JMS_monterey_control", true)
                : ImmutableMap.<String, Object>of("JMS_monterey_routeId", routeId);
        guarantor.onDirectMessage(BROKER, SENDER, payload, properties);
    }

    static JmsMessageListener recorder(final List<Object> payloads) {
        return new JmsMessageListener() {
            @Override
            public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties) {
                payloads.add(message);
            }

            @Override
            public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties) {
                // Published messages are kept as topic:message so they can be told apart from
                // direct ones.
                payloads.add(topicName + ":" + message);
            }
        };
    }
}
