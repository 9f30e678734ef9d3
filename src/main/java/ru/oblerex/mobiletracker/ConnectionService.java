/*
 * Runs this phone as a tracker. Each start intent carries the credentials and gateway address, and
 * a GatewayLink thread keeps a TCP connection signed in, draining a queue to which location
 * updates on the main thread add fixes. The link thread hands state changes back to the main
 * thread through a Handler, which ignores any link that has been replaced, so only the current
 * link changes connected, the notification and the broadcasts. A start may limit the run to a
 * number of seconds, after which a posted runnable stops the service. onDestroy queues a logout,
 * stops location updates and announces the disabled state.
 */
package ru.oblerex.mobiletracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.dialog.Utils;

/** Служба треккера: this phone as a tracker (device type 200).
 * <p>
 * It connects to the tracker gateway at the host and port of its start intent (the config value
 * "tracker_host", when set, names the host instead), signs in with the imei and password, and sends
 * each location fix of this phone. Its state goes out as broadcasts:
 * MOBILE_TRACKER_STATE_CHANGE (enabled, authFailed, uniqueId) and
 * MOBILE_TRACKER_CONNECTION_STATE_CHANGE (connected). It listens to MOBILE_TRACKER_STATE_CONTROL
 * (enable) while it runs, and answers IConnectionServiceAidl.isConnected() to those that bind it.
 * <p>
 * Gateway protocol: one JSON object per line, UTF-8, over TCP; the gateway answers every line with
 * one line.
 * <pre>
 * -> {"cmd":"login","imei":..,"password":..,"requestId":..?,"info":{..}}
 * <- {"cmd":"login","result":0,"uniqueId":..}  or  {"cmd":"login","result":1,"error":"auth"|..}
 * -> {"cmd":"fix","lat":..,"lon":..,"speed":km/h,"acc":m,"ts":ms,"provider":..}   <- {"cmd":"ack","result":0}
 * -> {"cmd":"ping"}                                                               <- {"cmd":"ack","result":0}
 * -> {"cmd":"logout","requestId":..?}                                             <- {"cmd":"ack","result":0}
 * </pre>
 */
public class ConnectionService extends Service {
	public static final String ACTION_STATE_CHANGE = "Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE";
	public static final String ACTION_CONNECTION_STATE_CHANGE = "Oblerex.MobileTracker.MOBILE_TRACKER_CONNECTION_STATE_CHANGE";
	public static final String ACTION_STATE_CONTROL = "Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CONTROL";

	/**
	 * Shared with AutoTrackService, which posts its status icon on this channel.
	 */
	static final String CHANNEL_ID = "tracker";
	/**
	 * Used both for startForeground and for later notify calls, so the connection text updates the
	 * same notification.
	 */
	private static final int NOTIFICATION_ID = 30102;
	private static final String TAG = "ConnectionService";

	private static final int CONNECT_TIMEOUT_MS = 15000;
	/**
	 * Bounds only the wait for a reply in exchange. Between messages the thread waits on the
	 * queue, not the socket, so the 60-second idle interval does not trip it.
	 */
	private static final int READ_TIMEOUT_MS = 30000;
	private static final long PING_SECONDS = 60;
	private static final long RETRY_MS = 5000;
	/**
	 * Passed to requestLocationUpdates for each provider: updates come at most this often, and
	 * only after this much movement.
	 */
	private static final long MIN_FIX_INTERVAL_MS = 5000;
	private static final float MIN_FIX_DISTANCE_M = 10;
	/**
	 * Cap on queued messages while the gateway is unreachable; beyond it the oldest are dropped.
	 */
	private static final int MAX_QUEUED_FIXES = 1000;

	/**
	 * Main-thread handler: the link thread posts its state changes here, and it also times the
	 * stop of limited runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IConnectionServiceAidl.Stub binder = new IConnectionServiceAidl.Stub() {
		@Override
		public boolean isConnected() {
			return connected;
		}
	};

	/**
	 * volatile because binder calls read it on their own threads while the main thread writes it.
	 */
	private volatile boolean connected = false;
	/**
	 * The current link; callbacks from any other GatewayLink are ignored by comparing against it.
	 */
	private GatewayLink link = null;
	private String imei = null;
	private String password = null;
	/**
	 * Kept from the last intent that carried one, and passed to the next login and to the logout
	 * on destroy.
	 */
	private Long requestId = null;
	/** When the current run ends by itself (ms, elapsed since boot); 0 - it runs until stopped. */
	private long stopAt = 0;
	/**
	 * Non-null means updates are registered, which makes startLocationUpdates a no-op on later
	 * starts.
	 */
	private LocationManager locationManager = null;
	private ControlReceiver controlReceiver = null;

