// Stand-in for App Invites' AppInviteReferral: the deep link an invitation opened the app with is
// the extra that AppInviteInvitation keeps it in.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent referralIntent) {
        return referralIntent == null ? null : referralIntent.getStringExtra(AppInviteInvitation.EXTRA_DEEP_LINK);
    }
}
