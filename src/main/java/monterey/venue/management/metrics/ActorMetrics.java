/*
 * Counts the messages an actor receives and sends, optionally per sender, and turns the counts
 * into per-second rates each time refreshMetrics is called. Every method locks the instance, so
 * counters bumped by message threads stay consistent with reads from a reporter. Rates change only
 * on refresh and cover the time since the previous refresh or since construction, so they are 0
 * until the first refresh.
 */
package monterey.venue.management.metrics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.ActorRef;

/**
 * An actor's message counts, and their rates (per second) between the last two refreshes.
 * Moves with the actor.
 */
public class ActorMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ActorRef actorRef;
    private boolean messageSourceCountingEnabled;
    private long messagesReceived;
    private long messagesSent;
    private final Map<ActorRef, Long> messagesReceivedBySource = new LinkedHashMap<ActorRef, Long>();
    /**
     * Set at construction, so the first refresh measures from the moment the metrics were created.
     */
    private long lastRefreshTime = System.currentTimeMillis();
    private long receivedAtLastRefresh;
    private long sentAtLastRefresh;
    private double receiveRate;
    private double sendRate;

    public ActorMetrics(ActorRef actorRef) {
        this.actorRef = actorRef;
    }

    public synchronized void setMessageSourceCountingEnablement(boolean enabled) {
        this.messageSourceCountingEnabled = enabled;
    }

    public synchronized void onMessageReceived(ActorRef source) {
        messagesReceived++;
        if (messageSourceCountingEnabled && source != null) {
            // The first message from source A stores 1, and the next one makes it 2. Messages with
            // a null source, or arriving while counting is disabled, add only to the total;
            // disabling keeps the per-source counts already made.
            messagesReceivedBySource.merge(source, 1L, Long::sum);
        }
    }

    public synchronized void onMessageSent() {
        messagesSent++;
    }

    public synchronized void refreshMetrics() {
        long now = System.currentTimeMillis();
        // The clamp to at least 1 ms avoids dividing by zero when two refreshes fall in the same
        // millisecond. For example, 50 more messages received over 2500 ms gives 50 / 2.5 = 20.0
        // per second.
        double seconds = Math.max(1, now - lastRefreshTime) / 1000.0;
        receiveRate = (messagesReceived - receivedAtLastRefresh) / seconds;
        sendRate = (messagesSent - sentAtLastRefresh) / seconds;
        receivedAtLastRefresh = messagesReceived;
        sentAtLastRefresh = messagesSent;
        lastRefreshTime = now;
    }

    public synchronized long getMessagesReceived() {
        return messagesReceived;
    }

    public synchronized long getMessagesSent() {
        return messagesSent;
    }

    /**
     * @return messages received per source, counted while source counting is enabled
     */
    public synchronized Map<ActorRef, Long> getMessagesReceivedBySource() {
        // Returns a copy taken under the lock, so callers can iterate it while messages keep
        // arriving.
        return new LinkedHashMap<ActorRef, Long>(messagesReceivedBySource);
    }

    public synchronized double getReceiveRate() {
        return receiveRate;
    }

    public synchronized double getSendRate() {
        return sendRate;
    }

    @Override
    public synchronized String toString() {
        return String.format("ActorMetrics(%s: received %d (%.1f/s), sent %d (%.1f/s)%s)", actorRef, messagesReceived, receiveRate,
                messagesSent, sendRate, messageSourceCountingEnabled ? ", by source " + messagesReceivedBySource : "");
    }
}
