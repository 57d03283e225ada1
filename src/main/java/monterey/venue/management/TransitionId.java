package monterey.venue.management;

/**
 * Identifier for one transition, equal only to another TransitionId with the same string.
 */
public class TransitionId extends AbstractIdentifier {

    private static final long serialVersionUID = 1L;

    public TransitionId(String id) {
        super(id);
    }
}
