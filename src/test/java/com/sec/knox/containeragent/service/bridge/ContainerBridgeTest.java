/*
 * Seeds the host's fake personal providers and checks what ends up in the container's copies,
 * whose authorities carry the sec_container_1. prefix. Each test writes contacts, calendar events
 * or call log rows through the resolver. It then either changes the container status or broadcasts
 * a shortcut intent, lets the host settle, and reads container rows back as strings ordered by
 * _id. The insert, update and values helpers turn flat key/value argument lists into
 * ContentValues. The copy, contactOf and conGroup helpers find a container row from a personal id
 * through its sync2 column.
 */
package com.sec.knox.containeragent.service.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerBridgeTest {
    /**
     * CONTACTS is the personal contacts authority. CON_CONTACTS is the same provider under the
     * container prefix, where the assertions look for the copies.
     */
    private static final String CONTACTS = "content://com.android.contacts/";
    private static final String CON_CONTACTS = "content://sec_container_1.com.android.contacts/";
    /**
     * A group membership row's data1 holds a group id: the personal id before the copy, and the id
     * of the container's group copy after it.
     */
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String MEMBER = "vnd.android.cursor.item/group_membership";

    /**
     * A new Host is built before each test by setUp, so each test starts from the host's initial
     * state.
     */
    private Host host;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        host = new Host();
        // Every insert, update, delete and query, personal or container, goes through this one
        // resolver of the host app.
        resolver = host.app.getContentResolver();
    }

    @Test
    public void receiverStartsTheObserversAfterBootRunsTheBridgesAndStopsWhenTheContainerGoes() {
        phone();
        // Status 90 here, so the boot path below starts the service without yet copying anything.
        host.container.setStatus(1, 90);
        host.settle();
        // Stores the current build number as the device's before the boot broadcast, which must
        // leave ContainerBridgeService running.
        ContainerUtils.getInstance().setDeviceBuildNumber(host.app,
                ContainerUtils.getInstance().read_RO_BUILD_PDA());
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(host.service(ContainerBridgeService.class));

        // While the status stays 90, the new personal call log row is not copied.
        insert("content://logs/historys", "number", "5550101", "date", 1000L, "logtype", 100);
        host.settle();
        assertEquals(List.of(), rows("content://sec_container_1.logs/historys", "number", null));

        // Only after the switch to 91 does the same row show up in the container's log.
        host.container.setStatus(1, 91);
        host.settle();
        assertEquals(List.of("5550101"), rows("content://sec_container_1.logs/historys", "number", null));

        // Going to container mode runs the bridges again: a new personal event follows.
        long dentist = event("Dentist", 0);
        host.broadcast(new Intent("com.sec.knox.containersettings.changemode")
                .putExtra("com.sec.knox.containersettings.knox.mode", true));
        host.settle();
        // A container event's customAppPackage holds the personal event id, so the expected row is
        // the id followed by the title.
        assertEquals(List.of(dentist + "|Dentist"), rows(
                "content://sec_container_1.com.android.calendar/events", "customAppPackage||'|'||title", null));

        // The remove-progress broadcast stops the service. Because getBoolean defaults to true,
        // reading false proves SYNC_INIT_CALL_LOG was written as false rather than just being
        // absent.
        host.broadcast(new Intent("enterprise.container.remove.progress"));
        assertNull(host.service(ContainerBridgeService.class));
        assertFalse(host.app.getSharedPreferences("DB_BRIDGE_INIT_SYNC", Context.MODE_PRIVATE)
                .getBoolean("SYNC_INIT_CALL_LOG", true));
    }

    @Test
    public void contactsAreCopiedJoinedAndLaterFollowTheChanges() {
        phone();
        // Family is the first group inserted and Work the second, so their personal ids are 1 and
        // 2, which the container groups then carry in sync2.
        long family = id(insert(CONTACTS + "groups", "title", "Family", "version", 1L));
        long work = id(insert(CONTACTS + "groups", "title", "Work", "version", 1L));
        // The second argument is name_verified. Ann W is the only one of the three with it set to
        // 1.
        long ann = person("Ann", 0);
        long annWork = person("Ann W", 1);
        long bob = person("Bob", 0);
        // Type 1 joins Ann's and Ann W's raw contacts. Their container copies must share one
        // contact_id, and Bob's must not.
        update(CONTACTS + "aggregation_exceptions", "type", 1, "raw_contact_id1", ann,
                "raw_contact_id2", annWork);
        data(ann, PHONE, "555-0101");
        data(ann, MEMBER, String.valueOf(family));
        data(annWork, "vnd.android.cursor.item/email_v2", "ann@work");
        data(bob, MEMBER, String.valueOf(work));
        // Bob's contact_event row is left out of the expected data at the check of Bob's copy, so
        // only his membership row is copied.
        data(bob, "vnd.android.cursor.item/contact_event", "2000-01-01");

        host.container.setStatus(1, 91);
        host.settle();

        // The container gets one settings row, for the personal account name.
        assertEquals(List.of("vnd.sec.contact.phone_personal"),
                rows(CON_CONTACTS + "settings", "account_name", null));
        // Each group copy keeps its title, is marked Personal_Group and read-only, and keeps the
        // personal id in sync2: Family's is 1, Work's is 2.
        assertEquals(List.of("Family|Personal_Group|1|1", "Work|Personal_Group|1|2"),
                rows(CON_CONTACTS + "groups", "title||'|'||sync1||'|'||group_is_read_only||'|'||sync2", null));
        // Every copied raw contact must carry sync1 Personal_DB and the personal account type, so
        // the query for any that do not must return nothing.
        assertEquals(List.of(), rows(CON_CONTACTS + "raw_contacts", "_id",
                "sync1 IS NOT ? OR account_type IS NOT ?", "Personal_DB", "vnd.sec.contact.phone_personal"));
        String conAnn = copy(ann);
        String conAnnWork = copy(annWork);
        String conBob = copy(bob);
        assertEquals(contactOf(conAnn), contactOf(conAnnWork));
        assertNotEquals(contactOf(conAnn), contactOf(conBob));
        // Ann's membership row points at the container copy of Family, found through conGroup, not
        // at the personal group id.
        assertEquals(List.of(PHONE + "|555-0101", MEMBER + "|" + conGroup(family)),
                rows(CON_CONTACTS + "data", "mimetype||'|'||data1", "raw_contact_id=?", conAnn));
        assertEquals(List.of(MEMBER + "|" + conGroup(work)),
                rows(CON_CONTACTS + "data", "mimetype||'|'||data1", "raw_contact_id=?", conBob));

        // Later: Ann gets a second number, Bob goes, Cy comes; Work is renamed, Family goes.
        data(ann, PHONE, "555-0199");
        resolver.delete(Uri.parse(CONTACTS + "raw_contacts/" + bob), null, null);
        long cy = person("Cy", 0);
        data(cy, PHONE, "555-0303");
        update(CONTACTS + "groups/" + work, "title", "Office", "version", 2L);
        resolver.delete(Uri.parse(CONTACTS + "groups/" + family), null, null);
        // The contacts shortcut broadcast makes the bridge apply the personal changes to the
        // container.
        host.broadcast(new Intent("com.sec.knox.containeragent.bridge.shortcut_contacts"));
        host.settle();

        // Family's copy is gone; Work's copy takes the new title and keeps sync2 2.
        assertEquals(List.of("Office|Personal_Group|1|2"),
                rows(CON_CONTACTS + "groups", "title||'|'||sync1||'|'||group_is_read_only||'|'||sync2", null));
        // Rows come in container _id order, so Ann W's copy precedes Ann's. Bob's copy is dropped
        // and Cy's new copy comes last.
        assertEquals(List.of(annWork + "", ann + "", cy + ""),
                rows(CON_CONTACTS + "raw_contacts", "sync2", null));
        // Ann's copy gains the second number and keeps the first.
        assertEquals(List.of("555-0101", "555-0199"), rows(CON_CONTACTS + "data", "data1",
                "raw_contact_id=? AND mimetype=?", conAnn, PHONE));
        assertEquals(contactOf(conAnn), contactOf(conAnnWork));
        assertEquals(List.of("555-0303"), rows(CON_CONTACTS + "data", "data1", "raw_contact_id=?", copy(cy)));
        // conBob still holds the id of Bob's old copy, and no data rows remain under it.
        assertEquals(List.of(), rows(CON_CONTACTS + "data", "data1", "raw_contact_id=?", conBob));
    }

    @Test
    public void calendarGetsThePersonalCalendarAndFollowsItsEvents() {
        // The status is set and settled before any event exists, so the events reach the container
        // only through the shortcut broadcasts.
        host.container.setStatus(1, 91);
        host.settle();
        phone();
        long dentist = event("Dentist", 0);
        long standup = event("Standup", 0);
        // An event with deleted set to 1 is left out of the copy.
        event("Cancelled", 1);
        Intent shortcut = new Intent("com.sec.knox.containeragent.bridge.shortcut_calendar");
        host.broadcast(shortcut);
        host.settle();

        // A second container calendar, _id 2, is created next to the one phone() inserted.
        assertEquals(List.of("1|My calendar", "2|My calendar (personal)"), rows(
                "content://sec_container_1.com.android.calendar/calendars", "_id||'|'||name", null));
        // Copies go into calendar 2, are marked Personal_DB in customAppUri and keep the personal
        // event id in customAppPackage.
        assertEquals(List.of(dentist + "|Dentist|2|Personal_DB", standup + "|Standup|2|Personal_DB"),
                rows("content://sec_container_1.com.android.calendar/events",
                        "customAppPackage||'|'||title||'|'||calendar_id||'|'||customAppUri", null));

        // The second shortcut must carry the new title over, drop Standup's copy and add Lunch's.
        update("content://com.android.calendar/events/" + dentist, "title", "Dentist at 2");
        resolver.delete(Uri.parse("content://com.android.calendar/events/" + standup), null, null);
        long lunch = event("Lunch", 0);
        host.broadcast(shortcut);
        host.settle();

        assertEquals(List.of(dentist + "|Dentist at 2|2", lunch + "|Lunch|2"),
                rows("content://sec_container_1.com.android.calendar/events",
                        "customAppPackage||'|'||title||'|'||calendar_id", null));
    }

    @Test
    public void calendarCopyLinksAnExceptionOfARecurringEventToTheCopyOfItsOriginal() {
        host.container.setStatus(1, 91);
        host.settle();
        phone();
        long weekly = event("Weekly", 0);
        // The rrule makes Weekly recurring, and _sync_id w1 is what the exception below refers to
        // through original_sync_id.
        update("content://com.android.calendar/events/" + weekly, "rrule", "FREQ=WEEKLY", "_sync_id", "w1");
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Weekly moved",
                "dtstart", 5000L, "dtend", 6000L, "eventTimezone", "UTC", "allDay", 0, "original_id", weekly,
                "original_sync_id", "w1", "originalInstanceTime", 1000L, "originalAllDay", 0);
        host.broadcast(new Intent("com.sec.knox.containeragent.bridge.shortcut_calendar"));
        host.settle();

        String events = "content://sec_container_1.com.android.calendar/events";
        // The exception's copy must point, through original_id, at the container _id of Weekly's
        // copy, and keep originalInstanceTime 1000.
        assertEquals(rows(events, "_id||'|1000'", "title=?", "Weekly"),
                rows(events, "original_id||'|'||originalInstanceTime", "title=?", "Weekly moved"));
    }

    @Test
    public void callLogIsCopiedWithItsDurationAndFollowsThePersonalLog() {
        phone();
        // Only rows with logtype 100 are copied; the 5550000 row with logtype 200 is missing from
        // the expected list.
        insert("content://logs/historys", "number", "5550101", "date", 1000L, "duration", 30,
                "normalized_number", "+15550101", "logtype", 100);
        insert("content://logs/historys", "number", "5550202", "date", 2000L, "duration", 40,
                "normalized_number", "+15550202", "logtype", 100);
        insert("content://logs/historys", "number", "5550000", "date", 2500L, "logtype", 200);
        // Updates the duration row phone() inserted, the only one, so id 1. The container's
        // duration row must end up with the same 40 and 70.
        update("content://logs/duration/1", "last_voice", 40, "all_voice", 70);
        long cy = person("Cy", 0);
        // Cy's number has data4 +15550303, matching the normalized_number of a later call.
        insert(CONTACTS + "data", "raw_contact_id", cy, "mimetype", PHONE, "data1", "555-0303",
                "data4", "+15550303");

        host.container.setStatus(1, 91);
        host.settle();

        assertEquals(List.of("5550101|1000|30", "5550202|2000|40"), rows(
                "content://sec_container_1.logs/historys", "number||'|'||date||'|'||duration", null));
        assertEquals(List.of("40|70"), rows("content://sec_container_1.logs/duration",
                "last_voice||'|'||all_voice", null));

        // The delete and insert are followed by settle alone, with no status change, so the copy
        // follows the personal log on its own.
        resolver.delete(Uri.parse("content://logs/historys"), "number=?", new String[] {"5550101"});
        insert("content://logs/historys", "number", "5550303", "date", 3000L, "duration", 50,
                "normalized_number", "+15550303", "logtype", 100);
        host.settle();

        assertEquals(List.of("5550202|2000", "5550303|3000"), rows(
                "content://sec_container_1.logs/historys", "number||'|'||date", null));
        // The container copy of Cy's phone row gets times_used 1 from the one call to +15550303.
        assertEquals(List.of("1"), rows(CON_CONTACTS + "data", "times_used", "data1=?", "555-0303"));
    }

    @Test
    public void callLogCopyWithoutADurationRowLeavesLaterSyncsRunning() {
        // Only the empty providers, without the duration rows phone() adds.
        host.providers();
        insert("content://logs/historys", "number", "5550101", "date", 1000L, "logtype", 100);
        host.container.setStatus(1, 91);
        host.settle();
        insert("content://logs/historys", "number", "5550202", "date", 2000L, "logtype", 100);
        host.settle();

        // The second row is still copied even though the first sync ran with no duration row.
        assertEquals(List.of("5550101", "5550202"), rows("content://sec_container_1.logs/historys", "number", null));
    }

    /** The providers, holding what a phone's hold from the start: call durations, the container's calendar. */
    private void phone() {
        host.providers();
        // Puts one duration row on each side, so the call log tests have a row to update.
        insert("content://logs/duration", "last_voice", 0);
        insert("content://sec_container_1.logs/duration", "last_voice", 0);
        // This container calendar gets _id 1; the copied personal calendar then takes _id 2.
        insert("content://sec_container_1.com.android.calendar/calendars", "name", "My calendar");
    }

    private long person(String name, int nameVerified) {
        // Inserts a raw contact and returns its id.
        return id(insert(CONTACTS + "raw_contacts", "version", 1L, "display_name", name,
                "display_name_source", 40, "starred", 0, "name_verified", nameVerified));
    }

    private void data(long rawContact, String mimetype, String data1) {
        insert(CONTACTS + "data", "raw_contact_id", rawContact, "mimetype", mimetype, "data1", data1);
    }

    private long event(String title, int deleted) {
        // Every event goes into personal calendar 1 with the same times. Only the title and
        // deleted flag vary.
        return id(insert("content://com.android.calendar/events", "calendar_id", 1, "title", title,
                "dtstart", 1000L, "dtend", 2000L, "eventTimezone", "UTC", "allDay", 0,
                "deleted", deleted));
    }

    /** The container's copy of a personal raw contact. */
    private String copy(long rawContact) {
        // Throws IndexOutOfBoundsException if the raw contact has no copy.
        return rows(CON_CONTACTS + "raw_contacts", "_id", "sync2=?", "" + rawContact).get(0);
    }

    private String contactOf(String conRawContact) {
        return rows(CON_CONTACTS + "raw_contacts", "contact_id", "_id=?", conRawContact).get(0);
    }

    private String conGroup(long group) {
        return rows(CON_CONTACTS + "groups", "_id", "sync2=?", "" + group).get(0);
    }

    private static long id(Uri uri) {
        // Relies on the provider returning a Uri that ends in the new row's id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private Uri insert(String uri, Object... pairs) {
        return resolver.insert(Uri.parse(uri), values(pairs));
    }

    private void update(String uri, Object... pairs) {
        resolver.update(Uri.parse(uri), values(pairs), null, null);
    }

    /**
     * Arguments alternate key then value. Integer and Long values keep their type; any other value
     * is cast to String, so another type throws ClassCastException. An odd count throws on the
     * missing value.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) {
                values.put((String) pairs[i], (Integer) v);
            } else if (v instanceof Long) {
                values.put((String) pairs[i], (Long) v);
            } else {
                values.put((String) pairs[i], (String) v);
            }
        }
        return values;
    }

    /**
     * The column may be an SQL expression such as a || join. getString turns numbers into text, so
     * ids are compared as strings, e.g. "2" for a calendar_id.
     */
    private List<String> rows(String uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(uri), new String[] {column}, selection, args, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }
}
