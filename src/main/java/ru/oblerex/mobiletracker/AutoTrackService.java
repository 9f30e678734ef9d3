/*
 * Schedules a repeating wake-up alarm that starts this service, which briefly runs the tracker
 * through TrackerWrapper and then stops itself. scheduleAlarm always cancels the previous alarm
 * first, so calling it again with a new interval replaces the schedule. An interval of 0 clears
 * the schedule together with the status notification. One notification id serves both the
 * persistent status icon and the foreground notification the service must show while it starts.
 */
package ru.oblerex.mobiletracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.TrackIntervals;

/** Автотрекинг: on an interval (TrackIntervals, in minutes) the tracker is started for a short
 * run, long enough to send this phone's location once, unless it is already running.
 * While auto-tracking is scheduled a status icon shows it, unless the settings hide it.
 */
public class AutoTrackService extends Service {
	/** How long one automatic run of the tracker lasts, seconds. */
	public static final long RUN_SECONDS = 90;
	/**
	 * Differs from ConnectionService's notification id, so the status icon and the tracker's own
	 * notification can show side by side.
	 */
	private static final int NOTIFICATION_ID = 30103;

	/** Планирует запуск треккера с интервалом.
	 * @param context Контекст приложения
	 * @param interval Интервал в минутах; 0 или меньше - автотрекинг выключен.
	 */
	public static void scheduleAlarm(Context context, long interval) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = alarmIntent(context);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (alarmManager != null) {
			alarmManager.cancel(pendingIntent);
		}
		if (interval <= 0) {
			if (nm != null) {
				nm.cancel(NOTIFICATION_ID);
			}
			return;
		}
		// Converts minutes to milliseconds, e.g. 15 gives 900000. The first alarm fires one full
		// interval from now, and setInexactRepeating lets the system shift it.
		long millis = interval * 60000L;
		if (alarmManager != null) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, millis, pendingIntent);
		}
		if (nm != null) {
			// The alarm stays scheduled either way; the setting only hides the icon.
			if (AppPrefs.getInstance().isHideAutoTrackerIcon()) {
				nm.cancel(NOTIFICATION_ID);
			} else {
				nm.notify(NOTIFICATION_ID, buildNotification(context, interval));
			}
		}
	}

	private static PendingIntent alarmIntent(Context context) {
		Intent intent = new Intent(context, AutoTrackService.class);
		// Each call uses the same request code and intent, so it returns the same PendingIntent;
		// that match is what lets cancel() remove an earlier alarm.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		// from Android 8 an alarm may only start a service that goes to the foreground at once
		if (Build.VERSION.SDK_INT >= 26) {
			return PendingIntent.getForegroundService(context, 0, intent, flags);
		}
		return PendingIntent.getService(context, 0, intent, flags);
	}

	private static Notification buildNotification(Context context, long interval) {
		ConnectionService.createChannel(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ConnectionService.CHANNEL_ID)
				.setSmallIcon(AppResources.DrawableResources.ic_oblerex_tracker_service)
				.setContentTitle(context.getString(R.string.abc_auto_tracker_title))
				.setContentText(context.getString(R.string.abc_auto_tracker_text, (int) interval))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setPriority(NotificationCompat.PRIORITY_MIN);
		PendingIntent open = ConnectionService.openAppIntent(context);
		if (open != null) {
			builder.setContentIntent(open);
		}
		return builder.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the status icon doubles as the notification of a service started in the foreground
		long interval = TrackIntervals.getInterval(AppPrefs.getInstance().getTrackInterval());
		// Called before anything else, because a service started through getForegroundService must
		// enter the foreground promptly.
		startForeground(NOTIFICATION_ID, buildNotification(this, interval));
		// Skipped when TrackerWrapper reports the tracker bound, so a run already in progress is
		// left as it is.
		if (!TrackerWrapper.isBound(getApplicationContext())) {
			TrackerWrapper.startTracking(getApplicationContext(), null, RUN_SECONDS);
		}
		// true removes the notification when the icon is hidden; false leaves it showing as the
		// status icon.
		stopForeground(AppPrefs.getInstance().isHideAutoTrackerIcon());
		stopSelf(startId);
		// Not restarted if killed; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
