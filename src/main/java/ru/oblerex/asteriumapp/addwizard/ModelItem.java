/*
 * Extends the catalogue model with an optional photo bitmap, which the price list shows when it is
 * non-null.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.graphics.Bitmap;

/**
 * Описание трэкера.
 */
public class ModelItem extends DeviceModel {

    public ModelItem(String deviceId, String vendor, String modelName, String alias, long price, long oldPrice, String description, String smsContent) {
        super(deviceId, vendor, modelName, alias, price, oldPrice, description, smsContent);
    }

    // Фотография:
    public Bitmap icon;
}
