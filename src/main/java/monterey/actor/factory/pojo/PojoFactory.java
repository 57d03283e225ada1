package monterey.actor.factory.pojo;

import com.google.common.base.Throwables;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;

/**
 * Instantiates the actor class named by the spec's type, through its no-argument constructor.
 */
public class PojoFactory implements ActorFactory {

    @Override
    public Actor newActor(ActorSpec spec) {
        try {
            return Class.forName(spec.getType()).asSubclass(Actor.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw Throwables.propagate(e);
        }
    }
}
