/*
 * The actor's calls and most changes to its routing state run as tasks on the actor's own
 * executor, and control-plane tasks are taken ahead of queued data-plane ones. Outbound messages
 * carry the current routeId; when the route changes, on a move or a primary broker switchover, a
 * pair of Changeover control messages goes to each destination the actor has sent to, so receivers
 * can tell where the old route ends and the new one starts. A move runs moveOut on the old venue,
 * then moveIn and onForwardedMessage on the new one; moveOutFuture and moveInFuture report when
 * each side is done.
 */
package monterey.actor.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.concurrent.PrioritisedExecutorService;
import monterey.venue.ControlMessages;
import monterey.venue.Venue;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * Runs one actor of a venue, and is its context. Inbound messages go from the brokers to the
 * actor's executor as data-plane tasks, then through the InboundOrderGuarantor to the actor;
 * management (start, moves, broker changes, termination) runs as control-plane tasks on the same
 * executor. The actor sends through its venue's primary broker, on its current route id.
 */
public class ActorHandlerAsync implements ActorContext
	{

	private final static Logger LOG = new LoggerFactory().getLogger(ActorHandlerAsync.class);

	/**
	 * Marks a message as control traffic: properties() adds it to changeovers, and
	 * ControlMessages.isLastToSubscriber looks for this key.
	 */
	private static final Map<String, Object> CONTROL_PROPERTIES = ImmutableMap.<String, Object>of("JMS_monterey_control", true);

	/**
	 * Like Runnable, but may throw checked exceptions such as JMSException; submit wraps it in a
	 * Callable that returns null.
	 */
	private interface Task
		{
		void run() throws Exception;
		}

	//
	// Fields
	//

	private final Venue venue;

	private final JmsAdmin jmsAdmin;

	private final PrioritisedExecutorService<ActorTaskPriority> executor;

	private final ActorWrapper actorWrapper;

	private final String strategy;

	private final ActorSpec spec;

	private final ActorMetrics metrics;

	private final ActorRef selfRef;

	/**
	 * Completed when LastForwarded arrives in onForwardedMessage, or failed by venueKilled; the
	 * future that moveIn returns waits on it.
	 */
	private final SettableFuture<Void> moveInFuture = SettableFuture.create();

	/**
	 * Completed by ForwardingListener.onForwardingComplete, or failed by venueKilled; moveOut
	 * hands it back as its inner future.
	 */
	private final SettableFuture<Void> moveOutFuture = SettableFuture.create();

	/**
	 * Volatile because moveIn sets it on the caller's thread, while onForwardedMessage reads it
	 * inside an executor task.
	 */
	private volatile TransitionId moveInTransitionId;

	// Used on the executor only

	private final Set<String> topics = new LinkedHashSet<String>();

	/**
	 * Each ActorRef or topic the actor has sent to, in order of first send; changeovers go to
	 * every entry, and the set travels in the handover state.
	 */
	private final Set<Serializable> destinations = new LinkedHashSet<Serializable>();

	/**
	 * Every send goes through this broker; it starts as the admin's primary and changes only in
	 * switchoverPrimaryBroker.
	 */
	private BrokerId primaryBroker;

	/**
	 * Tags outbound messages. A switchover adds one, and moveIn sets it to the old venue's value
	 * plus one: an actor on route 3 continues on route 4 after a move.
	 */
	private int routeId = 0;

	/**
	 * Set once streams are opened and cleared when they close; subscribe and addBroker open
	 * streams straight away only while it is true.
	 */
	private boolean consuming;

	/**
	 * Null until moveOut; once it is set, inbound() sends the brokers' messages to it instead of
	 * to the guarantor.
	 */
	private IHandoverForwarder forwarder;

	/**
	 * Last stage: the guarantor hands ordered messages here, and they are delivered to the actor,
	 * with a null topic marking a direct message.
	 */
	private final JmsMessageListener toActor = new JmsMessageListener()
		{
		@Override
		public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties)
			{
			deliver(senderRef, null, message);
			}

		@Override
		public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties)
			{
			deliver(senderRef, topicName, message);
			}
		};

	/**
	 * Entry point for the brokers' threads. It only queues a data-plane task, so the actor is
	 * never called on a broker thread; inbound() is read inside the task, so a message queued
	 * before moveOut but run after it goes to the forwarder.
	 */
	private final JmsMessageListener fromBrokers = new JmsMessageListener()
		{
		@Override
		public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties)
			{
			submit(ActorTaskPriority.DATAPLANE_TASK, () -> inbound().onDirectMessage(brokerId, senderRef, message, properties));
			}

		@Override
		public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties)
			{
			submit(ActorTaskPriority.DATAPLANE_TASK, () -> inbound().onPublishedMessage(brokerId, senderRef, topicName, message, properties));
			}
		};

	private final InboundOrderGuarantor guarantor;

	//
	// Constructor
	//

	public ActorHandlerAsync(Venue venue, JmsAdmin jmsAdmin, PrioritisedExecutorService<ActorTaskPriority> executor,
			ActorWrapper actorWrapper, String strategy, ActorSpec spec, ActorMetrics metrics) throws JMSException
		{
		this.venue = venue;
		this.jmsAdmin = jmsAdmin;
		this.executor = executor;
		this.actorWrapper = actorWrapper;
		this.strategy = strategy;
		this.spec = spec;
		this.metrics = metrics;
		this.selfRef = actorWrapper.getActorRef();
		this.guarantor = new InboundOrderGuarantor(selfRef, venue.getId(), toActor);
		// Read once here; after this, the actor's primary broker changes only through
		// switchoverPrimaryBroker.
		this.primaryBroker = jmsAdmin.getPrimaryBroker();
		}

	//
	// Management
	//

	/**
	 * Creates the actor (with userData as its state, when given) and opens its streams on every broker.
	 */
	public ListenableFuture<ActorRef> start(TransitionId transitionId, final Object userData)
		{
		LOG.debug("Actor starting: actor %s in venue %s (transition %s)", selfRef, venue.getId(), transitionId);
		return executor.submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			// State is set before init, so the actor already holds its data when init runs;
			// userData given to an actor that is not a StatefulActor makes ActorWrapper.setState
			// throw.
			if (userData != null)
				{
				actorWrapper.setState(userData);
				}
			actorWrapper.init(this);
			// Opens the direct stream and one stream per topic on every broker; topics that init
			// subscribed to were only recorded then, because consuming was still false, and they
			// are opened here.
			openStreams(jmsAdmin.getBrokerIds());
			return selfRef;
			});
		}

	/**
	 * Closes the actor's streams, hands its state to the new venue and forwards there what it has
	 * taken in, then ends its route. The inner future completes when forwarding has.
	 */
	public ListenableFuture<ListenableFuture<Void>> moveOut(final TransitionId transitionId, final VenueId destination)
		{
		return executor.submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			LOG.debug("Actor moving out: actor %s in venue %s to %s (transition %s)", selfRef, venue.getId(), destination, transitionId);
			// With a plugin broker the streams stay open and the HandoverForwarder takes their
			// messages until it reports completion; otherwise they close now, and the
			// durable-subscription forwarder is used instead.
			boolean plugin = jmsAdmin.isPluginBroker();
			if (!plugin)
				{
				consuming = false;
				jmsAdmin.closeActorComms(selfRef);
				}
			// The new venue is sent the state, routeId, topics and destinations before any message
			// has been forwarded.
			venue.getJmsVenueContext().sendTo(destination, new ActorHandoverState(transitionId, selfRef, spec, strategy, metrics,
					venue.getId(), actorWrapper.getState(), routeId, topics, destinations), ImmutableMap.<String, Object>of());

			HandoverForwardingListener listener = new ForwardingListener(transitionId, destination);
			forwarder = plugin
					? new HandoverForwarder(selfRef, venue.getId(), jmsAdmin.getBrokerIds(), topics, listener)
					: new HandoverForwarderForDurableSubscription(selfRef, venue.getId(), submit(ActorTaskPriority.DATAPLANE_TASK, () -> {}), listener);
			// Messages the guarantor is holding go to the forwarder, and from here on inbound()
			// returns the forwarder.
			guarantor.drainAndRedirectTo(forwarder);
			// Ends the current route at each destination; the new venue's FirstFromNew then opens
			// route routeId + 1.
			sendChangeovers(primaryBroker, new ControlMessages.LastFromOld(routeId, routeId + 1), routeId);
			// Returned as the inner future, so the outer future completes as soon as this task
			// ends, while forwarding may still be going on.
			return moveOutFuture;
			});
		}

	/**
	 * Creates the actor from its old venue's handover state and starts its new route; the future
	 * completes when the old venue's last forwarded message has come and the actor's streams are open.
	 */
	public ListenableFuture<?> moveIn(final TransitionId transitionId, final ActorHandoverState state)
		{
		// Set before the task is queued, so it is in place by the time LastForwarded is handled.
		moveInTransitionId = transitionId;
		ListenableFuture<Void> restored = submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			topics.addAll(state.getTopics());
			destinations.addAll(state.getDestinations());
			// Continues the old venue's numbering: old route 3 becomes 4 here, the same pair that
			// the old venue named in LastFromOld(3, 4).
			routeId = state.getRouteId() + 1;
			if (state.getState() != null)
				{
				actorWrapper.setState(state.getState());
				}
			actorWrapper.init(this);
			// Sent before any stream opens; this venue starts consuming only once the old venue's
			// LastForwarded arrives through onForwardedMessage.
			sendChangeovers(primaryBroker, new ControlMessages.FirstFromNew(routeId - 1, routeId), routeId);
			});
		// The result waits for the restore task and then for moveInFuture; if the restore fails,
		// the result fails without waiting.
		return Futures.transformAsync(restored, result -> moveInFuture, MoreExecutors.directExecutor());
		}

	public void onForwardedMessage(final ControlMessages.ForwardedMessage msg)
		{
		submit(ActorTaskPriority.DATAPLANE_TASK, () ->
			{
			// Streams open only on LastForwarded, so messages from the brokers are queued behind
			// the forwarded ones that came before it.
			if (msg.getPayload() instanceof ControlMessages.LastForwarded)
				{
				openStreams(jmsAdmin.getBrokerIds());
				moveInFuture.set(null);
				venue.getOutboundControl().onActorMoveInComplete(moveInTransitionId, selfRef);
				}
			else
				{
				// Other forwarded messages take the same path as messages from the brokers, so the
				// guarantor orders them too.
				msg.passTo(inbound());
				}
			});
		}

	public ListenableFuture<?> onInjectedMessage(final Serializable payload, final ActorRef pseudoSenderRef)
		{
		// Injected messages skip the guarantor and the forwarder and go straight to the actor,
		// with no topic.
		return submit(ActorTaskPriority.DATAPLANE_TASK, () -> deliver(pseudoSenderRef, null, payload));
		}

	public ListenableFuture<?> terminate(TransitionId transitionId, boolean force)
		{
		LOG.debug("Actor terminating: actor %s in venue %s (force %b, transition %s)", selfRef, venue.getId(), force, transitionId);
		return submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			// Clearing consuming first stops a later subscribe or addBroker from reopening
			// streams.
			consuming = false;
			jmsAdmin.closeActorComms(selfRef);
			});
		}

	/**
	 * Ends the actor's route through the old primary broker and goes on through the new one.
	 */
	public ListenableFuture<?> switchoverPrimaryBroker(TransitionId transitionId, final BrokerId brokerId)
		{
		return submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			// LastViaOld goes via the old broker tagged with the old route; then the route goes up
			// by one and FirstViaNew goes via the new broker. For example, on route 2 through
			// broker A switching to B: LastViaOld(2, 3) via A, then FirstViaNew(2, 3) via B on
			// route 3.
			sendChangeovers(primaryBroker, new ControlMessages.LastViaOld(routeId, routeId + 1), routeId);
			routeId++;
			primaryBroker = brokerId;
			sendChangeovers(primaryBroker, new ControlMessages.FirstViaNew(routeId - 1, routeId), routeId);
			});
		}

	public ListenableFuture<?> addBroker(TransitionId transitionId, final BrokerId brokerId)
		{
		return submit(ActorTaskPriority.CONTROLPLANE_TASK, () ->
			{
			// While not consuming, nothing opens here; a later openStreams reads the admin's full
			// broker list anyway.
			if (consuming)
				{
				openStreams(Collections.singleton(brokerId));
				}
			});
		}

	public ListenableFuture<?> removeBroker(TransitionId transitionId, final BrokerId brokerId)
		{
		return submit(ActorTaskPriority.CONTROLPLANE_TASK, () -> jmsAdmin.closeComms(selfRef.getId(), brokerId));
		}

	/**
	 * Runs outside the executor and fails any move still waiting, so callers are not left blocked;
	 * a future that is already complete keeps its result.
	 */
	public void venueKilled()
		{
		IllegalStateException killed = new IllegalStateException("Venue " + venue.getId() + " killed");
		moveInFuture.setException(killed);
		moveOutFuture.setException(killed);
		}

	public Actor getActor()
		{
		return actorWrapper.getActor();
		}

	public ActorRef getActorRef()
		{
		return selfRef;
		}

	public ActorMetrics getActorMetrics()
		{
		return metrics;
		}

	public ActorSpec getSpecification()
		{
		return spec;
		}

	//
	// ActorContext implementation
	//

	@Override
	public void sendTo(ActorRef target, Serializable payload)
		{
		// The actor calls these from init or onMessage, which run in executor tasks, so they can
		// touch destinations, topics and routeId without locking.
		send(target, payload);
		}

	@Override
	public void publish(String topic, Serializable payload)
		{
		send(topic, payload);
		}

	@Override
	public void subscribe(String topic)
		{
		try
			{
			// Only a topic not seen before opens streams, and only while consuming; otherwise it
			// is recorded and opened later by openStreams.
			if (topics.add(topic) && consuming)
				{
				for (BrokerId brokerId : jmsAdmin.getBrokerIds())
					{
					jmsAdmin.openStream(selfRef, brokerId, topic, fromBrokers);
					}
				}
			}
		catch (JMSException e)
			{
			throw Throwables.propagate(e);
			}
		}

	@Override
	public ActorRef newActor(ActorSpec newSpec)
		{
		return venue.requestNewActor(newSpec);
		}

	//
	// Internal methods
	//

	private ListenableFuture<Void> submit(ActorTaskPriority priority, final Task task)
		{
		// The Callable returns null so the future is a ListenableFuture of Void; an exception
		// thrown by the task fails that future.
		return executor.submit(priority, () ->
			{
			task.run();
			return null;
			});
		}

	private JmsMessageListener inbound()
		{
		return (forwarder != null) ? forwarder : guarantor;
		}

	private void deliver(final ActorRef source, final String topic, Object payload)
		{
		// Counted before the actor runs, so a message whose handling throws is still counted.
		metrics.onMessageReceived(source);
		actorWrapper.onMessage(payload, new MessageContext()
			{
			@Override
			public ActorRef getSource()
				{
				return source;
				}

			@Override
			public String getTopic()
				{
				return topic;
				}
			});
		}

	private void openStreams(Collection<BrokerId> brokerIds) throws JMSException
		{
		// Set first, so a subscribe from this point on opens its own streams; a null topic below
		// opens the direct stream.
		consuming = true;
		for (BrokerId brokerId : brokerIds)
			{
			jmsAdmin.openStream(selfRef, brokerId, null, fromBrokers);
			for (String topic : topics)
				{
				jmsAdmin.openStream(selfRef, brokerId, topic, fromBrokers);
				}
			}
		}

	private void send(Serializable destination, Serializable payload)
		{
		try
			{
			// Recorded before the send, so a destination stays on the changeover list even when
			// its send throws.
			destinations.add(destination);
			// Data messages carry the route but not the control marker.
			jmsAdmin.send(primaryBroker, destination, payload, properties(routeId, false));
			metrics.onMessageSent();
			}
		catch (JMSException e)
			{
			throw Throwables.propagate(e);
			}
		}

	private void sendChangeovers(BrokerId brokerId, ControlMessages.Changeover changeover, int route) throws JMSException
		{
		for (Serializable destination : destinations)
			{
			// Each changeover travels with the route it belongs to: the old one for LastFromOld
			// and LastViaOld, the new one for FirstFromNew and FirstViaNew. With no destinations,
			// nothing is sent.
			jmsAdmin.send(brokerId, destination, changeover, properties(route, true));
			}
		}

	private Map<String, Object> properties(int route, boolean control)
		{
		ImmutableMap.Builder<String, Object> result = ImmutableMap.<String, Object>builder()
				.put(JmsAdmin.SENDER_ID, selfRef.getId())
				.put("JMS_monterey_routeId", route);
		if (control)
			{
			result.putAll(CONTROL_PROPERTIES);
			}
		return result.build();
		}

	//
	// Support classes
	//

	/**
	 * Sends what the forwarder passes on to the actor's new venue, and completes the move.
	 */
	private class ForwardingListener implements HandoverForwardingListener
		{

		private final TransitionId transitionId;

		private final VenueId destination;

		ForwardingListener(TransitionId transitionId, VenueId destination)
			{
			this.transitionId = transitionId;
			this.destination = destination;
			}

		@Override
		public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable message, Map<String, ? extends Object> properties)
			{
			forward(ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, message, properties));
			}

		@Override
		public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable message, Map<String, ? extends Object> properties)
			{
			forward(ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, message, properties));
			}

		@Override
		public void onForwardingComplete()
			{
			// Only with the plugin-broker forwarder does this listener close the streams and send
			// LastForwarded; with the other forwarder neither step runs here.
			if (forwarder instanceof HandoverForwarder)
				{
				// Every stream has ended at the brokers: the new venue may now open them
				consuming = false;
				jmsAdmin.closeActorComms(selfRef);
				forward(ControlMessages.ForwardedMessage.newControlMessage(new ControlMessages.LastForwarded(selfRef), CONTROL_PROPERTIES));
				}
			LOG.debug("Actor moved out: actor %s in venue %s to %s (transition %s)", selfRef, venue.getId(), destination, transitionId);
			// Completes moveOut's inner future before the venue's outbound control is told.
			moveOutFuture.set(null);
			venue.getOutboundControl().onActorMoveOutComplete(transitionId, selfRef);
			}

		private void forward(ControlMessages.ForwardedMessage msg)
			{
			try
				{
				// Runs on whichever thread the forwarder calls from; a JMSException is rethrown
				// unchecked.
				venue.getJmsVenueContext().sendTo(destination, msg, ImmutableMap.of("JMS_monterey_actorId", selfRef.getId()));
				}
			catch (JMSException e)
				{
				throw Throwables.propagate(e);
				}
			}

		}

	}
