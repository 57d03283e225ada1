package monterey.actor.impl;

/**
 * The priorities of an actor's tasks: management before messages.
 */
public enum ActorTaskPriority
	{
	CONTROLPLANE_TASK,
	DATAPLANE_TASK
	}
