/*
 * Stand-in for a deployed broker: starts ActiveMQ's own broker (activemq-broker) in this JVM, non-persistent
 * and without JMX, with the given connectors (tcp:// for OpenWire, the activemq venues; amqp:// for AMQP 1.0,
 * the qpid venues, where it stands in for a Qpid broker).
 */
package monterey.stubs;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

public class BrokerLauncher {

    public static void main(String[] args) throws Exception {
        BrokerService broker = start("monterey", args.length > 0 ? args : new String[] {"tcp://localhost:61616", "amqp://localhost:5672"});
        for (TransportConnector connector : broker.getTransportConnectors()) {
            System.out.println("Broker listening at " + connector.getConnectUri());
        }
        broker.waitUntilStopped();
    }

    /**
     * @return the started broker; a connector's port 0 takes a free port
     */
    public static BrokerService start(String name, String... connectorUris) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        for (String uri : connectorUris) {
            broker.addConnector(uri);
        }
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }
}
