/*
 * Holds, for one object id, a map from each role name to a set of names. loadRoles walks the
 * top-level JSON keys, and parseRoles collects only the keys of each role's nested "roles" object,
 * ignoring their values.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleTable implements Serializable {

    private final Map<String,Set<String>> roles = new HashMap<>();
    private final long objectId;

    public RoleTable(long objectId){
        this.objectId = objectId;
    }

    /**
     * Returns the same map the table fills, so callers see later loads.
     */
    public Map<String,Set<String>> getRoles() {
        return roles;
    }

    /**
     * Repeated calls merge into the map, and a role seen again replaces its earlier set. A role
     * lacking a "roles" object throws partway, leaving roles stored by earlier iterations in
     * place.
     */
    public void loadRoles(JSONObject rolestab) throws JSONException {
        for (Iterator<String> it = rolestab.keys(); it.hasNext();){
            String role = it.next();
            roles.put(role, parseRoles(rolestab.getJSONObject(role)));
        }
    }

    private Set<String> parseRoles(JSONObject jsonObject) throws JSONException {
        JSONObject allowRoles = jsonObject.getJSONObject("roles");
        Set<String> allow = new HashSet<>();
        for (Iterator<String> rit = allowRoles.keys(); rit.hasNext();){
            allow.add(rit.next());
        }
        return allow;
    }
}
