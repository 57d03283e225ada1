/*
 * Passes an actor's inbound messages to a delegate in order while the route they travel on
 * changes. Each sender-and-topic pair (LogicalPath) has an active route id. Messages on that route
 * pass straight through, while messages on any other route are buffered under the pair plus that
 * route (PhysicalPath). Changeover control messages mark the last message on an old route and the
 * first on a new one. Once both markers for a new route have arrived and its old route is active,
 * that buffer is flushed and the chain of later routes is followed. drainAndRedirectTo ends all
 * buffering and flushes everything to a new delegate; the buffering methods run under the object's
 * lock.
 */
package monterey.actor.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Buffers and re-orders inbound messages while their routes change over,
 * so that they reach the delegate in order.
 */
public class InboundOrderGuarantor implements JmsMessageListener {
	private final static Logger LOG = new LoggerFactory()
			.getLogger(InboundOrderGuarantor.class);

	// Fields
	//

	private final Map<LogicalPath, Integer> activeRoutes = new HashMap<LogicalPath, Integer>();

	/**
	 * Keyed by path plus route; each entry holds messages from a route that is not yet active,
	 * together with the changeover markers that bound it.
	 */
	private final Map<PhysicalPath, ListOfBufferedMessages> buffers = new HashMap<PhysicalPath, ListOfBufferedMessages>();

	private final ActorRef selfRef;

	private final VenueId venueId;

	/**
	 * Not final because drainAndRedirectTo replaces it; every later message goes to the
	 * replacement.
	 */
	private JmsMessageListener delegate;

	/**
	 * Once true, onMessage bypasses route tracking entirely; compareAndSet in drainAndRedirectTo
	 * sets it only once.
	 */
	private AtomicBoolean drained = new AtomicBoolean(false);

	private final boolean weakChecking;

	// Constructor
	//

	public InboundOrderGuarantor(final ActorRef selfRef, final VenueId venueId,
			final JmsMessageListener delegate) {
		this.selfRef = selfRef;
		this.venueId = venueId;
		this.delegate = delegate;
		this.weakChecking = true;
	}

	// Public methods
	//

	@VisibleForTesting
	public void setActiveRoute(ActorRef sender, String topic, int activeRoute) {
		// A null topic sets the route of the sender's direct path, since it builds a key equal to
		// one from newDirectSource.
		activeRoutes.put(new LogicalPath(sender, topic), activeRoute);
	}

	/**
	 * For each buffer, reports one pending marker, preferring firstFromNew over lastFromOld;
	 * buffers holding only plain messages add nothing.
	 */
	public List<ControlMessages.Changeover> getActiveChangeovers() {
		final List<ControlMessages.Changeover> result = new ArrayList<ControlMessages.Changeover>();
		for (ListOfBufferedMessages source : buffers.values()) {
			if (source.getFirstFromNew() != null) {
				result.add((ControlMessages.Changeover) source.getFirstFromNew().getPayload());
			} else if (source.getLastFromOld() != null) {
				result.add((ControlMessages.Changeover) source.getLastFromOld().getPayload());
			}
		}
		return result;
	}

