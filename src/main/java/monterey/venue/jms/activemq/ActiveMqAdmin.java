/*
 * Provides JMS connections through ActiveMQ's OpenWire client, and sets which packages
 * ObjectMessage payloads may be deserialized from.
 */
package monterey.venue.jms.activemq;

import java.util.Arrays;
import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import monterey.venue.jms.spi.JmsAdmin;

/**
 * JMS through ActiveMQ's OpenWire client.
 */
public class ActiveMqAdmin extends JmsAdmin {

    public ActiveMqAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected ConnectionFactory newConnectionFactory(String url) {
        ActiveMQConnectionFactory result = new ActiveMQConnectionFactory(url);
        // The list comes from the org.apache.activemq.SERIALIZABLE_PACKAGES system property when
        // it is set, else from TRUSTED_PACKAGES, split on commas.
        result.setTrustedPackages(Arrays.asList(System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", TRUSTED_PACKAGES).split(",")));
        return result;
    }
}
