/*
 * Turns an app invite deep link into a launch of LoginActivityNew and closes itself at once. A
 * link starting with /invite_by/ adds a deepLink extra built from the stored auth user id and the
 * rest of the path.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.oblerex.asteriumapp.core.TypedValue;
import ru.oblerex.dialog.AppPrefs;

public class ParseDeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deepLink = com.google.android.gms.appinvite.AppInviteReferral.getDeepLink(getIntent());
        // A missing link becomes empty, which still launches login, without the extra.
        if (deepLink == null) {
            deepLink = "";
        }

        Intent intent = buildLoginIntent(deepLink);
        if (intent != null) {
            startActivity(intent);
        }

        finish();
    }

    private Intent buildLoginIntent(String deepLink) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivityNew .class);
        // NEW_TASK with CLEAR_TASK starts login in a fresh task, clearing any screens already in
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (deepLink.startsWith("/invite_by/")) {
            // Removes every occurrence of the prefix; for example /invite_by/abc gives abc.
            String inviteHash = deepLink.replace("/invite_by/", "");
            intent.putExtra("deepLink", TypedValue.ofDescription(AppPrefs.getInstance().getAuthUserId(), inviteHash));
        }

        return intent;
    }
}
