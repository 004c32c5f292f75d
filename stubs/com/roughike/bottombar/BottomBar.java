// Stand-in for BottomBar 2.x (roughike): a small working row of tabs. It reads no XML attributes:
// the tabs come from setItems(R.xml.<file>), an XML resource of <tab id="@+id/.." icon="@drawable/.."
// title="@string/.." /> elements inside <tabs>, as in the library's tab files. The first tab
// starts selected. A tap on a tab, or selectTabAtPosition, selects it; each change of the
// selected tab is told to the OnTabSelectListener with the tab's id, and setting the listener
// tells it the current tab at once.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener onTabSelectListener;
    private int currentTabPosition = -1;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setItems(int xmlRes) {
        removeAllViews();
        currentTabPosition = -1;
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName()))
                    continue;
                BottomBarTab tab = new BottomBarTab(getContext());
                tab.setId(parser.getAttributeResourceValue(null, "id", View.NO_ID));
                tab.setIconResource(parser.getAttributeResourceValue(null, "icon", 0));
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                tab.setTitle(titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title"));
                final int position = getChildCount();
                tab.setOnClickListener(v -> selectTabAtPosition(position, true));
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            parser.close();
        }
        if (getChildCount() > 0)
            selectTabAtPosition(0, false);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentTabPosition >= 0)
            listener.onTabSelected(getTabAtPosition(currentTabPosition).getId());
    }

    public void selectTabAtPosition(int position, boolean animate) {
        if (position == currentTabPosition)
            return;
        for (int i = 0; i < getChildCount(); i++)
            getTabAtPosition(i).setSelected(i == position);
        currentTabPosition = position;
        if (onTabSelectListener != null)
            onTabSelectListener.onTabSelected(getTabAtPosition(position).getId());
    }

    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == tabId)
                return i;
        }
        return -1;
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }
}
