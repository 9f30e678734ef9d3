/*
 * Serializable request for one device id, with optional settings kept in a map under fixed key
 * names. Setters return this for chaining, getters cast the stored value to their type, and the
 * has methods check only whether a key is present. An absent key makes a getter return null, and
 * so does a key stored with a null value, which still counts as present.
 */
package ru.oblerex.asteriumapp.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ObjectRequest implements Serializable {

    private final String deviceId;
    private final String keySimNumber1 = "SIM_NUMBER_1";
    private final String keySimNumber2 = "SIM_NUMBER_2";
    private final String keyCameraSupport = "ID_ENABLE_CAMERA_SUPPORT";
    private final String keyObjectName = "OBJECT_NAME";
    private final String keyCustomCode = "CUSTOM_CODE";
    /**
     * Each key must hold the type its getter casts to, or the getter throws ClassCastException;
     * the setters keep that rule.
     */
    private final Map<String, Object> values = new HashMap<>();

    public ObjectRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public ObjectRequest setSimNumber1(String value) {
        values.put(keySimNumber1, value);
        return this;
    }

    public Boolean getCameraSupport() {
        return (Boolean) values.get(keyCameraSupport);
    }

    public String getSimNumber1() {
        return (String) values.get(keySimNumber1);
    }

    public String getSimNumber2() {
        return (String) values.get(keySimNumber2);
    }

    public ObjectRequest setCameraSupport(Boolean value) {
        values.put(keyCameraSupport, value);
        return this;
    }

    public ObjectRequest setObjectName(String value) {
        values.put(keyObjectName, value);
        return this;
    }

    public String getObjectName() {
        return (String) values.get(keyObjectName);
    }

    public Long getCustomCode() {
        return (Long) values.get(keyCustomCode);
    }

    /**
     * Presence, not value: after setSimNumber1(null), hasSimNumber1 is true while getSimNumber1
     * returns null.
     */
    public boolean hasSimNumber1() {
        return values.containsKey(keySimNumber1);
    }

    public boolean hasSimNumber2() {
        return values.containsKey(keySimNumber2);
    }

    public boolean hasCameraSupport() {
        return values.containsKey(keyCameraSupport);
    }

    public boolean hasObjectName() {
        return values.containsKey(keyObjectName);
    }

    public boolean hasCustomCode() {
        return values.containsKey(keyCustomCode);
    }
}
