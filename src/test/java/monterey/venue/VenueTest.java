/*
 * Integration tests that start real venues against one in-process broker and drive them through
 * their Java API and their JMX management interface. The class-wide broker has an OpenWire tcp
 * connector and an AMQP connector, so both broker types can be exercised. Every venue made by
 * newVenue is listed and shut down after each test. The actors are RecordingActor instances: tests
 * inject Command lambdas to make them send, publish or subscribe, then read what each one
 * recorded. Because delivery is asynchronous, await polls a condition for up to 20 seconds instead
 * of asserting at once.
 */
package monterey.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.stubs.BrokerLauncher;
import monterey.util.IdGenerator;
import monterey.venue.RecordingActor.Command;
import monterey.venue.jms.qpid.QpidAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.metrics.ActorMetrics;

public class VenueTest {

    /**
     * Venues register here under the name built by objectName, which is how the tests check
     * registration and build JMX proxies.
     */
    private static final MBeanServer MBEAN_SERVER = ManagementFactory.getPlatformMBeanServer();
    /**
     * One transition id is reused for every operation in these tests.
     */
    private static final TransitionId TRANSITION = new TransitionId("test");

    /**
     * Started once for the whole class and shared by all tests; venues in different tests stay
     * apart through their random ids.
     */
    private static BrokerService broker;
    private static String tcpUrl;
    private static String amqpUrl;

    private final List<Venue> venues = new ArrayList<Venue>();

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 takes a free port for each connector.
        broker = BrokerLauncher.start("test", "tcp://localhost:0", "amqp://localhost:0");
        // Reads back the bound port; the code takes connector 0 as tcp and connector 1 as amqp,
        // matching the order passed to start.
        tcpUrl = "tcp://localhost:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
        amqpUrl = "amqp://localhost:" + broker.getTransportConnectors().get(1).getConnectUri().getPort();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @After
    public void shutdownVenues() {
        for (Venue venue : venues) {
            venue.shutdown(TRANSITION);
        }
    }

    @Test
    public void startsFromPropertiesFileAndIsManagedOverJmx() throws Exception {
        // Runs once per broker kind: the tcp url pairs with broker type activemq and the amqp url
        // with qpid.
        for (String url : new String[] {tcpUrl, amqpUrl}) {
            // A random suffix keeps the MBean name from clashing with earlier loop passes and with
            // other tests.
            String venueId = "main-" + IdGenerator.makeRandomId(6);
            File file = File.createTempFile("venue", ".properties");
            file.deleteOnExit();
            try (Writer writer = new FileWriter(file)) {
                writer.write("monterey.venue.id=" + venueId + "\nmonterey.broker.urls=" + url
                        + "\nmonterey.broker.type=" + (url.equals(tcpUrl) ? "activemq" : "qpid") + "\n");
            }
            // This venue is not added to the venues list, so the test shuts it down itself at the
            // end of each pass.
            VenueMain.main(new String[] {file.getPath()});

            ObjectName name = objectName(venueId);
            VenueInboundControl control = JMX.newMBeanProxy(MBEAN_SERVER, name, VenueInboundControl.class);
            assertEquals(venueId, control.getVenueId().getId());
            ActorSpec spec = spec(RecordingActor.class);
            control.createActor(TRANSITION, "pojo", spec, null);
            // Polls, up to the await timeout, until the actor shows up through the JMX proxy.
            await(() -> control.getActors().size() == 1);
            control.shutdown(TRANSITION);
            // Shutting down over JMX also removes the venue's MBean.
            assertFalse(MBEAN_SERVER.isRegistered(name));
        }
    }

