/*
 * Relays every direct and published message to a HandoverForwardingListener as ForwardedMessages,
 * with no per-stream bookkeeping. The end of forwarding is decided by an external future, not by
 * markers on the streams. When completionFuture succeeds, the callback sends a LastForwarded
 * control message flagged with the control property through the same forward path, then calls
 * onForwardingComplete. If the future fails, a warning is logged and completion is never
 * signalled. With no executor given, the callback runs on the thread that completes the future, or
 * at once during construction if the future is already done.
 */
package monterey.actor.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Forwarder dedicated to supporting Durable Subscriptions.
 */
public class HandoverForwarderForDurableSubscription implements IHandoverForwarder
	{

	private final static Logger LOG = new LoggerFactory().getLogger(HandoverForwarder.class);

	//
	// Fields
	//

	private final ActorRef selfRef;

	private final VenueId venueId;

	private final HandoverForwardingListener delegate;

	//
	// Constructor
	//

	public HandoverForwarderForDurableSubscription(
			final ActorRef selfRef, final VenueId venueId,
			final ListenableFuture<?> completionFuture,
			final HandoverForwardingListener delegate)
		{

		this.selfRef = selfRef;
		this.venueId = venueId;

		this.delegate = delegate;

		// The fields are assigned before this registration because the callback may run
		// immediately and needs selfRef and delegate.
		Futures.addCallback(completionFuture, new FutureCallback<Object>()
			{

				@Override
				public void onSuccess(Object result)
					{
					// Indicate to the delegate that we've finished forwarding
					ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newControlMessage(new ControlMessages.LastForwarded(selfRef), ImmutableMap.<String, Object>of("JMS_monterey_control", true));
					// The marker goes through forward before onForwardingComplete, so the delegate
					// receives it as its last forwarded item.
					forward(msg);
					// Pass this on to whoever's managing the hand-over process
					delegate.onForwardingComplete();
					}

				@Override
				public void onFailure(Throwable t)
					{
					// Nothing is passed to the delegate here, so a failed future leaves the
					// handover without a completion call.
					LOG.warn(t, "Error during handover, forwarding messages for actor %s in %s", selfRef, venueId);
					}

			});

		LOG.debug("Actor moving-out: actor %s in venue %s", selfRef, venueId);

		}

	//
	// JmsMessageListener implementation
	//

	@Override
	public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties)
		{
		// Messages are passed on whatever their broker, with no check on which streams are still
		// open.
		final ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, message, properties);
		forward(msg);
		}

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties)
		{
		final ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, message, properties);
		forward(msg);
		}

	//
	// Internal methods
	//

	private void forward(ControlMessages.ForwardedMessage msg)
		{
		LOG.trace("Actor forwarding message: actor %s in venue %s, message %s",
				selfRef, venueId, msg.getPayload());
		// Every path through this class, including the final LastForwarded marker, reaches the
		// delegate through this one call.
		msg.passTo(delegate);
		}

	//
	// Support classes
	//

	static class JmsSource
		{

		private final BrokerId brokerId;

		/**
		 * Null for a direct source.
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
			return (obj instanceof JmsSource) &&
					Objects.equal(brokerId, ((JmsSource) obj).brokerId) &&
					Objects.equal(topicName, ((JmsSource) obj).topicName);
			}

		@Override
		public String toString()
			{
			return (topicName != null ? "topic-" + topicName : "direct") + "@" + brokerId;
			}

		}

	}
