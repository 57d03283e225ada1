package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Receives the messages sent to a venue's own queue.
 */
public interface JmsVenueMessageListener {

    /**
     * senderId is null when the message carried no sender property; otherwise it is read as a
     * venue id.
     */
    void onMessage(BrokerId brokerId, VenueId senderId, Serializable payload, Map<String, ? extends Object> properties);
}
