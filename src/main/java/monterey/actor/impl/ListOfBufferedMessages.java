/*
 * Holds the messages buffered for one route, together with the two changeover markers that bound
 * it. readyToFlush requires both markers to be present. Each setter also records a route id taken
 * from its marker's payload, and compareTo uses that id to order buffers for draining. nextRouteId
 * links to the buffer that should flush after this one; 0 means none is linked.
 */
package monterey.actor.impl;

import java.util.ArrayList;

import monterey.venue.ControlMessages;

public class ListOfBufferedMessages extends ArrayList<BufferedMessage>
		implements Comparable<ListOfBufferedMessages> {

	private static final long serialVersionUID = 5916045017249627322L;

	// Fields
	//

	private BufferedMessage firstFromNew;

	private BufferedMessage lastFromOld;

	private int nextRouteId = 0;

	private int routeId = 0;

	public int getRouteId() {
		return routeId;
	}

	public int getNextRouteId() {
		return nextRouteId;
	}

	public void setNextRouteId(int nextRouteId) {
		this.nextRouteId = nextRouteId;
	}

	public boolean readyToFlush() {
		return (firstFromNew != null) && (lastFromOld != null);
	}

	public BufferedMessage getLastFromOld() {
		return lastFromOld;
	}

	public BufferedMessage getFirstFromNew() {
		return firstFromNew;
	}

	public void setFirstFromNew(BufferedMessage firstFromNew) {
		this.firstFromNew = firstFromNew;
		// The payload must be a Changeover. The first-from-new setter records its old route and
		// the last-from-old setter records its new route, and whichever runs last decides the id.
		routeId = ((ControlMessages.Changeover) firstFromNew.getPayload()).getOldRouteId();
	}

	public void setLastFromOld(BufferedMessage lastFromOld) {
		this.lastFromOld = lastFromOld;
		routeId = ((ControlMessages.Changeover) lastFromOld.getPayload()).getNewRouteId();
	}

	@Override
	public int compareTo(ListOfBufferedMessages other) {
		// Sorts ascending by the recorded route id.
		return this.getRouteId() - other.getRouteId();
	}
}
