/*
 * Hosts a set of actors in one process and runs their lifecycle: creation, injected and forwarded
 * messages, moving out to and in from other venues, termination, and adding, removing or switching
 * over message brokers. A venue is made through the nested Builder. It must be proto-started,
 * which registers a JMX controller and routes outbound events to it unless a delegate was set
 * earlier. It must then be started, which opens the JMS venue context and schedules metric
 * reports. Each actor operation hands the work to the actor's ActorHandlerAsync, wraps the
 * returned future in a FastCallbackFuture, and uses its callback to update the actors map, inbound
 * control, venue metrics and outbound control. Shutdown force-terminates every actor, waits up to
 * ten seconds, then releases controllers, JMS resources and executors.
 */
package monterey.venue;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.openmbean.OpenDataException;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.actor.impl.ActorHandlerAsync;
import monterey.actor.impl.ActorTaskPriority;
import monterey.actor.impl.ActorWrapper;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.util.concurrent.FastCallbackFuture;
import monterey.util.concurrent.PooledPrioritisedSingleThreadedExecutorFactory;
import monterey.util.concurrent.PrioritisedExecutorService;
import monterey.venue.jms.JmsVenueContext;
import monterey.venue.jms.JmsVenueMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.impl.jmx.VenueController;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

public class Venue {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);
    
    /**
     * Length of the random ids that requestNewActor gives new actors.
     */
    private static final int ACTOR_ID_LENGTH = 8;

    /**
     * On shutdown, how long to wait for the actor-handlers to terminate.
     */
    private static final long VENUE_SHUTDOWN_ACTOR_TERMINATION_TIMEOUT_MS = 10*1000;
    
    /**
     * @return a new Venue builder, with the venue-id name
     */
    public static Builder builder(String venueId) {
        // Wraps the string in a VenueId. Through Builder.id, the display name then defaults to
        // that same string.
        return builder(new VenueId(venueId));
    }

    /**
     * @return a new Venue builder
     */
    public static Builder builder(VenueId venueId) {
        // Builder.id also sets displayName from the id, so a custom display name must be set after
        // this call.
        return new Builder().id(venueId);
    }

    private final VenueId id;
    /**
     * Defaults to the id string and appears in log and error messages.
     */
    private final String displayName;
    
    /**
     * Actors currently hosted, keyed by ref. createActor and moveInActor add an entry before the
     * handler's future completes and remove it on failure. terminateActor and moveOutActor remove
     * entries as soon as those operations begin. A concurrent map is used because future
     * callbacks, the JMS listener and callers all read or change it.
     */
    private final ConcurrentMap<ActorRef, ActorHandlerAsync> actors = new ConcurrentHashMap<ActorRef, ActorHandlerAsync>();
    /**
     * Actors that have left actors but whose move-out future has not yet completed. The entry is
     * removed on either success or failure of that future, and getActorsMovingOut reports a
     * snapshot of the keys.
     */
    private final ConcurrentMap<ActorRef, ActorHandlerAsync> actorsMovingOut = new ConcurrentHashMap<ActorRef, ActorHandlerAsync>();

    /**
     * Venue-wide metrics. Its queue length is read live from actorExecutorPool through the
     * supplier set in the constructor.
     */
    private final VenueMetrics venueMetrics;
    /**
     * Maps strategy names to ActorFactory instances. Builder.build supplies a registry holding
     * only a pojo factory when none was given.
     */
    private final ActorFactoryRegistry actorFactoryRegistry;

    /**
     * Told of each actor added or removed so it can report the venue's contents.
     */
    private final VenueInboundControlImpl inboundControl;
    private final MBeanServer mbeanServer;
    /**
     * Not final: setBrokerType may replace it before start. It may be null until then, and start
     * checks for that.
     */
    private JmsAdmin jmsAdmin;
    /**
     * Created in start() and null before it, which is why the broker operations and shutdown test
     * it before use.
     */
    private JmsVenueContext jmsVenueContext;

    /**
     * Two-stage lifecycle: protoStart sets protoRunning, start sets running. Shutdown clears both
     * flags, while kill clears only running.
     */
    protected final AtomicBoolean protoRunning = new AtomicBoolean(false);
    protected final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Created with no delegate. protoStart installs a JMX-forwarding delegate only if
     * setVenueOutboundControl has not already set one.
     */
    private final DelegatingVenueOutboundControl outboundControl;
    /**
     * A new instance is made on each proto-start and unregistered on shutdown or kill.
     * publishMetrics reports through it.
     */
    private VenueController jmxController;

    /**
     * Milliseconds between metric reports; zero or negative means no reporting. Volatile because
     * setMetricsNotificationPeriod may write it from any thread.
     */
    private volatile long metricReportingPeriod;
    /**
     * Copied into the metrics of every actor that createActor builds, and pushed to existing
     * actors by its setter.
     */
    private volatile boolean actorMetricsMessageSourceCountingEnablement;
    /**
     * Handle of the current periodic report. It is cancelled before rescheduling and again on
     * shutdown.
     */
    private ScheduledFuture<?> metricReportingFuture;

    /**
     * Names threads "venue-" plus the id plus a counter, so id v1 gives venue-v10, venue-v11 and
     * so on. It also attaches the logging handler, and all three executors share it.
     */
    private final ThreadFactory threadFactory;
    /**
     * One thread that runs the periodic metric reports.
     */
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService pooledExecutor;
    /**
     * Each actor gets its own prioritised single-threaded executor, keyed by actor id, from
     * newExecutor in newActorHandler. The total queue size feeds the venue metrics.
     */
    private final PooledPrioritisedSingleThreadedExecutorFactory<ActorTaskPriority> actorExecutorPool;
    
    /**
     * Set on every thread the venue's factory creates, so an exception escaping a task is logged
     * with the venue id and thread name.
     */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error(e, "Uncaught exception in venue %s, thread %s", id, t.getName());
        }
    };
    
    /**
     * Copies the builder's settings, then creates the controls, metrics and executors. JMX
     * registration waits for protoStart, and the JMS context waits for start.
     */
    private Venue(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.actorFactoryRegistry = builder.actorFactoryRegistry;
        this.jmsAdmin = builder.jmsAdmin;
        this.metricReportingPeriod = builder.metricReportingPeriod;
        this.mbeanServer = builder.mbeanServer;

        this.inboundControl = new VenueInboundControlImpl(this);
        // With a null delegate, outbound events have no target until setVenueOutboundControl or
        // protoStart supplies one.
        this.outboundControl = new DelegatingVenueOutboundControl(null);
        this.venueMetrics = new VenueMetrics(id);

        this.threadFactory = new ThreadFactoryBuilder()
        .setNameFormat("venue-" + id + "%d")
        .setUncaughtExceptionHandler(uncaughtExceptionHandler)
        .build();
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        this.pooledExecutor = Executors.newCachedThreadPool(threadFactory);
        this.actorExecutorPool = new PooledPrioritisedSingleThreadedExecutorFactory<ActorTaskPriority>(Executors.newCachedThreadPool(threadFactory), ActorTaskPriority.DATAPLANE_TASK);
        
        // A supplier rather than a number, so each metrics refresh reads the actor executors'
        // current queue size.
        this.venueMetrics.setQueueLengthSupplier(new Supplier<Integer>() {
            @Override public Integer get() {
                return actorExecutorPool.getQueueSize();
            }});
    }

    @VisibleForTesting
    public void setVenueOutboundControl(VenueOutboundControl val) {
        // If called before protoStart, this also stops protoStart from installing its
        // JMX-forwarding delegate. If called later, it replaces that delegate.
        outboundControl.setDelegate(val);
    }
    
    public void addVenueOutboundListener(VenueOutboundListener listener) {
        outboundControl.addListener(listener);
    }
    
    public void removeVenueOutboundListener(VenueOutboundListener listener) {
        outboundControl.removeListener(listener);
    }
    
    @VisibleForTesting
    public JmsAdmin getJmsAdmin() {
        return jmsAdmin;
    }
    
    public VenueController getJmxController() {
        return jmxController;
    }

    public VenueInboundControl getInboundControl() {
        return inboundControl;
    }

    public VenueOutboundControl getOutboundControl() {
        return outboundControl;
    }

    /**
     * Replaces the JMS admin with one chosen by broker type. The class is loaded by name through
     * this class's loader, built with its Map constructor from properties, and started under this
     * venue id. This is allowed only while not running, and only if any current admin has no
     * brokers.
     */
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        if (running.get()) {
            throw new IllegalStateException("Cannot set brokerType to "+brokerType+" on running venue "+id);
        }
        if (jmsAdmin != null && jmsAdmin.getBrokerIds().size() > 0) {
            throw new IllegalStateException("JMS Admin already configured; cannot set brokery type to "+brokerType+" on venue "+id);
        }
        
        // Two of the keys map to the same admin class, and any type not listed is rejected.
        Map<String, String> jmsAdminClazzMap = ImmutableMap.<String, String>builder()
                .put("activemq", "monterey.venue.jms.activemq.ActiveMqAdmin")
                .put("qpid", "monterey.venue.jms.qpid.QpidAdmin")
                .put("qpid+plugin", "monterey.venue.jms.qpid.QpidAdmin")
                .build();
        
        try {
            if (!jmsAdminClazzMap.containsKey(brokerType)) {
                throw new IllegalArgumentException("Unknown broker type "+brokerType+" in venue "+id);
            } else {
                String jmsAdminClassName = jmsAdminClazzMap.get(brokerType);
                @SuppressWarnings("unchecked")
                Class<JmsAdmin> jmsAdminClazz = (Class<JmsAdmin>) getClass().getClassLoader().loadClass(jmsAdminClassName);
                this.jmsAdmin = jmsAdminClazz.getConstructor(Map.class).newInstance(properties);
                this.jmsAdmin.start(id);
            }
        } catch (Exception e) {
            // Every failure is logged, including the IllegalArgumentException for an unknown type
            // and errors from the admin's start. Throwables.propagate then rethrows runtime
            // exceptions unchanged and wraps checked ones in a RuntimeException.
            LOG.warn(e, "Error creating JMS Admin for broker type %s in venue %s", brokerType, id);
            throw Throwables.propagate(e);
        }
    }
    
    /**
     * Start the venue, within a random transition
     */
    @VisibleForTesting
    public void start() {
        // protoStart must come first because start(TransitionId) requires protoRunning to be set.
        protoStart();
        start(new TransitionId(IdGenerator.makeRandomId(8)));
    }
    
    public void protoStart() {
        LOG.info("Venue %s proto-starting", id);
        // compareAndSet turns repeat calls into no-ops, so the controller is created and
        // registered once per proto-run. After a shutdown clears the flag, a new controller is
        // made.
        if (protoRunning.compareAndSet(false, true)) {

            this.jmxController = new VenueController(inboundControl, mbeanServer);
            
            // The delegate is installed only when none exists, so one set earlier through
            // setVenueOutboundControl wins.
            if (!outboundControl.hasDelegate()) {
                LOG.info("Venue %s setting outbound-control to JMX", id);
                // Each method reads the jmxController field when the event fires and forwards to
                // it unchanged.
                outboundControl.setDelegate(new VenueOutboundControl() {
                    @Override public void requestNewActor(ActorSpec spec) {
                        jmxController.requestNewActor(spec);
                    }
                    @Override public void onVenueStarted(TransitionId transitionId) {
                        jmxController.onVenueStarted(transitionId);
                    }
                    @Override public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorCreated(transitionId, actorRef);
                    }
                    @Override public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorTerminated(transitionId, actorRef);
                    }
                    @Override public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorMoveOutComplete(transitionId, actorRef);
                    }
                    @Override public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorMoveInComplete(transitionId, actorRef);
                    }
                    @Override public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
                        jmxController.onBrokerSwitchedOver(transitionId, newPrimaryBroker);
                    }
                    @Override public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
                        jmxController.onBrokerAdded(transitionId, brokerId);
                    }
                    @Override public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
                        jmxController.onBrokerRemoved(transitionId, brokerId);
                    }
                    @Override public void onVenueShuttingDown(TransitionId transitionId) {
                        jmxController.onVenueShuttingDown(transitionId);
                    }
                    @Override public void onTransitionError(TransitionId transitionId, Throwable cause) {
                        jmxController.onTransitionError(transitionId, cause);
                    }
                });
            }
            // Registers with the MBean server from the builder, which by default is the platform
            // server.
            jmxController.register();
        }
    }

    public void start(TransitionId transitionId) {
        LOG.info("Venue %s starting (transition %s)", id, transitionId);
        // Fails fast unless the venue is proto-started and has an admin with at least one broker.
        // These checks run even when the venue is already running.
        Preconditions.checkState(protoRunning.get(), "venue.protoStart() must be called before start()");
        Preconditions.checkNotNull(jmsAdmin, "Must set JmsAdmin object before start()");
        Preconditions.checkState(jmsAdmin.getBrokerIds().size() > 0, "Must be configured with at least one broker before start()");
        
        // Only the first caller after a stop goes on; later calls pass the checks and then do
        // nothing.
        if (running.compareAndSet(false, true)) {
            LOG.info("Starting venue %s (%s)", id, displayName);
            try {
                // The listener accepts two payload kinds sent to this venue. A handover state
                // starts a move-in, and a forwarded message goes to the actor named by a message
                // property. Any other payload throws.
                jmsVenueContext = new JmsVenueContext(jmsAdmin, getId(), new JmsVenueMessageListener() {
                    @Override
                    public void onMessage(BrokerId brokerId, VenueId senderId, Serializable payload, Map<String, ? extends Object> properties) {
                        if (payload instanceof ActorHandoverState) {
                            // The transition id is taken from the payload itself, so moveInActor's
                            // check that its argument matches the state's id passes.
                            TransitionId transitionId = ((ActorHandoverState)payload).getTransitionId();
                            // TODO check venue state!
                            inboundControl.moveInActor(transitionId, (ActorHandoverState)payload);
                            
                        } else if (payload instanceof ControlMessages.ForwardedMessage) {
                            
                            String actorId = (String) properties.get("JMS_monterey_actorId");
                            // If the named actor is not in actors, for example because it has
                            // already moved out, getActorHandler throws IllegalArgumentException.
                            ActorHandlerAsync actorHandler = getActorHandler(new BasicActorRef(actorId));
                            actorHandler.onForwardedMessage((ControlMessages.ForwardedMessage)payload);
                        } else {
                            throw new IllegalStateException("Unknown message type at venue "+getId()+": "+payload);
                        }
                    }});
                
                // Listeners learn of the start only after the JMS context exists.
                outboundControl.onVenueStarted(transitionId);
                // Re-applies the stored period. A positive period schedules the first report to
                // run at once.
                setMetricsNotificationPeriod(metricReportingPeriod);
                
            } catch (JMSException e) {
                LOG.warn(e, "JMS error creating jms-venue-controller: %s (%s)", e.getMessage(), e.getErrorCode());
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Stores the flag for actors created later and applies it to those in actors now. Actors in
     * actorsMovingOut are not updated.
     */
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        this.actorMetricsMessageSourceCountingEnablement = enabled;
        for (ActorHandlerAsync actor : actors.values()) {
            actor.getActorMetrics().setMessageSourceCountingEnablement(enabled);
        }
    }
    
    /**
     * Cancels any current schedule without interrupting a report that is running. For a positive
     * period, it then reports at once and every periodMillis after: 500 gives reports at about 0,
     * 500 and 1000 ms.
     */
    public void setMetricsNotificationPeriod(long periodMillis) {
        if (metricReportingFuture != null) {
            metricReportingFuture.cancel(false);
        }
        this.metricReportingPeriod = periodMillis;
        
        if (periodMillis > 0) {
            LOG.info("Venue %s configuring metric reporting period to %d", id, periodMillis);
            metricReportingFuture = scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override public void run() {
                    try {
                        publishMetrics();
                    } catch (Throwable e) {
                        LOG.warn(e, "Venue encountered an error publishing metrics");
                        // A periodic task that throws is not run again by the
                        // ScheduledExecutorService, so one failed report stops all later reports
                        // until the period is set again.
                        throw Throwables.propagate(e);
                    }
                }}, 0, metricReportingPeriod, TimeUnit.MILLISECONDS);
        } else {
            LOG.info("Venue %s turning off metric reporting", id);
        }
    }
    
    /**
     * For graceful shutdown
     * 
     * @param transitionId
     */
    public void shutdown(TransitionId transitionId) {
        // TODO Check not false before setting to false!
        // If the proto-state then just set to false
        // If state is started, then do a nice ordered shutdown of actors, and then set to false
        if (running.compareAndSet(true, false)) {
            
            // Do full shutdown
            LOG.info("Venue %s shutting down (transition %s)", id, transitionId);

            // This branch runs only when the venue was running. protoRunning is cleared as well,
            // so the proto-running branch cannot also run, and a later protoStart starts afresh.
            protoRunning.set(false);
            // Listeners hear of the shutdown before any actor is terminated.
            outboundControl.onVenueShuttingDown(transitionId);

            // shutdown actors
            List<ListenableFuture<?>> actorTerminationFutures = new ArrayList<ListenableFuture<?>>(actors.size());
            // Each actor gets a sub-transition id made of the parent id, a dash and a counter.
            // Parent T gives T-1, T-2 and so on, in the map's iteration order.
            int counter = 0;
            // terminateActor removes each key from actors during this loop. The concurrent map's
            // weakly consistent iterator allows that without a ConcurrentModificationException.
            for (ActorRef actorRef : actors.keySet()) {
                TransitionId subTransitionId = new TransitionId(transitionId.getId() + "-" + ++counter);
                // A failure to begin one termination is logged and skipped so the remaining actors
                // are still terminated.
                try {
                    ListenableFuture<?> future = terminateActor(subTransitionId, actorRef, true);
                    actorTerminationFutures.add(future);
                } catch (Exception e) {
                    LOG.warn(e, "Error terminating actor %s during venue %s shutdown (transition %s)", actorRef, id, subTransitionId);
                }
            }
            // chain another future for when they've all been terminated
            ListenableFuture<?> compositeActorTerminationFuture = Futures.successfulAsList(actorTerminationFutures);
            try {
                // successfulAsList turns each failed termination into a null result instead of
                // failing, so this wait ends when every actor finishes or after ten seconds. A
                // timeout or error is logged and cleanup goes on regardless.
                compositeActorTerminationFuture.get(VENUE_SHUTDOWN_ACTOR_TERMINATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and continues with cleanup instead of aborting.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // just logging error
                LOG.warn(e, "On shutting down venue, error when terminating remaining actors; continuing...");
            } catch (TimeoutException e) {
                // just logging error
                LOG.warn(e, "On shutting down venue, timeout when terminating remaining actors; continuing...");
            }
        
            // clean-up
            if (metricReportingFuture != null) metricReportingFuture.cancel(true);
            // The null checks cover resources never created. For example, jmsVenueContext stays
            // null if start failed while building it.
            if (jmxController != null) jmxController.unregister();
            if (jmsVenueContext != null) jmsVenueContext.stop();
            if (jmsAdmin != null) jmsAdmin.close();
            // shutdownNow interrupts running tasks and drops queued ones, including a pending
            // metric report.
            if (scheduledExecutor != null) scheduledExecutor.shutdownNow();
            if (pooledExecutor != null) pooledExecutor.shutdownNow();

            // We might not be able to kill single-threaded tasks.
            if (actorExecutorPool != null) actorExecutorPool.shutdownAllNow();

        } else if (protoRunning.compareAndSet(true, false)) {
            
            // We were in proto-running state, and now running is false
            LOG.info("Venue %s in proto-running state shutting down (transition %s)", id, transitionId);
            // A venue that never reached start only announces the shutdown and unregisters its
            // controller. Executors and the admin are left open on this path.
            outboundControl.onVenueShuttingDown(transitionId);
            
            if (jmxController != null) jmxController.unregister();
        }
    }
    
    /**
     * For non-graceful shutdown
     */
    public void kill() {
        // Unlike shutdown, kill sends no outbound event, does not terminate actors one by one and
        // leaves protoRunning set. Executors stop first, then the admin is killed, the controller
        // unregistered and each actor told through venueKilled.
        running.set(false);
        
        LOG.info("Venue %s being killed", id);
        
        // TODO: do hard-kill of venue, of actors, of everything!
        // interrupt everything
        
        if (scheduledExecutor != null) scheduledExecutor.shutdownNow();
        if (pooledExecutor != null) pooledExecutor.shutdownNow();

        // We might not be able to kill single-threaded tasks.
        if (actorExecutorPool != null) actorExecutorPool.shutdownAllNow();

        if (jmsAdmin != null) jmsAdmin.kill();
        if (jmxController != null) jmxController.unregister();
        
        for (ActorHandlerAsync actor : actors.values()) {
            // The actors are still in the map here, because kill removes none of them.
            actor.venueKilled();
        }
    }
    
    // TODO is this necessary?
    public boolean isStarted() {
        // Returns the same flag as isRunning.
        return running.get();
    }
    
    public boolean isProtoRunning() {
        return protoRunning.get();
    }
    
    public boolean isRunning() {
        return running.get();
    }
    
    public VenueId getId() {
        return id;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public VenueMetrics getVenueMetrics() {
        // Each call refreshes the metrics before returning them.
        venueMetrics.refreshMetrics();
        return venueMetrics;
    }
    
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        // Only actors in actors are included, so actors still moving out are omitted. The
        // LinkedHashMap keeps the order in which the map was iterated.
        Map<ActorRef, ActorMetrics> actorMetricses = new LinkedHashMap<ActorRef, ActorMetrics>();
        for (ActorHandlerAsync actorHandler : actors.values()) {
            actorMetricses.put(actorHandler.getActorRef(), actorHandler.getActorMetrics());
        }
        return actorMetricses;
    }

    /**
     * Runs on the scheduled executor. It refreshes every hosted actor's metrics, then the venue's,
     * and reports both through the JMX controller.
     */
    private void publishMetrics() throws OpenDataException, InterruptedException {
        Map<ActorRef, ActorMetrics> actorMetricses = getAllActorMetrics();
        for (ActorMetrics metric : actorMetricses.values()) {
            metric.refreshMetrics();
        }
        venueMetrics.refreshMetrics();
        
        jmxController.onVenueMetricsReport(venueMetrics);
        jmxController.onActorMetricsReport(actorMetricses);
    }

    /**
     * Assigns a new random id to the given spec, initialises the subscriptions for that actor
     * and requests its creation through the outbound control.
     */
    public ActorRef requestNewActor(ActorSpec spec) {
        // The spec is changed here: its id is set. Passing the same spec again therefore fails the
        // hasId check on the second call.
        Preconditions.checkNotNull(spec, "specification");
        Preconditions.checkArgument(!spec.hasId(), "specification.id must not be specified");
        
        String actorId = IdGenerator.makeRandomId(ACTOR_ID_LENGTH);
        spec.setId(actorId);
        ActorRef actorRef = new BasicActorRef(actorId);

        LOG.debug("Venue %s requesting actor %s (spec %s)", id, actorId, spec);

        // Subscriptions are prepared before the request goes out. When createActor later runs for
        // this spec, it prepares them again for the same id.
        initSubscriptionsToActorTopics(actorRef);
        outboundControl.requestNewActor(spec);
        
        return actorRef;
    }
    
    /**
     * Requires a strategy and a spec whose id is not already hosted. The handler is built and
     * started, and the actor goes into actors straight away. The returned future's callback then
     * either announces the actor or removes it and reports a transition error.
     */
    public ListenableFuture<ActorRef> createActor(final TransitionId transitionId, String strategy, ActorSpec spec, Object userData) {
        Preconditions.checkNotNull(strategy, "strategy");
        Preconditions.checkNotNull(spec, "specification");
        Preconditions.checkArgument(spec.hasId(), "specification.id");
        // Checks only actors; an id still in actorsMovingOut does not count as existing.
        Preconditions.checkArgument(!hasActor(spec.getId()), "Actor id %s already exists in venue %s", spec.getId(), displayName);
        
        String actorId = spec.getId();
        final ActorRef actorRef = new BasicActorRef(actorId);

        LOG.info("Venue %s creating new actor %s in (spec %s; transition %s)", id, actorId, spec, transitionId);

        try {
            initSubscriptionsToActorTopics(actorRef);

            ActorMetrics actorMetrics = new ActorMetrics(actorRef);
            // Uses the venue-wide counting flag as it stands when the actor is created.
            actorMetrics.setMessageSourceCountingEnablement(actorMetricsMessageSourceCountingEnablement);
            ActorHandlerAsync handler = newActorHandler(strategy, actorRef, spec, actorMetrics);

            ListenableFuture<ActorRef> rawFuture = handler.start(transitionId, userData);
            FastCallbackFuture<ActorRef> future = new FastCallbackFuture<ActorRef>(rawFuture);

            // The actor is entered before its outcome is known, so getActorHandler can find it
            // while it starts. onFailure removes it again.
            actors.put(actorRef, handler);
            
            // On success the actor is announced to inbound control, outbound control and venue
            // metrics. On failure it is dropped from actors and the error goes out as a transition
            // error.
            future.setPreCompleteCallback(new FutureCallback<ActorRef>() {
                @Override public void onSuccess(ActorRef result) {
                    inboundControl.onActorAdded(actorRef);
                    outboundControl.onActorCreated(transitionId, actorRef);
                    venueMetrics.onActorAdded(actorRef);
                }
                public void onFailure(Throwable t) {
                    LOG.error(t, "Error creating %s actor %s in venue %s (%s)", strategy, actorRef, displayName, spec);
                    actors.remove(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }});
            
            return future;
        } catch (Throwable t) {
            // Synchronous failures, such as subscription setup, factory lookup or handler start,
            // are handled like asynchronous ones and then rethrown unchecked.
            LOG.error(t, "Error creating %s actor %s in venue %s (%s)", strategy, actorRef, displayName, spec);
            actors.remove(actorRef);
            outboundControl.onTransitionError(transitionId, t);
            throw Throwables.propagate(t);
        }
    }

    /**
     * Asks the admin to set up the actor's subscriptions, then closes the actor's comms in finally
     * on every path. A JMS or other failure is logged and rethrown unchecked.
     */
    private void initSubscriptionsToActorTopics(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");
        LOG.debug("Venue %s initializing subscription for actor %s, prior to creation", id, actorRef);
        try {
            jmsAdmin.initSubscriptions(actorRef);
        } catch (JMSException jmse) {
            LOG.warn(jmse, "JMS error initializing durable subscription for actor %s: %s (%s)", actorRef, jmse.getMessage(), jmse.getErrorCode());
            throw Throwables.propagate(jmse);
        } catch (Exception e) {
            LOG.warn(e, "Error initializing durable subscription for actor %s: %s", actorRef, e.getMessage());
            throw Throwables.propagate(e);
        } finally {
            jmsAdmin.closeActorComms(actorRef);
        }
    }
    
    private ActorHandlerAsync newActorHandler(String strategy, ActorRef actorRef, ActorSpec spec, ActorMetrics actorMetrics) {
        // The ref and the spec must share an id. createActor ensures this by building the ref from
        // the spec's id.
        assert actorRef.getId().equals(spec.getId()) : "actorRef="+actorRef+"; spec.id="+spec.getId()+"; spec="+spec;
        try {
            ActorWrapper actorWrapper = newActorWrapper(strategy, actorRef, spec);
            // The executor is keyed by actor id and taken from the shared pool, so this actor's
            // tasks run one at a time.
            PrioritisedExecutorService<ActorTaskPriority> actorExecutor = actorExecutorPool.newExecutor(actorRef.getId());
            return new ActorHandlerAsync(this, jmsAdmin, actorExecutor, actorWrapper, strategy, spec, actorMetrics);
        } catch (JMSException jmse) {
            LOG.warn(jmse, "JMS error building actor: %s (%s)", jmse.getMessage(), jmse.getErrorCode());
            throw Throwables.propagate(jmse);
        } catch (Exception e) {
            LOG.warn(e, "Error building actor: %s", e.getMessage());
            throw Throwables.propagate(e);
        }
    }

    private ActorWrapper newActorWrapper(String strategy, ActorRef actorRef, ActorSpec specification) {
        try {
            // RuntimeExceptions from the registry lookup or the wrapper constructor are logged and
            // rethrown unchanged.
            ActorFactory actorFactory = actorFactoryRegistry.getFactory(strategy);
            return new ActorWrapper(actorFactory, specification, actorRef);
        } catch (RuntimeException e) {
            LOG.warn(e, "Error building actor: %s", e.getMessage());
            throw Throwables.propagate(e);
        }
    }
    
    public ActorHandlerAsync getActorHandler(ActorRef actorRef) {
        // Only actors in actors are found. A terminated, moving-out or unknown actor gives
        // IllegalArgumentException.
        Preconditions.checkNotNull(actorRef, "actorRef");
        ActorHandlerAsync actorHandler = actors.get(actorRef);
        if (actorHandler == null) {
            throw new IllegalArgumentException(String.format("Unknown actor %s", actorRef));
        }
        return actorHandler;
    }

    public ListenableFuture<?> injectActorMessage(final ActorRef actorRef, final Serializable payload, final ActorRef pseudoSenderRef) {
        // Fails synchronously if the actor is unknown; otherwise it returns the handler's future
        // for the injected message.
        ActorHandlerAsync handler = getActorHandler(actorRef);
        return handler.onInjectedMessage(payload, pseudoSenderRef);
    }
    
    /**
     * Blocks until the handler's moveOut yields its inner future. It then moves the actor from
     * actors to actorsMovingOut and announces the removal. The inner future's success or failure
     * clears actorsMovingOut, and only a failure sends a transition error.
     */
    public ListenableFuture<?> moveOutActor(TransitionId transitionId, final ActorRef actorRef, final VenueId destinationVenue) {
        LOG.info("Venue %s moving out actor %s to venue %s (transition %s)", id, actorRef, destinationVenue, transitionId);

        Preconditions.checkNotNull(actorRef, "actorRef");
        Preconditions.checkNotNull(destinationVenue, "destinationVenue");
        
        final ActorHandlerAsync handler = getActorHandler(actorRef);

        ListenableFuture<ListenableFuture<Void>> preFuture = handler.moveOut(transitionId, destinationVenue);
        // TODO actorsMovingOut handling should be inside these? assuming thread is same? (and that move-in won't be done back to same venue until after the future completes)
        // TODO Need "control.onActorMoveOutComplete" and "control.onActorMoveOutFailed" events, or similar
        
        try {
            // get() blocks here. If it is interrupted or fails, nothing below has run and the
            // actor stays in actors.
            ListenableFuture<Void> rawFuture = preFuture.get();
            final FastCallbackFuture<Object> future = new FastCallbackFuture<Object>((ListenableFuture) rawFuture);

            // The actor goes into actorsMovingOut before leaving actors, so it is in at least one
            // of the two maps throughout the move.
            actorsMovingOut.put(actorRef, handler);
            actors.remove(actorRef);
            
            // The removal is announced as soon as the handover begins, not when it completes.
            inboundControl.onActorRemoved(actorRef);
            venueMetrics.onActorRemoved(actorRef);
            
            future.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override public void onSuccess(Object result) {
                    actorsMovingOut.remove(actorRef);
                }
                @Override public void onFailure(Throwable t) {
                    LOG.error(t, "Error moving out actor %s from venue %s to %s, transition %s", actorRef, id, destinationVenue, transitionId);
                    actorsMovingOut.remove(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }});
            return future;
        } catch (InterruptedException e) {
            LOG.warn(e, "Interrupted moving out actor %s from venue %s to %s, transition %s", actorRef, id, destinationVenue, transitionId);
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        } catch (ExecutionException e) {
            LOG.error(e, "Error moving out actor %s from venue %s to %s, transition %s", actorRef, id, destinationVenue, transitionId);
            throw Throwables.propagate(e);
        }
    }
    
    /**
     * Rebuilds an actor from a handover state, which arrives through the JMS listener or from a
     * caller. The transition id must equal the one inside the state.
     */
    public ListenableFuture<?> moveInActor(TransitionId transitionId, final ActorHandoverState handoverState) {
        Preconditions.checkNotNull(transitionId, "transitionId");
        Preconditions.checkNotNull(handoverState, "handoverState");
        Preconditions.checkArgument(transitionId.equals(handoverState.getTransitionId()), "transitionId=%s; handoverState.transitionId=%s", transitionId, handoverState.getTransitionId());

        LOG.info("Venue %s moving in actor %s from old venue %s (transition %s)", id, handoverState.getActorRef(), handoverState.getOldVenueId(), transitionId);
        
        final ActorRef actorRef = handoverState.getActorRef();
        final ActorSpec spec = handoverState.getActorSpec();
        String strategy = handoverState.getActorFactoryStrategy();
        // The metrics object carried in the handover state is reused for the new handler, instead
        // of creating a fresh ActorMetrics as createActor does.
        final ActorMetrics actorMetrics = handoverState.getMetrics();

        try {
            // Refuses an actor that is already hosted. Only actors is checked.
            if (actors.containsKey(actorRef)) {
                throw new IllegalArgumentException("Actor already exists: cannot move in actor " + actorRef + " in venue " + id);
            }

            ActorHandlerAsync handler = newActorHandler(strategy, actorRef, spec, actorMetrics);

            ListenableFuture<?> rawFuture = handler.moveIn(transitionId, handoverState);
            FastCallbackFuture<Object> future = new FastCallbackFuture<Object>((ListenableFuture) rawFuture);
            
            // The actor is entered before the move-in completes so it can be reached meanwhile.
            // onFailure removes it.
            actors.put(actorRef, handler);
            future.setPreCompleteCallback(new FutureCallback<Object>() {
                // Unlike createActor, success here updates only inbound control and metrics and
                // sends no outbound event.
                @Override public void onSuccess(Object result) {
                    inboundControl.onActorAdded(actorRef);
                    venueMetrics.onActorAdded(actorRef);
                }
                @Override public void onFailure(Throwable t) {
                    LOG.error(t, "Error moving in actor %s to venue %s from %s (spec %s), transition %s", actorRef, id, handoverState.getOldVenueId(), spec, transitionId);
                    actors.remove(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }});
            return future;
        } catch (Throwable t) {
            // A synchronous failure before the put leaves actors unchanged. It is logged and
            // rethrown, with no transition error sent.
            LOG.error(t, "Error moving in actor %s to venue %s from %s (spec %s), transition %s", actorRef, id, handoverState.getOldVenueId(), spec, transitionId);
            throw Throwables.propagate(t);
        }
    }
    
    /**
     * Removes the actor from actors as soon as termination begins. On success the removal is
     * announced to outbound control, inbound control and metrics. On failure, force decides: with
     * force the same announcements are made and a transition error is added, and without it only a
     * log entry is written. Either way the actor stays out of actors.
     */
    public ListenableFuture<?> terminateActor(final TransitionId transitionId, final ActorRef actorRef, final boolean force) {
        LOG.info("Venue %s terminating actor %s (force %b; transition %s)", id, actorRef, force, transitionId);
        Preconditions.checkNotNull(actorRef, "actorRef");
        // getActorHandler throws for an unknown actor before any state changes.
        ListenableFuture<?> rawFuture = getActorHandler(actorRef).terminate(transitionId, force);
        FastCallbackFuture<Object> future = new FastCallbackFuture<Object>((ListenableFuture) rawFuture);
        
        actors.remove(actorRef);
        future.setPreCompleteCallback(new FutureCallback<Object>() {
            @Override public void onSuccess(Object result) {
                outboundControl.onActorTerminated(transitionId, actorRef);
                inboundControl.onActorRemoved(actorRef);
                venueMetrics.onActorRemoved(actorRef);
            }
            @Override public void onFailure(Throwable t) {
                LOG.error(t, "Error terminating actor %s in venue %s (force=%s, transition %s)", actorRef, displayName, force, transitionId);
                if (force) {
                    outboundControl.onActorTerminated(transitionId, actorRef);
                    inboundControl.onActorRemoved(actorRef);
                    venueMetrics.onActorRemoved(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }
            }});
        return future;
    }
    
    /**
     * Only hosted actors count, so an actor that is moving out gives false.
     */
    public boolean hasActor(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");
        return actors.containsKey(actorRef);
    }
    
    private boolean hasActor(String actorId) {
        Preconditions.checkNotNull(actorId, "actorId");
        // Used by createActor's duplicate check on the spec's id.
        return hasActor(new BasicActorRef(actorId));
    }
    
    public Actor getActor(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");
        return getActorHandler(actorRef).getActor();
    }

    public Collection<ActorRef> getActorRefs() {
        // A snapshot copy, so later changes to actors do not show in the returned set.
        return ImmutableSet.copyOf(actors.keySet());
    }

    /**
     * Generates actor-refs for actors that we don't necessarily currently have. Use with caution!
     */
    public ActorRef lookupActorRef(String actorId) {
        Preconditions.checkNotNull(actorId, "actorId");
        // Builds a ref without consulting actors, so the result may name no hosted actor.
        return new BasicActorRef(actorId);
    }
    
    public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        // Matches on the spec's movability and keeps the map's iteration order. The returned set
        // is read-only.
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (ActorHandlerAsync actor : actors.values()) {
            if (actor.getSpecification().getMovability() == movability) {
                result.add(actor.getActorRef());
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public Set<ActorRef> getActorsMovingOut() {
        // A snapshot of actors whose move-out future has not yet completed.
        return ImmutableSet.copyOf(actorsMovingOut.keySet());
    }

    /**
     * Changes the default broker to be used for messages that are sent from this venue to other destinations.
     * Actors within the venue will need to have their comms reset.
     * Messages to this venue will still be accessible at the original broker(s)
     */
    public ListenableFuture<?> switchoverPrimaryBroker(final TransitionId transitionId, final BrokerId brokerId) throws InterruptedException {
        // Sets the admin's primary broker, then the JMS context's if start has run, then asks each
        // hosted actor to switch. The outbound event fires only if every actor succeeds, because
        // allAsList fails as soon as any one fails.
        LOG.info("Venue %s switching primary broker %s to %s (transition %s)", id, jmsAdmin.getPrimaryBroker(), brokerId, transitionId);
        
        try {
            jmsAdmin.setPrimaryBroker(brokerId);
            if (jmsVenueContext != null) {
                jmsVenueContext.switchoverPrimaryBroker(brokerId);
            }
            
            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.switchoverPrimaryBroker(transitionId, brokerId);
                futures.add(future);
            }
            
            // With no hosted actors the list is empty, so the compound future completes at once
            // and the event is sent straight away.
            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            FastCallbackFuture<Object> compoundFuture = new FastCallbackFuture<Object>((ListenableFuture) rawCompoundFuture);
            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override public void onSuccess(Object result) {
                    outboundControl.onBrokerSwitchedOver(transitionId, brokerId);
                }
                @Override public void onFailure(Throwable t) {
                    LOG.warn(t, "Error switching primary broker url to %s: %s", brokerId, t.getMessage());
                    outboundControl.onTransitionError(transitionId, t);
                }});
            return compoundFuture;
            
            // TODO What is protocol for venue when failover changed?
            // TODO move site as another venue in property-file set?

        } catch (JMSException e) {
            // A synchronous JMS error is reported as a transition error and rethrown. If it came
            // from the JMS context, the admin's primary has already been changed.
            LOG.warn(e, "Error switching primary broker url to %s: %s", brokerId, e.getMessage());
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Follows the same fan-out as switchoverPrimaryBroker: admin first, then the JMS context if
     * started, then each hosted actor. onBrokerAdded fires only when all actors succeed.
     */
    public ListenableFuture<?> addBroker(final TransitionId transitionId, final BrokerId brokerId) {
        LOG.info("Venue %s adding broker %s (transition %s)", id, brokerId, transitionId);
        
        try {
            boolean added = jmsAdmin.addBroker(brokerId);
            if (!added) {
                // TODO What about duplicates in list? e.g. through user-error
                LOG.info("Venue %s already new of broker %s, so add was a no-op (transition %s)", id, brokerId, transitionId);
                // The admin returned false, so this gives an already-completed future and sends no
                // outbound event; callers can treat a repeat add like a finished one.
                return Futures.immediateFuture(null);
            }
            
            if (jmsVenueContext != null) {
                jmsVenueContext.addBroker(brokerId);
            }
            
            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.addBroker(transitionId, brokerId);
                futures.add(future);
            }
            
            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            FastCallbackFuture<Object> compoundFuture = new FastCallbackFuture<Object>((ListenableFuture) rawCompoundFuture);
            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override public void onSuccess(Object result) {
                    outboundControl.onBrokerAdded(transitionId, brokerId);
                }
                @Override public void onFailure(Throwable t) {
                    LOG.warn(t, "Error adding broker url %s to venue %s: %s", brokerId, id, t.getMessage());
                    outboundControl.onTransitionError(transitionId, t);
                }});
            // The outbound event and any transition error come from this future's callback, not
            // from the synchronous path.
            return compoundFuture;
        } catch (JMSException e) {
            LOG.warn(e, "Error adding broker url %s to venue %s: %s", brokerId, id, e.getMessage());
            // Synchronous JMS errors from the admin or the context are reported as a transition
            // error and rethrown unchecked.
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }
    
    public ListenableFuture<?> removeBroker(final TransitionId transitionId, final BrokerId brokerId) {
        LOG.info("Venue %s removing broker %s (transition %s)", id, brokerId, transitionId);
        
        try {
            // Follows the same fan-out order as addBroker. onBrokerRemoved fires only when every
            // hosted actor has removed the broker.
            boolean removed = jmsAdmin.removeBroker(brokerId);
            if (!removed) {
                LOG.info("Venue %s did not know of broker %s, so remove was a no-op (transition %s)", id, brokerId, transitionId);
                // The admin did not know the broker, so this gives an already-completed future and
                // sends no event.
                return Futures.immediateFuture(null);
            }
            
            if (jmsVenueContext != null) {
                jmsVenueContext.removeBroker(brokerId);
            }
            
            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.removeBroker(transitionId, brokerId);
                futures.add(future);
            }
            
            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            FastCallbackFuture<Object> compoundFuture = new FastCallbackFuture<Object>((ListenableFuture) rawCompoundFuture);
            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override public void onSuccess(Object result) {
                    outboundControl.onBrokerRemoved(transitionId, brokerId);
                }
                @Override public void onFailure(Throwable t) {
                    LOG.warn(t, "Error removing broker url %s from venue %s: %s", brokerId, id, t.getMessage());
                    outboundControl.onTransitionError(transitionId, t);
                }});
            return compoundFuture;
        } catch (JMSException e) {
            LOG.warn(e, "Error removing broker url %s from venue %s: %s", brokerId, id, e.getMessage());
            // Synchronous JMS errors are reported as a transition error and rethrown, as in
            // addBroker.
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }

    public BrokerId getPrimaryBroker() {
        // Read from whichever admin is current, including one that setBrokerType installed.
        return jmsAdmin.getPrimaryBroker();
    }
    
    public Set<BrokerId> getBrokers() {
        // The same set that setBrokerType and start test when checking for configured brokers.
        return jmsAdmin.getBrokerIds();
    }
    
    public JmsVenueContext getJmsVenueContext() {
        // Null until start has created it.
        return jmsVenueContext;
    }
    
    @Override
    public String toString() {
        return "Venue("+getId()+")";
    }
    
    /**
     * Collects settings for the private constructor. builder(...) sets only the id; the other
     * fields have defaults or may stay unset.
     */
    public static class Builder {
        private VenueId id;
        private String displayName;
        private JmsAdmin jmsAdmin;
        private ActorFactoryRegistry actorFactoryRegistry;
        /**
         * By default, metric reports run 500 ms apart.
         */
        private long metricReportingPeriod = 500;
        /**
         * Defaults to the JVM's platform MBean server.
         */
        private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        
        public Builder id(VenueId id) {
            this.id = Preconditions.checkNotNull(id, "id");
            // Resets displayName to the id string, so a custom name must be set after this call.
            this.displayName = id.getId();
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = Preconditions.checkNotNull(displayName, "displayName");
            return this;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry actorFactoryRegistry) {
            this.actorFactoryRegistry = Preconditions.checkNotNull(actorFactoryRegistry, "actorFactoryRegistry");
            return this;
        }
        
        public Builder jmsAdmin(JmsAdmin jmsAdmin) {
            this.jmsAdmin = Preconditions.checkNotNull(jmsAdmin, "jmsAdmin");
            return this;
        }

        public Builder jmsAdmin(JmsAdmin jmsAdmin, Map<String, String> properties) {
            this.jmsAdmin = Preconditions.checkNotNull(jmsAdmin, "jmsAdmin");
            Preconditions.checkNotNull(properties, "properties");
            // Configures the admin with the properties at once; build starts it later.
            this.jmsAdmin.configure(properties);
            return this;
        }

        public Builder metricReportingPeriod(long val, TimeUnit timeUnit) {
            // Converted to milliseconds, so (2, SECONDS) becomes 2000. Smaller units truncate:
            // (500, MICROSECONDS) becomes 0, which turns reporting off.
            this.metricReportingPeriod = timeUnit.toMillis(val);
            return this;
        }
        
        public Builder mbeanServer(MBeanServer val) {
            // Not null-checked; the value is passed as given to the VenueController at
            // proto-start.
            this.mbeanServer = val;
            return this;
        }
        
        public Venue build() {
            // TODO Do file-based registrations (e.g. create a .properties file for each factory), 
            // or standard properties lists e.g. venue.actorFactories=monterey.actor.PojoActorFactory
            
            if (actorFactoryRegistry == null) {
                // The default registry holds only the "pojo" strategy, which createActor and
                // moveInActor look up by name.
                actorFactoryRegistry = new ActorFactoryRegistry();
                actorFactoryRegistry.addFactory("pojo", new PojoFactory());
            }
            
            // The admin is started after the venue exists, under the venue id, in the same way
            // setBrokerType starts the admin it builds.
            Venue result = new Venue(this);
            
            if (jmsAdmin != null) {
                jmsAdmin.start(id);
            }
            return result;
        }
    }
}
