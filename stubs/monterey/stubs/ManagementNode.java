/*
 * Stand-in for the management node (the server that commands venues over JMX, not rebuilt here): connects to
 * venues' JMX ports, prints their notifications, answers a venue's requestNewActor by createActor on that venue,
 * and turns typed lines into the venues' inbound operations.
 */
package monterey.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import monterey.actor.ActorSpec;
import monterey.util.IdGenerator;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

public class ManagementNode {

    private static final String HELP = "create <venue> <actor class> [<actor id>] | inject <venue> <actor id> <text> | "
            + "move <venue> <actor id> <to venue> | terminate <venue> <actor id> | actors <venue> | "
            + "addbroker|removebroker|switchover <venue> <broker url> | shutdown <venue> | kill <venue>";

    private final Map<String, VenueInboundControl> venues = new ConcurrentHashMap<String, VenueInboundControl>();

    /**
     * @param args the venues' JMX addresses, as host:port or service:jmx URLs
     */
    public static void main(String[] args) throws Exception {
        ManagementNode node = new ManagementNode();
        for (String address : args) {
            node.connect(address);
        }
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                node.run(line.trim().split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    private void connect(String address) throws Exception {
        JMXServiceURL url = new JMXServiceURL(address.startsWith("service:") ? address : "service:jmx:rmi:///jndi/rmi://" + address + "/jmxrmi");
        MBeanServerConnection connection = JMXConnectorFactory.connect(url).getMBeanServerConnection();
        for (ObjectName name : connection.queryNames(new ObjectName("monterey:type=Venue,*"), null)) {
            String venueId = name.getKeyProperty("name");
            venues.put(venueId, JMX.newMBeanProxy(connection, name, VenueInboundControl.class));
            connection.addNotificationListener(name, (notification, handback) -> onNotification(venueId, notification), null, null);
            System.out.println("connected to venue " + venueId);
        }
    }

    private void onNotification(String venueId, Notification notification) {
        System.out.println(venueId + ": " + notification.getType() + " " + notification.getUserData());
        if (notification.getType().equals("requestNewActor")) {
            venues.get(venueId).createActor(newTransition(), "pojo", (ActorSpec) notification.getUserData(), null);
        }
    }

    private void run(String... words) throws Exception {
        VenueInboundControl venue = words.length > 1 ? venues.get(words[1]) : null;
        if (venue == null) {
            System.out.println("known venues: " + venues.keySet() + "; commands: " + HELP);
            return;
        }
        switch (words[0]) {
            case "create":
                ActorSpec spec = new ActorSpec(words[2], ActorSpec.ActorMovability.MOVABLE);
                spec.setId(words.length > 3 ? words[3] : IdGenerator.makeRandomId(8));
                venue.createActor(newTransition(), "pojo", spec, null);
                break;
            case "inject":
                venue.injectActorMessage(new BasicActorRef(words[2]), String.join(" ", Arrays.asList(words).subList(3, words.length)), null);
                break;
            case "move":
                venue.moveOutActor(newTransition(), new BasicActorRef(words[2]), new VenueId(words[3]));
                break;
            case "terminate":
                venue.terminateActor(newTransition(), new BasicActorRef(words[2]), false);
                break;
            case "actors":
                System.out.println(venue.getActors());
                break;
            case "addbroker":
                venue.addBroker(newTransition(), new BrokerId(words[2]));
                break;
            case "removebroker":
                venue.removeBroker(newTransition(), new BrokerId(words[2]));
                break;
            case "switchover":
                venue.switchoverPrimaryBroker(newTransition(), new BrokerId(words[2]));
                break;
            case "shutdown":
                venue.shutdown(newTransition());
                break;
            case "kill":
                venue.kill();
                break;
            default:
                System.out.println(HELP);
        }
    }

    private static TransitionId newTransition() {
        return new TransitionId(IdGenerator.makeRandomId(8));
    }
}
