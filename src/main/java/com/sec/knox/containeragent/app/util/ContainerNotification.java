/*
 * Posts and cancels the agent's status bar notifications, each under a fixed id: 2147483643 and
 * 2147483644 for mode switching, 2147483645 while removal runs, 2147483642 for the create prompt,
 * Integer.MAX_VALUE for the summary, 2000 for download progress, and 999. updateNotfication reads
 * the container status and saved mode, cancels competing ids and shows one through
 * showNotification, which applies quick-mode and safe-mode gates before getNotification picks a
 * builder. It also starts the notification-center service with a mode-changed or clear action. The
 * download builder keeps its last Notification and RemoteViews in static fields.
 */
package com.sec.knox.containeragent.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

/**
 *
 * This class operates a notification
 *
 */
public class ContainerNotification {

    /**
     * Replaced on every getDownloadNotification call together with mContentView; the returned
     * object is this shared instance.
     */
    private static Notification mNotification = null;
    private static RemoteViews mContentView = null;
    private ContainerServiceAdapter conAdapter = ContainerServiceAdapter.getInstance();

    /**
     * Returns false only for status -1 or an unlisted status, after clearing every id
     * clearNotifications covers; each listed status returns true even if the gates in
     * showNotification post nothing.
     */
    public static boolean updateNotfication(Context context) {

        boolean showNoti = true;
        int containerStatus = ContainerServiceAdapter.getInstance().getStatus(1);

        LOG.d("ContainerNotification: updateNotfication : " + containerStatus);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        switch (containerStatus) {

            // A status of -1 removes all of this class's notifications except the create prompt
            // under 2147483642.
            case -1:
                clearNotifications(context);
                showNoti = false;
                break;

            // For these statuses the saved mode chooses which mode-switch notification stays: mode
            // 1 keeps 2147483643 (the go-to-personal-home builder), any other mode keeps
            // 2147483644 (the go-to builder), and the removal, 999 and create-prompt ids are
            // cancelled either way.
            case 82:
            case 83:
            case 90:
            case 91:
            case 95:
            case 96:
            case 98:

                int mode = SettingsUtils.LoadCurrentMode(context);
                LOG.d("ContainerNotification: updateNotfication current mode : " + mode);

                if (mode == 1) {
                    cancelNotification(notificationManager, 2147483644);
                    cancelNotification(notificationManager, 2147483645);
                    cancelNotification(notificationManager, 999);
                    cancelNotification(notificationManager, 2147483642);
                    showNotification(context, notificationManager, 2147483643);
                    // Only status 91 sends mode 1 to the notification-center service; for example
                    // status 82 in mode 1 still sends 0, and the other mode branch always sends 0.
                    boolean updateKnoxNotification = containerStatus == 91;
                    updateKnoxNotifications(context, updateKnoxNotification);

                } else {
                    cancelNotification(notificationManager, 2147483643);
                    cancelNotification(notificationManager, 2147483645);
                    cancelNotification(notificationManager, 999);
                    cancelNotification(notificationManager, 2147483642);
                    showNotification(context, notificationManager, 2147483644);
                    updateKnoxNotifications(context, false);
                }
                break;

            // getNotification has no builder for 999, so the show step posts nothing for that id;
            // the effect is cancelling the three ids above and clearing the notification-center
            // notifications.
            case 93:
                cancelNotification(notificationManager, 2147483643);
                cancelNotification(notificationManager, 2147483644);
                cancelNotification(notificationManager, 2147483645);
                showNotification(context, notificationManager, 999);
                clearKnoxNotifications(context);
                break;

            // Shows the removal-in-progress notification after cancelling both mode-switch ids and
            // 999.
            case 94:
                cancelNotification(notificationManager, 2147483643);
                cancelNotification(notificationManager, 2147483644);
                cancelNotification(notificationManager, 999);
                showNotification(context, notificationManager, 2147483645);
                clearKnoxNotifications(context);
                break;

            // Chooses the mode-switch notification like the branch above, but sends the clear
            // action to the notification-center service instead of a mode change.
            case 97:
                cancelNotification(notificationManager, 2147483642);
                clearKnoxNotifications(context);
                int mode_ = SettingsUtils.LoadCurrentMode(context);
                LOG.d("ContainerNotification: updateNotfication current mode : " + mode_);
                if (mode_ == 1) {
                    cancelNotification(notificationManager, 2147483644);
                    showNotification(context, notificationManager, 2147483643);
                } else {
                    cancelNotification(notificationManager, 2147483643);
                    showNotification(context, notificationManager, 2147483644);
                }
                cancelNotification(notificationManager, 2147483642);
                clearKnoxNotifications(context);

                break;

            default:
                clearNotifications(context);
                showNoti = false;
        }
        return showNoti;
    }

