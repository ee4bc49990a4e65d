/*
 * Runs the container setup wizard's forward and back navigation as one shared state machine.
 * Callers pass the activity currently showing. Its class, the status of container 1 from
 * ContainerServiceAdapter, and the stored wizard step together choose which activity to start and
 * what the step becomes. moveNextActivity walks startup, EULA, create password, install and main
 * in that order. movePreviousActivity mostly resets the step to 0, and from the EULA screen it
 * also cancels a pending creation request.
 */
package com.sec.knox.containeragent.core;

import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.setupwizard.SetupWizardCreatePasswordActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardEulaViewActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardInstallActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardMainActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardStartupActivity;

/**
 * A single instance holds the wizard step, so every caller of getInstance reads and changes the
 * same step value.
 */
public class ContainerActivityManager {

    private static ContainerActivityManager instance = null;
    /**
     * This is taken once, when the singleton is built. moveNextActivity reads container 1's status
     * through it to pick a branch.
     */
    private ContainerServiceAdapter conAdapter = ContainerServiceAdapter.getInstance();

    // Setup wizard step: 0 none, 1 EULA, 2 create password, 3 install
    private int mSetupWizardState = 0;

    private ContainerActivityManager() {

    }

    public static ContainerActivityManager getInstance() {
        if (instance == null) {
            instance = new ContainerActivityManager();
        }
        return instance;
    }

    /**
     * Handles a back request from the given activity and always returns true. A previous screen is
     * started only from create password, which reopens the EULA screen at step 1. Every other
     * wizard screen only resets the step to 0. A null activity context just logs an error.
     */
    public boolean movePreviousActivity(Context appContext, Context activityContext) {
        Class<?> currActivity = null;

        if (activityContext == null) {
            LOG.e("ContainerActivityManager: movePreviousState() : activityContext is null!");
        } else {
            currActivity = activityContext.getClass();
            LOG.d("ContainerActivityManager: movePreviousState() : FROM (" + currActivity
                    + ")");

            if (currActivity.equals(SetupWizardStartupActivity.class)) {
                setSetupWizardState(0);
            } else if (currActivity.equals(SetupWizardEulaViewActivity.class)) {
                // Remove en-route notifications
                ContainerNotification.hideCreateContainerNotification(appContext);
                // 0 is the value before setRequetedInfo records a request, so cancellation and
                // removal of the saved settings are skipped. Both branches still reset the
                // container type to -1 and the step to 0.
                int requestID = ContainerCreationInfo.getRequestID();
                if (requestID != 0) {
                    ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                    ContainerUtils.getInstance().removeContainerCreationSettings(appContext);
                    ContainerUtils.getInstance().setContainerType(-1);
                    setSetupWizardState(0);
                } else {
                    ContainerUtils.getInstance().setContainerType(-1);
                    setSetupWizardState(0);
                }

            } else if (currActivity.equals(SetupWizardCreatePasswordActivity.class)) {
                // SINGLE_TOP with CLEAR_TOP brings back an existing EULA activity and drops the
                // activities above it, instead of stacking a new copy.
                startActivity(activityContext, SetupWizardEulaViewActivity.class, false, false);
                setSetupWizardState(1);
            } else if (currActivity.equals(SetupWizardInstallActivity.class)) {
                setSetupWizardState(0);
            } else if (currActivity.equals(SetupWizardMainActivity.class)) {
                setSetupWizardState(0);
            }
        }

        return true;
    }