    @Test
    public void setBrokerTypeRefusesUnknownTypesAndRunningVenues() throws Exception {
        Map<String, String> properties = ImmutableMap.of("monterey.broker.urls", amqpUrl, "monterey.broker.type", "qpid+plugin");
        // Built but never started; the broker type may only be set in this state.
        Venue venue = Venue.builder("unstarted").build();
        try {
            // An unknown type name gives IllegalArgumentException.
            venue.setBrokerType("nonsuch", properties);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // "qpid+plugin" gives a QpidAdmin flagged as a plugin broker.
        venue.setBrokerType("qpid+plugin", properties);
        assertTrue(venue.getJmsAdmin() instanceof QpidAdmin);
        assertTrue(venue.getJmsAdmin().isPluginBroker());
        // This venue is neither started nor listed in venues, so its admin is closed by hand.
        venue.getJmsAdmin().close();

        Venue running = newVenue("activemq", tcpUrl);
        try {
            // A running venue refuses with IllegalStateException, even for a known type.
            running.setBrokerType("activemq", properties);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void createActorChecksItsSpecAndStrategy() throws Exception {
        Venue venue = newVenue("activemq", tcpUrl);
        // The state given to createActor becomes the actor's recorded list.
        ActorRef actor = create(venue, RecordingActor.class, new ArrayList<String>(Collections.singletonList("given")));
        assertEquals(Collections.singletonList("given"), recorded(venue, actor));

        // A spec whose id was never set is refused; assertRefused needs the exception thrown by
        // the call itself, not carried by a future.
        assertRefused(() -> venue.createActor(TRANSITION, "pojo", new ActorSpec(RecordingActor.class.getName(), ActorMovability.MOVABLE), null));
        ActorSpec duplicate = spec(RecordingActor.class);
        duplicate.setId(actor.getId());
        assertRefused(() -> venue.createActor(TRANSITION, "pojo", duplicate, null));
        assertRefused(() -> venue.createActor(TRANSITION, "nonsuch", spec(RecordingActor.class), null));
        // None of the refused calls left an actor behind.
        assertEquals(ImmutableSet.of(actor), venue.getActorRefs());
    }

    @Test
    public void requestNewActorIsCreatedThroughTheManagementNode() throws Exception {
        Venue venue = newVenue("activemq", tcpUrl);
        ObjectName name = objectName(venue.getId().getId());
        VenueInboundControl control = JMX.newMBeanProxy(MBEAN_SERVER, name, VenueInboundControl.class);
        // Plays the management node: answers each requestNewActor notification by creating an
        // actor from the spec carried as user data.
        MBEAN_SERVER.addNotificationListener(name, (notification, handback) -> {
            if (notification.getType().equals("requestNewActor")) {
                control.createActor(TRANSITION, "pojo", (ActorSpec) notification.getUserData(), null);
            }
        }, null, null);

        ActorRef requester = create(venue, RecordingActor.class, null);
        String type = RecordingActor.class.getName();
        // The actor sends "hello" to the new ref straight away, before anything has answered the
        // request.
        venue.injectActorMessage(requester, (Command) c -> c.sendTo(c.newActor(new ActorSpec(type, ActorMovability.MOVABLE)), "hello"), null);
        ActorRef fromApi = venue.requestNewActor(new ActorSpec(type, ActorMovability.IMMOVABLE));

        // Three actors: the requester plus one actor requested from inside it and one from the
        // API.
        await(() -> venue.getActorRefs().size() == 3);
        assertTrue(venue.hasActor(fromApi));
        // The actor requested from inside is MOVABLE and the API one IMMOVABLE, so the only
        // MOVABLE actor other than the requester is the one created on the actor's behalf.
        ActorRef fromActor = venue.getActorsMatching(ActorMovability.MOVABLE).stream().filter(a -> !a.equals(requester)).findFirst().get();
        // The early "hello" is still recorded once that actor exists.
        await(() -> recorded(venue, fromActor).equals(Collections.singletonList("hello")));
    }

    @Test
    public void actorsExchangeMessagesOnEachBrokerType() throws Exception {
        for (String type : new String[] {"activemq", "qpid"}) {
            String url = type.equals("activemq") ? tcpUrl : amqpUrl;
            Venue venue1 = newVenue(type, url);
            Venue venue2 = newVenue(type, url);
            ActorRef sender = create(venue1, RecordingActor.class, null);
            ActorRef local = create(venue1, RecordingActor.class, null);
            ActorRef remote = create(venue2, RecordingActor.class, null);
            String topic = "topic-" + IdGenerator.makeRandomId(6);
            // Waiting on the future ensures the subscription is in place before anything is
            // published.
            venue2.injectActorMessage(remote, (Command) c -> c.subscribe(topic), null).get(10, TimeUnit.SECONDS);

            venue1.injectActorMessage(local, "injected", sender).get(10, TimeUnit.SECONDS);
            venue1.injectActorMessage(sender, (Command) c -> {
                c.sendTo(local, "direct");
                // A JMX ObjectName payload; the assertion below checks its text, "*:*", is never
                // recorded.
                c.sendTo(remote, ObjectName.WILDCARD);
                c.sendTo(remote, "direct");
                c.publish(topic, "published");
            }, null);
            // Same-venue delivery is checked in exact order.
            await(() -> recorded(venue1, local).equals(List.of("injected", "direct")));
            // containsAll, because the direct and published messages may arrive in either order.
            await(() -> recorded(venue2, remote).containsAll(List.of("direct", topic + ":published")));
            assertFalse("a payload outside the trusted packages is not read", recorded(venue2, remote).contains("*:*"));
        }
    }

    @Test
    public void movedActorKeepsItsStateAndGetsEveryMessageOnceAndInOrder() throws Exception {
        Venue venue1 = newVenue("activemq", tcpUrl);
        Venue venue2 = newVenue("activemq", tcpUrl);
        // Echo sends each direct number back to the sender, so the sender's record shows the
        // replies survived the move too.
        ActorRef mover = create(venue1, RecordingActor.Echo.class, null);
        ActorRef sender = create(venue2, RecordingActor.class, null);
        String topic = "topic-" + IdGenerator.makeRandomId(6);
        venue1.injectActorMessage(mover, (Command) c -> c.subscribe(topic), null).get(10, TimeUnit.SECONDS);

        int count = 300;
        for (int i = 0; i < count; i++) {
            int n = i;
            venue2.injectActorMessage(sender, (Command) c -> {
                c.sendTo(mover, n);
                c.publish(topic, n);
            }, null);
            // Starts the move halfway, at message 150 of 300, while sends are still going out.
            if (i == count / 2) {
                venue1.moveOutActor(TRANSITION, mover, venue2.getId());
                // The actor is listed as moving out as soon as moveOutActor returns.
                assertEquals(ImmutableSet.of(mover), venue1.getActorsMovingOut());
            }
            // Short pauses spread the sends across the move rather than queueing them all before
            // it.
            Thread.sleep(2);
        }
        List<String> numbers = IntStream.range(0, count).mapToObj(String::valueOf).collect(Collectors.toList());
        List<String> published = numbers.stream().map(n -> topic + ":" + n).collect(Collectors.toList());
        // The mover must end with 600 entries (300 direct plus 300 published) and the sender with
        // 300 echoes.
        await(() -> recorded(venue2, mover).size() == 2 * count && recorded(venue2, sender).size() == count);

        assertFalse(venue1.hasActor(mover));
        assertTrue(venue1.getActorsMovingOut().isEmpty());
        List<String> received = recorded(venue2, mover);
        // Splitting by the topic prefix, each half must equal 0 to 299 in order, which rules out
        // any loss, duplicate or reordering.
        assertEquals(numbers, received.stream().filter(s -> !s.startsWith(topic)).collect(Collectors.toList()));
        assertEquals(published, received.stream().filter(s -> s.startsWith(topic)).collect(Collectors.toList()));
        assertEquals(numbers, recorded(venue2, sender));
        try {
            // The actor has left venue1, so moving it out again gives IllegalArgumentException.
            venue1.moveOutActor(TRANSITION, mover, venue2.getId());
            fail();
        } catch (IllegalArgumentException expected) {
        }

        ActorSpec spec = spec(RecordingActor.class);
        ActorRef unrestorable = new BasicActorRef(spec.getId());
        try {
            // The handover state carries "not a list", so restoring it fails; the failure surfaces
            // as an ExecutionException from the future.
            venue2.moveInActor(TRANSITION, new ActorHandoverState(TRANSITION, unrestorable, spec, "pojo", new ActorMetrics(unrestorable),
                    venue1.getId(), "not a list", 0, List.of(), List.of())).get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException expected) {
        }
        // A failed move-in leaves no actor behind.
        assertFalse(venue2.hasActor(unrestorable));
    }

    @Test
    public void terminateQueriesAndOutboundListeners() throws Exception {
        Venue venue = newVenue("activemq", tcpUrl);
        List<String> delegated = new ArrayList<String>();
        List<String> heard = new ArrayList<String>();
        // heard records the listener's calls and delegated records the outbound control's calls,
        // so the two can be compared.
        VenueOutboundListener listener = recorder(VenueOutboundListener.class, heard);
        venue.setVenueOutboundControl(recorder(monterey.venue.management.VenueOutboundControl.class, delegated));
        venue.addVenueOutboundListener(listener);

        ActorRef movable = create(venue, RecordingActor.class, null);
        ActorSpec immovableSpec = new ActorSpec(RecordingActor.class.getName(), ActorMovability.IMMOVABLE);
        immovableSpec.setId(IdGenerator.makeRandomId(8));
        ActorRef immovable = venue.createActor(TRANSITION, "pojo", immovableSpec, null).get(10, TimeUnit.SECONDS);

        assertEquals(ImmutableSet.of(movable, immovable), venue.getActorRefs());
        assertEquals(ImmutableSet.of(immovable), venue.getActorsMatching(ActorMovability.IMMOVABLE));
        // A ref looked up by id resolves to the live actor instance.
        assertTrue(venue.getActor(venue.lookupActorRef(movable.getId())) instanceof RecordingActor);

        venue.terminateActor(TRANSITION, movable, false).get(10, TimeUnit.SECONDS);
        assertFalse(venue.hasActor(movable));
        assertEquals(ImmutableSet.of(immovable), venue.getInboundControl().getActors());
        // The listener is removed before the second termination, so heard lacks that event while
        // delegated has it.
        venue.removeVenueOutboundListener(listener);
        venue.terminateActor(TRANSITION, immovable, false).get(10, TimeUnit.SECONDS);

        assertEquals(List.of("onActorCreated " + movable, "onActorCreated " + immovable, "onActorTerminated " + movable), heard);
        assertEquals(List.of("onActorCreated " + movable, "onActorCreated " + immovable, "onActorTerminated " + movable,
                "onActorTerminated " + immovable), delegated);
    }

    @Test
    public void brokersAreAddedSwitchedOverAndRemovedKeepingOrder() throws Exception {
        BrokerService second = BrokerLauncher.start("second", "tcp://localhost:0");
        try {
            BrokerId first = new BrokerId(tcpUrl);
            BrokerId other = new BrokerId("tcp://localhost:" + second.getTransportConnectors().get(0).getConnectUri().getPort());
            Venue venue1 = newVenue("activemq", tcpUrl);
            Venue venue2 = newVenue("activemq", tcpUrl);
            ActorRef sender = create(venue1, RecordingActor.class, null);
            ActorRef receiver = create(venue2, RecordingActor.class, null);
            List<String> events = new ArrayList<String>();
            venue1.addVenueOutboundListener(recorder(VenueOutboundListener.class, events));
            for (Venue venue : List.of(venue1, venue2)) {
                // Adding a broker a second time returns a future that is already done.
                venue.addBroker(TRANSITION, other).get(10, TimeUnit.SECONDS);
                assertTrue(venue.addBroker(TRANSITION, other).isDone());
            }
            assertEquals(ImmutableSet.of(first, other), venue1.getBrokers());

            int count = 200;
            for (int i = 0; i < count; i++) {
                int n = i;
                venue1.injectActorMessage(sender, (Command) c -> c.sendTo(receiver, n), null);
                if (i == count / 2) {
                    // Only venue1 switches, midway through and without waiting, so it sends
                    // through the other broker while venue2 still has the first as primary.
                    venue1.switchoverPrimaryBroker(TRANSITION, other);
                }
            }
            List<String> numbers = IntStream.range(0, count).mapToObj(String::valueOf).collect(Collectors.toList());
            await(() -> recorded(venue2, receiver).size() == count);
            // All 200 messages arrive in send order across the switchover.
            assertEquals(numbers, recorded(venue2, receiver));
            assertEquals(other, venue1.getPrimaryBroker());

            // venue2 switches too before the first broker is removed from both venues.
            venue2.switchoverPrimaryBroker(TRANSITION, other).get(10, TimeUnit.SECONDS);
            for (Venue venue : List.of(venue1, venue2)) {
                venue.removeBroker(TRANSITION, first).get(10, TimeUnit.SECONDS);
                // Removing a broker that is already gone also returns a completed future.
                assertTrue(venue.removeBroker(TRANSITION, first).isDone());
            }
            assertEquals(ImmutableSet.of(other), venue2.getBrokers());
            // A message after removal still gets through via the remaining broker.
            venue1.injectActorMessage(sender, (Command) c -> c.sendTo(receiver, "after"), null);
            await(() -> recorded(venue2, receiver).size() == count + 1);
            // Only venue1's listener is recorded, and each broker change is reported once.
            assertEquals(List.of("onBrokerAdded " + other, "onBrokerSwitchedOver " + other, "onBrokerRemoved " + first), events);
        } finally {
            second.stop();
        }
    }

    @Test
    public void metricsAreReportedAndCountedBySource() throws Exception {
        Venue venue = newVenue("activemq", tcpUrl);
        List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        MBEAN_SERVER.addNotificationListener(objectName(venue.getId().getId()), (notification, handback) -> reports.add(notification.getType()), null, null);
        // Enabled before any message is sent, so both messages are counted by source.
        venue.setActorMetricsMessageSourceCountingEnablement(true);
        ActorRef sender = create(venue, RecordingActor.class, null);
        ActorRef receiver = create(venue, RecordingActor.class, null);
        venue.injectActorMessage(sender, (Command) c -> {
            c.sendTo(receiver, 1);
            c.sendTo(receiver, 2);
        }, null);
        await(() -> recorded(venue, receiver).size() == 2);

        Map<ActorRef, ActorMetrics> metrics = venue.getAllActorMetrics();
        assertEquals(2, metrics.get(sender).getMessagesSent());
        assertEquals(2, metrics.get(receiver).getMessagesReceived());
        // Both messages are attributed to the sender.
        assertEquals(ImmutableMap.of(sender, 2L), metrics.get(receiver).getMessagesReceivedBySource());
        assertEquals(2, venue.getVenueMetrics().getActorCount());
        // Report notifications are polled for, not asserted at once.
        await(() -> reports.contains("onVenueMetricsReport") && reports.contains("onActorMetricsReport"));
    }

    @Test
    public void shutdownTerminatesActorsAndKillStopsTheVenue() throws Exception {
        Venue venue = newVenue("activemq", tcpUrl);
        ActorRef actor = create(venue, RecordingActor.class, null);
        List<String> events = new ArrayList<String>();
        venue.addVenueOutboundListener(recorder(VenueOutboundListener.class, events));
        venue.shutdown(TRANSITION);
        assertFalse(venue.isRunning());
        assertFalse(MBEAN_SERVER.isRegistered(objectName(venue.getId().getId())));
        // onVenueShuttingDown is recorded without a suffix because the recorder adds only a second
        // argument.
        assertEquals(List.of("onVenueShuttingDown", "onActorTerminated " + actor), events);

        Venue protoStarted = Venue.builder("proto-" + IdGenerator.makeRandomId(6)).build();
        // protoStart registers the MBean; shutdown removes it again.
        protoStarted.protoStart();
        assertTrue(MBEAN_SERVER.isRegistered(objectName(protoStarted.getId().getId())));
        protoStarted.shutdown(TRANSITION);
        assertFalse(MBEAN_SERVER.isRegistered(objectName(protoStarted.getId().getId())));

        Venue killed = newVenue("activemq", tcpUrl);
        // kill also stops the venue and unregisters its MBean.
        killed.kill();
        assertFalse(killed.isRunning());
        assertFalse(MBEAN_SERVER.isRegistered(objectName(killed.getId().getId())));
    }

    private Venue newVenue(String brokerType, String url) {
        Venue venue = VenueMain.start(ImmutableMap.of("monterey.venue.id", "venue-" + IdGenerator.makeRandomId(6),
                "monterey.broker.type", brokerType, "monterey.broker.urls", url));
        // Listed so shutdownVenues stops it after the test.
        venues.add(venue);
        return venue;
    }

    private static ActorSpec spec(Class<?> type) {
        ActorSpec result = new ActorSpec(type.getName(), ActorMovability.MOVABLE);
        // A fresh 8-character id, since createActor refuses a spec whose id was never set.
        result.setId(IdGenerator.makeRandomId(8));
        return result;
    }

    private static ActorRef create(Venue venue, Class<?> type, Object state) throws Exception {
        return venue.createActor(TRANSITION, "pojo", spec(type), state).get(10, TimeUnit.SECONDS);
    }

    private static List<String> recorded(Venue venue, ActorRef actorRef) {
        // Gives an empty list when the venue lacks the actor, so awaits can poll through a move;
        // for example, recorded(venue2, mover) is empty until the mover arrives.
        return venue.hasActor(actorRef) ? ((RecordingActor) venue.getActor(actorRef)).received() : Collections.<String>emptyList();
    }

    private static ObjectName objectName(String venueId) throws Exception {
        return new ObjectName("monterey:type=Venue,name=" + venueId);
    }

    private static void assertRefused(Runnable call) {
        // Only IllegalArgumentException counts as a refusal; any other exception propagates and
        // fails the test.
        try {
            call.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails with "timed out" after 20 seconds; an exception from the
        // condition ends the wait at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Records each event as its name and, when it has one, its second argument. */
    private static <T> T recorder(Class<T> type, List<String> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Answers equals by identity, hashCode as 0 and toString as "recorder", so listener
            // collections can compare and remove the proxy.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            // As the assertions show, the second argument is the actor or broker; onActorCreated
            // with a ref r gives "onActorCreated r".
            events.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
            return null;
        }));
    }
}