	public synchronized void drainAndRedirectTo(JmsMessageListener newDelegate) {
		// Only the first call drains and switches the delegate; later calls return without
		// changing anything.
		if (drained.compareAndSet(false, true)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Actor %s in venue %s, draining messages", selfRef,
						venueId);
			delegate = newDelegate;

			final List<ListOfBufferedMessages> sortedList = new ArrayList<ListOfBufferedMessages>();
			sortedList.addAll(buffers.values());
			// Buffers are ordered by the route id their markers recorded; buffers with no marker
			// keep route id 0 and come first. Example: buffers with ids 3, 0 and 2 drain in the
			// order 0, 2, 3.
			Collections.sort(sortedList);
			for (ListOfBufferedMessages source : sortedList) {
				// Within one buffer the order is the firstFromNew marker, then the buffered
				// messages, then the lastFromOld marker, and each marker is passed only if it has
				// arrived.
				if (source.getFirstFromNew() != null) {
					source.getFirstFromNew().passTo(delegate);
				}

				for (final BufferedMessage msg : source) {
					msg.passTo(delegate);
				}

				if (source.getLastFromOld() != null) {
					source.getLastFromOld().passTo(delegate);
				}
			}
			// Safe to discard because drained is now true, so onMessage never consults these maps
			// again.
			buffers.clear();
			activeRoutes.clear();
		}
	}

	// JmsMessageListener implementation
	//

	@Override
	public void onDirectMessage(BrokerId brokerId, ActorRef sourceRef,
			Serializable message, Map<String, ? extends Object> properties) {
		// Discard lastToSubscriber messages sent by the broker
		if (properties.get("JMS_monterey_broker") != null) {
			// Only broker-flagged lastToSubscriber messages are dropped; any other direct message
			// continues to route handling.
			if (ControlMessages.isLastToSubscriber(message, properties)) {
				return;
			}
		}

		// A direct path is keyed by sender actor, not broker, so one sender's messages through
		// different brokers share a single active route.
		final LogicalPath source = LogicalPath.newDirectSource(sourceRef);
		final BufferedMessage msg = BufferedMessage.newDirectMessage(brokerId,
				sourceRef, message, properties);
		onMessage(source, msg);
	}

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef,
			String topicName, Serializable message,
			Map<String, ? extends Object> properties) {
		final LogicalPath source = LogicalPath.newSubscriptionSource(senderRef,
				topicName);
		final BufferedMessage msg = BufferedMessage.newSubscriptionMessage(
				brokerId, senderRef, topicName, message, properties);
		onMessage(source, msg);
	}

	//
	// Internal methods
	//

	private synchronized void onMessage(final LogicalPath logicalSource,
			final BufferedMessage msg) {
		// After draining, messages go straight to the new delegate and their route property is not
		// read.
		if (drained.get()) {
			msg.passTo(delegate);
			return;
		}

		final boolean isControlMessage = (msg.properties
				.get("JMS_monterey_control") != null);
		// Unboxing means every message reaching this point must carry an Integer routeId property;
		// a missing one throws NullPointerException.
		final int routeId = (Integer) msg.properties
				.get("JMS_monterey_routeId");

		if (isControlMessage) {
			onControlMessage(logicalSource, msg, routeId);
		} else {
			onNormalMessage(logicalSource, msg, routeId);
		}
	}

	private void onControlMessage(final LogicalPath logicalSource,
			final BufferedMessage controlMsg, final int routeId) {
		// A control message's payload must be a Changeover, otherwise this cast throws
		// ClassCastException.
		final ControlMessages.Changeover changeover = (ControlMessages.Changeover) controlMsg.payload;

		final int newRouteId = changeover.getNewRouteId();
		final int oldRouteId = changeover.getOldRouteId();

		// If a path is first seen through a changeover, its old route is taken as the active one.
		if (!activeRoutes.containsKey(logicalSource)) {
			activeRoutes.put(logicalSource, oldRouteId);
		}

		// The buffer is keyed by the new route, so both markers for one old-to-new switch meet in
		// the same buffer as the normal messages already buffered on that route.
		final PhysicalPath sourceWithRoute = new PhysicalPath(logicalSource,
				newRouteId);
		final int activeRouteId = activeRoutes.get(logicalSource);

		if (!buffers.containsKey(sourceWithRoute)) {
			buffers.put(
					sourceWithRoute,
					new ListOfBufferedMessages());
		}
		final ListOfBufferedMessages newBuffer = buffers.get(sourceWithRoute);

		if (changeover instanceof ControlMessages.LastFromOld
				|| changeover instanceof ControlMessages.LastViaOld) {
			// A last-from-old marker must arrive on the old route, and a first-from-new marker on
			// the new route; otherwise IllegalArgumentException is thrown.
			Preconditions.checkArgument(routeId == oldRouteId,
					String.format("routeId=%s; oldRouteId=%s", routeId,
							oldRouteId));
			newBuffer.setLastFromOld(controlMsg);
		} else if (changeover instanceof ControlMessages.FirstFromNew
				|| changeover instanceof ControlMessages.FirstViaNew) {
			Preconditions.checkArgument(routeId == newRouteId,
					String.format("routeId=%s; newRouteId=%s", routeId,
							newRouteId));
			newBuffer.setFirstFromNew(controlMsg);
		} else {
			throw new UnsupportedOperationException(
					"Unhandled control message type " + controlMsg.payload
							+ " from " + sourceWithRoute);
		}

		// Example: with route 1 active, LastFromOld(1→2) arriving on route 1 leaves buffer 2 not
		// ready, so the else branch runs. FirstFromNew(1→2) then arrives on route 2, buffer 2
		// becomes ready and its old route is active, so buffer 2 is flushed and route 2 becomes
		// active.
		if ((oldRouteId == activeRouteId) && newBuffer.readyToFlush()) {
			if (LOG.isDebugEnabled())
				LOG.debug("Actor receiving %s; no buffering required: actor %s in venue %s received from %s",
						changeover,
						selfRef, venueId, sourceWithRoute);
			emptyBuffer(logicalSource, sourceWithRoute);
		} else if (!weakChecking && routeId < activeRouteId) {
			String message = String
					.format("Out of order route: Actor discarding control message: "
							+ "actor %s in venue %s received from %s, route %d; active route is %d",
							selfRef, venueId, logicalSource, routeId,
							activeRouteId);
			if (logicalSource.isDirect())
				throw new IllegalStateException(message);
			else
				LOG.info(message);
		} else {
			if (LOG.isDebugEnabled())
				LOG.debug("Actor receiving %s; start buffering: actor %s in venue %s received from %s",
						changeover,
						selfRef, venueId, sourceWithRoute);
			// When the old route is not active yet, its buffer is linked to the new route so that
			// flushing it later continues into this one. Example: while route 1 is active, a 2→3
			// changeover sets buffer 2's next route to 3.
			PhysicalPath oldSource = new PhysicalPath(
					logicalSource, oldRouteId);
			if (buffers.containsKey(oldSource)) {
				buffers.get(oldSource).setNextRouteId(newRouteId);
			}
		}
	}

	private void onNormalMessage(final LogicalPath logicalSource,
			final BufferedMessage msg, final int routeId) {
		// The first message seen on a path makes its own route the active one.
		if (!activeRoutes.containsKey(logicalSource)) {
			activeRoutes.put(logicalSource, routeId);
		}
		final int activeRouteId = activeRoutes.get(logicalSource);
		if (activeRouteId == routeId) {
			if (LOG.isTraceEnabled())
				LOG.trace("Actor passing message: actor %s in venue %s received from %s, route %d: %s",
						selfRef, venueId, logicalSource, routeId, msg.payload);
			msg.passTo(delegate);
		} else if (!weakChecking && routeId <= activeRouteId) {
			String message = String
					.format("Out of order route: Actor discarding message: actor %s in venue %s received from %s, route %d; active route is %d",
							selfRef, venueId, logicalSource, routeId,
							activeRouteId);
			if (logicalSource.isDirect())
				throw new IllegalStateException(message);
			else
				LOG.info(message);
		} else {
			// Any message not on the active route lands here, in the buffer for its own route, and
			// waits for that route's changeover markers.
			final PhysicalPath source = new PhysicalPath(logicalSource, routeId);
			if (!buffers.containsKey(source)) {
				buffers.put(
						source, new ListOfBufferedMessages());
			}
			final ListOfBufferedMessages buffer = buffers.get(source);

			if (LOG.isDebugEnabled())
				LOG.debug("Actor buffering message: actor %s in venue %s received from %s routeId %d, bufferStatus %s: %s",
						selfRef, venueId, source, routeId, buffer, msg);

			if (buffer == null) {
				Preconditions.checkNotNull(
						buffer,
						logicalSource + " does not have buffer (" + routeId
								+ ") active route is " + activeRouteId);
			}
			buffer.add(msg);
		}
	}

	private void emptyBuffer(LogicalPath logicalSource,
			PhysicalPath physicalSource) {
		PhysicalPath nextPhysicalSource = physicalSource;
		// Walks the chain: it flushes a ready buffer, removes it, makes its route active, then
		// follows nextRouteId. The walk stops at a missing buffer, a buffer that is not ready, or
		// an unset next id. Only the buffered messages are passed here; the markers the buffer
		// holds are not.
		ListOfBufferedMessages buffer = buffers.get(nextPhysicalSource);
		while (buffer != null && buffer.readyToFlush()) {
			if (LOG.isDebugEnabled())
				LOG.debug("Un-buffering %d messages from route: actor %s in venue %s received from %s",
						buffer.size(), selfRef, venueId, nextPhysicalSource);
			for (final BufferedMessage message : buffer) {
				message.passTo(delegate);
			}
			buffers.remove(nextPhysicalSource);
			// Example: flushing buffer 2 makes route 2 active; if its next id is 3 and buffer 3 is
			// ready, route 3 becomes active on the next pass.
			activeRoutes.put(logicalSource, nextPhysicalSource.getRouteId());

			// Zero means no next route has been linked, so route ids are treated as positive.
			if (buffer.getNextRouteId() > 0) {
				nextPhysicalSource = new PhysicalPath(logicalSource,
						buffer.getNextRouteId());
				buffer = buffers.get(nextPhysicalSource);
				if (buffer == null) {
					if (LOG.isTraceEnabled())
						LOG.trace("Un-buffering chain completed, no buffer for next route id in chain: "
								+ "actor %s in venue %s received from %s",
								selfRef, venueId, nextPhysicalSource);
				}
			} else {
				if (LOG.isTraceEnabled())
					LOG.trace("Un-buffering chain completed, next route id in chain not set: "
							+ "actor %s in venue %s, received from %s",
							selfRef, venueId, nextPhysicalSource);
				break;
			}
		}
	}

	/**
	 * A sender plus an optional topic, where null means a direct path; it is the key for active
	 * routes.
	 */
	private static class LogicalPath {

		protected final ActorRef senderRef;

		protected final String topicName;

		public static LogicalPath newDirectSource(ActorRef source) {
			Preconditions.checkNotNull(source, "source");
			return new LogicalPath(source, null);
		}

		public static LogicalPath newSubscriptionSource(ActorRef source,
				String topicName) {
			Preconditions.checkNotNull(source, "source");
			Preconditions.checkNotNull(topicName, "topicName");
			return new LogicalPath(source, topicName);
		}

		private LogicalPath(ActorRef source, String topicName) {
			senderRef = source;
			this.topicName = topicName;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(senderRef, topicName);
		}

		@Override
		public boolean equals(Object obj) {
			// An exact class match is required, so a LogicalPath never equals a PhysicalPath with
			// the same sender and topic.
			return (obj != null)
					&& (obj.getClass() == getClass())
					&& Objects.equal(senderRef, ((LogicalPath) obj).senderRef)
					&& Objects.equal(topicName, ((LogicalPath) obj).topicName);
		}

		public boolean isDirect() {
			return topicName == null;
		}

		@Override
		public String toString() {
			return senderRef
					+ " "
					+ (topicName != null ? "via topic " + topicName : "direct");
		}
	}

	/**
	 * A logical path combined with one route id; it is the key for the buffers.
	 */
	private static class PhysicalPath extends LogicalPath {
		private final int routeId;

		public PhysicalPath(LogicalPath source, int routeId) {
			super(source.senderRef, source.topicName);
			Preconditions.checkNotNull(routeId, "routeId");
			this.routeId = routeId;
		}

		public int getRouteId() {
			return routeId;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(super.hashCode(), routeId);
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only to another PhysicalPath with the same sender, topic and route.
			return (obj instanceof PhysicalPath)
					&& Objects.equal(senderRef, ((LogicalPath) obj).senderRef)
					&& Objects.equal(topicName, ((LogicalPath) obj).topicName)
					&& Objects.equal(routeId, ((PhysicalPath) obj).routeId);
		}

		@Override
		public String toString() {
			return super.toString() + " route=" + routeId;
		}
	}

}