    /**
     * Still passes through the quick-mode and safe-mode gates, so it can end with nothing posted
     * or the id cancelled.
     */
    public static void updateQuickModeNotfication(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification(context, notificationManager, 2147483643);
    }

    /**
     * Mode-switch ids are cancelled when quick mode change is off; in safe mode nothing is posted
     * and any existing notification is left in place.
     */
    private static void showNotification(Context context,
            NotificationManager notificationManager, int notificationtype) {

        boolean bQuickmode = ContainerUtils.getInstance().isQuickModeChange(context);

        // Mode switch notifications are only shown when quick mode change is in use
        if (((notificationtype == 2147483644) ||
                (notificationtype == 2147483643)) &&
                        bQuickmode == false) {
            notificationManager.cancel(notificationtype);
            LOG.d("ContainerNotification: No use of quickmode ");
            return;
        }
        boolean isSafemode = ContainerUtils.getInstance().isSafemode(context);
        if (isSafemode) {
            LOG.e("ContainerNotification: Now safemode.. do not show notification...");
        } else {
            Notification notification = getNotification(context, notificationtype);
            // getNotification returns null for ids without a builder, such as 999, and then
            // nothing is posted.
            if (notification != null)
                notificationManager.notify(notificationtype, notification);
        }
    }

    private static void cancelNotification(
            NotificationManager notificationManager, int notificationtype) {
        notificationManager.cancel(notificationtype);
    }

    /**
     * Covers every id this class posts except the create prompt under 2147483642, which only
     * hideCreateContainerNotification removes.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        cancelNotification(notificationManager, 999);
        cancelNotification(notificationManager, 2147483645);
        cancelNotification(notificationManager, 2147483644);
        cancelNotification(notificationManager, 2147483643);
        cancelNotification(notificationManager, Integer.MAX_VALUE);
        cancelNotification(notificationManager, 2000);
    }

    /**
     * Maps the three ids that have builders; any other id yields null.
     */
    private static Notification getNotification(Context context,
            int notificationType) {
        Notification notification = null;
        switch (notificationType) {
            case 2147483643:
                notification = getNotificationGoToPersonalHome(context);
                break;
            case 2147483644:
                notification = getNotificationGoToKnox(context);
                break;
            case 2147483645:
                notification = getRemoveKnoxNotification(context);
                break;
            default:
                break;
        }
        return notification;
    }

    /**
     * Built for id 2147483644: tapping it broadcasts the changemode action with the mode extra
     * true, and under status 91 a lock button appears that broadcasts the immediate-lock action.
     */
    private static Notification getNotificationGoToKnox(Context context) {

        Notification notification = null;

        String title = context.getString(R.string.mode_normal);
        String subtitle = context.getString(R.string.mode_personal_profile);

        int iconId = R.drawable.security_home_icon_security_1;
        RemoteViews rv ;
        rv = new RemoteViews(context.getPackageName(), R.layout.notification_go_to_knox_mode);
        rv.setImageViewResource(R.id.icon, iconId);

        // The status is read again when the notification is built, so the lock button follows the
        // status current at that moment.
        if ( ContainerServiceAdapter.getInstance().getStatus(1) == 91) {
            rv.setImageViewResource(R.id.noti_img_lockmode, R.drawable.btn_ic_immediate_lock);

            Intent lockintent = new Intent("com.sec.knox.containeragent.lock.ACTION_LOCK_IMMEDIATELY");
            // Uses request code 0 like the mode intent below, but PendingIntent identity includes
            // the action, so the two do not replace each other.
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, lockintent,PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.noti_img_lockmode, pendingintent);
            rv.setViewVisibility(R.id.noti_img_lockmode, View.VISIBLE);
        }else{
            rv.setViewVisibility(R.id.noti_img_lockmode, View.GONE);
        }

