/*
 * Keeps a single process-wide WebSocket session to the tracking service. connect opens a socket
 * whose open callback sends login. send registers a callback by request id, and receive matches
 * answers to those ids or routes pushed events to handlers by name. Socket callbacks arrive on the
 * WebSocket library's threads while every callback and broadcast is posted to the main thread, so
 * the maps and the socket are guarded by locks and the flags are volatile. When a connection
 * drops, every outstanding request is answered as not delivered, and an unforced drop after a
 * successful login is reopened after a delay.
 */
package ru.oblerex.asteriumapp.wire;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.dialog.OblerexApp;

/**
 * The connection to the tracking service: one WebSocket carrying JSON frames.
 * Requests are {"id", "method", "params"?}; answers {"id", "data": {"result", ...}};
 * pushed events {"event", "data"}. The first request of a connection is "login".
 * Answers and events are handed on on the main thread. State changes go out as the local
 * broadcasts Oblerex.Wire.CONNECTED (extras photoUrl, photoUploadUrl), DISCONNECTED (forced),
 * AUTH_FAILED (socialDomain) and RECONNECTION_CANCELLED.
 */
public class Wire {
	private static final String TAG = "Wire";
	/**
	 * Wait before reopening after an unforced drop.
	 */
	private static final long RECONNECT_DELAY_MS = 5000;

	private static final Wire instance = new Wire();

