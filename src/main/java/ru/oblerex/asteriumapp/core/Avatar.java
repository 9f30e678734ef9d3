package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * User avatar.
 */
public class Avatar implements Serializable {

    /**
     * Avatar ID.
     */
    public String id;

    /**
     * Avatar URL.
     */
    public String url;

    /**
     * True if starred.
     */
    public boolean starred;

    public boolean pending;

    /**
     * Bitmap.
     */
    public Bitmap bitmap;
}
