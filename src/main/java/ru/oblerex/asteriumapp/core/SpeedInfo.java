/*
 * Immutable speed state of one object: the stopped flag copied into two aliases, the rounded speed
 * and its display text, all set once by the single constructor.
 */
package ru.oblerex.asteriumapp.core;

/**
 * Speed of an object as OblerexHelper.formatSpeed labels it. stationary and highlighted are the
 * names some screens use for stopped; all three hold the same value.
 */
public class SpeedInfo {

    public final boolean stopped;
    public final boolean stationary;
    public final boolean highlighted;
    /**
     * Rounded speed in km/h.
     */
    public final int speed;
    /**
     * Display text for the speed; the constructor stores it exactly as given, so a null passes
     * through.
     */
    public final String text;

    public SpeedInfo(boolean stopped, int speed, String text) {
        this.stopped = stopped;
        this.stationary = stopped;
        this.highlighted = stopped;
        this.speed = speed;
        this.text = text;
    }
}
