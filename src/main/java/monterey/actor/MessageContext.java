package monterey.actor;

public interface MessageContext {

    /**
     * @return the sender, or the pseudo-sender of an injected message
     */
    ActorRef getSource();

    /**
     * @return the topic that the message was published on, or null for a direct message
     */
    String getTopic();
}
