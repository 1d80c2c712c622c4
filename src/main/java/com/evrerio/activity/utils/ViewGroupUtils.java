package com.evrerio.activity.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

    /**
     * Puts the replacement where the current view stood in its parent: the same index and the same
     * layout params. A current view without a parent is left alone.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(currentView);
        parent.removeView(currentView);
        if (newView.getParent() != null) {
            ((ViewGroup) newView.getParent()).removeView(newView);
        }
        parent.addView(newView, index, currentView.getLayoutParams());
    }
}
