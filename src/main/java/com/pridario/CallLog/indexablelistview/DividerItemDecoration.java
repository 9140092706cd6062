package com.pridario.CallLog.indexablelistview;

import android.content.Context;

/**
 * The support library's list divider under this package's name; orientation 1 is vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
