/*
 * Holds one tracked unit's state: identity, status code, power flags, attribute and state maps,
 * hub links and three position channels (GPS, LBS, WiFi). Each channel keeps a current and a
 * previous fix. The position getters pick a channel by the mode that Core reports for deviceId: 1
 * is WiFi, 2 is LBS, 3 is a merged guess from getBestPosition, and any other value is GPS. The
 * setters move the current fix into the previous one before storing the new one, so
 * getPreviousPosition lags one update behind. Attribute helpers read PropertyMap strings and fall
 * back to defaults, and the trial helpers build on getLongAttribute.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Единица слежения
 */
public class Device implements Serializable {

    public long deviceId = 0;

    /**
     * Status code read by isOk (200), isWarning (400) and isCritical (600); any other value
     * matches none of them.
     */
    public int status = 0;
    public int iconKind = 0;
    public int deviceType = 0;
    public long customCode = 0;

    private double lat = 0;
    private double lng = 0;
    private double prevLat = 0;
    private double prevLng = 0;

    private double lbsLat = 0;
    private double lbsLng = 0;
    private double prevLbsLat = 0;
    private double prevLbsLng = 0;

    private double wifiLat = 0;
    private double wifiLng = 0;
    private double prevWifiLat = 0;
    private double prevWifiLng = 0;

    private int accuracy = 0;
    private int lbsAccuracy = 0;
    private int wifiAccuracy = 0;
    public double speed = 0;

    public String name = "unnamed";
    public boolean online = false;

    public Date updateTime = new Date(0);
    /**
     * Per-channel fix times; null means that channel has no fix, which getBestPosition and
     * hasFreshGps check.
     */
    public Date gpsTs = null;
    public Date lbsTs = null;
    public Date wifiTs = null;

    public double voltage = 0;
    public int voltageLevel = 0;
    public double batteryPercent = 0;
    public int batteryLevel = 0;

    public boolean reservePowerOn = false;
    public boolean ignitionOn = false;
    public boolean myOwn = false;
    public int hue = 0;
    public PropertyMap attributes = new PropertyMap();
    public PropertyMap states = new PropertyMap();
    /**
     * Action names the device permits; isActionAllowed needs an exact match.
     */
    public Set<String> allowedActions = new HashSet<>();
    public List<TrailPoint> trail = new ArrayList<>();

    /**
     * Hub links keyed by hub id, added by addLink and dropped by removeLink.
     */
    public Map<Long, HubLink> links = new ConcurrentHashMap<>();
    public Set<Long> sharedHubIds = new HashSet<>();
    public Set<Long> busyHubIds = new HashSet<>();

    private String address = null;

    public boolean isWarning()
    {
        return (400 == status);
    }

    public boolean isOk()
    {
        return (200 == status);
    }

    public boolean isCritical()
    {
        return (600 == status);
    }

    public String getLocationLabel(Context context)
    {
        String result;
        // Mode 3 is resolved to the channel that getBestPosition picked, so the label names the
        // channel actually in use.
        long locationSourceType = Core.getInstance().getLocationMode(deviceId);
        if (3L == locationSourceType)
        {
            GeoPoint agg = getBestPosition();
            locationSourceType = agg.source;
        }
        if (2L == locationSourceType)
        {
            result = "LBS | " + name;
        }
        else if (1L == locationSourceType)
        {
            result = "WiFi | " + name;
        }
        else
        {
            // GPS and unknown modes show the name followed by the formatted speed, or just the
            // name when the speed text is empty.
            SpeedInfo speedInfo = OblerexHelper.formatSpeed(context, this);
            if (speedInfo.text.length() < 1)
            {
                result = name;
            }
            else
            {
                result = name + " " + speedInfo.text;
            }
        }
        return result;
    }

    public String getName()
    {
        return name;
    }

    public int getBaseCount()
    {
        return 0;
    }

    public int getOnlineIcon()
    {
        return getIcon(true);
    }


