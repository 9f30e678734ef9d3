package ru.oblerex.mobiletracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

public class TrackerWrapper {
	private static ServiceConnection serviceConnection = null;
	private static IConnectionServiceAidl remoteService = null;

	/**
	 * Fills the start intent with the gateway address and credentials. If the tracker password or
	 * device identifier is missing, it broadcasts the disabled state and returns, leaving the
	 * intent without these extras.
	 */
	public static void addTrackerExtras(Context context, Intent intent) {
		// The flag is set before the early returns, so it is present even when no credentials are
		// written.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Получаем данные для передачи трэкеру ====================================
		String trackerPwd = AppPrefs.getInstance().getTrackerPassword();
		if(trackerPwd == null) {
			ConnectionService.broadcastDisabled(context);
			return;
		}
		String devIdentifier = Utils.getDeviceIdentifier(context);
		if(devIdentifier == null) {
			ConnectionService.broadcastDisabled(context);
			// The toast is shown only when the device identifier is missing; a missing password
			// returns silently.
			Toast.makeText(context, AppResources.StringResources.abc_toast_unable_to_make_device_id, Toast.LENGTH_LONG).show();
			return;
		}
		Log.i("TrackerWrapper", "software tracker id is: " + devIdentifier);

		// пакуем параметры в намерение запустить службу
		intent.putExtra("host", "tracker-gateway.example");
		intent.putExtra("port", 30102);
		intent.putExtra("imei", devIdentifier);
		intent.putExtra("password", trackerPwd);
	}

	/** Запускает службу треккера, если она не запущена. Если служба треккера уже запущена, то она не перезапускается.
	 * @param context Контекст приложения, в котором запускается служба
	 * @param requestId Идентификатор запроса, который требует включить треккер. Может быть null.
	 * @param duration Длительность работы треккера.
	 */
	public static void startTracking(Context context, Long requestId, long duration) {
		// This check relies on queryServiceStatus, which reports bound only once an earlier bind
		// has completed. Until then the service is started again. startService on a running
		// service delivers the new intent to it rather than creating a second instance.
		if(!isBound(context)) {
			Intent intent = new Intent(context, ConnectionService.class);
			addTrackerExtras(context, intent);
			intent.putExtra("requestId", requestId);
			intent.putExtra("duration", duration);
			context.startService(intent);
		}
	}

	/** Проверяет, установлена ли в данный момент связь со службой треккера. Если да, возвращается true.
	 * @param context Приложения, в рамках которого ведется проверка. Служба запускается в рамках приложения.
	 * @return true - служба треккера запущена, false - не запущена.
	 */
	public static boolean isBound(Context context) {
		ServiceStatus status = queryServiceStatus(context);
		return status.bound;
	}

	/** Проверяет, включен ли прямо сейчас треккер. Если треккер онлайн, возвращается true.
	 * @param context Приложения, в рамках которого ведется проверка. Служба запускается в рамках приложения.
	 * @return true - треккер включен, false - треккер выключен или недоступен.
	 */
	public static boolean isEnabled(Context context) {
		ServiceStatus status = queryServiceStatus(context);
		return status.enabled;
	}

	/** Делает запрос к службе треккера на тему ее состояния.
	 * @param context Приложения, в рамках которого ведется проверка. Служба запускается в рамках приложения.
	 * @return Состояние службы треккера
	 */
	private static ServiceStatus queryServiceStatus(Context context) {
		// The connection object and the remote interface are static, so one binding is shared by
		// every caller in the process.
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					remoteService = IConnectionServiceAidl.Stub.asInterface(service);
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					remoteService = null;
				}
			};
		}
		if (remoteService == null) {
			Intent intent = new Intent(context.getApplicationContext(), ConnectionService.class);
			try {
				// Flags 0 omit BIND_AUTO_CREATE, so this never starts the service; it only
				// attaches if the service is already running. The bind completes asynchronously,
				// so remoteService is still null for the rest of this call.
				context.getApplicationContext().bindService(intent, serviceConnection, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ServiceStatus status = new ServiceStatus();
		// Until a connection callback has arrived, the status reports bound and enabled as false.
		// If isConnected throws, bound stays true and enabled stays false.
		if (remoteService != null) {
			status.bound = true;
			try {
				status.enabled = remoteService.isConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/** Включает треккер.
	 * @param context Контекст приложения
	 */
	public static void enableTracking(Context context) {
		// Passes on no request and a duration of 0.
		enableTracking(context, null, 0);
	}

	/**
	 * @param context Контекст приложения, в рамках которго производятся манипуляции.
	 * @param requestId Идентификатор запроса, который требует включить треккер. Может быть null.
	 * @param duration Длительность работы треккера.
	 */
	public static void enableTracking(Context context, Long requestId, long duration) {
		// The enable broadcast goes out even when startTracking skipped the start because the
		// service was already bound.
		startTracking(context, requestId, duration);
		Intent broadcast = new Intent(ConnectionService.ACTION_STATE_CONTROL);
		broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		broadcast.putExtra("enable", true);
		context.sendBroadcast(broadcast);
	}

	/** Выключает треккер.
	 * @param context Контекст приложения
	 */
	public static void disableTracking(Context context) {
		stopTracking(context, null);
	}

	/** Останавливает треккер.
	 * @param context Контекст приложения
	 * @param requestId Идентификатор запроса, для которого выключается треккер.
	 */
	public static void stopTracking(Context context, Long requestId) {
		Intent intent = new Intent(context, ConnectionService.class);
		// Without a requestId the service is only stopped, and no stopping intent is delivered
		// first.
		if(requestId != null) {
			intent.putExtra("stopping", true);
			intent.putExtra("requestId", requestId);
			context.startService(intent); // передаём службе идентификатор запроса перед остановкой
		}
		else context.stopService(intent); // с "stopping" служба останавливается сама, получив идентификатор запроса

		Intent broadcast = new Intent(ConnectionService.ACTION_STATE_CONTROL);
		broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		broadcast.putExtra("enable", false);
		context.sendBroadcast(broadcast);
	}
}
