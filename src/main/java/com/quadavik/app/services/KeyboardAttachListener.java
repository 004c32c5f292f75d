package com.quadavik.app.services;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports soft keyboard visibility on every global layout pass by comparing the root view height
 * with the visible window frame.
 */
public class KeyboardAttachListener {

    boolean firstShow = true;
    View rootLayout;
    Activity activity;

    public interface KeyBoardAttachCallback {
        void onShow();

        void onFirstShow();

        void onHide();
    }

    KeyBoardAttachCallback callback;

    public KeyboardAttachListener(Activity activity, KeyBoardAttachCallback keyboardAttachCallback, View rootLayout) {
        this.callback = keyboardAttachCallback;
        this.rootLayout = rootLayout;
        this.activity = activity;
        attach();
    }

    private void attach() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
            // A gap of 0 to 100 dp (status and navigation bars) counts as hidden, and any other
            // gap counts as shown. A callback fires on every layout, not only on a change.
            if (heightDiff <= 100 * rootLayout.getResources().getDisplayMetrics().density && heightDiff >= 0) {
                callback.onHide();
            } else {
                callback.onShow();
            }
        }
    };


}
