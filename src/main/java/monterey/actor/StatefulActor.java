package monterey.actor;

import java.io.Serializable;

/**
 * An actor whose state is set when it is created with user data, and carried when it moves.
 */
public interface StatefulActor extends Actor {

    Serializable getState();

    void setState(Object state);
}
