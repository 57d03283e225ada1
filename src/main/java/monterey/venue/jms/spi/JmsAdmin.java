/*
 * Wraps every JMS call a venue makes behind broker ids, actor refs and venue ids, with a subclass
 * supplying only the ConnectionFactory for a URL. configure sets the broker list and primary and
 * start records the venue id. openStream, openVenueQueue and initSubscriptions then attach
 * consumers, while send writes through a producer made lazily per broker. Connections, producer
 * sessions and producers live in maps guarded by this object's monitor; closeComms,
 * closeActorComms and close take them out under that lock and close them outside it. Inbound
 * messages are unwrapped into a payload and a property map before a listener sees them.
 */
package monterey.venue.jms.spi;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsVenueMessageListener;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * A venue's brokers and its connections to them: the one place for javax.jms. The venue has a
 * connection per broker for its queue and all its sends; each actor has its own per broker, with
 * the actor's id as client ID, for its queue and its durable subscriptions (named by topic).
 * Providers differ only in the ConnectionFactory that they make for a broker URL.
 */
public abstract class JmsAdmin {

    private static final Logger LOG = new LoggerFactory().getLogger(JmsAdmin.class);

    /**
     * consume reads this property as the sender id; a message without it reaches listeners with a
     * null sender.
     */
    public static final String SENDER_ID = "JMS_monterey_senderId";

    /** The packages whose classes ObjectMessage payloads may hold, unless the client's own setting lists them. */
    protected static final String TRUSTED_PACKAGES = "java,com.google.common.collect,monterey";

    /**
     * Callback from consume's message listener to openStream and openVenueQueue, given the sender
     * id, the unwrapped payload and a copy of the message's properties.
     */
    private interface Receiver {
        void receive(String senderId, Serializable payload, Map<String, Object> properties);
    }

    /**
     * Copy-on-write, so loops over brokers can run while brokers are added or removed; iteration
     * keeps insertion order, which configure relies on to pick the primary.
     */
    private final Set<BrokerId> brokerIds = new CopyOnWriteArraySet<BrokerId>();
    /**
     * Volatile because getPrimaryBroker reads it without taking the monitor.
     */
    private volatile BrokerId primaryBroker;
    private volatile boolean pluginBroker;
    private VenueId venueId;

    /** By (client id, broker); the venue's own have a null client id. */
    private final Map<List<Object>, Connection> connections = new HashMap<List<Object>, Connection>();
    /**
     * Both maps are keyed by broker and filled together in send; closeComms and close clear them
     * along with the venue's connection, so the next send builds new ones.
     */
    private final Map<BrokerId, Session> producerSessions = new HashMap<BrokerId, Session>();
    private final Map<BrokerId, MessageProducer> producers = new HashMap<BrokerId, MessageProducer>();

    protected JmsAdmin(Map<String, String> properties) {
        configure(properties);
    }

    protected abstract ConnectionFactory newConnectionFactory(String url);

    /**
     * Reads monterey.broker.urls (comma-separated, the first is the primary) and monterey.broker.type.
     */
    public void configure(Map<String, String> properties) {
        // A missing monterey.broker.urls fails here with a NullPointerException naming the key.
        String urls = Preconditions.checkNotNull(properties.get("monterey.broker.urls"), "monterey.broker.urls");
        brokerIds.clear();
        // Blanks and empty entries are dropped and repeats collapse in the set: " a, b,,a" gives
        // brokers a and b, in that order.
        for (String url : Splitter.on(',').trimResults().omitEmptyStrings().split(urls)) {
            brokerIds.add(new BrokerId(url));
        }
        // The first broker added becomes the primary; with no URLs at all the primary is null.
        primaryBroker = Iterables.getFirst(brokerIds, null);
        // Any other value, including none, leaves plugin handling off.
        pluginBroker = "qpid+plugin".equals(properties.get("monterey.broker.type"));
    }

