/*
 * Sits between apps that post notifications by intent and the status bar: each request reaches
 * onStartCommand, runs on a background AsyncTask thread, and is stored in mMap under a local id
 * taken from a counter. The mode read from settings decides what is shown. In mode 1 each record
 * is posted under its owner package through the proxied manager; in mode 0 the records are folded
 * into one summary notification. Delete and auto-cancel clicks are routed back here through
 * PendingIntents that carry the local id, so the map stays in step, and the owner's own intents
 * are then fired. An invisible overlay window, added and removed through a main-thread Handler,
 * resets the lock timer on touch.
 */
package com.sec.knox.containeragent.service.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EnterpriseNotificationCenter extends Service {
    /**
     * Next local id to hand out, starting at 10000 and raised only when a new record is created;
     * it is static, so its value outlives a single service instance, and ids are never handed
     * back.
     */
    private static int mLocalNotificationId = 10000;

    /**
     * Every tracked notification, keyed by local id; getMapByContainerId returns this same map
     * whatever container id it is given.
     */
    private HashMap<Integer, NotificationInfo> mMap = new HashMap<Integer, NotificationInfo>();

    private ProxedNotificationManager mManager;

    /**
     * Record of one relayed notification, identified by owner package, tag and the app's own id,
     * plus the owner's original delete and content intents that are fired later.
     */
    private class NotificationInfo {
        public String packageName; // owner
        public String tag;
        public int id;
        public Notification notification;
        public PendingIntent contentIntent;
        public PendingIntent deleteIntent;
        /**
         * True exactly when a non-null content intent was passed in; handleNotify passes one only
         * for FLAG_AUTO_CANCEL notifications, so an auto-cancel notification whose content intent
         * was null stays false.
         */
        public boolean isSetAutoCancel = false;

        public NotificationInfo(String packageName, String tag, int id, Notification notification,
                PendingIntent deleteIntent, PendingIntent contentIntent) {
            this.packageName = packageName;
            this.tag = tag;
            this.id = id;
            this.notification = notification;
            this.deleteIntent = deleteIntent;
            if (contentIntent != null) {
                this.isSetAutoCancel = true;
                this.contentIntent = contentIntent;
            }
        }

        /**
         * Identity match on package, tag and id, where two null tags count as equal. This
         * overloads rather than overrides Object.equals, so the HashMap never calls it; only the
         * findNotification scan does.
         */
        public boolean equals(NotificationInfo info) {
            return packageName.equals(info.packageName)
                    && ((tag == null && info.tag == null) || (tag != null && tag.equals(info.tag)))
                    && id == info.id;
        }

        /**
         * Package-only match, used when cancelling everything a package posted.
         */
        public boolean equals(String packageName) {
            return this.packageName.equals(packageName);
        }

        public String dump() {
            // Package right-aligned in 20 columns and id zero-padded to four digits; for example,
            // id 7 with tag "t" prints as "[ <package> | 0007 | t ]".
            return String.format("[%20s | %04d | %s ]", packageName, id, tag);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only by started intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = new ProxedNotificationManager(this, null);
        // Kept for the receiver and the overlay code, which check it against null; onDestroy
        // clears it.
        mContext = this;

        // Created in onCreate, so it is bound to the main looper, and overlay windows are added
        // and removed on the main thread even though messages come from the background task and
        // the receiver. The message's what field is the mode.
        mSwitchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switchOverlayMode(msg.what);
            }
        };

        // Removes the overlay when it runs; switchOverlayMode posts it with a one-second delay for
        // mode 0 and discards it when mode 1 arrives first.
        mCloseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && mOverlayView != null) {
                    wm.removeView(mOverlayView);
                }
                mOverlayView = null;
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("sec_container_1.com.sec.knox.containeragent.app_state.resumed");
        filter.addAction("sec_container_1.com.sec.knox.containeragent.app_state.paused");
        filter.addAction("sec_container_1.android.intent.action.CLOSE_SYSTEM_DIALOGS");
        if (mBroadcastReceiver != null) {
            // Only senders holding the permission named here can deliver these three broadcasts to
            // the receiver.
            registerReceiver(mBroadcastReceiver, filter, "com.sec.knox.containeragent.USE_KNOX_UI", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown removes the overlay window first, then drops pending handler messages so no
        // delayed close or switch runs after destruction.
        if (mOverlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mOverlayView);
            mOverlayView = null;
        }
        if (mSwitchHandler != null) {
            mSwitchHandler.removeCallbacksAndMessages(null);
            mSwitchHandler = null;
        }
        if (mCloseHandler != null) {
            mCloseHandler.removeCallbacksAndMessages(null);
            mCloseHandler = null;
        }
        if (mContext != null && mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        mContext = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // AsyncTask.execute uses the serial executor, so intents are handled one at a time in the
        // order they arrive, off the main thread.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                String action = intent.getAction();
                Log.w("####", "onStartCommand : " + action);
                if (action == null) {
                    return;
                }
                // Logs the whole map before every action.
                dumpAll();
                if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_NOTIFY")) {

                    String packageName = intent
                            .getStringExtra("packageName");
                    String tag = intent.getStringExtra("tag");
                    // A missing id extra defaults to 0; the tag may be null.
                    int id = intent.getIntExtra("id", 0);
                    Notification n = intent
                            .getParcelableExtra("notification");
                    Log.d("####", "package : " + packageName + ", tag : " + tag + ", id : " + id);
                    // A notify request needs both an owner package and a notification; otherwise
                    // it is dropped.
                    if (packageName != null && n != null) {
                        handleNotify(packageName, tag, id, n);
                    } else {
                        Log.e("####", "NOTIFY canceled");
                    }
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_CANCEL")) {
                    String packageName = intent
                            .getStringExtra("packageName");
                    String tag = intent.getStringExtra("tag");
                    int id = intent.getIntExtra("id", 0);
                    if (packageName != null) {
                        handleCancel(packageName, tag, id);
                    }
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_CANCEL_ALL")) {
                    String packageName = intent
                            .getStringExtra("packageName");
                    if (packageName != null) {
                        handleCancel(packageName);
                    }
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_NOTIFICATION_DELETED")) {
                    // This id is the local map key placed in the rerouted delete intent, not the
                    // app's own id.
                    int id = intent.getIntExtra("id", 0);
                    handleDeleted(id);
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_MODE_CHANGED")) {
                    int mode = intent.getIntExtra("mode", 0);
                    int containerid = intent.getIntExtra("containerid", 0);
                    // Notifications are reposted for the new mode first, then the overlay is
                    // switched using the mode from the intent.
                    handleModeChanged(mode, containerid);
                    if (mSwitchHandler != null) {
                        mSwitchHandler.sendEmptyMessage(mode);
                    }
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_NOTIFICATION_CLICKED")) {
                    int id = intent.getIntExtra("id", 0);
                    handleAutoCanceled(id);
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.SHOW_NOTIFICATION")) {
                    // Has an effect only in mode 0.
                    handleShowNotification(0);
                } else if (action.equals("com.sec.android.enterprisenotificationcenter.ACTION_CLEAR_NOTIFICATION")) {
                    // Takes down what is posted, then forgets every record without firing any
                    // delete intent.
                    clearNotifications();
                    Map<Integer, NotificationInfo> notificationMap = getMapByContainerId(0);
                    notificationMap.clear();

                }
            }

        });

        return START_NOT_STICKY;
    }

    // ////////////////////////////////////////////////////////////////
    // NOTIFY
    // ////////////////////////////////////////////////////////////////

    private void handleNotify(String packageName, String tag, int id, Notification notification) {

        // An update reuses the local key of the existing record; a new notification takes the
        // counter's value. For example, the first notify gets 10000 and leaves the counter at
        // 10001, and a later notify with the same package, tag and id reuses 10000.
        Entry<Integer, NotificationInfo> oldNotification = findNotification(packageName, tag, id);

        int localNotificationId = mLocalNotificationId;
        if (oldNotification == null) { // new one
            mLocalNotificationId++;
        } else { // old one
            localNotificationId = oldNotification.getKey();
        }
        Log.w("####", "handleNotify : Local ID : " + localNotificationId);

        // The owner's delete intent is saved so it can be forwarded when the user dismisses the
        // notification.
        PendingIntent originalDeletedIntent = null;
        if (notification.deleteIntent != null) {
            originalDeletedIntent = notification.deleteIntent;
        }

        final Intent deletedIntent = new Intent("com.sec.android.enterprisenotificationcenter.ACTION_NOTIFICATION_DELETED");
        deletedIntent.putExtra("id", localNotificationId);
        deletedIntent.setPackage(getPackageName());

        // The local id is used as the request code because these intents differ only in extras,
        // which PendingIntent matching ignores; without it, every notification would share one
        // PendingIntent and FLAG_UPDATE_CURRENT would overwrite the id.
        final PendingIntent deletedPendingintent = PendingIntent.getService(this,
                localNotificationId, deletedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.deleteIntent = deletedPendingintent;

        PendingIntent contentIntent = null;
        // AUTO_CANCEL
        if ((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            contentIntent = notification.contentIntent;
            final Intent onClickedIntent = new Intent(
                    "com.sec.android.enterprisenotificationcenter.ACTION_NOTIFICATION_CLICKED");
            onClickedIntent.putExtra("id", localNotificationId);
            onClickedIntent.setPackage(getPackageName());

            final PendingIntent onClickedPendingintent = PendingIntent.getService(this,
                    localNotificationId, onClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.contentIntent = onClickedPendingintent;
        }

        NotificationInfo info = new NotificationInfo(packageName, tag, id, notification,
                originalDeletedIntent, contentIntent);
        // The flag tells notify whether this replaces an existing record, which decides whether
        // the summary alerts.
        notify(localNotificationId, info, oldNotification != null);
    }

    private void handleCancel(String packageName) {
        // Matches are collected into a list before cancelling, because cancel removes entries from
        // mMap and removing during an entrySet iteration would throw
        // ConcurrentModificationException.
        List<Entry<Integer, NotificationInfo>> list = findNotification(packageName);
        Iterator<Entry<Integer, NotificationInfo>> it = list.iterator();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            int id = entry.getKey();
            cancel(id, entry.getValue());
        }
    }

    private void handleCancel(String packageName, String tag, int id) {
        // Nothing happens when no record matches the package, tag and id.
        Map.Entry<Integer, NotificationInfo> notification = findNotification(packageName, tag, id);
        if (notification != null) {
            Integer localNotificationId = notification.getKey();
            cancel(localNotificationId, notification.getValue());
        }
    }

    // ////////////////////////////////////////////////////////////////
    // MODE CHANGED
    // ////////////////////////////////////////////////////////////////

    private synchronized void handleModeChanged(int mode, int containerId) {
        // Everything posted is taken down, then reposted in the form chosen by the mode from
        // settings and the adapter status, not by the mode argument.
        clearNotifications();

        int currentMode = getMode();

        int seconState = ContainerServiceAdapter.getInstance().getStatus(1);

        // Records are posted one by one only when the settings mode is 1 and the adapter's status
        // for 1 equals 91; any other combination gives the summary.
        if (currentMode == 1
                && seconState == 91) {
            Log.w("####", "handleModeChanged : knox mode");
            try {
                // Runs on the background thread and delays the repost by one second; an
                // interruption is only logged and the repost still happens.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            showFullNotification(containerId);
        } else {
            Log.w("####", "handleModeChanged : normal mode /" + seconState);
            showSummaryNotification(containerId);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // AUTO CANCEL
    // ////////////////////////////////////////////////////////////////

    private void handleAutoCanceled(int id) {
        Log.w("####", "handleAutoCanceled : " + id);

        // The id is the local key from the rerouted click intent.
        NotificationInfo info = getNotificationInfoById(id);

        if (info == null) {
            Log.e("####", "handleAutoCanceled : autocancel - id " + id + " / info is null");
            return;
        }

        if (info.isSetAutoCancel) {
            Log.w("####", "handleAutoCanceled : autocancel - send pending intent");
            try {
                // The owner's original click action is fired here; the finally block removes the
                // record and its display even if that intent was cancelled.
                info.contentIntent.send();
            } catch (CanceledException e) {
                e.printStackTrace();
            } finally {
                cancel(id, info);
            }
        } else {
            cancel(id, info);
        }
    }

    private void handleShowNotification(int containerId) {
        int currentMode = getMode();
        // Only mode 0 has a summary to show; other modes do nothing.
        if (currentMode == 0) {
            Log.w("####", "handleShowNotification : normal mode");
            showSummaryNotification(containerId);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // DELETED
    // ////////////////////////////////////////////////////////////////

    private void handleDeleted(int id) {
        Log.w("####", "handleDelete : " + id);
        NotificationInfo info = getNotificationInfoById(id);

        if (info != null) {
            if (info.deleteIntent != null) {
                try {
                    Log.w("####", "handleDelete : deleteIntent - send : " + info.deleteIntent);
                    // Forwards the dismissal to the owner; a cancelled intent is only logged.
                    info.deleteIntent.send();
                } catch (CanceledException e) {
                    e.printStackTrace();
                }
            }
            // Only the record is dropped; nothing is cancelled, since the user already dismissed
            // the notification.
            mMap.remove(id);
        } else
            Log.e("####", "handleDelete : deleteIntent - id " + id + " / info is null");
    }

    /**
     * The container id is accepted but the same single map is always returned.
     */
    private Map<Integer, NotificationInfo> getMapByContainerId(int containerId) {
        return mMap;
    }

    // ////////////////////////////////////////////////////////////////
    // NOTIFICATION
    // ////////////////////////////////////////////////////////////////

    private int getMode() {
        // The branches below handle only 1 (each record posted) and 0 (summary); for any other
        // value notify and cancel update the map and show nothing.
        return SettingsUtils.LoadCurrentMode(this);
    }

    /**
     * Cancels each record under its owner package and local id, plus the summary, but keeps the
     * map so the records can be reposted.
     */
    private void clearNotifications() {
        Map<Integer, NotificationInfo> notificationMap = getMapByContainerId(0);
        Iterator<Entry<Integer, NotificationInfo>> it = notificationMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            mManager.cancel(entry.getValue().packageName, entry.getKey());
        }
        ContainerNotification.cancelSummaryNotification(this);
    }

    /**
     * Reposts every record under its owner package and local id, the same pair clearNotifications
     * cancels.
     */
    private void showFullNotification(int containerId) {
        Map<Integer, NotificationInfo> notificationMap = getMapByContainerId(containerId);
        Iterator<Entry<Integer, NotificationInfo>> it = notificationMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            mManager.notify(entry.getValue().packageName, entry.getKey(),
                    entry.getValue().notification);
        }
    }

    private void showSummaryNotification(int containerId) {
        showSummaryNotification(containerId, null, null, -1, -1, -1, -1, -1, -1);
    }

    /**
     * The extra arguments carry the alert settings of a newly arrived notification, so the summary
     * can sound, vibrate or flash for it; the short overload passes null and -1 for all of them.
     */
    private void showSummaryNotification(int containerId, Uri alertTone, long[] vib,
            int haptic, int defaults, int flags, int ledARGB, int ledOffMS, int ledOnMS) {
        clearNotifications();

        int size = getMapByContainerId(containerId).size();
        // With an empty map the old summary stays cancelled and nothing new is posted.
        if (size > 0) {
            String newTitle;
            if (size > 1) {
                // The plural string takes the record count, for example 3, and a single record
                // uses the singular title.
                newTitle = String.format(getResources().getString(R.string.knox_notifications), size);
            } else {
                newTitle = getResources().getString(R.string.knox_notification);
            }

            Log.w("####", "showSummaryNotification : " + newTitle);

            ContainerNotification.showSummaryNotification(this, newTitle,
                    getSummaryBigText(containerId), alertTone, vib, haptic, defaults, flags,
                    ledARGB, ledOffMS, ledOnMS);
        }
    }

    private class PackageCount {
        public PackageCount(String applicationName, int count) {
            this.applicationName = applicationName;
            this.count = count;
        }

        public String applicationName;
        public int count = 0;
    }

    /**
     * Hides id 3 from one package from the summary text only; the record stays in the map and
     * counts toward the title.
     */
    private boolean filterOutNotification(String packageName, int id) {
        if ("sec_container_1.com.sds.mobiledesk".equals(packageName)) {
            if (id == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups records by owner package, counts them and looks up each app's label, then lists at
     * most three packages separated by <br> before the closing resource string. For example, two
     * records from an app labelled Mail and one from Chat give "Mail(2)<br>Chat<br>" followed by
     * that string, in HashMap order, which is unspecified.
     */
    private String getSummaryBigText(int containerId) {
        Map<Integer, NotificationInfo> notiMap = getMapByContainerId(containerId);
        Collection<NotificationInfo> values = notiMap.values();
        Iterator<NotificationInfo> it = values.iterator();
        HashMap<String, PackageCount> countMap = new HashMap<String, PackageCount>();
        while (it.hasNext()) {
            NotificationInfo info = it.next();
            String key = info.packageName;
            Log.d("####", "bigText - key : " + key);
            if (countMap.containsKey(key)) {
                PackageCount pc = countMap.get(key);
                pc.count++;
                Log.d("####", "bigText - count plus 1 : " + pc.count);
            } else {
                PackageManager pm = getPackageManager();
                ApplicationInfo app = null;
                try {
                    // A package the package manager does not know is skipped, and each later
                    // record from that package tries the lookup again.
                    app = pm.getApplicationInfo(key, 0);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                String appName = null;
                if (app != null) {
                    // Concatenating with "" turns the CharSequence label into a String.
                    appName = "" + pm.getApplicationLabel(app);
                }
                // Package names ending in ".downloads" are labelled "Download" whatever their real
                // label is.
                if (appName != null && info.packageName.endsWith(".downloads")) {
                    appName = "Download";
                }

                // The filter is checked only when a package is first seen. If the filtered record
                // comes first, the package is not added, and the next record from that package
                // starts its count at 1; if it comes later, it is counted.
                if (filterOutNotification(info.packageName, info.id)) {
                    Log.d("####", "Filtered out" + info.packageName + " / " + info.id);
                } else {
                    PackageCount pc = new PackageCount(appName, 1);
                    countMap.put(key, pc);
                    Log.d("####", "bigText - added new");
                }
            }
        }
        Collection<PackageCount> countValues = countMap.values();
        Iterator<PackageCount> packageIterator = countValues.iterator();
        StringBuilder b = new StringBuilder();

        int i = 0;
        // At most three packages are listed, while the title counts all records, including skipped
        // and filtered ones.
        while (i < 3 && packageIterator.hasNext()) {
            PackageCount pc = packageIterator.next();
            Log.d("####", i + "] bigText / count " + pc.count + " : " + pc.applicationName);
            if (pc.count == 1) {
                b.append(pc.applicationName);
            } else {
                b.append(pc.applicationName + "(" + pc.count + ")");
            }
            i++;
            b.append("<br>");
        }
        b.append(getResources().getString(R.string.tap_to_go_knox_home));

        return b.toString();
    }

    private List<Entry<Integer, NotificationInfo>> findNotification(String packageName) {
        Iterator<Entry<Integer, NotificationInfo>> it = mMap.entrySet().iterator();
        List<Entry<Integer, NotificationInfo>> list = new ArrayList<Entry<Integer, NotificationInfo>>();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            NotificationInfo info = entry.getValue();
            // Uses the package-only equals overload.
            if (info.equals(packageName))
                list.add(entry);
        }
        return list;
    }

    private Entry<Integer, NotificationInfo> findNotification(String packageName, String tag, int id) {

        // A probe record carries the identity fields; its notification and intents are null
        // because the match ignores them. The scan is linear and returns the first match.
        NotificationInfo compareInfo = new NotificationInfo(packageName, tag, id, null, null, null);
        Iterator<Entry<Integer, NotificationInfo>> it = mMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            NotificationInfo info = entry.getValue();
            if (info.equals(compareInfo))
                return entry;
        }
        return null;
    }

    private void notify(int id, NotificationInfo info, boolean isUpdate) {
        // The record is stored before anything is shown, so a later delete or click intent can
        // find it by local id.
        getMapByContainerId(0).put(id, info);
        int mode = getMode();
        if (mode == 1) {
            mManager.notify(info.packageName, id, info.notification);
        } else if (mode == 0) {
            // Only a new notification rebuilds the summary with its alert settings; an update
            // replaces the record without alerting, and the count does not change.
            if (!isUpdate) {
                Uri soundUri = info.notification.sound;
                long[] vib = info.notification.vibrate;
                int haptic = 0; // vendor field Notification.haptic: none on Android 15
                showSummaryNotification(0, soundUri, vib, haptic, info.notification.defaults,
                        info.notification.flags, info.notification.ledARGB,
                        info.notification.ledOffMS, info.notification.ledOnMS);
            }
        }
    }

    private void cancel(int id, NotificationInfo info) {
        // The record is removed before the summary is rebuilt, so the recount already excludes it.
        getMapByContainerId(0).remove(id);
        int mode = getMode();
        if (mode == 1) {
            mManager.cancel(info.packageName, id);
        } else if (mode == 0) {
            showSummaryNotification(0);
        }
    }

    private NotificationInfo getNotificationInfoById(int id) {
        return getMapByContainerId(0).get(id);
    }

    private void dumpAll() {
        Iterator<Entry<Integer, NotificationInfo>> it = mMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, NotificationInfo> entry = it.next();
            NotificationInfo info = entry.getValue();
            Log.w("D.U.M.P.", entry.getKey() + info.dump());
        }
    }

    // Invisible overlay that resets the lock timer when touched
    private class OverlayView extends ViewGroup {
        public OverlayView(Context context) {
            super(context);
        }

        /**
         * The view has no children, so there is nothing to lay out.
         */
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch starts a reset task only while no reset is in progress; returning false
            // leaves the event unconsumed.
            if (!isOnTimerReset) {
                new ResetTimerTask().execute();
            }
            return false;
        }
    }

    private Handler mSwitchHandler = null;
    private Handler mCloseHandler = null;
    private OverlayView mOverlayView = null;
    private Context mContext = null;
    /**
     * Static guard checked by OverlayView and ResetTimerTask.
     */
    private static boolean isOnTimerReset = false;

    private OverlayView createOverlayWatcher(Context context) {
        OverlayView overlayView = new OverlayView(context);
        // A zero-size window that takes no focus and is not touch-modal, so touches pass to other
        // windows, while FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event to this
        // view for touches elsewhere.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlayView, params);
        return overlayView;
    }

    /**
     * Mode 1 cancels any pending removal and adds the overlay if none exists; mode 0 restarts a
     * one-second removal. For example, a pause followed within a second by a resume keeps the same
     * overlay window.
     */
    private synchronized void switchOverlayMode(int mode) {
        if (mode == 1) {
            if (mCloseHandler != null) {
                mCloseHandler.removeCallbacksAndMessages(null);
            }
            if (mContext != null && mOverlayView == null)
                mOverlayView = createOverlayWatcher(mContext);
        } else if (mode == 0) {
            if (mCloseHandler != null) {
                mCloseHandler.removeCallbacksAndMessages(null);
                mCloseHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // The settings mode is read for every broadcast; it gates both branches below.
                int mode = getMode();
                // In mode 1 a close-system-dialogs broadcast also collapses the status bar panels.
                if (action.equals("sec_container_1.android.intent.action.CLOSE_SYSTEM_DIALOGS")
                        && mode == 1) {
                    if (mContext != null) {
                        StatusBarManager statusBar = (StatusBarManager) mContext
                                .getSystemService(Context.STATUS_BAR_SERVICE);
                        if (statusBar != null)
                            statusBar.collapsePanels();
                    }
                }
                // Resume and pause switch the overlay only in mode 0: resume adds it and pause
                // schedules its removal.
                if (mode == 0 && mSwitchHandler != null) {
                    if (action.equals("sec_container_1.com.sec.knox.containeragent.app_state.resumed")) {
                        mSwitchHandler.sendEmptyMessage(1);
                    } else if (action.equals("sec_container_1.com.sec.knox.containeragent.app_state.paused")) {
                        mSwitchHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };

    private class ResetTimerTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Reads the shared flag off the main thread; true means a reset is already in
            // progress.
            if (isOnTimerReset)
                return true;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The flag is set, the timer is reset and the flag is cleared within this single
            // main-thread call.
            if (!result) {
                isOnTimerReset = true;
                ContainerServiceAdapter csa = ContainerServiceAdapter.getInstance();
                if (csa != null) {
                    Log.w("####", "ResetTimerTask : lock timer has been reset");
                    csa.resetLockTimer();
                }
                isOnTimerReset = false;
            }
        }
    }
}
