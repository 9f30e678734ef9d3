/*
 * Maps view and menu item ids to feature flag names, and shows or hides those widgets by whether
 * Core reports the flag. A static table is filled once when the class loads. isAllowed looks an id
 * up in that table, and each apply method calls it for a view or menu item and sets its
 * visibility. Ids with no entry in the table are always allowed.
 */
package ru.oblerex.asteriumapp.core;

import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ru.oblerex.asteriumapp.fresh.R;

public class FeatureGate {

    // view and menu item ids mapped to the feature flag that enables them
    private static final Map<Long,String> featureNames = new HashMap<>();
    static {
        register(R.id.action_create_new_hub, "HUB_CREATE");
        register(2131296271L, "HUB_CREATE");
        register(R.id.action_leave_hub, "HUB_LEAVE");
        register(R.id.action_delete_hub, "HUB_DELETE");
        register(R.id.action_hub_invite, "HUB_INVITE_USER");
        register(R.id.action_message_to_user, "MESSAGING");
        register(2131296274L, "FRIENDS");
        register(2131296273L, "FRIENDS");
        register(R.id.action_friend_invite, "FRIENDS");
        register(2131296309L, "FRIENDS");
        register(R.id.btnChangeSkytag, "SKYTAG_CHANGE");
        register(2131296347L, "BILLING");
        register(R.id.action_geozone_list, "GEOZONES");
        register(R.id.btnPanicAlert, "ALERTS");
    }

    private static void register(long featureId, String featureName){
        featureNames.put(featureId, featureName);
    }

    /**
     * An unmapped id returns true without asking Core. A mapped id returns whatever Core.hasFlag
     * gives for its name.
     */
    public static boolean isAllowed(long featureId){
        String featureName = featureNames.get(featureId);
        return featureName != null
                ? Core.getInstance().hasFlag(featureName)
                : true;
    }

    /**
     * A null view returns false and nothing changes. GONE is used, so a hidden view also gives up
     * its layout space.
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
     * The item shows only when the flag allows it and the condition is true. For example, an
     * allowed id with a false condition stays hidden.
     */
    public static void applyToMenuItemIf(MenuItem item, boolean condition){
        if (item != null){
            item.setVisible(isAllowed(item.getItemId()) && condition);
        }
    }
}
