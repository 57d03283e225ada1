/*
 * Bridges a venue to JMX. The constructor wraps the venue's inbound control as a standard emitter
 * MBean named after the venue id, and register and unregister add it to and remove it from the
 * server. Each outbound event or metrics report becomes a notification from that MBean, sourced
 * from its object name, numbered from one shared counter and stamped with the current time.
 */
package monterey.venue.management.impl.jmx;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Puts a venue's inbound control on an MBean server as monterey:type=Venue,name=&lt;venue id&gt;, and sends
 * each outbound event and metrics report as a notification of that MBean: its type is the event's
 * method name, its user data the event's argument (or a list of its arguments).
 */
public class VenueController implements VenueOutboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueController.class);

    private final MBeanServer mbeanServer;
    private final ObjectName objectName;
    private final StandardEmitterMBean mbean;
    /**
     * Starts at 0, so the first notification gets number 1; incrementAndGet keeps the numbers
     * unique when events are sent from several threads.
     */
    private final AtomicLong sequence = new AtomicLong();

    public VenueController(VenueInboundControl inboundControl, MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
        try {
            // Built from the id's text; an id containing characters that object names reserve,
            // such as a comma, equals sign, colon or asterisk, makes this throw a
            // MalformedObjectNameException, which is rethrown unchecked.
            this.objectName = new ObjectName("monterey:type=Venue,name=" + inboundControl.getVenueId());
            // Exposes only VenueInboundControl's methods, with getVenueId and getActors becoming
            // the attributes VenueId and Actors and the rest becoming operations.
            this.mbean = new StandardEmitterMBean(inboundControl, VenueInboundControl.class, new NotificationBroadcasterSupport());
        } catch (JMException e) {
            // JMException is checked, so it is wrapped as an unchecked exception and the
            // constructor fails.
            throw Throwables.propagate(e);
        }
    }

    public void register() {
        try {
            // Registering again under the same name throws InstanceAlreadyExistsException,
            // rethrown unchecked.
            mbeanServer.registerMBean(mbean, objectName);
            LOG.info("Registered venue MBean %s", objectName);
        } catch (JMException e) {
            throw Throwables.propagate(e);
        }
    }

    public void unregister() {
        try {
            // Checking first makes unregistering a no-op when the MBean was never registered or is
            // already gone; failures are logged instead of thrown, so shutdown can carry on.
            if (mbeanServer.isRegistered(objectName)) {
                mbeanServer.unregisterMBean(objectName);
            }
        } catch (JMException e) {
            LOG.warn(e, "Error unregistering venue MBean %s", objectName);
        }
    }

    private void notify(String type, Object... data) {
        Notification notification = new Notification(type, objectName, sequence.incrementAndGet(), System.currentTimeMillis());
        // A single argument becomes the user data itself, several become a list in argument order.
        // For example, onVenueStarted(t) gives userData t, while onActorCreated(t, a) gives the
        // list [t, a].
        notification.setUserData(data.length == 1 ? data[0] : Arrays.asList(data));
        mbean.sendNotification(notification);
    }

    /**
     * Not part of the outbound interface; metrics are reported through the same notification
     * channel under their own type name.
     */
    public void onVenueMetricsReport(VenueMetrics venueMetrics) {
        notify("onVenueMetricsReport", venueMetrics);
    }

    public void onActorMetricsReport(Map<ActorRef, ActorMetrics> actorMetrics) {
        notify("onActorMetricsReport", actorMetrics);
    }

    @Override public void requestNewActor(ActorSpec spec) {
        notify("requestNewActor", spec);
    }

    @Override public void onVenueStarted(TransitionId transitionId) {
        notify("onVenueStarted", transitionId);
    }

    @Override public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
        notify("onActorCreated", transitionId, actorRef);
    }

    @Override public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
        notify("onActorTerminated", transitionId, actorRef);
    }

    @Override public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
        notify("onActorMoveOutComplete", transitionId, actorRef);
    }

    @Override public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
        notify("onActorMoveInComplete", transitionId, actorRef);
    }

    @Override public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
        notify("onBrokerSwitchedOver", transitionId, newPrimaryBroker);
    }

    @Override public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
        notify("onBrokerAdded", transitionId, brokerId);
    }

    @Override public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
        notify("onBrokerRemoved", transitionId, brokerId);
    }

    @Override public void onVenueShuttingDown(TransitionId transitionId) {
        notify("onVenueShuttingDown", transitionId);
    }

    @Override public void onTransitionError(TransitionId transitionId, Throwable cause) {
        notify("onTransitionError", transitionId, cause);
    }
}