    /**
     * With iconKind 1 the icon depends on deviceType: 1 gives android, 2 gives watch and anything
     * else gives car. iconKind 0, 2 and any other value use the home icons. Each case takes the
     * alarm variant when getBaseCount is positive, and the online or offline variant from onLine.
     */
    public int getIcon(boolean onLine)
    {
        boolean isAlarm = getBaseCount() > 0;
        int icon;
        switch (iconKind)
        {
            case 1:
                if (1 == deviceType)
                {
                    if (isAlarm)
                    {
                        icon = onLine ? R.mipmap.ic_android_online_alarm : R.mipmap.ic_android_offline_alarm;
                    }
                    else
                    {
                        icon = onLine ? R.mipmap.ic_android_online : R.mipmap.ic_android_offline;
                    }
                }
                else if (2 == deviceType)
                {
                    if (isAlarm)
                    {
                        icon = onLine ? R.mipmap.ic_watch_online_alarm : R.mipmap.ic_watch_offline_alarm;
                    }
                    else
                    {
                        icon = onLine ? R.mipmap.ic_watch_online : R.mipmap.ic_watch_offline;
                    }
                }
                else
                {
                    if (isAlarm)
                    {
                        icon = onLine ? R.mipmap.ic_car_online_alarm : R.mipmap.ic_car_offline_alarm;
                    }
                    else
                    {
                        icon = onLine ? R.mipmap.ic_car_online : R.mipmap.ic_car_offline;
                    }
                }
                break;
            case 2:
            case 0:
            default:
                if (isAlarm)
                {
                    icon = onLine ? R.mipmap.ic_home_online_alarm : R.mipmap.ic_home_offline_alarm;
                }
                else
                {
                    icon = onLine ? R.mipmap.ic_home_online : R.mipmap.ic_home_offline;
                }
                break;
        }
        return icon;
    }

    public int getCurrentIcon()
    {
        return getIcon(online);
    }

    /**
     * The device address is overwritten with the address of the last added link.
     */
    public void addLink(long hubId, String address)
    {
        links.put(hubId, new HubLink(deviceId, hubId, address));
        this.address = address;
    }

    public boolean removeLink(long id)
    {
        // Returns true once no links remain; for example, removing the only link yields true, and
        // removing an unknown id changes nothing.
        links.remove(id);
        if (links.isEmpty())
        {
        }
        return links.isEmpty();
    }

    public int getLinkCount()
    {
        return links.size();
    }

