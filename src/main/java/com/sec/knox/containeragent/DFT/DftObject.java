/*
 * Base class holding the context, a log tag and a fresh DftFeature; the given tag replaces the
 * default after the creation message is logged.
 */
package com.sec.knox.containeragent.DFT;

import android.content.Context;
import android.util.Log;

public class DftObject{
    protected String TAG = "ContainerDFT_DftObject";
    protected Context mContext;
    protected DftFeature feature;

    public DftObject(Context context, String tag) {
        Log.i(TAG, "Create " + tag);

        mContext = context;
        TAG = tag;
        feature = new DftFeature(context);
    }
}
