/*
 * Common type of both handover forwarders, adding nothing to JmsMessageListener.
 */
package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

public interface IHandoverForwarder extends JmsMessageListener
	{
	}
