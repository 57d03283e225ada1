/*
 * Contract of a user actor: it gets its context through init, then each message with its context.
 */
package monterey.actor;

public interface Actor {

    void init(ActorContext context);

    void onMessage(Object payload, MessageContext messageContext);
}