        Intent intent = new Intent("com.sec.knox.containersettings.changemode");
        intent.putExtra("com.sec.knox.containersettings.knox.mode", true);
        // The notifications that change mode share the action, so each has its own request code
        // (0 here, 1 go to personal home, 2 the summary): FLAG_UPDATE_CURRENT then keeps each extra.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setTextViewText(R.id.title, title);
        rv.setOnClickPendingIntent(R.id.status_bar_latest_event_content, contentIntent);

        // setWhen(0L) pins the timestamp, and PRIORITY_MIN places this ongoing notification low in
        // the shade, unlike the PRIORITY_HIGH go-to-personal-home notification.
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                                                        .setContentTitle(title)
                                                        .setContentText(subtitle)
                                                        .setSmallIcon(iconId)
                                                        .setLargeIcon(getBitmap(context, iconId))
                                                        .setOngoing(true)
                                                        .setContent(rv)
                                                        .setWhen(0L)
                                                        .setPriority(Notification.PRIORITY_MIN)
                                                        .setContentIntent(contentIntent);
        notification = builder.build();

        LOG.i("ContainerNotification: enterprise_mode is true");

        return notification;
    }



    /**
     * Built for id 2147483643: same layout and lock-button rule as the go-to builder, but its tap
     * sends the mode extra false with request code 1 and it has PRIORITY_HIGH.
     */
    private static Notification getNotificationGoToPersonalHome(Context context) {
        Notification notification = null;

        String title = context.getString(R.string.mode_security);
        String subtitle = context.getString(R.string.mode_knox_profile);
        int icon = R.drawable.security_home_icon_security_1;

        Intent intent = new Intent("com.sec.knox.containersettings.changemode");

        intent.putExtra("com.sec.knox.containersettings.knox.mode", false);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews rv;

        rv = new RemoteViews(context.getPackageName(),
                R.layout.notification_go_to_knox_mode);
        rv.setImageViewResource(R.id.icon, icon);

        if ( ContainerServiceAdapter.getInstance().getStatus(1) == 91) {
            rv.setImageViewResource(R.id.noti_img_lockmode, R.drawable.btn_ic_immediate_lock);

            Intent lockintent = new Intent("com.sec.knox.containeragent.lock.ACTION_LOCK_IMMEDIATELY");
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, lockintent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.noti_img_lockmode, pendingintent);
            rv.setViewVisibility(R.id.noti_img_lockmode, View.VISIBLE);
        }else{
            // The locked icon is set on a view that is hidden in this branch.
            rv.setImageViewResource(R.id.noti_img_lockmode, R.drawable.btn_ic_locked);
            rv.setViewVisibility(R.id.noti_img_lockmode,View.GONE);
        }

        rv.setOnClickPendingIntent(R.id.status_bar_latest_event_content,contentIntent);
        rv.setTextViewText(R.id.title, title);
        Notification.Builder builder = new Notification.Builder(context)
                                             .setContentTitle(title)
                                             .setContentText(subtitle)
                                             .setSmallIcon(icon)
                                             .setLargeIcon(getBitmap(context, icon))
                                             .setOngoing(true)
                                             .setWhen(0L)
                                             .setContent(rv)
                                             .setPriority(Notification.PRIORITY_HIGH)
                                             .setContentIntent(contentIntent);
        notification = builder.build();

        LOG.i("ContainerNotification: enterprise_mode is false");

        return notification;
    }


    /**
     * Requires the resource to decode as a BitmapDrawable; any other drawable type makes the cast
     * throw ClassCastException.
     */
    private static Bitmap getBitmap(Context context, int idx) {
        Resources res = context.getResources();
        BitmapDrawable bd = (BitmapDrawable) res.getDrawable(idx);
        Bitmap b = bd.getBitmap();
        return b;
    }

    /**
     * Ongoing and with no content intent, so it stays until cancelled by id 2147483645 and tapping
     * it starts nothing.
     */
    public static Notification getRemoveKnoxNotification(Context context) {

        Notification notification = null;

        int iconId = R.drawable.security_home_icon_security_1;

        Notification.Builder setBuilder = null;
        setBuilder = new Notification.Builder(context);
        setBuilder.setContentTitle(context.getText(R.string.str_knox));
        setBuilder.setContentText(context.getText(R.string.remove_in_progress));
        setBuilder.setSmallIcon(iconId);
        setBuilder.setOngoing(true);

        notification = setBuilder.build();

        return notification;
    }

    /**
     * The intent carries only an action, no component, and the boolean becomes the integer extra 1
     * or 0.
     */
    private static void updateKnoxNotifications(Context context , boolean mode) {
        Intent intent = new Intent();
        intent.setAction("com.sec.android.enterprisenotificationcenter.ACTION_MODE_CHANGED");
        intent.putExtra("mode", (mode ? 1 : 0));
        context.startService(intent);
    }

    private static void clearKnoxNotifications(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.sec.android.enterprisenotificationcenter.ACTION_CLEAR_NOTIFICATION");
        context.startService(intent);
    }

    /**
     * Posted under Integer.MAX_VALUE, so each call replaces the previous summary; descriptionText
     * is parsed as HTML into the expanded big-text body, and the tap broadcasts changemode with
     * the mode extra true using request code 2.
     */
    public static void showSummaryNotification(Context context, String requesterName,
            String descriptionText, Uri alertUri, long[] vibrate,
            int haptic, int defaults, int flags, int ledColor, int ledOffOff,
            int ledOnOff) {

        // Prepare intent which is triggered if the
        // notification is selected

        Intent intent = new Intent("com.sec.knox.containersettings.changemode");
        intent.putExtra("com.sec.knox.containersettings.knox.mode", true);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SpannableStringBuilder stringbuilder = new SpannableStringBuilder();
        stringbuilder.append(Html.fromHtml(descriptionText));

        // Build notification
        Notification noti = null;
        Notification.Builder b = new Notification.Builder(context);

        b.setContentTitle(requesterName);
        b.setContentText(context.getText(R.string.tap_to_go_knox_home));
        b.setSmallIcon(R.drawable.security_home_icon_badge);
        b.setPriority(Notification.PRIORITY_HIGH);
        b.setContentIntent(contentIntent);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(stringbuilder);
        b.setStyle(style);

        if (alertUri != null) {
            LOG.w("alerUri : " + alertUri);
            b.setSound(alertUri);
        }

        if (vibrate != null) {
            b.setVibrate(vibrate);
        }

        noti = b.build();

        // Entered when any of the five values is non-negative; then all three LED fields are
        // written as given. Example: all five at -1 skips the block, while defaults 4 with the
        // rest -1 adds DEFAULT_LIGHTS and writes -1 into ledARGB, ledOffMS and ledOnMS. A negative
        // defaults or flags inside the block also sets the bit, since -1 has every bit on.
        if ((defaults >= 0) || (flags >= 0) || (ledColor >= 0) || (ledOffOff >= 0)
                || (ledOnOff >= 0)) {

            if ((defaults & Notification.DEFAULT_LIGHTS) ==
                    Notification.DEFAULT_LIGHTS)
                noti.defaults |= Notification.DEFAULT_LIGHTS;

            if ((flags & Notification.FLAG_SHOW_LIGHTS) ==
                    Notification.FLAG_SHOW_LIGHTS)
                noti.flags |= Notification.FLAG_SHOW_LIGHTS;

            noti.ledARGB = ledColor;
            noti.ledOffMS = ledOffOff;
            noti.ledOnMS = ledOnOff;
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(Integer.MAX_VALUE, noti);
    }

    /**
     * Cancels only the summary; the mode-switch, removal and create ids stay.
     */
    public static void cancelSummaryNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(Integer.MAX_VALUE);
    }

    /**
     * Only builds the notification; showCreateContainerNotification posts it under 2147483642, and
     * its tap broadcasts the create-again action with request code 30.
     */
    public static Notification getCreateContainerNotification(Context context) {
        Notification notification = null;

        Intent newIntent = new Intent("com.sec.knox.containeragent.createcontainer.again");
        newIntent.setAction("com.sec.knox.containeragent.createcontainer.again");
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                30, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(context);
        Resources r = context.getResources();
        b.setContentTitle(r.getText(R.string.enterprise_container));
        b.setContentText(r
                .getText(R.string.tap_to_configuration_a_new_enterprise_container));
        b.setSmallIcon(R.drawable.security_home_icon_security_1);
        b.setContentIntent(contentIntent);
        b.setOngoing(true);
        notification = b.build();
        return notification;
    }

    public static void showCreateContainerNotification(Context context) {
        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNoti = getCreateContainerNotification(context);
        mManager.notify(2147483642, mNoti);
    }

    public static void hideCreateContainerNotification(Context context) {

        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(2147483642);
    }

    /**
     * Removes the removal-in-progress notification and the summary together.
     */
    public static void hideRemoveKnoxNotification(Context context) {
        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(2147483645);
        mManager.cancel(Integer.MAX_VALUE);
    }

    /**
     * Below 100 percent it shows a determinate bar, a percent label from the integer part of the
     * computed float, and sizes in whole megabytes by integer division, e.g. 52428800 of 104857600
     * bytes gives 50MB/100MB. At 100 or more the bar turns indeterminate, the size text shows the
     * installing string and the percent label is emptied.
     */
    public static Notification getDownloadNotification(Context context, long totalSize ,int percent) {
        Log.i("ContainerNotification: ","getDownloadNotification");
        int drawableDownload = android.R.drawable.stat_sys_download;
        CharSequence tickerDownload = context.getString(R.string.downloading);
        long whenDownload = System.currentTimeMillis();
        float progressValue = (float) percent;
        float percentage = progressValue/100 ;
        float intPercentage = percentage*100 ;
        mNotification = new Notification(drawableDownload, tickerDownload, whenDownload);
        mContentView = new RemoteViews(context.getPackageName(), R.layout.notification_download);
        if (percent < 100) {
            mContentView.setProgressBar(R.id.notidown_progress, 100, percent, false);
            mContentView.setTextViewText(R.id.nofidown_txt_percent,(int) intPercentage
                    + context.getString(R.string.persent));
            mContentView.setTextViewText(
                    R.id.nofidown_txt_size,
                    (PackageUpgradeManager.getInstance().getCurrentDownloadSize() / 1048576)
                            + "MB" + "/" + (totalSize / 1048576) + "MB");

        } else {
            mContentView.setProgressBar(R.id.notidown_progress, 100, percent, true);
            mContentView.setTextViewText(R.id.nofidown_txt_size,
                    context.getString(R.string.installing));
            mContentView.setTextViewText(R.id.nofidown_txt_percent, "");
        }
        mNotification.contentView = mContentView;
        // Assignment replaces any flags already set, leaving only FLAG_NO_CLEAR, so the user
        // cannot dismiss it.
        mNotification.flags = Notification.FLAG_NO_CLEAR;

        return mNotification;
    }

    /**
     * Posts the notification passed in, not the static field of the same name, under id 2000 so
     * each call updates one entry.
     */
    public static void showDownloadProgressNotification(Context context, Notification mNotification) {
        Log.i("ContainerNotification: ","showDownloadProgressNotification");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2000,
                                    mNotification);
    }

    /**
     * Cancels id 2000, which clearNotifications also removes.
     */
    public static void hideDownloadProgressNotification(Context context) {
        Log.i("ContainerNotification: ","hideDownloadProgressNotification");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2000);
    }
}
