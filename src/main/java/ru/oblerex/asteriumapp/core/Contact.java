/*
 * Holds a contact's name and phone and converts it to and from JSON. The JSON constructor leaves
 * any missing key null and sets both fields to null on a parse error.
 */
package ru.oblerex.asteriumapp.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    public String name;
    public String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public Contact(JSONObject obj) {
        try {
            name = obj.has("name") ? obj.getString("name") : null;
            phone = obj.has("phone") ? obj.getString("phone") : null;
        } catch (JSONException ex) {
            name = null;
            phone = null;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject c = new JSONObject();
        // org.json's put with a null value removes the key, so null fields are left out of the
        // output.
        c.put("name", name);
        c.put("phone", phone);
        return c;
    }
}