	private final Runnable stopper = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};

	/**
	 * Requested with the main looper, so sendFix runs on the main thread together with the other
	 * uses of link.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			sendFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Рассылает состояние "трекер выключен" (the widgets and the drawer show it).
	 * @param context Контекст приложения
	 */
	public static void broadcastDisabled(Context context) {
		Intent intent = new Intent(ACTION_STATE_CHANGE);
		intent.putExtra("enabled", false);
		broadcast(context, intent);
	}

	/** Global broadcast limited to this app, so the manifest receiver (ConnectionServiceIntentRouter)
	 * gets it on every Android version.
	 */
	static void broadcast(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	static void createChannel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created only once, and only from API 26, where notification channels exist.
			if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(AppResources.StringResources.abc_tracker_title), NotificationManager.IMPORTANCE_LOW));
			}
		}
	}

	/** Opens the app when the notification is tapped; null if the app has no launcher activity.
	 */
	static PendingIntent openAppIntent(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			return null;
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		return PendingIntent.getActivity(context, 0, launch, flags);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the whole life of the service and removed in onDestroy, so control
		// broadcasts reach it between starts.
		controlReceiver = new ControlReceiver();
		IntentFilter filter = new IntentFilter(ACTION_STATE_CONTROL);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// before that only senders that hold this app's signature permission reach it
			registerReceiver(controlReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// restarted by the system without its intent: there is nothing to sign in with
			if (link == null) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		// Read before the stopping check, so a stop intent can carry the requestId that the logout
		// on destroy reports.
		if (intent.hasExtra("requestId")) {
			requestId = (Long) intent.getSerializableExtra("requestId");
		}
		// stopSelf leads to onDestroy, which signs out with the requestId just read.
		if (intent.getBooleanExtra("stopping", false)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String newImei = intent.getStringExtra("imei");
		String newPassword = intent.getStringExtra("password");
		if (newImei == null || newPassword == null) {
			// TrackerWrapper has already broadcast the disabled state
			if (link == null) {
				// With no link there is nothing to keep, so this start ends the service; a running
				// link is left as it is.
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}

		// duration is in seconds. E.g. a first start with 90 sets stopAt to now + 90000 ms and
		// posts the stopper. A second 90-second start 60 s later moves the end to 150 s after the
		// first start. A start during an unlimited run (a link with stopAt 0) leaves that run
		// unlimited.
		long duration = intent.getLongExtra("duration", 0);
		// A duration of 0 or less makes the run unlimited and cancels any stop already posted.
		if (duration <= 0) {
			stopAt = 0;
			handler.removeCallbacks(stopper);
		} else if (link == null || stopAt != 0) {
			// a limited run never shortens a run that is already going on
			long end = android.os.SystemClock.elapsedRealtime() + duration * 1000;
			if (end > stopAt) {
				stopAt = end;
				handler.removeCallbacks(stopper);
				handler.postDelayed(stopper, duration * 1000);
			}
		}

		// A new link is made on the first start or when the credentials change. A repeat start
		// with the same credentials only adjusts the run length above.
		if (link == null || !newImei.equals(imei) || !newPassword.equals(password)) {
			if (link != null) {
				// The old link is finished while it is still current. If it is connected, it sends
				// its queued fixes and a logout, without a requestId, before ending.
				link.finish(null);
			}
			imei = newImei;
			password = newPassword;
			String host = gatewayHost(intent.getStringExtra("host"));
			// A missing port gives 0.
			int port = intent.getIntExtra("port", 0);
			// Called before link is assigned, so a first start shows the connecting text chosen in
			// buildNotification.
			startForeground(NOTIFICATION_ID, buildNotification());
			link = new GatewayLink(host, port, imei, password, requestId);
			link.start();
			startLocationUpdates();

			Intent state = new Intent(ACTION_STATE_CHANGE);
			state.putExtra("enabled", true);
			state.putExtra("uniqueId", imei);
			broadcast(this, state);
		}
		// If the process is killed, the system restarts the service with this last intent, so the
		// credentials are available again.
		return START_REDELIVER_INTENT;
	}

	/** The config value "tracker_host" names the gateway host of this build; empty or missing - the
	 * host the intent gives.
	 */
	private String gatewayHost(String given) {
		// Any failure reading the config falls back to the intent's host.
		try {
			String configured = Utils.readConfigValue("tracker_host");
			if (configured != null && configured.trim().length() > 0) {
				return configured.trim();
			}
		} catch (Exception ignored) {
		}
		return given;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops the timer and location updates first, so no new fix is queued after the logout the
		// link gets below.
		handler.removeCallbacks(stopper);
		stopLocationUpdates();
		if (controlReceiver != null) {
			unregisterReceiver(controlReceiver);
			controlReceiver = null;
		}
		if (link != null) {
			// link is cleared at once, so the finishing thread's later state reports are ignored;
			// the disconnected state is broadcast here instead.
			link.finish(requestId);
			link = null;
		}
		stopForeground(true);
		if (connected) {
			connected = false;
			Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGE);
			intent.putExtra("connected", false);
			broadcast(this, intent);
		}
		broadcastDisabled(this);
		super.onDestroy();
	}

	private void startLocationUpdates() {
		if (locationManager != null) {
			return;
		}
		// Either fine or coarse permission is enough. Without both, locationManager stays null, so
		// a later start tries again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w(TAG, "no location permission: nothing to send");
			return;
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		Location last = null;
		// Every enabled provider feeds the same listener, so both GPS and network fixes are sent.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_FIX_INTERVAL_MS, MIN_FIX_DISTANCE_M, locationListener, Looper.getMainLooper());
					Location known = locationManager.getLastKnownLocation(provider);
					// Keeps the newest last-known fix by time. It is sent once, so the gateway
					// gets a position before the first update arrives.
					if (known != null && (last == null || known.getTime() > last.getTime())) {
						last = known;
					}
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// A provider that is missing or refused is skipped, and the other one still
				// registers.
				Log.w(TAG, "provider " + provider + ": " + e);
			}
		}
		if (last != null) {
			sendFix(last);
		}
	}

	private void stopLocationUpdates() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (SecurityException ignored) {
			}
			locationManager = null;
		}
	}

	private void sendFix(Location location) {
		// No link means there is nothing to queue into, so the fix is dropped.
		if (link == null) {
			return;
		}
		try {
			JSONObject fix = new JSONObject();
			fix.put("cmd", "fix");
			fix.put("lat", location.getLatitude());
			fix.put("lon", location.getLongitude());
			// Converts m/s to the km/h the protocol uses, e.g. 10 m/s gives 36.0; a location with
			// no speed sends 0.
			fix.put("speed", location.hasSpeed() ? location.getSpeed() * 3.6 : 0);
			// Rounded to whole metres, e.g. 12.6 gives 13; a location with no accuracy sends 0.
			fix.put("acc", location.hasAccuracy() ? Math.round(location.getAccuracy()) : 0);
			fix.put("ts", location.getTime());
			fix.put("provider", location.getProvider());
			// Only queues the fix, so the main thread never waits on the network.
			link.send(fix);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Notification buildNotification() {
		createChannel(this);
		// Shows connected when signed in, connecting when no link exists yet, and disconnected for
		// a link that is not signed in.
		int text = connected ? AppResources.StringResources.abc_tracker_connected
				: (link == null ? AppResources.StringResources.abc_tracker_connecting : AppResources.StringResources.abc_tracker_disconnected);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(AppResources.DrawableResources.ic_oblerex_tracker_service)
				.setContentTitle(getString(AppResources.StringResources.abc_tracker_title))
				.setContentText(getString(text))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setPriority(NotificationCompat.PRIORITY_LOW);
		PendingIntent open = openAppIntent(this);
		if (open != null) {
			builder.setContentIntent(open);
		}
		return builder.build();
	}

	/** Runs on the main thread: the link to the gateway went up or down. */
	private void onConnectionState(GatewayLink from, boolean nowConnected) {
		// Drops reports from a replaced link and repeats of the current state, so each broadcast
		// marks a real change.
		if (from != link || nowConnected == connected) {
			return;
		}
		connected = nowConnected;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.notify(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGE);
		intent.putExtra("connected", nowConnected);
		broadcast(this, intent);
	}

	/** Runs on the main thread: the gateway refused the imei and password (the listeners drop the
	 * stored tracker password), so the tracker stops.
	 */
	private void onAuthFailed(GatewayLink from) {
		// A refusal reported by a replaced link does not stop a newer one.
		if (from != link) {
			return;
		}
		Intent state = new Intent(ACTION_STATE_CHANGE);
		state.putExtra("enabled", false);
		state.putExtra("authFailed", true);
		broadcast(this, state);
		stopSelf();
	}

	/** MOBILE_TRACKER_STATE_CONTROL: enable=false stops the tracker; enable=true keeps it running. */
	private class ControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as true, so only an explicit false stops the service.
			if (!intent.getBooleanExtra("enable", true)) {
				stopSelf();
			}
		}
	}

	/** One connection to the gateway at a time, made again after each loss until finish(). */
	private class GatewayLink extends Thread {
		private final String host;
		private final int port;
		private final String imei;
		private final String password;
		private final Long requestId;
		/**
		 * Filled from the main thread and drained by this thread; the deque is thread-safe.
		 */
		private final LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<>();
		private volatile boolean finishing = false;
		/**
		 * volatile so that closeSocket, called from the main thread, can close the socket this
		 * thread is blocked on.
		 */
		private volatile Socket socket = null;

		GatewayLink(String host, int port, String imei, String password, Long requestId) {
			super("tracker-gateway");
			setDaemon(true);
			this.host = host;
			this.port = port;
			this.imei = imei;
			this.password = password;
			this.requestId = requestId;
		}

		void send(JSONObject message) {
			// E.g. with 1000 already queued, the oldest is dropped before the new one is added,
			// leaving 1000.
			while (queue.size() >= MAX_QUEUED_FIXES) {
				queue.pollFirst(); // the oldest fix goes first when the gateway is away for long
			}
			queue.offerLast(message);
		}

		/** Signs out (when connected) and ends the thread. */
		void finish(Long requestId) {
			finishing = true;
			try {
				JSONObject logout = new JSONObject();
				logout.put("cmd", "logout");
				if (requestId != null) {
					logout.put("requestId", requestId);
				}
				// Queued last, so fixes still waiting are sent before the logout.
				queue.offerLast(logout);
			} catch (JSONException ignored) {
			}
			// When connected and current, the thread is left to drain the queue and send the
			// logout. Otherwise it is interrupted and its socket closed, to wake it from poll,
			// sleep, connect or read.
			if (!connected || this != link) {
				interrupt();
				closeSocket();
			}
		}

		private void closeSocket() {
			Socket s = socket;
			if (s != null) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}

		/**
		 * onConnectionState touches service fields and notifications, so it runs on the main
		 * thread.
		 */
		private void setConnected(final boolean value) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onConnectionState(GatewayLink.this, value);
				}
			});
		}

		@Override
		public void run() {
			while (!finishing) {
				// Only a session that signed in reports disconnected afterwards, so failed
				// attempts do not repeat state broadcasts.
				boolean signedIn = false;
				try {
					Socket s = new Socket();
					// Published before connect, so closeSocket can abort a connect still in
					// progress.
					socket = s;
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					s.setSoTimeout(READ_TIMEOUT_MS);
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));

					JSONObject login = new JSONObject();
					login.put("cmd", "login");
					login.put("imei", imei);
					login.put("password", password);
					if (requestId != null) {
						login.put("requestId", requestId);
					}
					DeviceInfo.addDeviceInfo(login);
					JSONObject answer = exchange(out, in, login);
					// A missing result counts as a refusal. An auth error ends the thread for good
					// and stops the service; any other refusal retries after RETRY_MS.
					if (answer.optInt("result", 1) != 0) {
						if ("auth".equals(answer.optString("error"))) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onAuthFailed(GatewayLink.this);
								}
							});
							// The finally block still closes the socket; with signedIn false,
							// nothing is reported as disconnected.
							return;
						}
						throw new IOException("login refused: " + answer);
					}
					signedIn = true;
					setConnected(true);

					while (true) {
						// Waits up to PING_SECONDS. An empty wait sends a ping, so the gateway
						// sees the link alive, unless the link is finishing.
						JSONObject message = queue.pollFirst(PING_SECONDS, TimeUnit.SECONDS);
						if (message == null) {
							if (finishing) {
								return;
							}
							message = new JSONObject().put("cmd", "ping");
						}
						try {
							// The reply's content is not checked; any line counts as the
							// acknowledgement.
							exchange(out, in, message);
						} catch (IOException e) {
							// A failed message goes back to the front so the order is kept; a
							// failed ping is simply dropped.
							if (!"ping".equals(message.optString("cmd"))) {
								queue.offerFirst(message); // sent again after the next sign-in
							}
							throw e;
						}
						// The logout is the last message: the thread ends once it is acknowledged.
						if ("logout".equals(message.optString("cmd"))) {
							return;
						}
					}
				} catch (InterruptedException e) {
					// An interrupt from finish while waiting on the queue ends the thread.
					return;
				} catch (IOException | JSONException e) {
					Log.w(TAG, "gateway " + host + ":" + port + ": " + e);
				} finally {
					// Runs on every exit from the attempt, including the returns above.
					closeSocket();
					socket = null;
					// Reported when a signed-in session ends, or when finishing; onConnectionState
					// ignores it if the state is already disconnected.
					if (signedIn || finishing) {
						setConnected(false);
					}
				}
				try {
					// An interrupt from finish during this pause ends the thread instead of
					// reconnecting.
					Thread.sleep(RETRY_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Writes one line and blocks for exactly one reply line. A closed stream raises
		 * IOException, and a reply slower than READ_TIMEOUT_MS raises a socket timeout, which is
		 * also an IOException; either one leads to a reconnect.
		 */
		private JSONObject exchange(BufferedWriter out, BufferedReader in, JSONObject message) throws IOException, JSONException {
			out.write(message.toString());
			out.write('\n');
			out.flush();
			String line = in.readLine();
			if (line == null) {
				throw new IOException("gateway closed the connection");
			}
			return new JSONObject(line);
		}
	}
}
