/*
 * Adds nothing to LinearLayoutManager; the one-argument super call gives a vertical layout that is
 * not reversed.
 */
package com.lanvilix.beingintouch.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list manager of the social wall feed.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
