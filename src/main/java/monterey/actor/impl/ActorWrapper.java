/*
 * Holds one actor made from its spec by a factory and passes the venue's init and message calls
 * straight to it. Getting and setting state work only for a StatefulActor: for any other actor
 * getState gives null and setState fails.
 */
package monterey.actor.impl;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.StatefulActor;
import monterey.actor.factory.ActorFactory;

/**
 * Creates an actor through its factory, and makes the venue's calls on it.
 */
public class ActorWrapper
	{

	private final ActorRef actorRef;

	private final Actor actor;

	public ActorWrapper(ActorFactory actorFactory, ActorSpec spec, ActorRef actorRef)
		{
		this.actorRef = actorRef;
		// A factory that returns null fails here with a NullPointerException naming the spec, so
		// the actor field is never null.
		this.actor = Preconditions.checkNotNull(actorFactory.newActor(spec), "actor of %s", spec);
		}

	public ActorRef getActorRef()
		{
		return actorRef;
		}

	public Actor getActor()
		{
		return actor;
		}

	public void init(ActorContext context)
		{
		actor.init(context);
		}

	public void onMessage(Object payload, MessageContext messageContext)
		{
		actor.onMessage(payload, messageContext);
		}

	/**
	 * @return the actor's state, or null when it is not a StatefulActor
	 */
	public Serializable getState()
		{
		return (actor instanceof StatefulActor) ? ((StatefulActor) actor).getState() : null;
		}

	public void setState(Object state)
		{
		// Checked before the cast, so state given to a plain Actor fails with an
		// IllegalStateException naming its ref instead of a ClassCastException.
		Preconditions.checkState(actor instanceof StatefulActor, "Actor %s is not a StatefulActor: cannot set its state", actorRef);
		((StatefulActor) actor).setState(state);
		}

	}
