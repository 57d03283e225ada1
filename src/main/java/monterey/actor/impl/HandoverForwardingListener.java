package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

/**
 * JmsMessageListener used during handover to monitor message forwarding.
 */
public interface HandoverForwardingListener extends JmsMessageListener
	{

	/**
	 * Notifies the listener that forwarding is now complete.
	 */
	public abstract void onForwardingComplete();

	}
