/*
 * Writes text memos to a memo content provider and counts its rows, trying two provider
 * authorities and choosing between plain and container-prefixed URIs. The constructor builds the
 * shared DftObject state, then probes the first read URI to pick which authority insert and
 * getCount use from then on.
 */
package com.sec.knox.containeragent.DFT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;

public class DftMemo extends DftObject {
    private final Uri[] CONTENT_URI_MEMO_WRITE = { Uri.parse("content://com.samsung.sec.android/memo"), Uri.parse("content://com.sec.android.app/memo") };
    private final Uri[] CONTENT_URI_MEMO_READ = { Uri.parse("content://com.samsung.sec.android/memo/all"), Uri.parse("content://com.sec.android.app/memo") };
    /**
     * While true, every query and insert uses the sec_container_1 URIs; the constructor already
     * sees it as true because field initializers run before the constructor body.
     */
    boolean test = true;
    private final Uri[] CONTENT_URI_CONTAINER_MEMO_WRITE = { Uri.parse("content://sec_container_1.com.samsung.sec.android/memo"), Uri.parse("content://sec_container_1.com.sec.android.app/memo") };
    private final Uri[] CONTENT_URI_CONTAINER_MEMO_READ = { Uri.parse("content://sec_container_1.com.samsung.sec.android/memo/all"), Uri.parse("content://sec_container_1.com.sec.android.app/memo") };
    private int mMemoUriIndex = 0;

    public DftMemo(Context context) {
        super(context, "DftMemo");

        Cursor cursor = null;
        if(!test)
            cursor = mContext.getContentResolver().query(CONTENT_URI_MEMO_READ[mMemoUriIndex], null, null, null, null);
        else
            cursor = mContext.getContentResolver().query(CONTENT_URI_CONTAINER_MEMO_READ[mMemoUriIndex], null, null, null, null);

        // A null cursor from the probe means the first authority did not answer, so index 1, the
        // second authority, is used for later reads and writes.
        if (cursor != null) {
            mMemoUriIndex = 0;
            cursor.close();
        } else {
            mMemoUriIndex = 1;
        }
    }

    public void insert(String memo) {
        Log.i(TAG, "inser Memo - " + memo);
        // Pattern yyyyMMd writes the day of month without padding, so days 1 to 9 give a
        // seven-character title and later days eight.
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMd");

        ContentValues cv = new ContentValues();
        cv.put("title", sdfDay.format(System.currentTimeMillis()));
        cv.put("content", memo);
        cv.put("color", 1);
        // The two timestamps come from separate calls, so they may differ by a few milliseconds.
        cv.put("modify_t", System.currentTimeMillis());
        cv.put("create_t", System.currentTimeMillis());
        cv.put("delete_flag", "false");
        cv.put("synch_t", 0);
        cv.put("locked", "false");

        Log.d(TAG, "Memo Uri Index= "+ mMemoUriIndex);
        if(!test)
            mContext.getContentResolver().insert(CONTENT_URI_MEMO_WRITE[mMemoUriIndex], cv);
        else
            mContext.getContentResolver().insert(CONTENT_URI_CONTAINER_MEMO_WRITE[mMemoUriIndex], cv);
    }

    public int getCount() {
        int ret = 0;
        Cursor cursor = null;
        if(!test)
            cursor = mContext.getContentResolver().query(CONTENT_URI_MEMO_READ[mMemoUriIndex],
                null, null, null, null);
        else
            cursor = mContext.getContentResolver().query(CONTENT_URI_CONTAINER_MEMO_READ[mMemoUriIndex],
                null, null, null, null);
        // Returns 0 when the provider gives no cursor, so 0 does not tell an empty store from an
        // unreachable one.
        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    public int getCount2() {
        int ret = 0;
        Cursor cursor = null;
        // Counts non-folder rows (IsFolder=0) of a fixed file-manager provider, independent of the
        // test flag and of mMemoUriIndex.
        cursor = mContext.getContentResolver().query(Uri.parse("content://com.infraware.provider.SNoteProvider/fileMgr"),
                    new String [] {"_id"}, "IsFolder=0", null, null);

        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }
}
