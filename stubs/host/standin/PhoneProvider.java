/*
 * Stand-in for the phone's own data providers that belong to other packages: contacts
 * (com.android.contacts), calendar (com.android.calendar), call log (logs), memo, and the
 * container's copies of them (sec_container_1.-prefixed authorities). One instance per authority,
 * each with its own SQLite database: the first path segment names a table, a trailing number a
 * row; tables and columns come into being as callers name them (a value's type gives the column's),
 * and every table keeps _id and deleted (0 by default), as the providers' tables do. What the
 * contacts provider does beyond storing rows is kept: a raw contact is a contact of its own until
 * aggregation exceptions keep raw contacts together, a new data row raises its raw contact's
 * version, phone_lookup finds contacts by number, and data/usagefeedback counts a use of a data row. Each change is announced to content observers.
 * A raw contact inserted without an account is in the phone's own account (vnd.sec.contact.phone),
 * as SIM contacts are in vnd.sec.contact.sim; a deleted raw contact's data rows go with it. The call log's addcall adds to its log of calls,
 * which logs/historys lists.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneProvider extends ContentProvider {
    private static final Pattern MISSING = Pattern.compile("no such column: (\\w+)");
    private static final String LOCAL_ACCOUNT = "vnd.sec.contact.phone";
    private SQLiteDatabase db;
    private String authority;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        uri = calls(uri);
        List<String> path = path(uri);
        if ("phone_lookup".equals(path.get(0))) {
            return lookup(path.get(path.size() - 1), projection, selection, args, order);
        }
        String table = table(path);
        return growing(table, () -> db.query(table, projection, where(path, selection),
                args(path, args), null, null, order));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        uri = calls(uri);
        String table = table(path(uri));
        if ("raw_contacts".equals(table) && values.get("account_type") == null) {
            values = new ContentValues(values);
            values.put("account_type", LOCAL_ACCOUNT);
            values.put("account_name", LOCAL_ACCOUNT);
        }
        columns(table, values);
        long id = db.insertOrThrow(table, null, values);
        if ("raw_contacts".equals(table)) {
            aggregate();
        } else if ("data".equals(table) && values.containsKey("raw_contact_id")) {
            table(List.of("raw_contacts"));
            column("raw_contacts", "version", "INTEGER");
            db.execSQL("UPDATE raw_contacts SET version = IFNULL(version, 0) + 1 WHERE _id = ?",
                    new Object[] {values.get("raw_contact_id")});
            changed(uri.buildUpon().path("raw_contacts").appendPath(
                    values.getAsString("raw_contact_id")).build());
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        uri = calls(uri);
        List<String> path = path(uri);
        String table = table(path);
        int count;
        if ("aggregation_exceptions".equals(table)) {
            count = exception(values);
        } else if (path.size() == 3 && "usagefeedback".equals(path.get(1))) {
            count = 0;
            column("data", "times_used", "INTEGER");
            column("data", "last_time_used", "INTEGER");
            for (String id : path.get(2).split(",")) {
                db.execSQL("UPDATE data SET times_used = IFNULL(times_used, 0) + 1, "
                        + "last_time_used = ? WHERE _id = ?",
                        new Object[] {System.currentTimeMillis(), id});
                count++;
            }
        } else {
            columns(table, values);
            count = growing(table, () -> db.update(table, values, where(path, selection),
                    args(path, args)));
        }
        changed(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        uri = calls(uri);
        List<String> path = path(uri);
        String table = table(path);
        String where = where(path, selection);
        // A raw contact and its data rows are removed here at once. The contacts provider instead
        // sets deleted = 1 and keeps the rows unless the caller is a sync adapter.
        if ("raw_contacts".equals(table)) {
            // the raw contact's data rows go with it
            table(List.of("data"));
            column("data", "raw_contact_id", "INTEGER");
            growing(table, () -> db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + (where == null ? ")" : " WHERE " + where + ")"), args(path, args)));
        }
        int count = growing(table, () -> db.delete(table, where, args(path, args)));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub answers null for every URI, while the contacts and calendar providers give a
        // MIME type for each URI they know.
        return null;
    }

    /** The path of a URI of this provider; a URI of another authority is unknown here. */
    private List<String> path(Uri uri) {
        if (!authority.equals(uri.getAuthority()) || uri.getPathSegments().isEmpty()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPathSegments();
    }

    /** The call log's addcall stands for its log of calls, logs/historys. */
    private Uri calls(Uri uri) {
        List<String> path = uri.getPathSegments();
        return authority.endsWith("logs") && !path.isEmpty() && "addcall".equals(path.get(0))
                ? uri.buildUpon().path("historys").build() : uri;
    }

    private String table(List<String> path) {
        String table = path.get(0);
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table
                + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
        return table;
    }

    private static boolean hasId(List<String> path) {
        return path.size() > 1 && path.get(path.size() - 1).matches("\\d+");
    }

    private static String where(List<String> path, String selection) {
        if (!hasId(path)) {
            return selection;
        }
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(List<String> path, String[] args) {
        if (!hasId(path)) {
            return args;
        }
        List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        all.add(path.get(path.size() - 1));
        return all.toArray(new String[0]);
    }

    /** Runs a statement, first adding each column it names that the table lacks. */
    private <T> T growing(String table, Supplier<T> statement) {
        while (true) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) {
                    throw e;
                }
                column(table, m.group(1), "TEXT");
            }
        }
    }

    private void columns(String table, ContentValues values) {
        for (Map.Entry<String, Object> e : values.valueSet()) {
            Object v = e.getValue();
            column(table, e.getKey(), v instanceof Long || v instanceof Integer || v instanceof Short
                    || v instanceof Byte || v instanceof Boolean ? "INTEGER"
                    : v instanceof Float || v instanceof Double ? "REAL"
                    : v instanceof byte[] ? "BLOB" : "TEXT");
        }
    }

    private void column(String table, String name, String type) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    return;
                }
            }
        }
        db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + name + "\" " + type);
    }

    /** Contacts whose phone number (as given, or normalized) is the one looked up. */
    private Cursor lookup(String number, String[] projection, String selection, String[] args,
            String order) {
        table(List.of("data"));
        table(List.of("raw_contacts"));
        column("data", "mimetype", "TEXT");
        column("data", "raw_contact_id", "INTEGER");
        column("data", "data1", "TEXT");
        column("data", "data4", "TEXT");
        column("raw_contacts", "contact_id", "INTEGER");
        // Only an exact match of data1 or data4 finds a contact here. The contacts provider's
        // phone_lookup compares numbers loosely, so differences in formatting or a country prefix
        // can still match.
        String found = "(SELECT r.contact_id AS _id, d.data1 AS number FROM data d JOIN raw_contacts r"
                + " ON r._id = d.raw_contact_id WHERE r.deleted = 0 AND d.mimetype = ?"
                + " AND (d.data1 = ? OR d.data4 = ?))";
        List<String> all = new ArrayList<>(List.of(Phone.CONTENT_ITEM_TYPE, number, number));
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return db.query(found, projection, selection, all.toArray(new String[0]), null, null, order);
    }

    /**
     * An aggregation exception for a pair of raw contacts replaces the pair's earlier one (type 0,
     * automatic, leaves none); then the contacts are formed again.
     */
    private int exception(ContentValues values) {
        column("aggregation_exceptions", "type", "INTEGER");
        column("aggregation_exceptions", "raw_contact_id1", "INTEGER");
        column("aggregation_exceptions", "raw_contact_id2", "INTEGER");
        long id1 = values.getAsLong("raw_contact_id1");
        long id2 = values.getAsLong("raw_contact_id2");
        String[] pair = {String.valueOf(Math.min(id1, id2)), String.valueOf(Math.max(id1, id2))};
        db.delete("aggregation_exceptions", "raw_contact_id1=? AND raw_contact_id2=?", pair);
        int type = values.getAsInteger("type");
        if (type != 0) {
            ContentValues row = new ContentValues();
            row.put("type", type);
            row.put("raw_contact_id1", Long.parseLong(pair[0]));
            row.put("raw_contact_id2", Long.parseLong(pair[1]));
            db.insertOrThrow("aggregation_exceptions", null, row);
        }
        aggregate();
        return 1;
    }

    /**
     * Raw contacts kept together (type 1) form one contact, whose id is the smallest raw contact id
     * among them; any other raw contact is a contact of its own.
     */
    private void aggregate() {
        table(List.of("raw_contacts"));
        table(List.of("aggregation_exceptions"));
        column("raw_contacts", "contact_id", "INTEGER");
        column("aggregation_exceptions", "type", "INTEGER");
        column("aggregation_exceptions", "raw_contact_id1", "INTEGER");
        column("aggregation_exceptions", "raw_contact_id2", "INTEGER");
        Map<Long, Long> root = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null)) {
            while (c.moveToNext()) {
                root.put(c.getLong(0), c.getLong(0));
            }
        }
        // Only keep-together exceptions join raw contacts here. The contacts provider also joins
        // raw contacts by itself when their names or numbers match.
        try (Cursor c = db.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM"
                + " aggregation_exceptions WHERE type = 1", null)) {
            while (c.moveToNext()) {
                if (root.containsKey(c.getLong(0)) && root.containsKey(c.getLong(1))) {
                    long a = find(root, c.getLong(0));
                    long b = find(root, c.getLong(1));
                    root.put(Math.max(a, b), Math.min(a, b));
                }
            }
        }
        for (Long id : root.keySet()) {
            db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?",
                    new Object[] {find(root, id), id});
        }
    }

    private static long find(Map<Long, Long> root, long id) {
        long r = id;
        while (root.get(r) != r) {
            r = root.get(r);
        }
        return r;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
