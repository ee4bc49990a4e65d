/*
 * Writes calendar events into the container's calendar provider and counts non-deleted events in
 * either the container's or the personal calendar provider. An insert takes five values as
 * strings, turns the start and end text into epoch milliseconds, and stores the event in calendar
 * 1 with a UTC timezone. The counters query with a filter on the deleted column and return only
 * the row count.
 */
package com.sec.knox.containeragent.DFT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DftSchedule extends DftObject {

	private final Uri CONTENT_URI_SCHEDULE_EVENTS = Uri.parse("content://com.android.calendar/events");
	private final Uri CONTENT_URI_CONTAINER_SCHEDULE_EVENTS = Uri.parse("content://sec_container_1.com.android.calendar/events");

	public DftSchedule(Context context) {
		super(context, DftSchedule.class.getSimpleName());
	}

	/**
	 * Expects at least five entries, in the order location, title, description, start, end; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void insert(String[] datas) {
		insert(datas[0], datas[1], datas[2], datas[3], datas[4]);
	}

	public void insert(String location, String title, String description, String dtstart, String dtend) {

		Log.i(TAG, "insert Schedule - location=" + location + ", subject=" + title + ", details=" + description
				+ ", start=" + dtstart + ", end=" + dtend);
		// Start and end text must be digits for year, month and day, a slash, then hour and
		// minute, and are parsed in the device's default timezone.
		SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd" + "/" + "HHmm");
		ContentValues cv = new ContentValues();

		try {
			cv.put(Events.CALENDAR_ID, 1);
			cv.put(Events.EVENT_LOCATION, location);
			cv.put(Events.TITLE, title);
			cv.put(Events.DESCRIPTION, description);
			cv.put(Events.DTSTART, FORMAT.parse(dtstart).getTime());
			cv.put(Events.DTEND, FORMAT.parse(dtend).getTime());
			cv.put(Events.EVENT_TIMEZONE, "UTC");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mContext.getContentResolver().insert(CONTENT_URI_CONTAINER_SCHEDULE_EVENTS, cv);
	}

	public int getCount() {
		int result = 0;
		String where = "deleted" + " = " + "0";

		// A null projection asks for all columns, but only the number of rows is used.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI_SCHEDULE_EVENTS, null, where, null, null);
		result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * True queries the container's provider and false the personal one, so getCount() gives the
	 * same result as getCount(false).
	 */
	public int getCount(boolean sContainer) {
		int result = 0;
		String where = "deleted" + " = " + "0";

		Cursor sCursor;
		if (sContainer) {
			sCursor = mContext.getContentResolver().query(CONTENT_URI_CONTAINER_SCHEDULE_EVENTS, null, where, null, null);
		} else {
			sCursor = mContext.getContentResolver().query(CONTENT_URI_SCHEDULE_EVENTS, null, where, null, null);
		}

		result = sCursor.getCount();
		sCursor.close();

		return result;
	}
}
