/*
 * Copies personal calendar events into a read-access calendar in the container's calendar provider
 * and keeps those copies current. CalendarBridgeToKnox is the entry point: under the class lock it
 * starts one worker thread. On the first run that thread creates the container calendar with
 * init_makeCalendar, records success in preferences and bulk-copies the events with
 * init_syncEvent. On later runs it syncs only when CalendarBridgeNoti's change flag is set or the
 * two sides' event counts differ; then syncCalendarK picks the target calendar id and syncEvent
 * updates, reinserts, inserts or deletes copies. Copies are marked customAppUri "Personal_DB" and
 * carry the personal row's column 0 value in customAppPackage as their link key, with state shared
 * through static fields.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Log;

import com.sec.android.app.CscFeature;
import com.sec.knox.containeragent.LOG;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarBridgeToKnoxProcess extends ContainerBridgeDefine {
    /**
     * Set true when the init path starts, and cleared by init_makeCalendar once its retries run
     * out. SYNC_INIT_CALENDAR is stored and the bulk copy is run only while it is still true.
     */
    static boolean b_isThreadOk;
    static Context mContext;
    /**
     * The calendar_id written into every container copy. init_makeCalendar sets it from the id of
     * the inserted calendar, and makeCalendarAccount sets it from the region value.
     */
    private static int accountToKnoxId = 2;
    /**
     * The PREF_NAME preferences, holding SYNC_INIT_CALENDAR, which chooses between the init path
     * and the incremental path.
     */
    static SharedPreferences CalendarToKnoxInitPrefs = null;

    /**
     * Returns at once after starting at most one worker thread. The running flag is cleared only
     * at the end of that thread's run.
     */
    public static synchronized void CalendarBridgeToKnox(Context context) {
        mContext = context;
        PackageManager pm = mContext.getPackageManager();
        try {
            // Used only as a presence check for the container provider package. When the package
            // is missing, NameNotFoundException is logged, no thread starts and no flag is
            // touched.
            pm.getApplicationInfo("sec_container_1.com.android.providers.calendar", PackageManager.GET_META_DATA);
            // The running flag is checked and set under the class lock, before the thread starts,
            // so a second call made meanwhile starts no second sync.
            if (!isRunningCalendarFlag) {
                isRunningCalendarFlag = true;
                CalendarToKnoxInitPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // The init flag is read here under the lock, and the thread picks its path from
                // it.
                initCalendarFlag = CalendarToKnoxInitPrefs.getBoolean("SYNC_INIT_CALENDAR", false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ContainerBridgeDefine.initCalendarFlag) {
                            b_isThreadOk = true;
                            LOG.v("CalendarBridgeToKnoxProcess: CalendarBridgeToKnox thread start for init sync");
                            LOG.v("CalendarBridgeToKnoxProcess: init_makeCalendar() Start");
                            try {
                                init_makeCalendar();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // SYNC_INIT_CALENDAR is committed before the bulk copy, so a failed
                            // copy is not redone through this path. The next run then finds the
                            // container count differing from the personal count and goes into
                            // syncCalendarK.
                            if (b_isThreadOk) {
                                SharedPreferences.Editor editor_Calendar_complete = CalendarToKnoxInitPrefs.edit();
                                editor_Calendar_complete.putBoolean("SYNC_INIT_CALENDAR", true);
                                editor_Calendar_complete.commit();
                                LOG.v("CalendarBridgeToKnoxProcess: init_syncEvent() Start");
                                init_syncEvent();
                            } else {
                                // SYNC_INIT_CALENDAR stays false, so the next call takes the init
                                // path again.
                                LOG.v("CalendarBridgeToKnoxProcess: init_makeCalendar() failure, retry it again when mode change.");
                            }
                        } else {
                            SharedPreferences CalendarOnChangePrefs = mContext.getSharedPreferences(ContainerBridgeDefine.PREF_onChange_Event, Context.MODE_PRIVATE);
                            int count = CalendarOnChangePrefs.getInt("onChange_Count_Event", 0);
                            LOG.v("CalendarBridgeToKnoxProcess: onChange count=" + count);
                            int orig_event_cnt = 0;
                            int con_event_cnt = 0;
                            // Without a recorded change, compare event counts to detect missed updates
                            if (count == 0) {
                                // The personal side counts non-deleted rows not marked "KNOX_DB"
                                // (IS NOT also keeps rows whose customAppUri is null), minus the
                                // region-excluded calendars. The container side counts non-deleted
                                // "Personal_DB" rows. These are the filters syncEvent uses, so a
                                // difference shows copies missing or left over; an edit that keeps
                                // the counts equal is caught only through the change flag.
                                String exCalendarId = get_exCalendarId();
                                Cursor orig_event = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "customAppUri is NOT ? AND deleted=?" + exCalendarId, new String[]{"KNOX_DB", "0"}, "_id ASC");
                                if (orig_event != null) {
                                    orig_event_cnt = orig_event.getCount();
                                    Cursor con_event = mContext.getContentResolver().query(ContainerBridgeDefine.CON_EVENT_URI, new String[]{"_id"}, "customAppUri=? AND deleted=?", new String[]{"Personal_DB", "0"}, "customAppPackage ASC");
                                    if (con_event != null) {
                                        con_event_cnt = con_event.getCount();
                                        con_event.close();
                                    }
                                    orig_event.close();
                                }
                            }
                            // Example: flag 0 with 12 personal and 11 container events gives a
                            // sync, while flag 1 syncs without any counting. The flag is reset
                            // before the sync, so a change seen while it runs sets it again and
                            // leads to another sync on the next call.
                            if (count > 0 || con_event_cnt != orig_event_cnt) {
                                SharedPreferences.Editor editor_onChange = CalendarOnChangePrefs.edit();
                                editor_onChange.putInt("onChange_Count_Event", 0);
                                editor_onChange.commit();
                                syncCalendarK();
                                LOG.v("CalendarBridgeToKnoxProcess: syncCalendarK() done");
                            }
                        }
                        // Cleared at the end of both paths, so a later call can start a new
                        // thread.
                        ContainerBridgeDefine.isRunningCalendarFlag = false;
                    }
                }, "Bridge_Calendar_To_Knox").start();
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.v("CalendarBridgeToKnoxProcess: sec_container_1.com.android.providers.calendar were not installed.");
        }
    }

    /**
     * Inserts the container calendar with read access level and stores its new id in
     * accountToKnoxId. A null URI is retried every 4 s: one first try plus up to five retries,
     * about 20 s in all. After that, b_isThreadOk is set false and accountToKnoxId is left
     * unchanged.
     */
    private static void init_makeCalendar() throws InterruptedException {
        ContentValues makeCalendar_values = new ContentValues();
        makeCalendar_values.put("account_name", "local");
        makeCalendar_values.put("account_type", "LOCAL");
        makeCalendar_values.put("name", "My calendar (personal)");
        makeCalendar_values.put("calendar_displayName", "My calendar (personal)");
        makeCalendar_values.put("calendar_color", Integer.valueOf(-12409600));
        makeCalendar_values.put("calendar_access_level", Integer.valueOf(CalendarContract.Calendars.CAL_ACCESS_READ));
        makeCalendar_values.put("sync_events", "1");
        makeCalendar_values.put("ownerAccount", "My calendar");
        Uri accountUri = mContext.getContentResolver().insert(CON_CALENDAR_URI, makeCalendar_values);
        if (accountUri == null) {
            // Retry the insert a limited number of times while the container provider comes up
            int count_while = 0;
            do {
                // count_while counts the retries made; at 5 the loop gives up before a sixth
                // sleep.
                if (count_while > 4) {
                    b_isThreadOk = false;
                    break;
                }
                LOG.v("CalendarBridgeToKnoxProcess: init_makeCalendar() accountUri==null check again after 4 secs");
                Thread.sleep(4000);
                accountUri = mContext.getContentResolver().insert(CON_CALENDAR_URI, makeCalendar_values);
                count_while++;
            } while (accountUri == null);
        }
        if (b_isThreadOk) {
            accountToKnoxId = (int) ContentUris.parseId(accountUri);
        }
    }

    /**
     * Returns a SQL fragment that is appended to the personal-side selections. For the listed
     * region values it leaves out calendar id 2, or ids 2 and 3 for "CHINA"; any other value
     * yields an empty string and no filter.
     */
    private static String get_exCalendarId() {
        String exCalendarId = "";
        String EnableLocalHolidayDisplay_CSC = CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay");
        if (EnableLocalHolidayDisplay_CSC.equals("JAPAN")) {
            exCalendarId = "AND calendar_id is NOT 2";
        } else if (EnableLocalHolidayDisplay_CSC.equals("TAIWAN")) {
            exCalendarId = "AND calendar_id is NOT 2";
        } else if (EnableLocalHolidayDisplay_CSC.equals("HONGKONG")) {
            exCalendarId = "AND calendar_id is NOT 2";
        } else if (EnableLocalHolidayDisplay_CSC.equals("CHINA")) {
            exCalendarId = "AND calendar_id is NOT 2 AND calendar_id is NOT 3";
        } else if (EnableLocalHolidayDisplay_CSC.equals("KOREA")) {
            exCalendarId = "AND calendar_id is NOT 2";
        }
        return exCalendarId;
    }

    /**
     * Bulk copy for the first run. It reads the non-deleted personal events outside the
     * region-excluded calendars in _id order and applies one batch of inserts to the container
     * provider. A failed batch is printed and not retried here, any other exception is logged, and
     * the cursor is closed in finally.
     */
    private static void init_syncEvent() {
        ArrayList<ContentProviderOperation> ops_event;
        ContentProviderOperation.Builder builder_event;
        Cursor syncEvent_cur = null;
        String exCalendarId = get_exCalendarId();
        try {
            syncEvent_cur = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, ORI_CALENDAR_PROJECTION, "deleted=?" + exCalendarId, new String[]{"0"}, "_id ASC");
            if (syncEvent_cur != null) {
                int eventCount = syncEvent_cur.getCount();
                if (eventCount > 0) {
                    syncEvent_cur.moveToFirst();
                    ops_event = new ArrayList<>();
                    HashMap<String, Integer> copied_ops = new HashMap<>();
                    // Columns are read by position: 1 title, 2 dtstart, 3 eventTimezone, 4 allDay,
                    // 5 rrule, 6 lastDate, 7 duration, 8 dtend, 9 eventStatus, 12 and 13 the
                    // original instance time and all-day flag, and 14 selfAttendeeStatus. A row
                    // with both 10 and 11 set is linked to the row whose column 0 equals its
                    // column 10.
                    for (int i = 0; i < eventCount; i++) {
                        builder_event = ContentProviderOperation.newInsert(CON_EVENT_URI);
                        builder_event.withValue("customAppPackage", Long.valueOf(syncEvent_cur.getLong(0)));
                        builder_event.withValue("customAppUri", "Personal_DB");
                        builder_event.withValue("title", syncEvent_cur.getString(1));
                        builder_event.withValue("dtstart", Long.valueOf(syncEvent_cur.getLong(2)));
                        builder_event.withValue("eventTimezone", syncEvent_cur.getString(3));
                        builder_event.withValue("allDay", Integer.valueOf(syncEvent_cur.getInt(4)));
                        builder_event.withValue("rrule", syncEvent_cur.getString(5));
                        builder_event.withValue("lastDate", Long.valueOf(syncEvent_cur.getLong(6)));
                        if (syncEvent_cur.getLong(14) != 0) {
                            builder_event.withValue("selfAttendeeStatus", Long.valueOf(syncEvent_cur.getLong(14)));
                        }
                        builder_event.withValue("calendar_id", Integer.valueOf(accountToKnoxId));
                        if (syncEvent_cur.getString(7) != null) {
                            builder_event.withValue("duration", syncEvent_cur.getString(7));
                        } else {
                            builder_event.withValue("dtend", Long.valueOf(syncEvent_cur.getLong(8)));
                        }
                        if (syncEvent_cur.getString(9) != null) {
                            builder_event.withValue("eventStatus", Integer.valueOf(syncEvent_cur.getInt(9)));
                        }
                        // Recurrence exceptions are linked to the copy of their original event,
                        // which an earlier insert of this batch makes
                        if (syncEvent_cur.getString(10) != null && syncEvent_cur.getString(11) != null) {
                            // original_id takes the id from the result of the earlier insert op.
                            // Example: an original with column 0 "15" is op 0, and a later row
                            // with column 10 "15" gets the id of the row op 0 created. An original
                            // that sorts after its exception, or is absent from the batch, is not
                            // in the map yet, so that row is copied without any original fields.
                            Integer original_op = copied_ops.get(syncEvent_cur.getString(10));
                            if (original_op != null) {
                                builder_event.withValueBackReference("original_id", original_op);
                                builder_event.withValue("originalInstanceTime", Long.valueOf(syncEvent_cur.getLong(12)));
                                builder_event.withValue("originalAllDay", Integer.valueOf(syncEvent_cur.getInt(13)));
                            }
                        }
                        // The op index is recorded before the add, so it equals this op's position
                        // in ops_event.
                        copied_ops.put(syncEvent_cur.getString(0), ops_event.size());
                        ops_event.add(builder_event.build());
                        syncEvent_cur.moveToNext();
                    }
                    try {
                        // All inserts go in one applyBatch on the
                        // "sec_container_1.com.android.calendar" authority, so back references
                        // resolve within this batch.
                        mContext.getContentResolver().applyBatch("sec_container_1.com.android.calendar", ops_event);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    } catch (OperationApplicationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            LOG.v("CalendarBridgeToKnoxProcess: Exception during init_syncEvent()=" + Log.getStackTraceString(ex));
        } finally {
            if (syncEvent_cur != null) {
                syncEvent_cur.close();
            }
        }
    }

    /**
     * The target calendar id is fixed first, because every insertEvent call writes
     * accountToKnoxId.
     */
    private static void syncCalendarK() {
        makeCalendarAccount();
        syncEvent();
    }

    /**
     * Sets the container calendar id from the region value instead of an inserted URI: 3 for
     * JAPAN, TAIWAN, HONGKONG and KOREA, 4 for CHINA, and 2 otherwise. Each is one above the
     * highest id that get_exCalendarId leaves out for the same value (2, 3 and none).
     */
    private static void makeCalendarAccount() {
        String EnableLocalHolidayDisplay_CSC = CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay");
        if (EnableLocalHolidayDisplay_CSC.equals("JAPAN") || EnableLocalHolidayDisplay_CSC.equals("TAIWAN") || EnableLocalHolidayDisplay_CSC.equals("HONGKONG") || EnableLocalHolidayDisplay_CSC.equals("KOREA")) {
            accountToKnoxId = 3;
        } else if (EnableLocalHolidayDisplay_CSC.equals("CHINA")) {
            accountToKnoxId = 4;
        } else {
            accountToKnoxId = 2;
        }
    }

    /**
     * Inserts one container copy of the personal row at the cursor's current position, and the
     * caller keeps the cursor and its position. A lastDate of 0 is stored as null. For a linked
     * row, the copy of its original is found by customAppPackage equal to column 10, taking the
     * first by _id, and its id and _sync_id become original_id and original_sync_id. If no copy is
     * found, the row is inserted unlinked; a failed lookup returns without inserting, and any
     * other failure is logged.
     */
    private static void insertEvent(Cursor c) {
        ContentValues values = new ContentValues();
        try {
            values.put("customAppPackage", c.getString(0));
            values.put("customAppUri", "Personal_DB");
            values.put("title", c.getString(1));
            if (c.getString(9) != null) {
                values.put("eventStatus", Integer.valueOf(c.getInt(9)));
            }
            values.put("dtstart", Long.valueOf(c.getLong(2)));
            values.put("eventTimezone", c.getString(3));
            values.put("allDay", Integer.valueOf(c.getInt(4)));
            values.put("rrule", c.getString(5));
            if (c.getLong(6) == 0) {
                values.putNull("lastDate");
            } else {
                values.put("lastDate", Long.valueOf(c.getLong(6)));
            }
            values.put("calendar_id", Integer.valueOf(accountToKnoxId));
            if (c.getLong(14) != 0) {
                values.put("selfAttendeeStatus", Long.valueOf(c.getLong(14)));
            }
            if (c.getString(7) != null) {
                values.put("duration", c.getString(7));
            } else {
                values.put("dtend", Long.valueOf(c.getLong(8)));
            }
            if (!(c.getString(10) == null || c.getString(11) == null)) {
                Cursor find_cur = null;
                try {
                    // This queries the provider live, so an original inserted earlier in the same
                    // syncEvent pass is found, since syncEvent walks personal rows in _id order.
                    find_cur = mContext.getContentResolver().query(CON_EVENT_URI, new String[]{"_id", "_sync_id"}, "customAppPackage=?", new String[]{c.getString(10)}, "_id ASC");
                    if (find_cur != null && find_cur.getCount() > 0) {
                        find_cur.moveToFirst();
                        values.put("original_id", Long.valueOf(find_cur.getLong(0)));
                        values.put("original_sync_id", find_cur.getString(1));
                        values.put("originalInstanceTime", Long.valueOf(c.getLong(12)));
                        values.put("originalAllDay", Integer.valueOf(c.getInt(13)));
                    }
                } catch (Exception ex) {
                    LOG.v("CalendarBridgeToKnoxProcess: Exception during insertEvent()=" + Log.getStackTraceString(ex));
                    return;
                } finally {
                    if (find_cur != null) {
                        find_cur.close();
                    }
                }
            }
            mContext.getContentResolver().insert(CON_EVENT_URI, values);
        } catch (Exception ex) {
            LOG.v("CalendarBridgeToKnoxProcess: Exception during insertEvent()=" + Log.getStackTraceString(ex));
        }
    }

    /**
     * Reconciles personal events and their container copies in two passes over two cursors kept
     * open throughout. Pass one matches each personal row to a copy by column 0, then updates,
     * reinserts or inserts. Pass two deletes copies whose key no longer appears in the personal
     * cursor. Copies inserted in pass one are not in con_event_cur, so pass two never deletes
     * them. Any exception ends the whole sync after logging, and the cursors are closed in
     * finally.
     */
    private static void syncEvent() {
        Cursor orig_event_cur = null;
        Cursor con_event_cur = null;
        String exCalendarId = get_exCalendarId();
        try {
            orig_event_cur = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, ORI_CALENDAR_PROJECTION, "customAppUri is NOT ? AND deleted=?" + exCalendarId, new String[]{"KNOX_DB", "0"}, "_id ASC");
            if (orig_event_cur == null) {
                LOG.v("CalendarBridgeToKnoxProcess: Orig Event is null");
            } else {
                // Container columns by position: 0 is the link key, 9 is the copy's _id used for
                // update and delete, and 10 is compared with personal column 14. Columns 1 to 8
                // are compared with the personal column at the same index.
                con_event_cur = mContext.getContentResolver().query(CON_EVENT_URI, CON_CALENDAR_PROJECTION, "customAppUri=? AND deleted=?", new String[]{"Personal_DB", "0"}, "customAppPackage ASC");
                if (con_event_cur == null) {
                    LOG.v("CalendarBridgeToKnoxProcess: Con Event is null");
                } else {
                    // With no copies, every personal row is inserted. With no personal rows, pass
                    // one does nothing and pass two deletes every copy.
                    int oriEventCount = orig_event_cur.getCount();
                    int conEventCount = con_event_cur.getCount();
                    orig_event_cur.moveToFirst();
                    con_event_cur.moveToFirst();
                    // Update or insert container copies of the personal events
                    int cnt = 0;
                    while (cnt < oriEventCount) {
                        boolean ismatched = false;
                        int cntCon = 0;
                        // The container cursor is not rewound for each personal row: it continues
                        // from where the last search stopped, wraps from last to first and checks
                        // at most conEventCount rows. Example: with copies A, B, C, a match on B
                        // leaves the cursor on C, so the next search checks C, then A, then B.
                        while (cntCon < conEventCount) {
                            if (orig_event_cur.getString(0).equals(con_event_cur.getString(0))) {
                                boolean title = false;
                                boolean duration = false;
                                boolean dtend = false;
                                boolean rrule = false;
                                boolean dtstart = false;
                                boolean event_timezone = false;
                                boolean last_date = false;
                                boolean selfatendee = false;
                                // Each field flag is true when both values are null, or both are
                                // non-null and equal. For example, null and "x" give false, and
                                // null and null give true.
                                if ((orig_event_cur.getString(1) == null || con_event_cur.getString(1) == null || !orig_event_cur.getString(1).equals(con_event_cur.getString(1))) && (orig_event_cur.getString(1) != null || con_event_cur.getString(1) != null)) {
                                    title = false;
                                } else {
                                    title = true;
                                }
                                // "dtend" marks equal dtend values and "duration" marks equal
                                // durations. Either one counts as the end matching.
                                if (orig_event_cur.getString(7) == null || con_event_cur.getString(7) == null) {
                                    // When neither side has a duration and neither has dtend, both
                                    // flags stay false and the row is updated on every sync.
                                    if (orig_event_cur.getString(8) != null && con_event_cur.getString(8) != null && orig_event_cur.getString(8).equals(con_event_cur.getString(8))) {
                                        dtend = true;
                                    }
                                } else if (orig_event_cur.getString(7).equals(con_event_cur.getString(7))) {
                                    duration = true;
                                }
                                if ((orig_event_cur.getString(5) == null || con_event_cur.getString(5) == null || !orig_event_cur.getString(5).equals(con_event_cur.getString(5))) && (orig_event_cur.getString(5) != null || con_event_cur.getString(5) != null)) {
                                    rrule = false;
                                } else {
                                    rrule = true;
                                }
                                if ((orig_event_cur.getString(2) == null || con_event_cur.getString(2) == null || !orig_event_cur.getString(2).equals(con_event_cur.getString(2))) && (orig_event_cur.getString(2) != null || con_event_cur.getString(2) != null)) {
                                    dtstart = false;
                                } else {
                                    dtstart = true;
                                }
                                if ((orig_event_cur.getString(3) == null || con_event_cur.getString(3) == null || !orig_event_cur.getString(3).equals(con_event_cur.getString(3))) && (orig_event_cur.getString(3) != null || con_event_cur.getString(3) != null)) {
                                    event_timezone = false;
                                } else {
                                    event_timezone = true;
                                }
                                if ((orig_event_cur.getString(6) == null || con_event_cur.getString(6) == null || !orig_event_cur.getString(6).equals(con_event_cur.getString(6))) && (orig_event_cur.getString(6) != null || con_event_cur.getString(6) != null)) {
                                    last_date = false;
                                } else {
                                    last_date = true;
                                }
                                // selfAttendeeStatus is compared as numbers: personal column 14
                                // with container column 10.
                                if (orig_event_cur.getLong(14) == con_event_cur.getLong(10)) {
                                    LOG.d("CalendarBridgeToKnoxProcess: selfatendee true");
                                    selfatendee = true;
                                }
                                // Any differing field rewrites the copy from the personal row.
                                // selfAttendeeStatus is not part of this update.
                                if (!title || !dtstart || !event_timezone || !orig_event_cur.getString(4).equals(con_event_cur.getString(4)) || !last_date || !rrule || !(dtend || duration)) {
                                    ContentValues vEvent = new ContentValues();
                                    vEvent.put("title", orig_event_cur.getString(1));
                                    if (orig_event_cur.getString(9) != null) {
                                        vEvent.put("eventStatus", Integer.valueOf(orig_event_cur.getInt(9)));
                                    }
                                    vEvent.put("dtstart", Long.valueOf(orig_event_cur.getLong(2)));
                                    vEvent.put("eventTimezone", orig_event_cur.getString(3));
                                    vEvent.put("allDay", Integer.valueOf(orig_event_cur.getInt(4)));
                                    vEvent.put("rrule", orig_event_cur.getString(5));
                                    if (orig_event_cur.getLong(6) == 0) {
                                        vEvent.putNull("lastDate");
                                    } else {
                                        vEvent.put("lastDate", Long.valueOf(orig_event_cur.getLong(6)));
                                    }
                                    if (orig_event_cur.getString(7) != null) {
                                        vEvent.put("duration", orig_event_cur.getString(7));
                                    } else {
                                        vEvent.put("dtend", Long.valueOf(orig_event_cur.getLong(8)));
                                    }
                                    mContext.getContentResolver().update(CON_EVENT_URI, vEvent, "_id=?", new String[]{con_event_cur.getString(9)});
                                }
                                // Because the update leaves out selfAttendeeStatus, a difference
                                // there is handled by deleting the copy and inserting a fresh row
                                // through insertEvent. That fresh row replaces any update made
                                // just before.
                                if (!selfatendee) {
                                    LOG.d("CalendarBridgeToKnoxProcess: selfatendee false");
                                    mContext.getContentResolver().delete(CON_EVENT_URI, "_id=?", new String[]{con_event_cur.getString(9)});
                                    insertEvent(orig_event_cur);
                                }
                                ismatched = true;
                            }
                            // The cursor advances before the break, so a match leaves it on the
                            // row after the matched copy.
                            if (con_event_cur.isLast()) {
                                con_event_cur.moveToFirst();
                            } else {
                                con_event_cur.moveToNext();
                            }
                            if (ismatched) {
                                break;
                            }
                            cntCon++;
                        }
                        // An unmatched personal row gets a new copy, which is not added to
                        // con_event_cur.
                        if (!ismatched) {
                            insertEvent(orig_event_cur);
                        }
                        orig_event_cur.moveToNext();
                        cnt++;
                    }
                    // Remove container copies whose personal event no longer exists
                    con_event_cur.moveToFirst();
                    int cntCon = 0;
                    // Pass two is a nested scan that rewinds the personal cursor for each copy.
                    // Its cost grows with the product of the counts: 200 personal rows and 200
                    // copies take up to 40,000 key comparisons.
                    while (cntCon < conEventCount) {
                        boolean isMatched = false;
                        orig_event_cur.moveToFirst();
                        int cntOri = 0;
                        while (cntOri < oriEventCount) {
                            if (con_event_cur.getString(0).equals(orig_event_cur.getString(0))) {
                                isMatched = true;
                                break;
                            }
                            orig_event_cur.moveToNext();
                            cntOri++;
                        }
                        if (!isMatched) {
                            // Deletes by the copy's _id from column 9. A copy deleted and
                            // reinserted in pass one still has its key in the personal cursor, so
                            // it is matched here and left alone.
                            mContext.getContentResolver().delete(CON_EVENT_URI, "_id=?", new String[]{con_event_cur.getString(9)});
                        }
                        con_event_cur.moveToNext();
                        cntCon++;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.v("CalendarBridgeToKnoxProcess: Exception during syncEvent()=" + Log.getStackTraceString(ex));
        } finally {
            if (orig_event_cur != null) {
                orig_event_cur.close();
            }
            if (con_event_cur != null) {
                con_event_cur.close();
            }
        }
    }
}
