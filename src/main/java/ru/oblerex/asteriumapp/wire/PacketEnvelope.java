/*
 * Immutable description of a request, handed with its answer to the callback. Wire stores one with
 * ready false and passes a new one with ready true when the answer arrives.
 */
package ru.oblerex.asteriumapp.wire;

/**
 * What Wire knows of a request when its answer is handed on: its id and method, and whether the
 * server's answer arrived (ready) or the request was dropped with the connection.
 */
public class PacketEnvelope {
	public final long id;
	public final String method;
	public final boolean ready;

	public PacketEnvelope(long id, String method, boolean ready) {
		this.id = id;
		this.method = method;
		this.ready = ready;
	}
}
