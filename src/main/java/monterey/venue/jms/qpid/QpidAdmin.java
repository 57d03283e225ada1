/*
 * Provides JMS connections over AMQP 1.0 through the Qpid JMS client, limiting which packages
 * ObjectMessage payloads may be deserialized from.
 */
package monterey.venue.jms.qpid;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.jms.policy.JmsDefaultDeserializationPolicy;

import monterey.venue.jms.spi.JmsAdmin;

/**
 * JMS over AMQP 1.0, through the Qpid JMS client.
 */
public class QpidAdmin extends JmsAdmin {

    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected ConnectionFactory newConnectionFactory(String url) {
        // The cast expects the factory's default deserialization policy; its allow list comes from
        // the client's own allow-list system property when set, else from TRUSTED_PACKAGES.
        JmsConnectionFactory result = new JmsConnectionFactory(url);
        ((JmsDefaultDeserializationPolicy) result.getDeserializationPolicy()).setAllowList(
                System.getProperty(JmsDefaultDeserializationPolicy.ALLOWLIST_PROPERTY, TRUSTED_PACKAGES));
        return result;
    }
}
