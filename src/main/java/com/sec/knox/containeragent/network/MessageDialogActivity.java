/*
 * Shows one modal alert over a dimmed, screenshot-protected window and closes itself once the
 * alert is answered. The alert is chosen by the integer TYPE extra of the launching intent.
 * onCreate sets the window flags, then passes TYPE to showDialog, which calls onCreateDialog to
 * build the alert for that id. Every button handler, and the cancel listener of the one cancelable
 * alert, calls removeDialog with the same id before finish. The network-attention alert has the
 * only Cancel button that touches container-creation state, and the only OK button that starts a
 * service.
 */
package com.sec.knox.containeragent.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

public class MessageDialogActivity extends Activity {

    /**
     * Shared by every case of onCreateDialog. Each call overwrites both fields with the builder
     * and dialog for the id being built, so after several ids they hold only the most recent ones.
     */
    AlertDialog alert = null;
    AlertDialog.Builder builder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);

        // A window feature must be requested before any content is set, so this runs before a
        // dialog is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep the screen on while the dialog is shown
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ...and dim the rest of the screen
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Adding to the window's own flags keeps the earlier FLAG_SECURE and FLAG_KEEP_SCREEN_ON.
        wl.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // This sets dimming to half strength: 0 would leave the background untouched and 1 would
        // black it out.
        wl.dimAmount = 0.5f;
        getWindow().setAttributes(wl);

        Intent intent = getIntent();

        // A missing TYPE extra falls back to 0, the network-not-available alert. Values outside 0
        // to 6 and 9 match no branch, so no dialog is shown and nothing here finishes the
        // activity.
        int dialogType = intent.getIntExtra("TYPE", 0);

        if (dialogType == 0) {
            // showDialog calls onCreateDialog only on the first request for an id. Later requests
            // reuse the cached dialog until removeDialog drops it.
            showDialog(0);
        } else if (dialogType == 1) {
            showDialog(1);
        } else if (dialogType == 2) {
            showDialog(2);
        } else if (dialogType == 3) {
            showDialog(3);
        } else if (dialogType == 4) {
            showDialog(4);
        } else if (dialogType == 5) {
            showDialog(5);
        } else if (dialogType == 6) {
            showDialog(6);
        } else if (dialogType == 9) {
            showDialog(9);
        }
    }

    /**
     * This only defers to the superclass, whose onDestroy dismisses any managed dialog that is
     * still showing.
     */
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LOG.i("MessageDialogActivity: onCreateDialog(" + id + ")");

        // Each id builds a fresh builder and dialog. Ids 0 to 6 are not cancelable, so only their
        // button closes them, while id 9 can also be cancelled. Any other id reaches the final
        // return of null, and showDialog then shows nothing.
        switch (id) {
        case 0:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.update_knox))
                    .setMessage(getText(R.string.network_is_not_available))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // removeDialog comes before finish and drops the cached dialog
                                    // for this id, so it is not kept or restored with the
                                    // activity. Every other handler follows the same order.
                                    MessageDialogActivity.this.removeDialog(0);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 1:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.update_knox))
                    .setMessage(getText(R.string.network_attention_text))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LOG.e("MessageDialogActivity: Start to BGDownload");
                                    // This is an implicit service intent identified only by its
                                    // action string. The service is started before the activity
                                    // finishes.
                                    Intent intent = new Intent("com.sec.knox.containeragent.network.bgdownload.start");
                                    startService(intent);
                                    MessageDialogActivity.this.removeDialog(1);
                                    MessageDialogActivity.this.finish();
                                }
                            })
                    .setNegativeButton(getText(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // This reads the stored container-creation request id. A value
                                    // of 0 is treated as no pending request, so nothing is
                                    // cancelled or cleared.
                                    int requestId = ContainerUtils.getInstance()
                                            .getContainerCreationSettings(MessageDialogActivity.this.getApplicationContext(), "requestid");
                                    if (requestId != 0) {
                                        // The pending creation is cancelled first and the stored
                                        // creation settings are cleared afterwards, so the
                                        // cancelled request id does not stay stored.
                                        ContainerServiceAdapter.getInstance().cancelCreateContainer(requestId);
                                        ContainerUtils.getInstance().removeContainerCreationSettings(MessageDialogActivity.this.getApplicationContext());
                                    }
                                    MessageDialogActivity.this.removeDialog(1);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 2:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.update_knox))
                    .setMessage(getText(R.string.no_knox_app_is_installed))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(2);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 3:
            builder = new AlertDialog.Builder(this);
            // Cases 3 to 6 title the alert with the app name. Cases 0, 1, 2 and 9 use the update
            // title instead.
            builder.setTitle(getText(R.string.app_name))
                    .setMessage(getText(R.string.container_locked_by_admin))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(3);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 4:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.app_name)).setMessage(getText(R.string.not_enough_memory))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(4);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 5:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.app_name)).setMessage(getText(R.string.password_check_system_failure))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(5);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 6:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.app_name))
                    .setMessage(getText(R.string.using_unauthorized_device))
                    .setCancelable(false)
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(6);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;

        case 9:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.update_knox))
                    .setMessage(getText(R.string.temporary_unavailable_try_again))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // This is the only cancelable alert. Cancelling it, for instance with the
                        // back key, runs this listener, which ends the activity the same way the
                        // OK button does.
                        public void onCancel(DialogInterface dialog) {
                            MessageDialogActivity.this.removeDialog(9);
                            MessageDialogActivity.this.finish();
                        }
                    })
                    .setPositiveButton(getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MessageDialogActivity.this.removeDialog(9);
                                    MessageDialogActivity.this.finish();
                                }
                            });

            alert = builder.create();
            return alert;
        }

        return null;
    }
}
