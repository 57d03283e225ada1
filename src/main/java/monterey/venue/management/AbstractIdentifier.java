/*
 * Base for string-valued identifiers: it holds a non-null id, prints as that id, and compares by
 * exact class plus id. A VenueId and a TransitionId with the same text are therefore unequal, even
 * though their hash codes match.
 */
package monterey.venue.management;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A serializable id value; ids of different classes are never equal.
 */
public abstract class AbstractIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    protected AbstractIdentifier(String id) {
        this.id = Preconditions.checkNotNull(id, "id");
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rather than using instanceof also keeps a subclass apart from its
        // parent when their ids match.
        return obj != null && obj.getClass() == getClass() && id.equals(((AbstractIdentifier) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