    public void start(VenueId venueId) {
        this.venueId = venueId;
        LOG.info("Venue %s using brokers %s (primary %s)", venueId, brokerIds, primaryBroker);
    }

    /**
     * @return whether the brokers end each of an old subscriber's streams with a lastToSubscriber
     */
    public boolean isPluginBroker() {
        return pluginBroker;
    }

    public BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    public void setPrimaryBroker(BrokerId brokerId) throws JMSException {
        Preconditions.checkArgument(brokerIds.contains(brokerId), "Unknown broker %s in venue %s", brokerId, venueId);
        // Opening or reusing the venue's connection first means an unreachable broker throws
        // before the primary changes.
        connection(null, brokerId);
        primaryBroker = brokerId;
    }

    public boolean addBroker(BrokerId brokerId) {
        return brokerIds.add(brokerId);
    }

    public boolean removeBroker(BrokerId brokerId) {
        return brokerIds.remove(brokerId);
    }

    public Set<BrokerId> getBrokerIds() {
        return Collections.unmodifiableSet(brokerIds);
    }

    /**
     * Makes the actor's queue on every broker, so that what is sent to it waits for it.
     */
    public void initSubscriptions(ActorRef actorRef) throws JMSException {
        for (BrokerId brokerId : brokerIds) {
            // Runs under the actor's id as client ID and passes no receiver, so consume returns as
            // soon as the consumer exists.
            consume(actorRef.getId(), brokerId, actorRef, null, null);
        }
    }

    /**
     * Opens one of the actor's streams on the broker: its queue when topic is null, else its
     * durable subscription to the topic.
     */
    public void openStream(ActorRef actorRef, final BrokerId brokerId, final String topic, final JmsMessageListener listener) throws JMSException {
        // The destination is the topic name for a subscription and the actor's own ref for its
        // queue; the topic also serves as the durable subscription name.
        consume(actorRef.getId(), brokerId, topic != null ? topic : actorRef, topic, (senderId, payload, properties) -> {
            ActorRef senderRef = senderId != null ? new BasicActorRef(senderId) : null;
            if (topic != null) {
                listener.onPublishedMessage(brokerId, senderRef, topic, payload, properties);
            } else {
                listener.onDirectMessage(brokerId, senderRef, payload, properties);
            }
        });
    }

    public void openVenueQueue(VenueId venueId, final BrokerId brokerId, final JmsVenueMessageListener listener) throws JMSException {
        // A null client id puts this consumer on the venue's shared connection to the broker; the
        // venueId parameter, not the field, names the queue.
        consume(null, brokerId, venueId, null, (senderId, payload, properties) ->
                listener.onMessage(brokerId, senderId != null ? new VenueId(senderId) : null, payload, properties));
    }

    /**
     * Sends through the broker to an actor's queue (ActorRef), a venue's queue (VenueId) or a topic (String).
     */
    public void send(BrokerId brokerId, Object destination, Serializable payload, Map<String, ? extends Object> properties) throws JMSException {
        Session session;
        MessageProducer producer;
        // Lookup and lazy creation happen under the monitor so that two senders cannot both create
        // a session for one broker; connection() takes the same monitor again, which Java allows.
        synchronized (this) {
            session = producerSessions.get(brokerId);
            if (session == null) {
                session = connection(null, brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE);
                producerSessions.put(brokerId, session);
                // The producer has no fixed destination, so each send names its own.
                producers.put(brokerId, session.createProducer(null));
            }
            producer = producers.get(brokerId);
        }
        // A JMS session is for one thread at a time, so sends through one broker are serialized on
        // it, while sends to different brokers can run at once.
        synchronized (session) {
            ObjectMessage message = session.createObjectMessage(payload);
            for (Map.Entry<String, ? extends Object> property : properties.entrySet()) {
                message.setObjectProperty(property.getKey(), property.getValue());
            }
            producer.send(destination(session, destination), message);
        }
    }

