package com.quadavik.app.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import com.quadavik.app.R;

/**
 * Drops the blocked characters from what is typed or set, and cuts it at maxLength. When characters
 * are dropped, a snackbar on rootLayout says so. The two-argument form blocks digits and the
 * symbols that do not belong in a name, and allows 50 characters.
 */
public class InputFilterFullname implements InputFilter {
    Activity activity;
    View rootLayout;
    String blockedCharacters;
    int maxLength;

    public InputFilterFullname(Activity activity, View rootLayout) {
        this(activity, rootLayout, "~#^|$%@&?+<>_*=/\\{}[]():;!\"€0123456789", 50);
    }

    public InputFilterFullname(Activity activity, View rootLayout, String blockedCharacters, int maxLength) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.blockedCharacters = blockedCharacters;
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (blockedCharacters.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        boolean dropped = kept.length() < end - start;
        if (dropped) {
            Snackbar.make(rootLayout, activity.getString(R.string.input_character_not_allowed), Snackbar.LENGTH_SHORT).show();
        }

        int room = maxLength - (dest.length() - (dend - dstart));
        if (kept.length() > room) {
            kept.setLength(Math.max(room, 0));
        } else if (!dropped) {
            // Everything fits: keep the source as it is.
            return null;
        }
        return kept;
    }
}
