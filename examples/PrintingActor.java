import java.io.Serializable;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.StatefulActor;

/**
 * The README's example actor: prints what it receives with its count (its state, which moves with it);
 * on "spawn" it asks for a new actor of its own class and sends it a greeting.
 */
public class PrintingActor implements StatefulActor {

    private ActorContext context;
    private Integer count = 0;

    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        count++;
        System.out.println("PrintingActor got message " + count + " from " + messageContext.getSource() + ": " + payload);
        if ("spawn".equals(payload)) {
            ActorRef spawned = context.newActor(new ActorSpec(PrintingActor.class.getName(), ActorSpec.ActorMovability.MOVABLE));
            context.sendTo(spawned, "hello from your parent");
        }
    }

    @Override
    public Serializable getState() {
        return count;
    }

    @Override
    public void setState(Object state) {
        count = (Integer) state;
    }
}