	public static Wire getInstance() {
		return instance;
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One handler per event name; a second addHandler for the same name replaces the first.
	 * Guarded by its own monitor, not Wire's.
	 */
	private final Map<String, WireHandler> handlers = new HashMap<>();
	/**
	 * Requests awaiting an answer, by id, guarded by Wire's monitor. receive and fail both remove
	 * an entry before answering it, so each callback runs at most once.
	 */
	private final Map<Long, Pending> pending = new HashMap<>();
	/**
	 * Never reset, so ids stay unique across reconnects for the life of the process.
	 */
	private long lastId = 0;

	private String wsUrl, user, password, domain, socialToken, email;
	private WebSocketClient socket;
	/**
	 * The data object of the last successful login answer, which the getters read. A disconnect
	 * leaves it in place; only resetState clears it.
	 */
	private JSONObject session;
	/**
	 * started means connect was called and disconnect has not been since. closing means a close
	 * was asked for, which marks the next drop as forced. autoReconnect decides whether an
	 * unforced drop is reopened.
	 */
	private volatile boolean started, connecting, connected, reconnecting, autoReconnect, closing;

	/**
	 * Runs on the main thread RECONNECT_DELAY_MS after an unforced drop; disconnect cancels it
	 * while it is still waiting.
	 */
	private final Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			reconnecting = false;
			open();
		}
	};

	private static class Pending {
		final PacketEnvelope envelope;
		final ResponseCallback callback;

		Pending(PacketEnvelope envelope, ResponseCallback callback) {
			this.envelope = envelope;
			this.callback = callback;
		}
	}

	private Wire() {}

	/**
	 * Only stores the values. login reads them at the next open, so a change does not affect a
	 * session that is already logged in.
	 */
	public void configure(String wsUrl, String user, String password, String domain, String socialToken, String email) {
		this.wsUrl = wsUrl;
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.socialToken = socialToken;
		this.email = email;
	}

	/**
	 * login overwrites this on every answer that arrives: true on success, false on refusal.
	 */
	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/** Opens the connection and logs in with what configure gave. */
	public void connect() {
		// started is set first so that closed() may schedule a reconnect for this connection.
		started = true;
		open();
	}

	/**
	 * Synchronized so the socket field changes under the same lock that closed() and send() use to
	 * read it.
	 */
	private synchronized void open() {
		if (socket != null) {
			// a second connect replaces the open connection rather than keeping two
			socket.close();
		}
		// Cleared so that a drop of the new socket counts as unforced unless close() is called
		// again.
		closing = false;
		connecting = true;
		socket = new WebSocketClient(URI.create(wsUrl)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				login();
			}

			@Override
			public void onMessage(String message) {
				receive(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Passes its own client so closed() can ignore a socket that open() has already
				// replaced.
				closed(this);
			}

			@Override
			public void onError(Exception ex) {
				Log.w(TAG, "connection error: " + ex);
			}
		};
		// Returns at once; the handshake proceeds on the library's thread, and onOpen then starts
		// the login.
		socket.connect();
	}

	private void login() {
		try {
			JSONObject params = new JSONObject();
			params.put("user", user);
			params.put("password", password);
			params.put("domain", domain);
			params.put("socialToken", socialToken);
			params.put("email", email);
			send(buildRequest("login", params), new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope env, JSONObject body) throws JSONException {
					JSONObject data = body.getJSONObject("data");
					// Success needs both an arrived answer and result 0. An undelivered answer
					// matches neither branch, which leaves the drop to closed().
					if (env.ready && 0 == data.getLong("result")) {
						session = data;
						connecting = false;
						connected = true;
						autoReconnect = true; // logged in: a dropped connection is reopened (the map's reconnect popup)
						Intent intent = new Intent("Oblerex.Wire.CONNECTED");
						intent.putExtra("photoUrl", data.optString("photoUrl", null));
						intent.putExtra("photoUploadUrl", data.optString("photoUploadUrl", null));
						intent.putExtra("skytag", getSkytag()); // the drawer's header reads it
						broadcast(intent);
					} else if (env.ready) {
						// A refusal turns reconnection off and closes with closing set, so the
						// drop counts as forced and no reconnect follows.
						autoReconnect = false;
						broadcast(new Intent("Oblerex.Wire.AUTH_FAILED").putExtra("socialDomain", domain));
						close();
					}
				}
			});
		} catch (JSONException e) {
			Log.e(TAG, "login request", e);
		}
	}

	/**
	 * Only numbers and wraps a request; nothing is sent or registered until send is called with
	 * it.
	 */
	public JSONObject buildRequest(String method, JSONObject params) throws JSONException {
		JSONObject request = new JSONObject();
		synchronized (this) {
			// Incremented under the lock so concurrent callers get distinct ids; the first request
			// of the process gets id 1.
			request.put("id", ++lastId);
		}
		request.put("method", method);
		if (params != null) {
			request.put("params", params);
		}
		return request;
	}

	/** Sends a built request; its answer goes to cb, which may be null. */
	public void send(JSONObject request, ResponseCallback cb) throws JSONException {
		// Needs the id and method put there by buildRequest; without them getLong or getString
		// throws before anything is registered.
		PacketEnvelope envelope = new PacketEnvelope(request.getLong("id"), request.getString("method"), false);
		WebSocketClient target;
		// The callback is registered before the frame goes out, so an answer that arrives at once
		// still finds it.
		synchronized (this) {
			target = socket;
			if (cb != null) {
				pending.put(envelope.id, new Pending(envelope, cb));
			}
		}
		if (target != null && target.isOpen()) {
			target.send(request.toString());
		} else {
			// With no open socket, the callback, if any, gets result 1 with ERROR_NOT_DELIVERED on
			// the main thread instead of an exception here.
			fail(envelope.id);
		}
	}

	public void addHandler(String event, WireHandler handler) {
		synchronized (handlers) {
			handlers.put(event, handler);
		}
	}

	private void receive(String message) {
		try {
			final JSONObject frame = new JSONObject(message);
			// A frame with an event key goes to the handler for that name, or is dropped when none
			// is registered; every other frame is treated as an answer.
			if (frame.has("event")) {
				final WireHandler handler;
				synchronized (handlers) {
					handler = handlers.get(frame.getString("event"));
				}
				if (handler != null) {
					post(new Callback() {
						public void run() throws JSONException {
							handler.handle(frame);
						}
					});
				}
			} else {
				final Pending p;
				synchronized (this) {
					// Unknown ids, and requests sent without a callback, find no entry, so their
					// answers are dropped.
					p = pending.remove(frame.getLong("id"));
				}
				if (p != null) {
					answer(new PacketEnvelope(p.envelope.id, p.envelope.method, true), p.callback, frame);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad frame: " + message, e);
		}
	}

	/** Answers a request that will get no answer from the server. */
	private void fail(long id) throws JSONException {
		Pending p;
		synchronized (this) {
			// Removing under the lock means a request that was already answered, or sent with no
			// callback, gets no second answer.
			p = pending.remove(id);
		}
		if (p != null) {
			JSONObject data = new JSONObject();
			data.put("result", 1);
			data.put("error", WireConstants.ERROR_NOT_DELIVERED);
			answer(p.envelope, p.callback, new JSONObject().put("data", data));
		}
	}

	private void answer(final PacketEnvelope env, final ResponseCallback cb, final JSONObject body) {
		post(new Callback() {
			public void run() throws JSONException {
				cb.onResponse(env, body);
			}
		});
	}

	private interface Callback {
		void run() throws JSONException;
	}

	/**
	 * Exceptions from any callback are caught and logged, so they never escape into the main
	 * looper.
	 */
	private void post(final Callback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.run();
				} catch (Exception e) {
					Log.w(TAG, "handler failed", e);
				}
			}
		});
	}

	private void closed(WebSocketClient closedSocket) {
		List<Long> dropped;
		synchronized (this) {
			// A socket replaced by open() reports its close late; ignoring it keeps the new
			// connection's state and pending requests intact.
			if (closedSocket != socket) {
				return;
			}
			socket = null;
			// The ids are copied under the lock, then failed outside it, because fail takes the
			// lock again for each id.
			dropped = new ArrayList<>(pending.keySet());
		}
		for (long id : dropped) {
			try {
				fail(id);
			} catch (JSONException e) {
				Log.w(TAG, "drop " + id, e);
			}
		}
		// Only close() sets closing, so a drop by the server or the network is unforced. E.g.
		// after a login refusal closing is true, and no reconnect is scheduled.
		boolean forced = closing;
		connected = false;
		connecting = false;
		broadcast(new Intent("Oblerex.Wire.DISCONNECTED").putExtra("forced", forced));
		// A reconnect needs all three: the drop was not forced, auto-reconnect is on, and connect
		// has not been undone by disconnect.
		if (!forced && autoReconnect && started) {
			reconnecting = true;
			mainHandler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
		}
	}

	private void close() {
		WebSocketClient target;
		synchronized (this) {
			// closing is set before the socket closes, so closed() reads the drop as forced.
			closing = true;
			target = socket;
		}
		if (target != null) {
			target.close();
		}
	}

	/** Closes the connection on the user's demand, cancelling a pending reconnection. */
	public void disconnect() {
		// Cleared first so closed() schedules no reconnect, even if the close below is reported as
		// unforced.
		started = false;
		if (reconnecting) {
			mainHandler.removeCallbacks(reconnectTask);
			reconnecting = false;
			broadcast(new Intent("Oblerex.Wire.RECONNECTION_CANCELLED"));
		}
		close();
	}

	public void stopService() {
		disconnect();
	}

	/** Forgets the session: who is logged in and the credentials given to configure. */
	public void resetState() {
		// After this the getters return their fallbacks, and the next login sends null credentials
		// until configure is called again.
		session = null;
		configure(null, null, null, null, null, null);
	}

	/** Forgets a previous session unless a connection is open or on its way. */
	public void reset() {
		// Does nothing while connected, connecting or waiting to reconnect, so it cannot wipe
		// credentials that an open or pending connection still uses.
		if (!connected && !connecting && !reconnecting) {
			started = false;
			resetState();
		}
	}

	/**
	 * Posted so that every state broadcast goes out on the main thread, in the order the posts
	 * were made.
	 */
	private void broadcast(final Intent intent) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				LocalBroadcastManager.getInstance(OblerexApp.getAppContext()).sendBroadcast(intent);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	public boolean isStarted() {
		return started;
	}

	private String sessionValue(String key, String fallback) {
		JSONObject s = session;
		// Falls back when there is no session or the key is absent; e.g. before login, getUserName
		// returns the user given to configure.
		return (s == null || !s.has(key)) ? fallback : s.optString(key);
	}

	/** Session token the server gives for a social login; null for the service's own accounts. */
	public String getAuthToken() {
		return sessionValue("authToken", null);
	}

	/** Session id that the plain HTTP API takes. */
	public String getSessionId() {
		return sessionValue("sessionId", null);
	}

	public String getAuthProvider() {
		return sessionValue("authProvider", WireConstants.UNDEFINED_USER);
	}

	public String getSocialDomain() {
		return domain;
	}

	public String getSocialNetwork() {
		// A null domain or DEFAULT_DOMAIN gives NONE; any other domain, such as "VK", is returned
		// as it is.
		return (domain == null || WireConstants.DEFAULT_DOMAIN.equals(domain)) ? WireConstants.NONE : domain;
	}

	public String getUserName() {
		return sessionValue("userName", user);
	}

	public long getUserId() {
		JSONObject s = session;
		// Returns 0 both without a session and when the session lacks userId, since optLong
		// defaults to 0.
		return s == null ? 0 : s.optLong("userId");
	}

	/** The session's account: {"id", "name", "balance", "currency"}. */
	public JSONObject getAccount() {
		JSONObject s = session;
		return s == null ? null : s.optJSONObject("account");
	}

	/** The session's settings: {"object_auto_sharing", "features": [feature flags], "trialPeriodDays", "appShareBonus"}. */
	public JSONObject getSettings() {
		JSONObject s = session;
		return s == null ? null : s.optJSONObject("settings");
	}

	public String getSkytag() {
		return sessionValue("skytag", null);
	}
}
