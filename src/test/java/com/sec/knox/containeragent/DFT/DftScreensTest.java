/*
 * Robolectric tests of the factory test-data screens DataCopy, FileCopy and CurrentDataState, run
 * against a Host fixture with storage. Each test first builds its own world: providers, installed
 * phone and container apps, and a loaddata folder of UTF-16 text. It then starts the screen by
 * intent as adb would, types counts into fields and clicks. After host.run or host.settle lets
 * queued work finish, it reads back provider rows, files, toasts, dialogs and broadcasts.
 */
package com.sec.knox.containeragent.DFT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The factory test-data screens, started by class name as adb does: fill, copy and count. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DftScreensTest {
    /**
     * Installed by phone() with a container copy each, so the contact, calendar and memo groups
     * show.
     */
    private static final String[] APPS = {"com.android.contacts", "com.android.calendar",
            "com.sec.android.app.memo"};
    /**
     * Prefix of the container's content URIs; an authority is appended, as in CON +
     * "com.android.contacts/data".
     */
    private static final String CON = "content://sec_container_1.";

    private Host host;

    @Before
    public void setUp() {
        // A fresh host per test, so providers, files and toasts never carry over.
        host = new Host().withStorage();
    }

    @Test
    public void fillUpInsertsTheTypedNumbersIntoTheContainerWithAProgressDialog() throws Exception {
        // Providers come first: the fill writes into them.
        providers();
        phone(APPS);
        host.installApp("sec_container_1.com.sec.android.widgetapp.diotek.smemo", 10300);
        loaddata();
        Activity copy = start(DataCopy.class);
        assertEquals(loaddataDir().getPath() + "/", text(copy, R.id.src_location));
        type(copy, R.id.fill_up_phone_book, "3");
        type(copy, R.id.fill_up_schdeule, "2");
        type(copy, R.id.fill_up_memo, "2");
        type(copy, R.id.fill_up_smemo, "2");
        type(copy, R.id.fill_up_incoming_call, "2");
        type(copy, R.id.fill_up_outgoing_call, "1");
        type(copy, R.id.fill_up_missed_call, "1");
        // The pen memos' images go to the container's storage at its fixed path: the set-up makes
        // that path on this machine, leading into the run's folder for it, for this fill only.
        Path mnt = Paths.get("/mnt_1");
        // Makes sure the finally block deletes only a link this test created.
        assertFalse(Files.exists(mnt, LinkOption.NOFOLLOW_LINKS));
        Files.createSymbolicLink(mnt, host.phone("/mnt_1").toPath());
        try {
            copy.findViewById(R.id.fill_up).performClick();
            host.run();
        } finally {
            Files.delete(mnt);
        }

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 13 = 3 + 2 + 2 + 2 + 2 + 1 + 1, one step for each record typed into the seven fields.
        assertEquals(13, progress.getMax());
        assertEquals(13, progress.getProgress());
        // Pen memo titles are numbered from 000, and their text comes from Memo.txt.
        assertEquals(List.of("Memo 000|Buy milk", "Memo 001|Call home"),
                rows(CON + "com.sec.android.widgetapp.q1_penmemo/PenMemo", "Title||'|'||Text", null));
        // One image per pen memo, with the two smemo records giving smemo_01 and smemo_02.
        assertEquals(List.of("smemo_01.jpg", "smemo_02.jpg"),
                sorted(host.phone("/mnt_1/sdcard_1/smemo").list()));
        // The dialog is gone once the fill is over.
        assertFalse(progress.isShowing());
        // lines are read round: the third contact is the first line again
        assertEquals(List.of("Ann|Lee|vnd.sec.contact.phone", "Bob|Kim|vnd.sec.contact.phone",
                "Ann|Lee|vnd.sec.contact.phone"), rows(CON + "com.android.contacts/data",
                "data2||'|'||data3||'|'||(SELECT account_type FROM raw_contacts r"
                        + " WHERE r._id = raw_contact_id)",
                "mimetype = 'vnd.android.cursor.item/name'"));
        // data2 = 2 picks the mobile phone rows; the numbers come round in the same order as the
        // names.
        assertEquals(List.of("5550101", "5550202", "5550101"), rows(CON + "com.android.contacts/data",
                "data1", "mimetype = 'vnd.android.cursor.item/phone_v2' AND data2 = 2"));
        // Each of the three contacts gets a non-empty photo blob from file/face.png.
        assertEquals(3, rows(CON + "com.android.contacts/data", "length(data15) > 0",
                "mimetype = 'vnd.android.cursor.item/photo'").size());
        assertEquals(List.of("Office|Review", "Home|Party"),
                rows(CON + "com.android.calendar/events", "eventLocation||'|'||title", null));
        // Only the first tab-separated field of a memo line is used, so "Buy milk\tx" gives "Buy
        // milk".
        assertEquals(List.of("Buy milk", "Call home"),
                rows(CON + "com.samsung.sec.android/memo", "content", null));
        // the call log rows go to the phone's log
        assertEquals(List.of("1|5550303", "1|5550404", "2|5550303", "3|5550404"),
                rows("content://logs/historys", "type||'|'||number", null));
        // In the call rows checked above, types 1, 1, 2, 3 are the 2 incoming, 1 outgoing and 1
        // missed calls, numbered from calllog.txt in turn. The missed-call group is filled last,
        // so its toast is the latest.
        assertEquals("Missed Call fill up is done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void penNotesOfAContainerWithSMemoAndSNoteAreCopiedAsNotesAndAnEmptySourceFails() throws Exception {
        providers();
        // Only the two pen note apps are installed, so no contact, calendar or memo group has a
        // target.
        phone("com.sec.android.widgetapp.diotek.smemo", "com.sec.android.app.snotebook");
        loaddata();
        File snb = new File(loaddataDir(), "SMemo");
        // The SMemo source folder exists but holds no .snb file yet.
        snb.mkdirs();
        // The destination the copied notes are expected in.
        host.phone("/mnt_1/sdcard_1/S Note").mkdirs();
        Activity copy = start(DataCopy.class);
        // The call groups are zeroed so they add no work to either run.
        for (int id : new int[] {R.id.fill_up_incoming_call, R.id.fill_up_outgoing_call, R.id.fill_up_missed_call}) {
            type(copy, id, "0");
        }
        type(copy, R.id.fill_up_smemo, "1");
        Path mnt = Paths.get("/mnt_1");
        Files.createSymbolicLink(mnt, host.phone("/mnt_1").toPath());
        try {
            // no .snb file yet: the fill says so and ends
            copy.findViewById(R.id.fill_up).performClick();
            host.run();
            assertEquals("SMemo+ fill up failed. SNB file does not exist", ShadowToast.getTextOfLatestToast());
            // A 100-byte .snb makes the second run's source.
            bytes(new File(snb, "a.snb"), 100);
            copy.findViewById(R.id.fill_up).performClick();
            host.run();
        } finally {
            Files.delete(mnt);
        }
        assertEquals("SMemo+ fill up is done (1)", ShadowToast.getTextOfLatestToast());
        String[] notes = host.phone("/mnt_1/sdcard_1/S Note").list();
        assertEquals(1, notes.length);
        // The copy gets a new name of the form dft0_*.snb.
        assertTrue(notes[0].startsWith("dft0_") && notes[0].endsWith(".snb"));
    }

    @Test
    public void autoStartFillsUpTheMaximaOfWhatTheContainerHasAndReportsByBroadcast() {
        providers();
        loaddata();
        // The extras are the ones an automated run passes; the screen fills on its own, without a
        // click.
        Activity copy = start(new Intent(host.app, DataCopy.class).putExtra("auto_start", true)
                .putExtra("response_interval", 50));

        // the container has a call log only: the other groups are hidden and filled with none
        assertEquals(View.GONE, ((ViewGroup) copy.findViewById(R.id.data_copy_contact_group)).getChildAt(0)
                .getVisibility());
        assertEquals(View.VISIBLE, copy.findViewById(R.id.fill_up_incoming_call).getVisibility());
        // The per-type counts the test fixes for an automatic fill of the call log.
        assertEquals(List.of("1|166", "2|168", "3|166"),
                rows("content://logs/historys", "type||'|'||count(*)", "1 GROUP BY type"));
        // Contacts get nothing, because the container has no contacts app here.
        assertEquals(List.of(), rows(CON + "com.android.contacts/raw_contacts", "_id", null));
        // another screen over it and back: no second fill
        host.startForResult(new Intent(Intent.ACTION_VIEW)).finish();
        host.run();
        assertTrue(copy.isResumed());
        assertEquals(List.of("1|166", "2|168", "3|166"),
                rows("content://logs/historys", "type||'|'||count(*)", "1 GROUP BY type"));
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith("com.sec.android.intent.DataCopy.")) {
                // 32 is the length of "com.sec.android.intent.DataCopy.", so only the suffix such
                // as END is kept.
                sent.add(i.getAction().substring(32));
            }
        }
        assertEquals("GENERATING", sent.get(0));
        assertEquals("END", sent.get(sent.size() - 1));
        // Exactly one END, even after the second resume.
        assertEquals(1, sent.stream().filter("END"::equals).count());
    }

    @Test
    public void withoutLoaddataFillUpOnlySaysSo() {
        // No providers() and no loaddata: the apps exist but there is nothing to fill from.
        phone(APPS);
        Activity copy = start(DataCopy.class);
        // no call-log provider in this container: its group is hidden
        assertEquals(View.GONE, copy.findViewById(R.id.fill_up_incoming_call).getVisibility());
        // a number beyond int range reads as 0 when the field loses focus
        type(copy, R.id.fill_up_memo, "99999999999");
        // Focus goes into the memo field and then away, which triggers the parse on focus loss;
        // 99999999999 is above 2147483647, the int maximum.
        copy.findViewById(R.id.fill_up_memo).requestFocus();
        copy.findViewById(R.id.fill_up_schdeule).requestFocus();
        assertEquals("0", text(copy, R.id.fill_up_memo));
        copy.findViewById(R.id.fill_up).performClick();
        host.run();
        assertEquals("Loaddata is not exist", ShadowToast.getTextOfLatestToast());
        // No progress dialog opens when loaddata is missing.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // a phone without its internal storage has no loaddata folder either
        copy.finish();
        host.run();
        // With no storage volumes, the second DataCopy finds no loaddata folder either.
        shadowOf((StorageManager) host.app.getSystemService(Context.STORAGE_SERVICE)).resetStorageVolumeList();
        start(DataCopy.class).findViewById(R.id.fill_up).performClick();
        host.run();
        // One toast from each screen's click.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void fileCopyCopiesTheFirstSourcesIntoTheContainerAndFullUsesNinetyPercent() throws IOException {
        File src = loaddataDir();
        // One 1000-byte source per media kind, plus a .txt that must not be copied.
        bytes(new File(src, "image/photo.jpg"), 1000);
        bytes(new File(src, "music/song.mp3"), 1000);
        bytes(new File(src, "video/clip.mp4"), 1000);
        bytes(new File(src, "video/notes.txt"), 10);
        Activity files = start(FileCopy.class);
        String dst = host.phone("/mnt_1/sdcard_1/FileCopy").getPath();
        // The image target is the container folder with the .jpg extension.
        assertEquals("Image : " + dst + "/.jpg", text(files, R.id.info_image));

        // 32 MiB free: 90% of it in three equal shares of 1000-byte files
        files.findViewById(R.id.full_button).performClick();
        // 32 × 1048576 = 33554432 bytes free; 90% of that is 30198988.8, a third is 10066329.6,
        // and divided by 1000 bytes that gives 10066 files.
        assertEquals(List.of("10066", "10066", "10066"),
                List.of(text(files, R.id.image), text(files, R.id.sound), text(files, R.id.video)));
        files.findViewById(R.id.reset_button).performClick();
        // Reset puts every count back to 1.
        assertEquals(List.of("1", "1", "1"),
                List.of(text(files, R.id.image), text(files, R.id.sound), text(files, R.id.video)));

        // Image 2, sound 3, video left at 1 gives six files, numbered from 0 within each kind.
        type(files, R.id.image, "2");
        type(files, R.id.sound, "3");
        files.findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, files.findViewById(R.id.progressBar).getVisibility());
        host.settle();
        assertEquals(List.of("mdata_mp0.mp3", "mdata_mp1.mp3", "mdata_mp2.mp3", "mdata_pic0.jpg",
                "mdata_pic1.jpg", "mdata_vid0.mp4"), sorted(new File(dst).list()));
        // pic1 is a second full copy of the single 1000-byte photo.
        assertEquals(1000, new File(dst, "mdata_pic1.jpg").length());
        // The progress bar is hidden again once the copy ends.
        assertEquals(View.INVISIBLE, files.findViewById(R.id.progressBar).getVisibility());
        List<String> mounted = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().endsWith(Intent.ACTION_MEDIA_MOUNTED)) {
                // replace keeps only what comes before the action, so a container broadcast shows
                // its sec_container_1. prefix.
                mounted.add(i.getAction().replace(Intent.ACTION_MEDIA_MOUNTED, "") + i.getData());
            }
        }
        assertEquals(List.of("file://" + host.phone("/storage/sdcard0").getPath(),
                "file://" + host.phone("/storage/extSdCard").getPath(), "sec_container_1.file://mnt_1/"),
                mounted);
    }

    @Test
    public void currentStateCountsWhatWasFilledOnThePhoneAndInTheContainer() throws Exception {
        providers();
        phone(APPS);
        loaddata();
        // Container 1 is put in status 91, the status this test expects CurrentDataState to
        // accept; the next test shows that 90 draws a caution.
        host.container.setStatus(1, 91);
        host.settle();
        Activity copy = start(DataCopy.class);
        type(copy, R.id.fill_up_phone_book, "2");
        type(copy, R.id.fill_up_schdeule, "2");
        type(copy, R.id.fill_up_memo, "3");
        type(copy, R.id.fill_up_incoming_call, "2");
        type(copy, R.id.fill_up_outgoing_call, "1");
        type(copy, R.id.fill_up_missed_call, "0");
        copy.findViewById(R.id.fill_up).performClick();
        host.run();
        // the phone's own contacts and the container's own call
        insert("content://com.android.contacts/raw_contacts", "account_type", "vnd.sec.contact.sim");
        // Two phone contacts with no account type.
        insert("content://com.android.contacts/raw_contacts", "deleted", 0);
        insert("content://com.android.contacts/raw_contacts", "deleted", 0);
        // One missed call, type 3, in the container's own log; it shows as the single container
        // missed call.
        insert(CON + "logs/historys", "number", "5550999", "type", 3, "logtype", 100);
        // local contacts without an account type count as the phone's
        ContentValues none = new ContentValues();
        none.putNull("account_type");
        host.app.getContentResolver().update(Uri.parse("content://com.android.contacts/raw_contacts"), none,
                "account_type = 'vnd.sec.contact.phone'", null);
        host.app.getContentResolver().update(Uri.parse(CON + "com.android.contacts/raw_contacts"), none,
                null, null);
        // 1 << 20 = 1048576 bytes shows as 1.00M; 3 << 19 = 1572864 bytes shows as 1.50M.
        bytes(host.phone("/storage/sdcard0/DCIM/Camera/a.jpg"), 1 << 20);
        bytes(host.phone("/mnt_1/sdcard_1/DCIM/b.mp4"), 3 << 19);

        copy.findViewById(R.id.to_current_state).performClick();
        host.run();
        // The top screen is expected to be the state screen opened by the button.
        Activity state = host.top();
        assertTrue(state instanceof CurrentDataState);
        // no caution: the last dialog is the fill's
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        int[] ids = {R.id.incoming_call, R.id.outgoing_call, R.id.missed_call, R.id.phone_book,
                R.id.phone_booksim, R.id.memo, R.id.schedule, R.id.container_incoming_call,
                R.id.container_outgoing_call, R.id.container_missed_call, R.id.phone_book_container,
                R.id.schedule_container, R.id.system_space, R.id.container_space, R.id.photo_user1,
                R.id.video_container, R.id.photo_container};
        List<String> shown = new ArrayList<>();
        for (int id : ids) {
            shown.add(text(state, id));
        }
        // The values pair with ids in order. For example, the fourth id, phone_book, shows the two
        // accountless phone contacts, and container_missed_call shows the one container call
        // inserted above.
        assertEquals(List.of("2", "1", "0", "2", "1", "3", "0", "0", "0", "1", "2", "2", "32M / 64M",
                "32M / 64M", "1.00M / 64.00M", "1.50M / 64.00M", "0.00M / 64.00M"), shown);
    }

    @Test
    public void currentStateCautionsWithoutLoaddataOrAReadyContainer() {
        providers();
        host.container.setStatus(1, 91);
        host.settle();
        // The status alone is not enough: a missing loaddata folder is cautioned first.
        caution(start(CurrentDataState.class),
                "loaddata is not ready !!\n\n" + loaddataDir().getPath() + "/ does not exit !!");

        loaddata();
        // With loaddata present, status 90 draws the container caution instead.
        host.container.setStatus(1, 90);
        host.settle();
        caution(start(CurrentDataState.class),
                "Security mode is not ready !!\n\nContainer is not active !!");
    }

    /**
     * Checks the latest alert's title and message, presses OK, and expects the screen to close.
     */
    private void caution(Activity state, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Caution", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertTrue(state.isFinishing() || state.isDestroyed());
    }

    /** The phone's providers, holding what a phone's hold from the start: call durations. */
    private void providers() {
        // Host's providers, plus one duration row in the phone's and the container's logs.
        host.providers();
        insert("content://logs/duration", "last_voice", 0);
        insert(CON + "logs/duration", "last_voice", 0);
    }

    /** The phone's apps, and the container's copies of them. */
    private void phone(String... apps) {
        // Uids go up by one per install, so APPS take 10200 to 10205; the phone copy of each app
        // gets the even uid and the container copy the odd one.
        int uid = 10200;
        for (String pkg : apps) {
            host.installApp(pkg, uid++);
            host.installApp("sec_container_1." + pkg, uid++);
        }
    }

    private File loaddataDir() {
        // The folder name carries Build.MODEL, as it does on a device.
        return host.phone("/storage/sdcard0/loaddata_" + Build.MODEL);
    }

    /** Two records of each kind, UTF-16 and tab-separated, and a contact picture. */
    private void loaddata() {
        File dir = loaddataDir();
        // With the first four fields, a full contact line has 29 tab-separated fields.
        String rest = "\tHome\tWork\tOther\tOther2\th@x\tw@x\tm@x\to@x\tchat\t1\ttone\tStreet\tPO"
                + "\tNear\tCity\tState\t12345\tLand\tCorp\tJob\tNote\tNick\tweb.example\t-\t-";
        // The middle "short line" gives no contact: the fill test sees only Ann and Bob, in turn.
        write(new File(dir, "Contact.txt"), "Ann\tLee\t0\t5550101" + rest, "short line",
                "Bob\tKim\t0\t5550202" + rest);
        write(new File(dir, "Schedule.txt"), "Office\tReview\tWeekly\t20140312/0930\t20140312/1030",
                "Home\tParty\tFriends\t20140313/1900\t20140313/2300");
        // The first memo line has a second field, which the fill drops.
        write(new File(dir, "Memo.txt"), "Buy milk\tx", "Call home");
        write(new File(dir, "calllog.txt"), "A\t5550303", "B\t5550404");
        File picture = new File(dir, "file/face.png");
        picture.getParentFile().mkdirs();
        // A 4 × 4 PNG serves as the contact picture.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, String... lines) {
        file.getParentFile().mkdirs();
        try {
            // StandardCharsets.UTF_16 writes a byte-order mark and then big-endian text. Lines are
            // joined by "\n", with none after the last.
            Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_16));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bytes(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        // Zero-filled, of exactly size bytes.
        Files.write(file.toPath(), new byte[size]);
    }

    private Activity start(Class<? extends Activity> cls) {
        return start(new Intent(host.app, cls));
    }

    /** Starts a screen by class name, as adb am start does. */
    private Activity start(Intent intent) {
        // NEW_TASK is required when starting an activity from an application context.
        host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run();
        return host.top();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come as name, value pairs; each value must be an Integer or a String, or the
        // cast fails.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                values.put((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        host.app.getContentResolver().insert(Uri.parse(uri), values);
    }

    private List<String> rows(String uri, String column, String where) {
        List<String> rows = new ArrayList<>();
        // Rows come sorted by _id, in insertion order. column may be any SQL expression, and a
        // null where returns every row.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse(uri), new String[] {column},
                where, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    private static List<String> sorted(String[] names) {
        // Sorts in place, so the result does not depend on the order in which the file system
        // lists files.
        Arrays.sort(names);
        return List.of(names);
    }
}