    public void closeActorComms(ActorRef actorRef) {
        for (BrokerId brokerId : brokerIds) {
            try {
                closeComms(actorRef.getId(), brokerId);
            } catch (JMSException e) {
                LOG.warn(e, "Error closing actor %s's connection to broker %s", actorRef, brokerId);
            }
        }
    }

    /**
     * Closes the connection of the client (an actor's id, or null for the venue's own) to the broker.
     */
    public void closeComms(String clientId, BrokerId brokerId) throws JMSException {
        Connection connection;
        synchronized (this) {
            // The key must match the one built in connection(): a list of the client id and the
            // broker.
            connection = connections.remove(Arrays.asList(clientId, brokerId));
            // Only the venue's own connection carries the send session and producer, so only
            // closing it drops them.
            if (clientId == null) {
                producerSessions.remove(brokerId);
                producers.remove(brokerId);
            }
        }
        if (connection != null) {
            connection.close();
        }
    }

    public void close() {
        List<Connection> toClose;
        synchronized (this) {
            // The maps are copied and emptied under the lock, then each connection is closed
            // separately so that one failure is logged without stopping the rest.
            toClose = new ArrayList<Connection>(connections.values());
            connections.clear();
            producerSessions.clear();
            producers.clear();
        }
        for (Connection connection : toClose) {
            try {
                connection.close();
            } catch (JMSException e) {
                LOG.warn(e, "Error closing connection of venue %s", venueId);
            }
        }
    }

    public void kill() {
        close();
    }

    private synchronized Connection connection(String clientId, BrokerId brokerId) throws JMSException {
        // Arrays.asList compares element by element and allows a null, so (null, broker) is the
        // venue's key and (actorId, broker) an actor's.
        List<Object> key = Arrays.asList(clientId, brokerId);
        Connection connection = connections.get(key);
        if (connection == null) {
            connection = newConnectionFactory(brokerId.getId()).createConnection();
            // JMS requires the client ID to be set before any other use of a new connection, hence
            // before start.
            if (clientId != null) {
                connection.setClientID(clientId);
            }
            connection.start();
            connections.put(key, connection);
        }
        return connection;
    }

    private void consume(String clientId, final BrokerId brokerId, Object destination, String durableName, final Receiver receiver) throws JMSException {
        // Each consumer gets its own session, so listeners on different streams are not serialized
        // on one session.
        Session session = connection(clientId, brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination jmsDestination = destination(session, destination);
        // A durable name needs a topic destination; the cast fails for a queue.
        MessageConsumer consumer = durableName != null
                ? session.createDurableSubscriber((Topic) jmsDestination, durableName)
                : session.createConsumer(jmsDestination);
        if (receiver == null) {
            return;
        }
        consumer.setMessageListener((Message message) -> {
            try {
                // Text messages give their text; any other message type is cast to ObjectMessage,
                // so a different type throws and is logged below.
                Serializable payload = message instanceof TextMessage ? ((TextMessage) message).getText() : ((ObjectMessage) message).getObject();
                Map<String, Object> properties = new HashMap<String, Object>();
                for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    properties.put(name, message.getObjectProperty(name));
                }
                receiver.receive((String) properties.get(SENDER_ID), payload, properties);
            } catch (Exception e) {
                LOG.warn(e, "Venue %s: error receiving %s from broker %s", venueId, message, brokerId);
            }
        });
    }

    /**
     * An ActorRef with id x becomes queue monterey.actor.x and a VenueId becomes monterey.venue.x;
     * anything else must be a String topic name or the cast throws.
     */
    private static Destination destination(Session session, Object destination) throws JMSException {
        if (destination instanceof ActorRef) {
            return session.createQueue("monterey.actor." + ((ActorRef) destination).getId());
        } else if (destination instanceof VenueId) {
            return session.createQueue("monterey.venue." + ((VenueId) destination).getId());
        } else {
            return session.createTopic((String) destination);
        }
    }
}
