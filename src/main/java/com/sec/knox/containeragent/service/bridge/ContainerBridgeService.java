/*
 * Long-running service that watches the personal call log history, raw contacts and calendar
 * events providers and passes change callbacks to CallLogBridgeNoti, ContactsBridgeNoti and
 * CalendarBridgeNoti. Observers are registered in onCreate and unregistered in onDestroy; the
 * fields keep those same instances so they can be removed.
 */
package com.sec.knox.containeragent.service.bridge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

public class ContainerBridgeService extends Service {

    /**
     * Created during construction on the main thread, so observer callbacks are posted to the main
     * looper.
     */
    private Handler handler = new Handler();
    private ContentObserver mCallLogContentObserver = null;
    private ContentObserver mContactsContentObserver = null;
    private ContentObserver mCalendarContentObserver = null;

    @Override
    public void onCreate(){
        super.onCreate();
        Context mContext = getApplicationContext();

        // true covers descendants, so changes to single-row URIs beneath these paths also notify
        // the observers.
        getContentResolver().registerContentObserver(Uri.parse("content://logs/historys"), true, mCallLogContentObserver = new CallLogBridgeNoti(handler, mContext));

        getContentResolver().registerContentObserver(Uri.parse("content://com.android.contacts/raw_contacts"), true, mContactsContentObserver = new ContactsBridgeNoti(handler, mContext));
        getContentResolver().registerContentObserver(Uri.parse("content://com.android.calendar/events"), true, mCalendarContentObserver = new CalendarBridgeNoti(handler, mContext));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which nothing here reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(mCallLogContentObserver);
        getContentResolver().unregisterContentObserver(mContactsContentObserver);
        getContentResolver().unregisterContentObserver(mCalendarContentObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
