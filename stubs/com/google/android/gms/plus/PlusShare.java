// Stand-in for Google+ PlusShare: its Builder makes a plain ACTION_SEND share intent whose text is
// the given text followed by the content URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        public Intent getIntent() {
            String shared = text == null ? "" : text.toString();
            if (contentUrl != null)
                shared = shared.isEmpty() ? contentUrl.toString() : shared + " " + contentUrl;
            return intent.putExtra(Intent.EXTRA_TEXT, shared);
        }
    }
}
