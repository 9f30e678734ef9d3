package ru.oblerex.asteriumapp.core;

import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class FeatureGate {

    // view and menu item ids mapped to the feature flag that enables them
    private static final Map<Long,String> featureNames = new HashMap<>();
    static {
        register(2131296267L, "HUB_CREATE");
        register(2131296271L, "HUB_CREATE");
        register(2131296280L, "HUB_LEAVE");
        register(2131296269L, "HUB_DELETE");
        register(2131296278L, "HUB_INVITE_USER");
        register(2131296285L, "MESSAGING");
        register(2131296274L, "FRIENDS");
        register(2131296273L, "FRIENDS");
        register(2131296272L, "FRIENDS");
        register(2131296309L, "FRIENDS");
        register(2131296352L, "SKYTAG_CHANGE");
        register(2131296347L, "BILLING");
        register(2131296275L, "GEOZONES");
        register(2131296401L, "ALERTS");
    }

    private static void register(long featureId, String featureName){
        featureNames.put(featureId, featureName);
    }

    /**
     * Ids with no registered feature are always allowed. Only registered ids depend on a flag, and
     * several ids may share one flag.
     */
    public static boolean isAllowed(long featureId){
        String featureName = featureNames.get(featureId);
        return featureName != null
                ? Core.getInstance().hasFlag(featureName)
                : true;
    }

    /**
     * Hidden views use GONE, so they free their layout space. Returns false for a null view as
     * well as for a disallowed one.
     */
    public static boolean applyVisibility(View view){
        boolean res = false;
        if (view != null){
            res = isAllowed(view.getId());
            view.setVisibility(res ? View.VISIBLE : View.GONE);
        }
        return res;
    }

    public static void applyToMenuItem(MenuItem item){
        if (item != null){
            item.setVisible(isAllowed(item.getItemId()));
        }
    }

    /**
     * The item shows only when both the flag and the caller's condition hold.
     */
    public static void applyToMenuItemIf(MenuItem item, boolean condition){
        if (item != null){
            item.setVisible(isAllowed(item.getItemId()) && condition);
        }
    }
}
