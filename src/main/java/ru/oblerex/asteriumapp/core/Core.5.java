package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.b.CachedObject;
import ru.oblerex.asteriumapp.b.CircleGeozone;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;

public class Core {

	// Одиночка
	private static final Core instance = new Core();

	private int counter;

	private String currentKey;

	private boolean loaded = false;

	// Фото профиля текущего пользователя
	private Bitmap	profilePhoto = null;

	private Set<Long> pendingIds = Collections.newSetFromMap( new ConcurrentHashMap<Long, Boolean>() );

	private List<Account> accounts = new ArrayList<Account>();

	private boolean busy = false;
	private Thread worker = null;

	private Date lastUpdate = null;

	// Геозоны по идентификатору
	private Map<Long, CachedObject> geozones = new ConcurrentHashMap<Long, CachedObject>();

	// Объекты по идентификатору
	private Map<Long, Device> objectsById = new ConcurrentHashMap<Long, Device>();

	// Используем тайп фейс с тонким шрифтом
	private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

	// Загрузка фото профиля по адресу и рассылка уведомления о его получении
	private static class ProfilePhotoLoader implements Runnable {
		private final Context context;
		private final String url;

		public ProfilePhotoLoader(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		@Override
		public void run() {
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
				Core.getInstance().setProfilePhoto(bitmap);
				MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//
	// ВКЛЮЧЕНИЕ/ОТКЛЮЧЕНИЕ ОПОВЕЩЕНИЯ О НИЗКОМ ЗАРЯДЕ БАТАРЕИ УСТРОЙСТВА
	//
	public void setLowBatAlert(final long objectId, final boolean enable) {
		ApiRequests.getInstance().enableObjectLowBatteryAlert(
			objectId
			, enable
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_LOWBAT_ALERT_OK");
						// Идентификатор объекта, для которого устанавливаем оповещение
						successBroadcast.putExtra("oid", objectId);
						// Устанавливаем ли оповещение, или удаляем его, когда false
						successBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_LOWBAT_ALERT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВКЛЮЧЕНИЕ/ОТКЛЮЧЕНИЕ SMS-ОПОВЕЩЕНИЙ УСТРОЙСТВА
	//
	public void setSmsAlert(final long objectId, final boolean enable) {
		ApiRequests.getInstance().enableObjectSmsAlert(
			objectId
			, enable
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_SMS_ALERT_OK");
						// Идентификатор объекта, для которого устанавливаем оповещение
						successBroadcast.putExtra("oid", objectId);
						// Устанавливаем ли оповещение, или удаляем его, когда false
						successBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_SMS_ALERT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ПЕРИОДИЧНОСТИ ПОСЫЛКИ СООБЩЕНИЙ УСТРОЙСТВА НА СЕРВЕР
	//
	public void setCheckinPeriod(final long objectId, final long seconds, final Boolean ecoMode) {
		ApiRequests.getInstance().setObjectCheckinPeriod(
			objectId
			, seconds
			, ecoMode
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET");
						// Идентификатор объекта, для которого устанавливаем период опроса
						successBroadcast.putExtra("oid", objectId);
						// Собственно, период времени в секундах, зхатем которое устройство будет отсылать сообщения на сервер
						successBroadcast.putExtra("seconds", seconds);
						// Включение экономичного режима работы
						successBroadcast.putExtra("enableEcoMode", ecoMode);
						// Сохраняем атрибут локально
						Device device = objectsById.get(objectId);
						if( null != device ) {
							device.attributes.put( "enableEcoMode", ecoMode? "1" : "0" );
						}
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_CHECKIN_PERIOD_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор объекта, для которого устанавливаем период опроса
						failBroadcast.putExtra("oid", objectId);
						// Собственно, период времени в секундах, зхатем которое устройство будет отсылать сообщения на сервер
						failBroadcast.putExtra("seconds", seconds);
						// Включение экономичного режима работы
						failBroadcast.putExtra("enableEcoMode", ecoMode);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВКЛЮЧЕНИЕ ПОИСКОВОГО ЗУММЕРА НА УСТРОЙСТВЕ
	//
	public void findZummer(final long objectId) {
		ApiRequests.getInstance().enableObjectFindZummer(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_FIND_ZUMMER_ENABLED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_FIND_ZUMMER_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УТОЧНЕНИЕ МЕСОПОЛОЖЕНИЯ УСТРОЙСТВА
	//
	public void clarifyLocation(final long objectId, final boolean stealth) {
		ApiRequests.getInstance().clarifyObjectLocation(
			objectId
			, stealth
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_LOCATION_CLARIFIED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("stealth", stealth);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_LOCATION_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("stealth", stealth);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УПРАВЛНИЕ РЕЖИМОМ УДАЛЕННОГО ОТСЛЕЖИВАНИЯ УСТРОЙСТВА
	//
	public void setRemoteTracker(final long objectId, final boolean enable, final Long duration) {
		ApiRequests.getInstance().setObjectRealtimeTracking(
			objectId
			, enable
			, duration
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.REMOTE_TRACKER_ENABLED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						// Включен или отключен режим удаленного отслеживания устройства
						successBroadcast.putExtra("enable", enable);
						successBroadcast.putExtra("duration", duration);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.REMOTE_TRACKER_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор объекта
						failBroadcast.putExtra("oid", objectId);
						// Включен или отключен режим удаленного отслеживания устройства
						failBroadcast.putExtra("enable", enable);
						failBroadcast.putExtra("duration", duration);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ОБРАТНЫЙ ЗВОНОК ДЛЯ ПРОСЛУШИВАНИЯ УСТРОЙСТВА
	//
	public void sendMonitorCallback(final long objectId, final String phone) {
		ApiRequests.getInstance().requestObjectMonitorCallback(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_MONITOR_CALLBACK_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_MONITOR_CALLBACK_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ПЕРЕЗАГРУЗКУ УСТРОЙСТВА
	//
	public void restartObject(final long objectId) {
		ApiRequests.getInstance().restartObject(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_RESTART_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_RESTART_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ВЫКЛЮЧЕНИЕ УСТРОЙСТВА
	//
	public void shutdownObject(final long objectId) {
		ApiRequests.getInstance().shutdownObject(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SHUTDOWN_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SHUTDOWN_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА SOS-НОМЕРОВ
	//
	public void setSosPhones(final long objectId, final List<Contact> contacts) {
		ApiRequests.getInstance().setObjectSosPhones(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SOS_PHONES_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SOS_PHONES_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ТЕЛЕФОННОЙ КНИГИ УСТРОЙСТВА
	//
	public void setPhonebook(final long objectId, final List<Contact> contacts) {
		ApiRequests.getInstance().setObjectPhonebook(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PHONEBOOK_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PHONEBOOK_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА БЕЛОГО СПИСКА НОМЕРОВ УСТРОЙСТВА
	//
	public void setPhoneWhitelist(final long objectId, final List<Contact> contacts) {
		ApiRequests.getInstance().setObjectPhoneWhitelist(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PHONE_WHITELIST_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ОСНОВНОГО ТЕЛЕФОННОГО НОМЕРА
	//
	public void setPrimaryPhone(final long objectId, final String phone) {
		ApiRequests.getInstance().setObjectPrimaryPhoneNumber(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PRIMARY_PHONE_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ВСПОМОГАТЕЛЬНОГО ТЕЛЕФОННОГО НОМЕРА
	//
	public void setSlavePhone(final long objectId, final String phone) {
		ApiRequests.getInstance().setObjectSlavePhoneNumber(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SLAVE_PHONE_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА РЕГИОНАЛЬНЫХ НАСТРОЕК
	//
	public void setRegionalSettings(
		final long objectId
		, final String timezone
		, final String language
	) {
		ApiRequests.getInstance().setObjectRegionalSettings(
			objectId
			, timezone
			, language
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("timezone", timezone);
						successBroadcast.putExtra("language", language);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("timezone", timezone);
						failBroadcast.putExtra("language", language);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ЗАГРУЗКА ГЕОЗОН
	//
	public
	void loadGeozones() {
		ApiRequests.getInstance().getGeozoneList(
			new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						// Сразу создаем новое хранилище геозон
						Map<Long, CachedObject> updatedCache = new ConcurrentHashMap<Long, CachedObject>();
						JSONArray geozonesArr = dataObj.getJSONArray("geozones");

						for (int i = 0; i < geozonesArr.length(); i++) {
							CachedObject geozone = OblerexHelper
								.parseGeofence(geozonesArr.getJSONObject(i));
							// Помещаем геозону в кэш
							updatedCache.put(geozone.id, geozone);
						}
						// Заменяем прежнее хранилище геозон новым
						geozones = updatedCache;
						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_RECEIVED" ));
						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_LIST_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВНЕСЕНИЕ ИЗМЕНЕНИЙ В ГЕОЗОНУ
	//
	public void editGeozone(final CircleGeozone geozone) {
		ApiRequests.getInstance().editCircleGeozone(
			geozone
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.GEOZONE_EDITED");
						// Исходная модель данных, переданная в запросе
						successBroadcast.putExtra("model", geozone);
						CachedObject updatedGeozone = OblerexHelper
							.parseGeofence(dataObj.getJSONObject("geozone"));
						successBroadcast.putExtra("geozone", updatedGeozone);
						geozones.put(updatedGeozone.id, updatedGeozone);
						successBroadcast.putExtra("geozoneId", geozone.getId());
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_EDIT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Исходная модель данных, переданная в запросе
						failBroadcast.putExtra("model", geozone);
						failBroadcast.putExtra("geozoneId", geozone.getId());
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// СОЗДАНИЕ КРУГОВОЙ ГЕОЗОНЫ
	//
	public void createCircleGeozone(final CircleGeozone geozone) {
		ApiRequests.getInstance().createCircleGeozone(
			geozone
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATED");
						// Исходная модель данных, переданная в запросе
						successBroadcast.putExtra("model", geozone);
						CachedObject updatedGeozone = OblerexHelper
							.parseGeofence(dataObj.getJSONObject("geozone"));
						successBroadcast.putExtra("geozone", updatedGeozone);
						geozones.put(updatedGeozone.id, updatedGeozone);
						successBroadcast.putExtra("geozoneId", updatedGeozone.id);
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Исходная модель данных, переданная в запросе
						failBroadcast.putExtra("model", geozone);
						failBroadcast.putExtra("geozoneId", 0);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УДАЛЕНИЕ ГЕОЗОНЫ
	//
	public void deleteGeozone(final long geozoneId) {
		CachedObject cachedGeozone = getInstance().getGeozone(geozoneId);
		final String geozoneName = null == cachedGeozone?
			null
			: cachedGeozone.name;
		ApiRequests.getInstance().deleteGeozone(
			geozoneId
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.onResponseReceived();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.GEOZONE_DELETED");
						// Идентификатор удаленной геозоны
						successBroadcast.putExtra( "geozoneId", geozoneId );
						// Имя удаленной геозоны
						successBroadcast.putExtra( "geozoneName", geozoneName );
						geozones.remove( geozoneId );
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_DELETE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор удаляемой геозоны
						failBroadcast.putExtra("geozoneId", geozoneId);
						// Имя удаляемой геозоны
						failBroadcast.putExtra("geozoneName", geozoneName);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

}
