// Stand-in for App Invites' AppInviteReferral: the deep link an invitation opened the app with is
// the data link of the incoming intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent referralIntent) {
        return referralIntent == null ? null : referralIntent.getDataString();
    }
}
