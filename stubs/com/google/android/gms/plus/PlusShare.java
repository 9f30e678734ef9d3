// Stand-in for Google+ PlusShare: its Builder makes a plain ACTION_SEND text share (the text, then
// the content URL), with the content deep link and the call-to-action kept as extras.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.gms.plus.CONTENT_DEEP_LINK_ID";
    private static final String EXTRA_CALL_TO_ACTION_LABEL = "com.google.android.gms.plus.CALL_TO_ACTION_LABEL";
    private static final String EXTRA_CALL_TO_ACTION_URL = "com.google.android.gms.plus.CALL_TO_ACTION_URL";
    private static final String EXTRA_CALL_TO_ACTION_DEEP_LINK_ID = "com.google.android.gms.plus.CALL_TO_ACTION_DEEP_LINK_ID";

    private PlusShare() {
    }

    public static class Builder {
        private CharSequence text;
        private Uri contentUrl;
        private String contentDeepLinkId;
        private String callToActionLabel;
        private Uri callToActionUrl;
        private String callToActionDeepLinkId;

        public Builder(Activity launchingActivity) {
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            contentDeepLinkId = deepLinkId;
            return this;
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            callToActionLabel = label;
            callToActionUrl = uri;
            callToActionDeepLinkId = deepLinkId;
            return this;
        }

        public Intent getIntent() {
            StringBuilder body = new StringBuilder(text == null ? "" : text);
            if (contentUrl != null && body.indexOf(contentUrl.toString()) < 0) {
                body.append(body.length() > 0 ? "\n" : "").append(contentUrl);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (contentDeepLinkId != null) {
                intent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, contentDeepLinkId);
            }
            if (callToActionLabel != null) {
                intent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, callToActionLabel);
                intent.putExtra(EXTRA_CALL_TO_ACTION_URL, callToActionUrl == null ? null : callToActionUrl.toString());
                intent.putExtra(EXTRA_CALL_TO_ACTION_DEEP_LINK_ID, callToActionDeepLinkId);
            }
            return intent;
        }
    }
}
