/*
 * Relays every direct and published message an actor receives while it moves out of a venue to a
 * HandoverForwardingListener, then tells that listener when forwarding is done. The constructor
 * opens one direct stream per upstream broker plus one subscription stream per broker and topic.
 * Each incoming message is wrapped as a ForwardedMessage and routed through onMessage, keyed by
 * its JmsSource. A flagged lastToSubscriber closes its stream after being passed on, and when the
 * last open stream closes, onForwardingComplete is called. Any message arriving on a stream that
 * is not open fails a state check.
 */
package monterey.actor.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Forwards messages to a delegate during handover, until a lastToSubscriber
 * has been received on every direct and subscription stream.
 */
public class HandoverForwarder implements IHandoverForwarder
	{

	private final static Logger LOG = new LoggerFactory().getLogger(HandoverForwarder.class);

	//
	// Fields
	//

	private final Set<JmsSource> openSubscriptionStreams = new HashSet<HandoverForwarder.JmsSource>();

	private final ActorRef selfRef;

	private final VenueId venueId;

	/**
	 * Receives every forwarded message, including the lastToSubscriber markers, and then the
	 * completion call.
	 */
	private final HandoverForwardingListener delegate;

	//
	// Constructor
	//

	public HandoverForwarder(
			final ActorRef selfRef, final VenueId venueId, Collection<BrokerId> upstreamBrokers, Collection<String> subscribedTopics, HandoverForwardingListener delegate)
		{

		this.selfRef = selfRef;
		this.venueId = venueId;

		this.delegate = delegate;

		// Example: 2 brokers and 3 topics give 6 subscription streams plus 2 direct streams, 8
		// entries in all. With no brokers the set starts empty, so no lastToSubscriber can ever
		// pass the state check and completion is never signalled.
		for (BrokerId brokerId : upstreamBrokers)
			{
			for (String topicName : subscribedTopics)
				{
				this.openSubscriptionStreams.add(
						JmsSource.newSubscriptionSource(brokerId, topicName));
				}
			this.openSubscriptionStreams.add(
					JmsSource.newDirectSource(brokerId));
			}

		LOG.debug("Actor moving-out: actor %s in venue %s, forwarding from %s", selfRef, venueId, openSubscriptionStreams);
		}

	//
	// JmsMessageListener implementation
	//

	@Override
	public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties)
		{
		// The key is built from the broker alone so that it equals the direct-stream entry made in
		// the constructor.
		final JmsSource source = JmsSource.newDirectSource(brokerId);
		final ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, message, properties);
		onMessage(source, msg);
		}

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties)
		{
		// The key is rebuilt from broker and topic so that it matches the subscription entry made
		// in the constructor.
		final JmsSource source = JmsSource.newSubscriptionSource(brokerId, topicName);
		final ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, message, properties);
		onMessage(source, msg);
		}

	//
	// Internal methods
	//

	private void onMessage(JmsSource source, ControlMessages.ForwardedMessage msg)
		{

		final Map<String, ? extends Object> properties = msg.getProperties();

		// Only messages carrying the control property are tested as lastToSubscriber; any other
		// message, including other control messages, takes the normal forward path.
		if (properties.get("JMS_monterey_control") != null)
			{
			if (ControlMessages.isLastToSubscriber(msg.getPayload(), properties))
				{
				onLastToSubscriber(source, msg);
				return;
				}
			}

		forward(source, msg);
		}

	private void onLastToSubscriber(final JmsSource source, final ControlMessages.ForwardedMessage msg)
		{
		LOG.trace("Actor received lastToSubscriber: actor %s in venue %s received from %s",
				selfRef, venueId, source);

		// A lastToSubscriber on a stream that was never opened, or is already closed, throws
		// IllegalStateException before anything is passed on.
		Preconditions.checkState(openSubscriptionStreams.contains(source),
				"lastToSubscriber on closed stream: %s", source);

		// The marker reaches the delegate before its stream is removed, so the delegate sees it
		// ahead of any completion call.
		msg.passTo(delegate);

		openSubscriptionStreams.remove(source);
		// Example: with 8 open streams, the eighth distinct lastToSubscriber empties the set and
		// triggers completion; after that, every message fails the state check.
		if (openSubscriptionStreams.isEmpty())
			{
			LOG.debug("Actor finished forwarding: actor %s in venue %s",
					selfRef, venueId);
			delegate.onForwardingComplete();
			}
		}

	private void forward(final JmsSource source, final ControlMessages.ForwardedMessage msg)
		{
		LOG.trace("Actor forwarding message: actor %s in venue %s received from %s, message %s",
				selfRef, venueId, source, msg.getPayload());

		// An ordinary message that arrives after its stream's lastToSubscriber also throws
		// IllegalStateException, so nothing is passed on once a stream is closed.
		Preconditions.checkState(openSubscriptionStreams.contains(source),
				"lastToSubscriber on closed stream: %s", source);

		msg.passTo(delegate);
		}

	//
	// Support classes
	//

	static class JmsSource
		{

		private final BrokerId brokerId;

		/**
		 * Null marks a direct stream; otherwise this is the topic of a subscription stream.
		 */
		private final String topicName;

		public static JmsSource newDirectSource(BrokerId brokerId)
			{
			return new JmsSource(brokerId, null);
			}

		public static JmsSource newSubscriptionSource(BrokerId brokerId, String topicName)
			{
			return new JmsSource(brokerId, Preconditions.checkNotNull(topicName, "topicName"));
			}

		private JmsSource(BrokerId brokerId, String topicName)
			{
			// Both kinds of source require a broker.
			this.brokerId = Preconditions.checkNotNull(brokerId, "brokerId");
			this.topicName = topicName;
			}

		@Override
		public int hashCode()
			{
			return Objects.hashCode(brokerId, topicName);
			}

		@Override
		public boolean equals(Object obj)
			{
			// Equality uses both broker and topic, so the direct source and a topic source of one
			// broker stay distinct entries in the open set.
			return (obj instanceof JmsSource) &&
					Objects.equal(brokerId, ((JmsSource) obj).brokerId) &&
					Objects.equal(topicName, ((JmsSource) obj).topicName);
			}

		@Override
		public String toString()
			{
			// Gives, for example, "topic-prices@" followed by the broker, or "direct@" followed by
			// the broker.
			return (topicName != null ? "topic-" + topicName : "direct") + "@" + brokerId;
			}

		}

	}
