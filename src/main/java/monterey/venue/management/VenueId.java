package monterey.venue.management;

/**
 * Identifier for one venue, equal only to another VenueId with the same string.
 */
public class VenueId extends AbstractIdentifier {

    private static final long serialVersionUID = 1L;

    public VenueId(String id) {
        super(id);
    }
}
