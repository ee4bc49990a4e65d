/*
 * Tests automatic activation of the container at boot. The password helpers and phone(status) come
 * from PasswordScreensTest. boot() records the current build number, can add a container account,
 * and then sends the account-change and boot-completed broadcasts before running. Each test then
 * reads the container's status, the broadcasts and outside intents the app sent, the app's flags
 * and the saved code in the data store. The tests cover a successful activation, a store that
 * cannot be bound, and a saved code that no longer matches.
 */
package com.sec.knox.containeragent.autoactivator;

import static com.sec.knox.containeragent.lock.password.PasswordScreensTest.PASSWORD;
import static com.sec.knox.containeragent.lock.password.PasswordScreensTest.clickMenu;
import static com.sec.knox.containeragent.lock.password.PasswordScreensTest.phone;
import static com.sec.knox.containeragent.lock.password.PasswordScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutoActivationTest {

    /**
     * This is the action the activator binds with to reach the data store. Host answers a bind for
     * it with its data service.
     */
    private static final String STORE = "com.sec.knox.store.ACTION_GET_DATA_SERVICE";

    /** The phone boots this build again, with or without a container account signed in. */
    private static void boot(Host host, boolean containerAccount) {
        ContainerUtils utils = ContainerUtils.getInstance();
        // Saving the running build's number makes the boot look like the same build starting
        // again.
        utils.setDeviceBuildNumber(host.app, utils.read_RO_BUILD_PDA());
        if (containerAccount) {
            shadowOf(AccountManager.get(host.app)).addAccount(new Account("me", "sec_container_1.com.android.email"));
        }
        // The account change is sent before boot completed, so the account is known when the boot
        // is handled.
        host.broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();
    }

    /**
     * getBroadcastIntents keeps every broadcast of the run, so this answers whether the action was
     * ever sent.
     */
    private static boolean broadcast(Host host, String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void bootWithAContainerAccountActivatesWithTheSavedCode() {
        Host host = phone(90);
        host.data.setData(PASSWORD);
        // Without a container account, the boot leaves the status at 90.
        boot(host, false);
        assertEquals(90, host.container.getStatus(1));

        boot(host, true);
        // Mounted, then locked at once: the user still unlocks it.
        assertEquals(82, host.container.getStatus(1));
        assertTrue(broadcast(host, "com.sec.knox.containeragent.activation.success"));
        assertTrue(broadcast(host, "com.sec.knox.containeragent.autoactivator.ACTION_COMPLETE"));
        assertFalse(ContainerUtils.getInstance().isActivationInProgress(host.app));
        assertFalse(ContainerUtils.needHookPassword);
        // The intent for the store package is counted as going to another package, so Host lists
        // it in outside.
        assertTrue(host.outside.stream().anyMatch(i -> STORE.equals(i.getAction())
                && "com.sec.knox.store".equals(i.getPackage())));

        // The data store restarts while the activator still runs; a new code is saved all the same.
        for (ServiceConnection c : shadowOf(host.app).getBoundServiceConnections()) {
            // Only the activator's own connection is cut, and other bound connections are left
            // alone.
            if (c instanceof ContainerAutoActivator.ServiceConnectionForAutoActivation) {
                c.onServiceDisconnected(new ComponentName("com.sec.knox.store", "com.sec.knox.store.DataService"));
            }
        }
        // A save request sent after the disconnect must still reach the store, as the assert below
        // shows.
        ContainerAutoActivator.startService(host.app, "com.sec.knox.containeragent.autoactivator.ACTION_SAVE_CODE", "next4321");
        host.run();
        assertEquals("next4321", host.data.getData());
    }

    @Test
    public void aDataStoreThatCannotBeBoundEndsTheActivation() {
        Host host = phone(90);
        host.data.setData(PASSWORD);
        // With this action unbindable, the bind fails, the activation ends and the service stops,
        // so Host no longer holds an instance.
        shadowOf(host.app).declareActionUnbindable(STORE);
        boot(host, true);
        assertEquals(90, host.container.getStatus(1));
        assertFalse(ContainerUtils.getInstance().isActivationInProgress(host.app));
        assertNull(host.service(ContainerAutoActivator.class));
    }

    @Test
    public void aWrongSavedCodeIsReplacedByTheNextRightPassword() {
        Host host = phone(90);
        // A saved code that does not match the container's password makes the boot fail. This
        // counts one failed attempt and sets needHookPassword.
        host.data.setData("stale99");
        boot(host, true);
        assertEquals(90, host.container.getStatus(1));
        assertEquals(1, host.container.getCurrentFailedPasswordAttempts(1));
        assertTrue(ContainerUtils.needHookPassword);

        // Host's Caller starts the remote activator for a result and keeps the result code that
        // comes back.
        Intent remote = new Intent().setClassName(host.app, RemoteActivatorActivity.class.getName());
        Host.Caller caller = host.startForResult(remote);
        type(host, R.id.textFieldVerify, PASSWORD);
        clickMenu(host, R.id.done);
        assertEquals((Integer) Activity.RESULT_OK, caller.resultCode);
        // The right password moves the status from 90 to 91 and overwrites the stale saved code.
        assertEquals(91, host.container.getStatus(1));
        assertEquals(PASSWORD, host.data.getData());

        // A second start, with nothing typed, returns RESULT_OK too.
        assertEquals((Integer) Activity.RESULT_OK, host.startForResult(remote).resultCode);
    }
}
