/*
 * Handles one venue's JMS links. On construction it takes the admin's current primary broker and
 * opens the venue's queue on each broker the admin lists, delivering to the given listener. Every
 * send goes through whichever broker is primary at that moment, stamped with this venue's id as
 * sender. Brokers can later be added, removed or made primary, and stop closes comms on each
 * listed broker, logging failures instead of throwing.
 */
package monterey.venue.jms;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * A venue's own messaging: it consumes the venue's queue on every broker, and sends to other
 * venues' queues through its primary broker.
 */
public class JmsVenueContext {

    private static final Logger LOG = new LoggerFactory().getLogger(JmsVenueContext.class);

    private final JmsAdmin jmsAdmin;
    private final VenueId venueId;
    private final JmsVenueMessageListener listener;
    /**
     * Volatile so a switchover takes effect for sends on other threads; the new value is not
     * checked against the known brokers.
     */
    private volatile BrokerId primaryBroker;

    public JmsVenueContext(JmsAdmin jmsAdmin, VenueId venueId, JmsVenueMessageListener listener) throws JMSException {
        this.jmsAdmin = jmsAdmin;
        this.venueId = venueId;
        this.listener = listener;
        this.primaryBroker = jmsAdmin.getPrimaryBroker();
        for (BrokerId brokerId : jmsAdmin.getBrokerIds()) {
            addBroker(brokerId);
        }
    }

    public void sendTo(VenueId destination, Serializable payload, Map<String, ? extends Object> properties) throws JMSException {
        // ImmutableMap's builder rejects duplicate keys and null values, so caller properties that
        // already hold SENDER_ID, or contain a null, make build throw before anything is sent.
        Map<String, Object> allProperties = ImmutableMap.<String, Object>builder()
                .putAll(properties)
                .put(JmsAdmin.SENDER_ID, venueId.getId())
                .build();
        jmsAdmin.send(primaryBroker, destination, payload, allProperties);
    }

    public void switchoverPrimaryBroker(BrokerId brokerId) {
        primaryBroker = brokerId;
    }

    public void addBroker(BrokerId brokerId) throws JMSException {
        jmsAdmin.openVenueQueue(venueId, brokerId, listener);
    }

    public void removeBroker(BrokerId brokerId) throws JMSException {
        jmsAdmin.closeComms(null, brokerId);
    }

    /**
     * Catches per broker so that one failed close does not stop the remaining brokers from being
     * closed.
     */
    public void stop() {
        for (BrokerId brokerId : jmsAdmin.getBrokerIds()) {
            try {
                removeBroker(brokerId);
            } catch (JMSException e) {
                LOG.warn(e, "Error closing venue %s's connection to broker %s", venueId, brokerId);
            }
        }
    }
}
