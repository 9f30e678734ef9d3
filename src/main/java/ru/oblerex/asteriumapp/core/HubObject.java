/*
 * Serializable record of a hub object's attributes. The thumbnail is transient and is dropped on
 * serialization, and a null name marks the object nameless.
 */
package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

public class HubObject implements Serializable {
    public Long id;
    public String name;
    public String description;
    public int duration;
    public boolean active;
    public Date createdAt;

    public transient Bitmap thumbnail;

    public boolean isNameless() {
        return name == null;
    }
}