    /**
     * Returns whether the caller may go on. Only the EULA screen with status 94 returns false;
     * every other path returns true.
     */
    public boolean moveNextActivity(Context appContext, Context activityContext) {
        Class<?> currActivity = null;
        boolean isProceed = true;

        // The log treats a null activity context as a call from a broadcast receiver. With no
        // activity to start from, a notification is shown and the EULA screen opens with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for starts from a non-activity context.
        // The step is left as it was.
        if (activityContext == null) {
            LOG.d("ContainerActivityManager: moveNextActivity() : FROM BroadcastReceiver getSetupWizardState()="
                    + getSetupWizardState());

            // Handle Notification during creation process and when activity is
            // not active!
            ContainerNotification.showCreateContainerNotification(appContext);
            startActivity(appContext, SetupWizardEulaViewActivity.class, true, false);

        } else {
            currActivity = activityContext.getClass();
            LOG.d("ContainerActivityManager: moveNextActivity() : FROM (" + currActivity + ")");

            if (currActivity.equals(SetupWizardStartupActivity.class)) {
                // Status -1 resumes at the stored step: 0 or 1 goes to EULA, 2 goes to create
                // password. Status 94 restarts at EULA, and 93 opens install without changing the
                // step. Any other value, including the -100 the adapter returns when its remote
                // call throws, switches to Knox mode.
                switch (conAdapter.getStatus(1)) {
                    case -1:
                        switch (getSetupWizardState()) {
                            case 0:
                            case 1:
                                startActivity(activityContext,
                                        SetupWizardEulaViewActivity.class, false, false);
                                setSetupWizardState(1);
                                break;
                            case 2:
                                startActivity(activityContext,
                                        SetupWizardCreatePasswordActivity.class, false, false);
                                setSetupWizardState(2);
                                break;

                            // Step 3 lands here, because install is not a resume point from the
                            // startup screen.
                            default:
                                LOG.e("ContainerActivityManager: CONTAINER_DOESNT_EXISTS but CONSTATE does not match!");
                                break;
                        }
                        break;
                    case 94:
                        startActivity(activityContext, SetupWizardEulaViewActivity.class, false,
                                false);
                        setSetupWizardState(1);
                        break;

                    case 93:
                        startActivity(activityContext, SetupWizardInstallActivity.class, false,
                                false);
                        break;

                    default:
                        ModeChanger.gotoKnoxModeByIntent(activityContext);
                        break;

                }

            } else if (currActivity.equals(SetupWizardEulaViewActivity.class)) {
                // With status 94 nothing is started and false is returned, so the user stays on
                // the EULA screen. Any other status moves on to create password at step 2.
                switch (conAdapter.getStatus(1)) {
                    case 94:
                        isProceed = false;
                        break;

                    default:
                        startActivity(activityContext, SetupWizardCreatePasswordActivity.class,
                                false, false);
                        setSetupWizardState(2);
                        break;
                }
            } else if (currActivity.equals(SetupWizardCreatePasswordActivity.class)) {
                // This is the only transition that sets doServiceLaunch.
                // SetupWizardInstallActivity gets the extra when reached from create password, but
                // not when the startup screen sees status 93.
                startActivity(activityContext, SetupWizardInstallActivity.class, false, true);
                setSetupWizardState(3);
            } else if (currActivity.equals(SetupWizardInstallActivity.class)) {
                boolean isPrivacyChecked = ContainerUtils.getInstance().isPrivacyPoilcyChecked(
                        appContext);

                LOG.d("Checked : " + isPrivacyChecked);
                // Only receivers holding the USE_KNOX_UI permission get this broadcast. It carries
                // the privacy-policy checkbox state as isChecked.
                Intent i = new Intent();
                i.setAction("com.sec.knox.containeragent.terms.and.condition.status");
                i.putExtra("isChecked", isPrivacyChecked);
                appContext.sendBroadcast(i, "com.sec.knox.containeragent.USE_KNOX_UI");

                startActivity(activityContext, SetupWizardMainActivity.class, false, false);
                ModeChanger.setPreferredActivity(appContext, 0);
                // Finishing clears the step, so a later startup with status -1 begins again at the
                // EULA screen.
                setSetupWizardState(0);
            } else if (currActivity.equals(SetupWizardMainActivity.class)) {
                // Ignore valid request from the applicaiton MainActivity
            }
        }

        return isProceed;
    }

    /**
     * Does the same finish as the install branch of moveNextActivity, but starts the main activity
     * in a new task, so a non-activity context works here.
     */
    public void finishSetupWizardActivity(Context context) {
        LOG.d("ContainerActivityManager: finishSetupWizardActivity()");

        boolean isPrivacyChecked = ContainerUtils.getInstance().isPrivacyPoilcyChecked(context);

        LOG.d("Checked : " + isPrivacyChecked);
        Intent i = new Intent();
        i.setAction("com.sec.knox.containeragent.terms.and.condition.status");
        i.putExtra("isChecked", isPrivacyChecked);
        context.sendBroadcast(i, "com.sec.knox.containeragent.USE_KNOX_UI");

        startActivity(context, SetupWizardMainActivity.class, true, false);
        ModeChanger.setPreferredActivity(context, 0);
        setSetupWizardState(0);
    }

    /**
     * Without newTask, an existing instance of the target is reused and the activities above it
     * are cleared. With newTask, FLAG_ACTIVITY_NEW_TASK is added as well.
     */
    private void startActivity(Context context, Class<?> nextActivity, boolean newTask,
            boolean doServiceLaunch) {
        LOG.d("ContainerActivityManager: startActivity() nextActivity=" + nextActivity + ", newTask="
                + newTask);
        Intent intent = new Intent(context, nextActivity);

        if (!newTask) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        if (doServiceLaunch) {
            intent.putExtra("doServiceLaunch", true);
        }

        context.startActivity(intent);
    }

    private int getSetupWizardState() {
        LOG.i("ContainerActivityManager: getSetupWizardState() = " + mSetupWizardState);
        return this.mSetupWizardState;
    }

    private void setSetupWizardState(int currState) {
        LOG.i("ContainerActivityManager: setSetupWizardState(" + currState + ")");
        this.mSetupWizardState = currState;
    }

    /**
     * Puts the step back to 0, the value it has at construction.
     */
    public void resetSetupWizardState() {
        LOG.i("ContainerActivityManager: resetSetupWizardState()");
        setSetupWizardState(0);
    }
}
