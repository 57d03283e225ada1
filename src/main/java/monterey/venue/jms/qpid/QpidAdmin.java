package monterey.venue.jms.qpid;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.qpid.jms.JmsConnectionFactory;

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
        return new JmsConnectionFactory(url);
    }
}
