/*
 * Serializable description of an actor to create: the type string that a factory resolves
 * (PojoFactory loads it as a class name), whether the actor may move, and an optional id.
 */
package monterey.actor;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class ActorSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ActorMovability {
        MOVABLE,
        IMMOVABLE
    }

    private final String type;
    private final ActorMovability movability;
    /**
     * The id is the only mutable field and stays null until setId is called; hasId reports whether
     * it is set, and toString shows it only then.
     */
    private String id;

    public ActorSpec(String type, ActorMovability movability) {
        this.type = Preconditions.checkNotNull(type, "type");
        this.movability = Preconditions.checkNotNull(movability, "movability");
    }

    public String getType() {
        return type;
    }

    public ActorMovability getMovability() {
        return movability;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ActorSpec(" + type + ", " + movability + (hasId() ? ", id=" + id : "") + ")";
    }
}
