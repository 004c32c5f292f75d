// Stand-in for BottomBar's BottomBarTab: an icon, a title and a badge with a count (hidden when
// there is none). Its view id is the tab's id.
package com.roughike.bottombar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView badge;

    BottomBarTab(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        badge = new TextView(context);
        badge.setVisibility(View.GONE);
        icon = new ImageView(context);
        title = new TextView(context);
        addView(badge);
        addView(icon);
        addView(title);
    }

    void setIconResource(int resId) {
        if (resId != 0)
            icon.setImageResource(resId);
    }

    void setTitle(CharSequence text) {
        title.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Only alpha changes here, with no animation or recolouring, unlike BottomBar's tabs.
        setAlpha(selected ? 1f : 0.6f);
    }

    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    public void removeBadge() {
        badge.setVisibility(View.GONE);
    }
}