    public String getAddress()
    {
        // A null address comes back as an empty string, so callers never get null.
        return null == address ? "" : address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * @return текущая позиция по данным активного источника
     */
    public GeoPoint getLastPosition()
    {
        // Mode 2 reads the LBS channel, 1 WiFi, 3 the merged position and any other value GPS;
        // each result carries that channel's code and timestamp.
        final long locationSourceType = Core.getInstance().getLocationMode(deviceId);
        final GeoPoint result;
        if (2L == locationSourceType)
        {
            result = new GeoPoint(lbsLat, lbsLng, 2L, lbsTs);
        }
        else if (1L == locationSourceType)
        {
            result = new GeoPoint(wifiLat, wifiLng, 1L, wifiTs);
        }
        else if (3L == locationSourceType)
        {
            result = getBestPosition();
        }
        else
        {
            result = new GeoPoint(lat, lng, 0L, gpsTs);
        }
        return result;
    }

    /**
     * @return текущая агрегированная позиция по всем источникам
     */
    public GeoPoint getBestPosition()
    {
        GeoPoint result;
        // Only the integer part is tested, so a GPS fix within one degree of zero on both axes,
        // e.g. 0.7 and 0.3, counts as no fix and yields a placeholder at 0,0.
        if ((0 == (int) lat)
            && (0 == (int) lng))
        {
            result = new GeoPoint(0, 0, true);
        }
        else
        {
            result = new GeoPoint(lat, lng, 0L, accuracy, gpsTs);
            if (null != lbsTs)
            {
                // An LBS fix is used only when it is not near zero and secondsBetween reports more
                // than 600 s from gpsTs to lbsTs. With no gpsTs the delta stays 0 and GPS is kept.
                // For example, an LBS fix 900 s newer replaces GPS, while one 300 s newer does
                // not.
                if ((0 != (int) lbsLat)
                    && (0 != (int) lbsLng))
                {
                    long delta = 0;
                    if (null != gpsTs)
                    {
                        if (lbsTs.after(gpsTs))
                        {
                            delta = Utils.secondsBetween(lbsTs, gpsTs);
                        }
                    }
                    if (delta > (10 * 60))
                    {
                        result = new GeoPoint(lbsLat, lbsLng, 2L, lbsAccuracy, lbsTs);
                    }
                }
            }

            // WiFi is checked last with a 60 s margin, also measured against gpsTs, so a
            // qualifying WiFi fix overrides both GPS and an LBS fix chosen above.
            if (null != wifiTs)
            {
                if ((0 != (int) wifiLat)
                    && (0 != (int) wifiLng))
                {
                    long delta = 0;
                    if (null != gpsTs)
                    {
                        if (wifiTs.after(gpsTs))
                        {
                            delta = Utils.secondsBetween(wifiTs, gpsTs);
                        }
                    }
                    if (delta > (1 * 60))
                    {
                        result = new GeoPoint(wifiLat, wifiLng, 1L, wifiAccuracy, wifiTs);
                    }
                }
            }
        }
        return result;
    }

    public GeoPoint getPreviousPosition()
    {
        // Unlike getLastPosition there is no merged case: mode 3 and any other value give the
        // previous GPS fix.
        final long locationSourceType = Core.getInstance().getLocationMode(deviceId);
        final GeoPoint p;
        if (2L == locationSourceType)
        {
            p = new GeoPoint(prevLbsLat, prevLbsLng, 2L);
        }
        else if (1L == locationSourceType)
        {
            p = new GeoPoint(prevWifiLat, prevWifiLng, 1L);
        }
        else
        {
            p = new GeoPoint(prevLat, prevLng, 0L);
        }
        return p;
    }

    /**
     * Always the current GPS channel, whatever the location mode.
     */
    public GeoPoint getPosition()
    {
        return new GeoPoint(lat, lng);
    }

    public void setPosition(double lat, double lng)
    {
        // The old fix is kept as the previous one before it is overwritten, so each call shifts
        // the pair by one step; the LBS and WiFi setters work the same way.
        this.prevLat = this.lat;
        this.prevLng = this.lng;

        this.lat = lat;
        this.lng = lng;
    }

    public void setLbsPosition(double lat, double lng)
    {
        this.prevLbsLat = this.lbsLat;
        this.prevLbsLng = this.lbsLng;

        this.lbsLat = lat;
        this.lbsLng = lng;
    }

    public void setWifiPosition(double lat, double lng)
    {
        this.prevWifiLat = this.wifiLat;
        this.prevWifiLng = this.wifiLng;

        this.wifiLat = lat;
        this.wifiLng = lng;
    }

    public void setAccuracy(int v)
    {
        accuracy = v;
    }

    public void setLbsAccuracy(int v)
    {
        lbsAccuracy = v;
    }

    public void setWifiAccuracy(int v)
    {
        wifiAccuracy = v;
    }

    public int getAccuracy()
    {
        final int result;

        // Uses the same mode rules as getLastPosition, except that mode 3 returns the GPS
        // accuracy.
        final long locationSourceType = Core.getInstance().getLocationMode(deviceId);
        if (2L == locationSourceType)
        {
            result = lbsAccuracy;
        }
        else if (1L == locationSourceType)
        {
            result = wifiAccuracy;
        }
        else
        {
            result = accuracy;
        }
        return result;
    }

    public boolean hasFreshGps()
    {
        // A fix is stale after 660 s for a device in warning status and after 300 s otherwise; for
        // example, a 400 s old fix is fresh for a warning device but stale for others. A missing
        // gpsTs counts as stale.
        boolean result = true;
        if (null == gpsTs)
        {
            result = false;
            System.out.println(deviceId + ": bad gps");
        }
        else
        {

            long diff = Utils.secondsBetween(new Date(), gpsTs);
            System.out.println(deviceId + ": diff: " + diff);
            if (isWarning())
            {
                // 10 минут и 1 минута
                if (diff >= (60 * (10 + 1)))
                {
                    result = false;
                }
            }
            else if (diff >= (5 * 60))
            {
                result = false;
            }
        }
        return result;
    }

    public String getImei()
    {
        // The stored value is split at underscores and the second part kept: "x_123" gives "123"
        // and "a_b_c" gives "b". Without an underscore, or with the key missing (null), the value
        // is returned unchanged.
        String result = attributes.getString("imei");
        if (null != result)
        {
            String[] parts = result.split("_");
            if (parts.length >= 2)
            {
                result = parts[1];
            }
        }
        return result;
    }

    public boolean isActionAllowed(String action)
    {
        return allowedActions.contains(action);

    }

    /**
     * Only the exact string "1" reads as true, so any other stored text, e.g. "true", gives false.
     * A missing key or a value that is not a String gives defaultValue.
     */
    public boolean getBooleanAttribute(String key, boolean defaultValue)
    {
        boolean result;
        if (attributes.containsKey(key))
        {
            result = defaultValue;
            try
            {
                result = "1".equals(attributes.getString(key));
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            result = defaultValue;
        }
        return result;
    }


    /**
     * @param key          ключ атрибута
     * @param defaultValue значение по умолчанию
     * @return значение аттрибута, или <b>defaultValue</b>.
     */
    public long getLongAttribute(String key, long defaultValue)
    {
        long result;
        if (attributes.containsKey(key))
        {
            result = defaultValue;
            try
            {
                // Unparsable text such as "12a", or a value that is not a String, leaves
                // defaultValue in place because it was assigned before the try.
                result = Long.parseLong(attributes.getString(key), 10);
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            result = defaultValue;
        }
        return result;
    }

    public boolean hasTrial()
    {
        // A trial counts as present whenever trialPeriodTs parses to a positive number, whether or
        // not it has expired.
        long d = getLongAttribute("trialPeriodTs", 0);
        return (d > 0);
    }

    public boolean isTrialActive()
    {
        return (getTrialRemaining() > 0);
    }

    public long getTrialRemaining()
    {
        long result = 0;
        // The expiry is trialPeriodTs in milliseconds moved forward by as many days as Core's
        // current hub id. The result is the seconds left until then, or 0 once that moment has
        // passed or when there is no trial.
        final long trialPeriodTs = getLongAttribute("trialPeriodTs", 0);
        if (trialPeriodTs >= 1)
        {
            Calendar target = Calendar.getInstance();
            target.setTime(new Date(trialPeriodTs));
            target.add(Calendar.DAY_OF_MONTH, (int) Core.getInstance().getCurrentHubId());
            final Date expect = target.getTime();
            if (expect.after(new Date()))
            {
                result = Utils.secondsBetween(expect, new Date());
            }
        }
        return result;
    }

    public String getTrialRemainingText()
    {
        String result = null;
        // Uses the same expiry rule as getTrialRemaining. Returns null where that method returns
        // 0; otherwise returns DateUtils relative text at second resolution.
        final long trialPeriodTs = getLongAttribute("trialPeriodTs", 0);
        if (trialPeriodTs >= 1)
        {
            Calendar target = Calendar.getInstance();
            target.setTime(new Date(trialPeriodTs));
            target.add(Calendar.DAY_OF_MONTH, (int) Core.getInstance().getCurrentHubId());
            Date expect = target.getTime();
            if (expect.after(new Date()))
            {
                result = DateUtils.getRelativeTimeSpanString(
                        expect.getTime(),
                        (new Date()).getTime(),
                        DateUtils.SECOND_IN_MILLIS
                ).toString();
            }
        }
        return result;
    }

    /**
     * @return количество шагов за сегодня или <b>0</b> если информации нет.
     */
    public long getTodayStepCount()
    {
        // Starting below zero and clamping afterwards turns a missing key, an unparsable value
        // (getLong gives 0) or a negative count into 0.
        long result = -1;
        if (states.containsKey("todayStepCount"))
        {
            result = states.getLong("todayStepCount");
        }
        if (result < 0)
        {
            result = 0;
        }
        return result;
    }


    public void clearTrial()
    {
        // After removal, hasTrial and isTrialActive return false.
        attributes.remove("trialPeriodTs");
    }

}
