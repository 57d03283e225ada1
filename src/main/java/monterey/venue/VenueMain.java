package monterey.venue;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import monterey.util.IdGenerator;
import monterey.venue.management.TransitionId;

/**
 * Starts a venue from a properties file: monterey.venue.id, monterey.broker.type (activemq, qpid or
 * qpid+plugin) and monterey.broker.urls (comma-separated, the first is the primary). The venue is
 * then managed over JMX.
 */
public class VenueMain {

    public static void main(String[] args) throws IOException {
        Preconditions.checkArgument(args.length == 1, "Usage: VenueMain <venue.properties>");
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        start(Maps.fromProperties(properties));
    }

    public static Venue start(Map<String, String> properties) {
        Venue venue = Venue.builder(properties.get("monterey.venue.id")).build();
        venue.setBrokerType(properties.get("monterey.broker.type"), properties);
        venue.protoStart();
        venue.start(new TransitionId(IdGenerator.makeRandomId(8)));
        return venue;
    }
}
