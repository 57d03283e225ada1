/*
 * Maps strategy names to actor factories in a concurrent map, so that registrations and lookups
 * may come from different threads.
 */
package monterey.actor.factory;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actor factories of a venue, by strategy name.
 */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public void addFactory(String strategy, ActorFactory factory) {
        // A second registration under the same name replaces the first; a null name or factory is
        // rejected with NullPointerException.
        factories.put(Preconditions.checkNotNull(strategy, "strategy"), Preconditions.checkNotNull(factory, "factory"));
    }

    public ActorFactory getFactory(String strategy) {
        ActorFactory result = factories.get(strategy);
        // An unknown strategy fails with IllegalArgumentException instead of returning null.
        Preconditions.checkArgument(result != null, "Unknown actor factory strategy %s", strategy);
        return result;
    }
}
