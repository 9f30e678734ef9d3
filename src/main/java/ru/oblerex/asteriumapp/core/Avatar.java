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
     * True while the user is online.
     */
    public boolean online;

    /**
     * True if the user is a friend.
     */
    public boolean friend;

    /**
     * Bitmap.
     */
    public Bitmap bitmap;
}
