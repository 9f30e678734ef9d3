/*
 * Carries one tracker model's catalogue data, including its current and previous price and an SMS
 * text. Being Serializable lets it go into a saved-state Bundle, and copy makes a new instance
 * with the same field values.
 */
package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;

/**
 * Модель трэкера.
 */
public class DeviceModel implements Serializable {

    public String deviceId, vendor, modelName, alias;

    public long price, oldPrice;

    public String description;

    public String smsContent;

    @Override
    public Object clone() {
        // Delegates to copy instead of super.clone, so no Cloneable check applies.
        return copy();
    }

    public DeviceModel(String deviceId, String vendor, String modelName, String alias, long price, long oldPrice, String description, String smsContent) {
        this.deviceId = deviceId;
        this.vendor = vendor;
        this.modelName = modelName;
        this.alias = alias;
        this.price = price;
        this.oldPrice = oldPrice;
        this.description = description;
        this.smsContent = smsContent;
    }

    public DeviceModel copy() {
        return new DeviceModel(deviceId, vendor, modelName, alias, price, oldPrice, description, smsContent);
    }
}
