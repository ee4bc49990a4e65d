/*
 * Central store of constants and shared state for the bridge classes in this package. It holds
 * mutable static flags, SharedPreferences file names, content URIs under the sec_container_1
 * authority, and column projections in ORI_ and CON_ pairs. ContainerBridgeProcess extends this
 * class, so it reaches the statics directly. isCHNDUOS is the one method: it classifies the device
 * from system properties and persists the answer instead of returning it, so the stored value
 * exists only after it has run at least once.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.CalendarContract.Events;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

public class ContainerBridgeDefine {

    /**
     * Package-private mutable statics, so any class in this package can read or change them. They
     * live only in memory and start out false again whenever the process restarts, unlike the
     * SharedPreferences keys.
     */
    static boolean initCallLogFlag = false;
    static boolean initCalendarFlag = false;
    static boolean initContactsFlag = false;
    static boolean initCallLogStartFlag= false;
    static boolean initCalendarStartFlag= false;
    static boolean initContactsStartFlag = false;
    static boolean initContactsKNOXFlag = false;
    static boolean isRunningCallLogFlag = false;
    static boolean isRunningCalendarFlag = false;
    static boolean isRunningContactsFlag = false;
    static boolean isRunningServiceCheckFlag = false;
    static boolean isRunningContactsToPersonalFlag = false;
    /**
     * ContainerBridgeProcess.ContainerBridgeModule rewrites this from the adapter status on every
     * call, so it reflects the most recent check rather than a lasting state.
     */
    static boolean isServiceActive = false;

    private static boolean TwoWayBridgeFlag = false;

    /**
     * ContainerBridgeReceiver opens this same file by a literal string when it clears the
     * SYNC_INIT_* keys. Changing one name without the other splits that state across two
     * preference files.
     */
    protected static String PREF_NAME = "DB_BRIDGE_INIT_SYNC";
    protected static String PREF_onChange_Contacts = "DB_BRIDGE_ONCHANGE_CONTACTS";
    protected static String PREF_onChange_Event = "DB_BRIDGE_ONCHANGE_EVENT";
    /**
     * isCHNDUOS stores its result in this file under the key isCHNDUOS_check.
     */
    protected static String PREF_isCHNDUOS = "DB_BRIDGE_ISCHNDUOS";


    /**
     * SQL selection fragment that ORs four logtype values. If it is joined to another condition
     * with AND it needs parentheses, since AND binds tighter than OR and the extra condition would
     * otherwise apply only to the last term.
     */
    protected static String log_type = "logtype=100 or logtype=500 or logtype=800 or logtype=1000";

    // Container DB Default Uri
    static Uri CON_RAW_CONTACTS_URI = Uri.parse("content://sec_container_1.com.android.contacts/raw_contacts");
    /**
     * Container counterparts of the platform contacts, calendar and logs providers. They use the
     * same paths, three of which ContainerBridgeService observes without the sec_container_1
     * prefix.
     */
    static Uri CON_AGGREGATE_URI = Uri.parse("content://sec_container_1.com.android.contacts/aggregation_exceptions");
    static Uri CON_DATA_URI = Uri.parse("content://sec_container_1.com.android.contacts/data");
    static Uri CON_GROUP_URI = Uri.parse("content://sec_container_1.com.android.contacts/groups");
    static Uri CON_CALENDAR_URI = Uri.parse("content://sec_container_1.com.android.calendar/calendars");
    static Uri CON_EVENT_URI = Uri.parse("content://sec_container_1.com.android.calendar/events");
    static Uri CON_LOGS_URI = Uri.parse("content://sec_container_1.logs/historys");

    // Original DB PROJECTION
    static final String[] ORI_CALLLOG_PROJECTION = new String[] {
        Calls._ID,
        Calls.NUMBER,
        Calls.DATE,
        Calls.DURATION,
        Calls.TYPE,
        Calls.NEW,
        Calls.CACHED_NAME,
        Calls.CACHED_NUMBER_TYPE,
        Calls.CACHED_NUMBER_LABEL,
        Calls.COUNTRY_ISO,
        Calls.GEOCODED_LOCATION,
        Calls.CACHED_LOOKUP_URI,
        Calls.CACHED_MATCHED_NUMBER,
        Calls.CACHED_NORMALIZED_NUMBER,
        Calls.CACHED_PHOTO_ID,
        Calls.CACHED_FORMATTED_NUMBER,
        "frequent",
        "e164_number",
        "cnap_name",
        "cdnip_number",
        "country_code",
        "cityid",
        "fname",
        "lname",
        "bname",
        "contactid",
        "logtype"
    };

    // Container DB Contacts DB PROJECTION
    static final String[] CON_RAWCONTACTS_PROJECTION = new String[] {
        RawContacts.SYNC3,
        RawContacts.SYNC4,
        RawContacts.SYNC2,
        RawContacts.CONTACT_ID,
        RawContacts._ID,
        RawContacts.DISPLAY_NAME_PRIMARY,
        RawContacts.STARRED
    };
    /**
     * The two aggregation projections are identical, so a column index taken from one cursor is
     * valid for a cursor built with the other.
     */
    static final String[] CON_AGGREGATE_PROJECTION = new String[] {
        AggregationExceptions.RAW_CONTACT_ID1,
        AggregationExceptions.RAW_CONTACT_ID2
    };
    static final String[] ORI_AGGREGATE_PROJECTION = new String[] {
        AggregationExceptions.RAW_CONTACT_ID1,
        AggregationExceptions.RAW_CONTACT_ID2
    };
    /**
     * name_verified is a literal rather than a platform constant, so the provider queried with
     * this projection has to expose that column. The container raw contacts projection above
     * carries SYNC2 to SYNC4 instead.
     */
    static final String[] ORI_RAWCONTACTS_PROJECTION = new String[] {
        RawContacts.VERSION,
        RawContacts.CONTACT_ID,
        RawContacts._ID,
        RawContacts.STARRED,
        "name_verified",
        RawContacts.DISPLAY_NAME_PRIMARY,
        RawContacts.DISPLAY_NAME_SOURCE
    };
    /**
     * Nineteen columns: the mimetype, both primary flags, all fifteen generic DATA columns and the
     * owning raw contact id, so a data row is read the same way whatever its mimetype.
     */
    static final String[] ORI_DATA_PROJECTION = new String[] {
        Data.MIMETYPE,
        Data.IS_PRIMARY,
        Data.DATA1,
        Data.DATA2,
        Data.DATA3,
        Data.DATA4,
        Data.DATA5,
        Data.DATA6,
        Data.DATA7,
        Data.DATA8,
        Data.DATA9,
        Data.DATA10,
        Data.DATA11,
        Data.DATA12,
        Data.DATA13,
        Data.DATA14,
        Data.DATA15,
        Data.RAW_CONTACT_ID,
        Data.IS_SUPER_PRIMARY
    };

    /**
     * The personal groups side reads the id, version and group attributes, while
     * CON_GROUPS_PROJECTION reads only SYNC2, SYNC3 and _ID.
     */
    static final String[] ORI_GROUPS_PROJECTION = new String[] {
        Groups._ID,
        Groups.VERSION,
        Groups.TITLE,
        Groups.FAVORITES,
        Groups.SYSTEM_ID,
        Groups.AUTO_ADD
    };

    static final String[] CON_GROUPS_PROJECTION = new String[] {
        Groups.SYNC2,
        Groups.SYNC3,
        Groups._ID
    };

    // Original Calendar DB PROJECTION
    static final String[] ORI_CALENDAR_PROJECTION = new String[] {
        Events._ID,
        Events.TITLE,
        Events.DTSTART,
        Events.EVENT_TIMEZONE,
        Events.ALL_DAY,
        Events.RRULE,
        Events.LAST_DATE,
        Events.DURATION,
        Events.DTEND,
        Events.STATUS,
        Events.ORIGINAL_ID,
        Events.ORIGINAL_SYNC_ID,
        Events.ORIGINAL_INSTANCE_TIME,
        Events.ORIGINAL_ALL_DAY,
        Events.SELF_ATTENDEE_STATUS
    };
    // Container Calendar DB PROJECTION
    static final String[] CON_CALENDAR_PROJECTION = new String[] {
        Events.CUSTOM_APP_PACKAGE,
        Events.TITLE,
        Events.DTSTART,
        Events.EVENT_TIMEZONE,
        Events.ALL_DAY,
        Events.RRULE,
        Events.LAST_DATE,
        Events.DURATION,
        Events.DTEND,
        Events._ID,
        Events.SELF_ATTENDEE_STATUS
    };
    /**
     * The FOR_P pair mirrors the main pair with the prefixes swapped. This one equals
     * ORI_CALENDAR_PROJECTION minus SELF_ATTENDEE_STATUS, and ORI_CALENDAR_FOR_P_PROJECTION equals
     * CON_CALENDAR_PROJECTION minus that same column.
     */
    static final String[] CON_CALENDAR_FOR_P_PROJECTION = new String[] {
        Events._ID,
        Events.TITLE,
        Events.DTSTART,
        Events.EVENT_TIMEZONE,
        Events.ALL_DAY,
        Events.RRULE,
        Events.LAST_DATE,
        Events.DURATION,
        Events.DTEND,
        Events.STATUS,
        Events.ORIGINAL_ID,
        Events.ORIGINAL_SYNC_ID,
        Events.ORIGINAL_INSTANCE_TIME,
        Events.ORIGINAL_ALL_DAY
    };
    static final String[] ORI_CALENDAR_FOR_P_PROJECTION = new String[] {
        Events.CUSTOM_APP_PACKAGE,
        Events.TITLE,
        Events.DTSTART,
        Events.EVENT_TIMEZONE,
        Events.ALL_DAY,
        Events.RRULE,
        Events.LAST_DATE,
        Events.DURATION,
        Events.DTEND,
        Events._ID
    };

    /**
     * _id followed by four counters (last, dial, rece, all), each split into voice, video, voip
     * and volte, giving 1 + 4 × 4 = 17 columns.
     */
    protected static final String[] DURATION_PROJ = new String[] {
        "_id",
        "last_voice",
        "last_video",
        "last_voip",
        "last_volte",
        "dial_voice",
        "dial_video",
        "dial_voip",
        "dial_volte",
        "rece_voice",
        "rece_video",
        "rece_voip",
        "rece_volte",
        "all_voice",
        "all_video",
        "all_voip",
        "all_volte"
    };

    /**
     * Drops the volte columns and adds voice and video counters suffixed _sim2, giving 1 + 4 × 3 +
     * 4 × 2 = 21 columns. Only indexes 0 to 3 name the same column in both duration arrays.
     */
    protected static final String[] DURATION_PROJ_CTC_DUOS = new String[] {
        "_id",
        "last_voice",
        "last_video",
        "last_voip",
        "dial_voice",
        "dial_video",
        "dial_voip",
        "rece_voice",
        "rece_video",
        "rece_voip",
        "all_voice",
        "all_video",
        "all_voip",
        "last_voice_sim2",
        "last_video_sim2",
        "dial_voice_sim2",
        "dial_video_sim2",
        "rece_voice_sim2",
        "rece_video_sim2",
        "all_voice_sim2",
        "all_video_sim2"
    };





    /**
     * Computes one flag from the sales code, product name and device name. The local booleans feed
     * each other in order, so the sales-code checks must stay ahead of the product-name checks.
     */
    static void isCHNDUOS(Context context)
    {
        boolean isGSMDUOS = false;
        boolean isCHNGSM = false;
        boolean isCHNCMCC = false;
        boolean isCHNCU = false;
        boolean isCHNDUOS = false;

        String mSalesCode = SystemProperties.get("ro.csc.sales_code");
        String mBuildcarrier = SystemProperties.get("ro.product.name");
        String mBuildcarrierForDUOS = SystemProperties.get("ro.product.device");

        if("CHN".equals(mSalesCode) || "CHU".equals(mSalesCode) || "CHM".equals(mSalesCode) || "CHC".equals(mSalesCode)) {
            isCHNGSM = true;
        }
        if("CHM".equals(mSalesCode) || "CHC".equals(mSalesCode)) {
            isCHNCMCC = true;
        }
        if("CHU".equals(mSalesCode)) {
            isCHNCU = true;
        }

        // Besides the listed product names, any product name containing duos counts once the sales
        // code is one of the four above. For example, a name like abcduos with sales code CHU sets
        // isCHNGSM, then isGSMDUOS, then isCHNDUOS; the same name with any other code stays false
        // here.
        if("ironzn".equals(mBuildcarrier) || "ironzm".equals(mBuildcarrier) || "t03gduoszc".equals(mBuildcarrier) || "t03gduoszn".equals(mBuildcarrier) ||
                "ja3gchnduoszn".equals(mBuildcarrier) || "jf3gchnduoszn".equals(mBuildcarrier) || "h3gduoszn".equals(mBuildcarrier) ||
                ((isCHNGSM || isCHNCMCC || isCHNCU) && mBuildcarrier.contains("duos"))) {
            isGSMDUOS = true;
        }

        // Most entries compare ro.product.name, but two compare ro.product.device instead. Any
        // device that set isGSMDUOS also qualifies.
        if("m0grandectc".equals(mBuildcarrier) || "delos3gduosctc".equals(mBuildcarrier) || "h3gduosctc".equals(mBuildcarrier)
                || "melius3gduosctc".equals(mBuildcarrier) || "t03gctc".equals(mBuildcarrier) || "kyleplus3gctc".equals(mBuildcarrier)
                || "hltefacchnctc".equals(mBuildcarrierForDUOS) || "aruba3gduosctc".equals(mBuildcarrier) || "infinite3gduosctc".equals(mBuildcarrier)
                || "ja3gduosctc".equals(mBuildcarrier) || "baffin3gduosctc".equals(mBuildcarrier) || "crater3gctc".equals(mBuildcarrier) || "montblanc3gctc".equals(mBuildcarrier)
                || "delos3gviactc".equals(mBuildcarrier) || "montblanc3gfacchnctc".equals(mBuildcarrierForDUOS) || "ms013gctc".equals(mBuildcarrier) ||
                isGSMDUOS) {
            isCHNDUOS = true;
        }

        // commit() writes synchronously and replaces the previous value on each call, so the
        // stored flag follows the current system properties rather than the first run.
        SharedPreferences CallLogisCHNDUOS = context.getSharedPreferences(PREF_isCHNDUOS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_isCHNDUOS = CallLogisCHNDUOS.edit();
        editor_isCHNDUOS.putBoolean("isCHNDUOS_check", isCHNDUOS);
        editor_isCHNDUOS.commit();
     }


}
