// Stand-in for App Invites' AppInviteInvitation: its IntentBuilder makes a plain ACTION_SEND text
// share with the title as subject and the message as text, and the deep link kept as an extra,
// which the app that the invitation opens reads with AppInviteReferral.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            // No length check is made here, whereas the real builder rejects a message over 100
            // characters with an IllegalArgumentException.
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title == null ? null : title.toString());
            intent.putExtra(Intent.EXTRA_TEXT, message == null ? null : message.toString());
            if (deepLink != null) {
                intent.putExtra(EXTRA_DEEP_LINK, deepLink.toString());
            }
            return intent;
        }
    }
}
