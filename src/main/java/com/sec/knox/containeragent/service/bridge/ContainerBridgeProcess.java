/*
 * Dispatches a trigger string to the call log, calendar and contacts bridge routines, gated on
 * ContainerServiceAdapter.getStatus(1) returning 91; with any other status it only logs. Each call
 * stores the context in the static mContext and overwrites the inherited isServiceActive before
 * deciding.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

public class ContainerBridgeProcess extends ContainerBridgeDefine{


    static Context mContext = null;

    SharedPreferences firstInitPrefs = null;
    PackageManager pm = null;
    Handler handler = new Handler();


    private ContainerBridgeProcess() {

    }

    public static void ContainerBridgeModule(Context context , String m)
    {
        // Static, so it holds whichever context the latest call passed.
        mContext = context;

        isServiceActive = 91 == ContainerServiceAdapter
                .getInstance().getStatus(1);
        LOG.v("Bridge: m=" +  m + " and isServiceActive=" + isServiceActive);

        if(isServiceActive)
        {
        // Matching ignores case, and unknown strings fall through without effect. The state and
        // mode triggers also start ContainerBridgeService before running all three syncs.
        if("calllog".equalsIgnoreCase(m)) {
            CallLogBridgeProcess.CallLogBridge(context);
        }
        else if("status_changed".equalsIgnoreCase(m) ||
                "change_mode_to_knox".equalsIgnoreCase(m)) {
            mContext.startService(new Intent(".service.bridge.ContainerBridgeService"));
            CallLogBridgeProcess.CallLogBridge(context);
            CalendarBridgeToKnoxProcess.CalendarBridgeToKnox(context);
            ContactsBridgeProcess.ContactsBridge(context);
        }
        else if("shortcut_to_knox_calendar".equalsIgnoreCase(m)) {
            CalendarBridgeToKnoxProcess.CalendarBridgeToKnox(context);
        }
        else if("shortcut_to_knox_contacts".equalsIgnoreCase(m)) {
            ContactsBridgeProcess.ContactsBridge(context);
        }
        }
    }
}
