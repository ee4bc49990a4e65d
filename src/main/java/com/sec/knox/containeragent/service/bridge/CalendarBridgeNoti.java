/*
 * Records calendar changes as a flag for the calendar bridge. onChange stores 1 under
 * "onChange_Count_Event" in the PREF_onChange_Event preferences, and CalendarBridgeToKnoxProcess
 * resets that value to 0 before it runs a sync.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.sec.knox.containeragent.LOG;

public class CalendarBridgeNoti extends ContentObserver {
    Context mContext;

    public CalendarBridgeNoti(Handler handler, Context context) {
        super(handler);
        this.mContext = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        SharedPreferences CalendarOnChangePrefs = this.mContext.getSharedPreferences(ContainerBridgeDefine.PREF_onChange_Event, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_onChange = null;
        int count = CalendarOnChangePrefs.getInt("onChange_Count_Event", 0);
        // Only a value of 0 or below is rewritten, so a burst of changes costs one commit and the
        // stored value stays 1 rather than counting up.
        if (count <= 0) {
            editor_onChange = CalendarOnChangePrefs.edit();
            editor_onChange.putInt("onChange_Count_Event", 1);
            editor_onChange.commit();
        }
        LOG.v("CalendarBridgeNoti: onChange()");
    }
}
