/*
 * Wraps the loading cover: the constructor makes it visible, and hideLoading uses GONE, so the
 * cover no longer takes space or receives touches.
 */
package com.myapplication.helpers;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The loading cover over the main screen: it shows from the start until hideLoading().
 */
public class LoadingHelper {

    private final RelativeLayout container;

    public LoadingHelper(RelativeLayout container) {
        this.container = container;
        container.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        container.setVisibility(View.GONE);
    }
}
