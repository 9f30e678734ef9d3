package ru.oblerex.asteriumapp.core;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Расширение Properties с поддержкой многообразных типов.
 */

public class PropertyMap extends Properties
{

    /**
     * @param key ключ
     * @return значение или null
     */
    public String getString(String key)
    {
        // Casts the raw value, so a non-String value put directly throws ClassCastException
        // instead of returning null.
        return (String) get(key);
    }

    /**
     * @param key ключ
     * @return число или <b>0</b> если ключ не существует или данные повреждены
     */
    public long getLong(String key)
    {
        // Also 0 for a non-String value: getProperty returns null and parsing null throws.
        long result;
        if (containsKey(key))
        {
            result = 0;
            try
            {
                result = Long.parseLong(getProperty(key));
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            result = 0;
        }
        return result;
    }

    /**
     * @param key ключ
     * @return число или <b>0</b> если ключ не существует или данные повреждены
     */
    public double getDouble(String key)
    {
        double result;
        if (containsKey(key))
        {
            result = 0;
            try
            {
                result = Double.parseDouble(getProperty(key));
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            result = 0;
        }
        return result;
    }

    /**
     * @param src исходный аттрибуты в формате JSON
     */
    public void loadJson(JSONObject src) throws JSONException
    {
        // Values are stored as text via getString. Existing keys are overwritten; keys not in src
        // are kept.
        Iterator<String> keysIterator = src.keys();
        String key;
        while (keysIterator.hasNext())
        {
            key = keysIterator.next();
            put(key, src.getString(key));
        }
    }

    /**
     * @param key ключ аттрибута
     * @return <b>true</b> at field is "1"; otherwise <b>false</b>
     */
    public boolean getFlag(String key)
    {
        // A missing key gives false.
        return "1".equals(getString(key));
    }


    /**
     * @param key ключ свойства
     * @return значение или 0
     */
    public int getInt(String key)
    {
        int result;
        if (containsKey(key))
        {
            result = 0;
            try
            {
                result = Integer.parseInt(getProperty(key));
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            result = 0;
        }
        return result;
    }

}
