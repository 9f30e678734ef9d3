/*
 * Records an unassigned device reported by a completed search: identity, firmware, source id,
 * connection time and coordinates. The scan step builds it from broadcast extras and keeps it in
 * its saved-state Bundle, which is why it is Serializable.
 */
package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;
import java.util.Date;

/**
 * Данные о найденном объекте.
 */
class FoundObject implements Serializable {

    /**
     * Тип устройства.
     */
    public final String deviceType;

    /**
     * Идентификатор устройства.
     */
    public final String deviceId;
    public final String type;

    /**
     * Время подключения.
     */
    public final Date connectedAt;

    /**
     * Прошивка трэкера.
     */
    public final String firmware;

    /**
     * Идентификатор источника.
     */
    public final int sourceId;

    /**
     * Координаты.
     */
    public final double lat, lon;
    /**
     * These two flags are not final. If either is true, the scan step sets the price to zero and
     * activates without a purchase confirmation.
     */
    public boolean      prepaid, trialAllowed;

    public FoundObject(String deviceType, String deviceId, String type, Date connectedAt,
                       String firmware, int sourceId, double lat, double lon,
                       boolean prepaid, boolean trialAllowed) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.type = type;
        this.connectedAt = connectedAt;
        this.firmware = firmware;
        this.sourceId = sourceId;
        this.lat = lat;
        this.lon = lon;
        this.prepaid = prepaid;
        this.trialAllowed = trialAllowed;
    }
}
