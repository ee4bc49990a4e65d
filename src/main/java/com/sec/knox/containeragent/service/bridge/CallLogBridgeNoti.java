/*
 * Content observer that, on each change notification, runs the bridge module for "calllog" with
 * its stored context and then logs the call.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.sec.knox.containeragent.LOG;

public class CallLogBridgeNoti extends ContentObserver {
	Context mContext;
	public CallLogBridgeNoti(Handler handler, Context c) {
		super(handler);
		mContext = c;
	}
	@Override
    public void onChange(boolean selfChange, Uri uri) {
		ContainerBridgeProcess.ContainerBridgeModule(mContext,"calllog");
    	LOG.v("CallLogBridgeNoti: onChange()");
    }
}
