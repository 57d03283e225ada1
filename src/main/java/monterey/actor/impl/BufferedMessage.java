package monterey.actor.impl;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

/**
 * An inbound message, held so that it can be passed on later: by InboundOrderGuarantor while its
 * route changes over, and (as ControlMessages.ForwardedMessage) to an actor's new venue.
 */
public class BufferedMessage implements Serializable
	{

	private static final long serialVersionUID = 1L;

	final BrokerId brokerId;

	final ActorRef senderRef;

	final String topicName;

	final Serializable payload;

	final Map<String, ? extends Object> properties;

	protected BufferedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties)
		{
		this.brokerId = brokerId;
		this.senderRef = senderRef;
		this.topicName = topicName;
		this.payload = payload;
		this.properties = properties;
		}

	public static BufferedMessage newDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties)
		{
		return new BufferedMessage(brokerId, senderRef, null, payload, properties);
		}

	public static BufferedMessage newSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties)
		{
		return new BufferedMessage(brokerId, senderRef, topicName, payload, properties);
		}

	public Serializable getPayload()
		{
		return payload;
		}

	public Map<String, ? extends Object> getProperties()
		{
		return properties;
		}

	/**
	 * Passes this message to the listener as it first came: published when it has a topic, else direct.
	 */
	public void passTo(JmsMessageListener listener)
		{
		if (topicName != null)
			{
			listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
			}
		else
			{
			listener.onDirectMessage(brokerId, senderRef, payload, properties);
			}
		}

	@Override
	public String toString()
		{
		return "message from " + senderRef + (topicName != null ? " on " + topicName : "") + ": " + payload;
		}

	}
