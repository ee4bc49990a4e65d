/*
 * Inserts call-log rows into a call-log content provider and counts the rows of one call type,
 * either in that provider or in the container's. Callers pass a zero-based type index. Insert and
 * both counts add one to it before writing or filtering the provider's type column, and
 * getCallLogTypeString uses the index unchanged as a position in CALL_TYPE.
 */
package com.sec.knox.containeragent.DFT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DftCallLog extends DftObject {
	private final Uri CONTENT_URI_CALL_LOG =	Uri.parse("content://logs/addcall");
	private final Uri CONTENT_URI_CONTAINER_CALL_LOG = Uri.parse("content://sec_container_1.logs/addcall");

	/**
	 * Labels in index order: 0 incoming, 1 outgoing, 2 missed.
	 */
	private String[] CALL_TYPE 		= { "Incoming Call", "Outgoing Call", "Missed Call"};
	
	public DftCallLog(Context context) {
		super(context, "DftCallLog");
	}
	
	public void insert(String number, int type, int duration) {
		Log.d(TAG, "insert - number=" + number + ", type=" + type + ", duration=" + duration); 
		
		ContentValues cv = new ContentValues();
		cv.put("number", 	number);
		// The stored type is the index plus one, so index 2 (Missed Call) is written as 3;
		// getCount filters with the same shift.
		cv.put("type", 		(type + 1));
		cv.put("duration", 	duration);
		// The date column is always written as 0, whatever the call.
		cv.put("date", 		0);

		mContext.getContentResolver().insert(CONTENT_URI_CALL_LOG, cv);
	}

	public int getCount(int type) {
		String where = "type=" + (type + 1);

		Cursor cursor = null;

		cursor = mContext.getContentResolver().query(CONTENT_URI_CALL_LOG, new String[] { "type" }, where, null, null);

		int callCount = cursor.getCount();

		cursor.close();
		Log.d(TAG, "count(type:" + type + ")=" + callCount);
		return callCount;
	}

	public int getCount(int type, boolean isContainer) {
		String where = "type=" + (type + 1);

		Cursor cursor = null;

		// isContainer only chooses which provider runs the same type filter.
		if (isContainer) {
			cursor = mContext.getContentResolver().query(CONTENT_URI_CONTAINER_CALL_LOG, new String[] { "type" }, where, null, null);
		} else {
			cursor = mContext.getContentResolver().query(CONTENT_URI_CALL_LOG, new String[] { "type" }, where, null, null);
		}

		int callCount = cursor.getCount();

		cursor.close();
		Log.d(TAG, "count(type:" + type + ")=" + callCount);
		return callCount;
	}

	public String getCallLogTypeString(int type) {
		// Indexes the array directly, so a type outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return CALL_TYPE[type];
	}
}
