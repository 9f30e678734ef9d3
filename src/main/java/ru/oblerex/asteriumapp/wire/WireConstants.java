/*
 * Constants shared by Wire and its callers: login domains, placeholder provider and network names,
 * and error codes.
 */
package ru.oblerex.asteriumapp.wire;

public final class WireConstants {
	/** Login domain of the service's own accounts; social logins use "Google", "VK" or "Facebook". */
	public static final String DEFAULT_DOMAIN = "Oblerex";
	/** Social network of a session that did not log in through one. */
	public static final String NONE = "None";
	/** Auth provider while no session is open. */
	public static final String UNDEFINED_USER = "Undefined";

	/** Error of a request whose connection closed before the answer came. */
	public static final int ERROR_NOT_DELIVERED = 1000;

	/**
	 * Private constructor: the class only holds constants and is never instantiated.
	 */
	private WireConstants() {}
}
