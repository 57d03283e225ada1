/*
 * Gives tests an actor that runs commands against its context and appends every other payload as
 * text; that list doubles as the state passed through getState and setState.
 */
package monterey.venue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.actor.StatefulActor;

/**
 * A test actor: runs the commands injected into it, and keeps what else it receives as its state
 * ("topic:payload" when published).
 */
public class RecordingActor implements StatefulActor {

    public interface Command extends Serializable {
        void run(ActorContext context);
    }

    /**
     * Set by init, and protected so Echo can reply through it.
     */
    protected ActorContext context;
    private ArrayList<String> received = new ArrayList<String>();

    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        if (payload instanceof Command) {
            ((Command) payload).run(context);
        } else {
            // Guarded by the instance lock, like every read, because tests read the list from
            // other threads.
            synchronized (this) {
                received.add(messageContext.getTopic() == null ? "" + payload : messageContext.getTopic() + ":" + payload);
            }
        }
    }

    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    @Override
    public synchronized Serializable getState() {
        return new ArrayList<String>(received);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void setState(Object state) {
        // A state that is not a List fails the cast with ClassCastException, which VenueTest uses
        // to make a move-in fail.
        received = new ArrayList<String>((List<String>) state);
    }

    /** Also sends each direct message back to its sender. */
    public static class Echo extends RecordingActor {
        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            super.onMessage(payload, messageContext);
            // Only direct payloads that are not commands are echoed back.
            if (messageContext.getTopic() == null && !(payload instanceof Command)) {
                context.sendTo(messageContext.getSource(), (Serializable) payload);
            }
        }
    }
}
