/*
 * Content observer that records a pending contacts change and does no syncing itself. On each
 * notification it sets the onChange_Count_Contacts preference to 1 when that value is missing,
 * zero or negative, and leaves any larger value unchanged.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.sec.knox.containeragent.LOG;

public class ContactsBridgeNoti extends ContentObserver {
    Context mContext;
    public ContactsBridgeNoti(Handler handler, Context c) {

        super(handler);
        mContext = c;
    }

	@Override
    public void onChange(boolean selfChange, Uri uri) {
		SharedPreferences ContactsOnChangePrefs = mContext.getSharedPreferences(ContainerBridgeDefine.PREF_onChange_Contacts, Context.MODE_PRIVATE);
		int count = ContactsOnChangePrefs.getInt("onChange_Count_Contacts", 0);
		
		if(count<=0){
			final SharedPreferences.Editor editor_onChange = ContactsOnChangePrefs.edit();
			editor_onChange.putInt("onChange_Count_Contacts", 1);
			editor_onChange.commit();
		}
		LOG.v("ContactsBridgeNoti: onChange()");
    }
}
