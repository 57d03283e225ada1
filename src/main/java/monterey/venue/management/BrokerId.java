package monterey.venue.management;

/**
 * A broker, identified by its URL.
 */
public class BrokerId extends AbstractIdentifier {

    private static final long serialVersionUID = 1L;

    public BrokerId(String url) {
        super(url);
    }
}
