/*
 * Tests the container's password screens as reached through the security popup request.
 * phone(status) builds a Host whose container 1 holds PASSWORD and has the given status, and
 * securityPopup starts the request for a result, returning a Host.Caller whose resultCode stays
 * null until the app answers. Tests then fill fields with type, press menu items with clickMenu,
 * and check the container's status, the caller's result, dialogs, toasts, broadcasts and whether
 * an intent with the home category was started. ContainerPolicy.get(1) limits are set before the
 * popup is opened, so each screen reads them as it starts.
 */
package com.sec.knox.containeragent.lock.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.knox.container.ContainerPolicy;
import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.klms.KLMSUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PasswordScreensTest {
    public static final String PASSWORD = "secret12";
    private static final String NEW_PASSWORD = "newpass34";

    /** A phone whose container 1 holds PASSWORD and has the given status. */
    public static Host phone(int status) {
        Host host = new Host();
        EnterpriseContainerObjectParam param = new EnterpriseContainerObjectParam();
        param.setPassword(PASSWORD);
        host.container.createContainerInternal(param, null);
        host.run();
        // The status is set only after the container exists, so callers get exactly the status
        // they pass.
        host.container.setStatus(1, status);
        host.run();
        // A while later: the app refuses its popup for half a second after a lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return host;
    }

    private static Intent request(String pkg) {
        // The package_name extra names the app asking; aRequestForAnotherPackageFreesTheFirstOne
        // relies on two different names.
        return new Intent("com.sec.knox.containeragent.show_security_popup").putExtra("package_name", pkg);
    }

    /** Another app asks for the container's security popup, for a result. */
    private static Host.Caller securityPopup(Host host) {
        return host.startForResult(request("com.example.mail"));
    }

    public static void type(Host host, int field, String text) {
        ((EditText) host.top().findViewById(field)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void clickMenu(Host host, int id) {
        shadowOf(host.top()).clickMenuItem(id);
        // Running the host after the click lets what the click queued finish before the test
        // asserts.
        host.run();
    }

    private static boolean homeStarted(Host host) {
        // True once any intent recorded in host.outside carries the home category.
        return host.outside.stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME));
    }

    private static boolean broadcast(Host host, String action) {
        // Searches every broadcast the app has sent, in any order, for the given action.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void rightPasswordActivatesTheContainerAndAnswersTheCaller() {
        Host host = phone(90);
        Host.Caller caller = securityPopup(host);
        assertEquals(PasswordVerifyActivity.class, host.top().getClass());
        type(host, R.id.textFieldVerify, PASSWORD);
        clickMenu(host, R.id.done);
        // From status 90 the right password moves container 1 to 91 and answers the caller with
        // RESULT_OK.
        assertEquals(91, host.container.getStatus(1));
        assertEquals((Integer) Activity.RESULT_OK, caller.resultCode);
        assertTrue(broadcast(host, "com.sec.knox.containeragent.activation.success"));
    }

    @Test
    public void wrongPasswordsClearTheFieldCountDownAndTheLastOneCancels() {
        Host host = phone(82);
        // With a limit of 2, the first failure gives the dialog's format the numbers 2 and 1, and
        // the second failure is the last.
        ContainerPolicy.get(1).maximumFailedPasswordsForDisable = 2;
        Host.Caller caller = securityPopup(host);
        Activity verify = host.top();
        type(host, R.id.textFieldVerify, "wrong");
        clickMenu(host, R.id.done);
        // A wrong password clears the field, so the next attempt starts empty.
        assertEquals("", text(verify, R.id.textFieldVerify));
        assertEquals(host.app.getString(R.string.incorrect_password_try_again),
                text(verify, R.id.textViewConfirmPassword));
        assertEquals(host.app.getString(R.string.password_verify_failed_message, 2, 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(host, R.id.textFieldVerify, "w");
        // Typing again swaps the error for the count left: 2 allowed minus 1 failed gives 1.
        assertEquals(host.app.getString(R.string.n_attempt_remained, 1), text(verify, R.id.textViewConfirmPassword));

        type(host, R.id.textFieldVerify, "wrong again");
        clickMenu(host, R.id.done);
        // The last failure sets status 95, closes the screen, cancels the caller and starts an
        // intent with the home category.
        assertEquals(95, host.container.getStatus(1));
        assertTrue(verify.isDestroyed());
        assertEquals((Integer) Activity.RESULT_CANCELED, caller.resultCode);
        assertTrue(homeStarted(host));
    }

    @Test
    public void aWipeLimitWithNoDisableLimitWarnsOfTheWipe() {
        Host host = phone(82);
        // -1: the service has no disable limit to report
        ContainerPolicy.get(1).maximumFailedPasswordsForDisable = -1;
        // The failure message then uses the wipe wording with 2 and 1, in place of the disable
        // wording.
        ContainerPolicy.get(1).maximumFailedPasswordsForWipe = 2;
        securityPopup(host);
        type(host, R.id.textFieldVerify, "wrong");
        clickMenu(host, R.id.done);
        assertEquals(host.app.getString(R.string.password_verify_failed_message_wipe, 2, 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void doneStaysDisabledOnAnEmptyFieldAndBackCancels() {
        Host host = phone(82);
        Host.Caller caller = securityPopup(host);
        Activity verify = host.top();
        MenuItem done = shadowOf(verify).getOptionsMenu().findItem(R.id.done);
        // The done item starts disabled while the field is empty.
        assertFalse(done.isEnabled());
        clickMenu(host, R.id.done);
        assertSame(verify, host.top());
        // Clicking the disabled item counts no failed attempt and leaves the same screen on top.
        assertEquals(0, host.container.getCurrentFailedPasswordAttempts(1));
        type(host, R.id.textFieldVerify, "x");
        // The menu state is refreshed only after the host runs, so the enabled check follows this
        // call.
        host.run();
        assertTrue(shadowOf(verify).getOptionsMenu().findItem(R.id.done).isEnabled());

        verify.onBackPressed();
        host.run();
        assertEquals((Integer) Activity.RESULT_CANCELED, caller.resultCode);
        // Back cancels the caller and starts home but leaves the status at 82.
        assertEquals(82, host.container.getStatus(1));
        assertTrue(homeStarted(host));
    }

    @Test
    public void securityPopupAnswersAtOnceWhenActiveAndGoesHomeWithoutAContainer() {
        Host host = phone(91);
        // At status 91 the popup answers RESULT_OK at once without starting home; at -1 it cancels
        // and starts home.
        assertEquals((Integer) Activity.RESULT_OK, securityPopup(host).resultCode);
        assertFalse(homeStarted(host));
        host.container.setStatus(1, -1);
        host.run();
        assertEquals((Integer) Activity.RESULT_CANCELED, securityPopup(host).resultCode);
        assertTrue(homeStarted(host));
    }

    @Test
    public void aRequestForAnotherPackageFreesTheFirstOne() {
        Host host = phone(82);
        ActivityController<ApplicationPasswordActivity> popup = Robolectric.buildActivity(
                ApplicationPasswordActivity.class, request("com.example.mail")).setup();
        // the popup is singleTop: a request for another package reaches the open one
        popup.pause().newIntent(request("com.example.notes")).resume();
        // The first popup is fully destroyed and its queued starts cleared, so the next request
        // starts from no open screen.
        popup.pause().stop().destroy();
        shadowOf(host.app).clearNextStartedActivities();

        Host.Caller caller = securityPopup(host);
        assertEquals(PasswordVerifyActivity.class, host.top().getClass());
        // The new request reaches the password screen and waits: no result has come back yet.
        assertNull(caller.resultCode);
    }

    @Test
    public void passwordChangeStoresTheNewPasswordAndSavesTheCode() {
        Host host = phone(83);
        Host.Caller caller = securityPopup(host);
        assertEquals(PasswordChangeActivity.class, host.top().getClass());
        type(host, R.id.textFieldOldPassword, PASSWORD);
        type(host, R.id.textFieldNewPassword, NEW_PASSWORD);
        type(host, R.id.textFieldConfirmPassword, NEW_PASSWORD);
        clickMenu(host, R.id.save);
        // From status 83 a valid change sets 91, answers RESULT_OK and stores the new password in
        // host.data.
        assertEquals(91, host.container.getStatus(1));
        assertEquals((Integer) Activity.RESULT_OK, caller.resultCode);
        assertEquals(NEW_PASSWORD, host.data.getData());
        // The container's complexity check now runs against NEW_PASSWORD as the stored password.
        assertEquals(59, host.container.validatePasswordComplexity(1, NEW_PASSWORD, "other56"));
    }

    @Test
    public void passwordChangeRefusesAMismatchAndWhatThePolicyRefuses() {
        Host host = phone(83);
        ContainerPolicy.get(1).minimumLength = 10;
        securityPopup(host);
        Activity change = host.top();
        assertEquals(host.app.getString(R.string.password_must_contain_at_least_chracters, 10),
                text(change, R.id.passwordPolicyChecker));
        type(host, R.id.textFieldOldPassword, PASSWORD);
        type(host, R.id.textFieldNewPassword, "abcdefgh12");
        // Both entries are 10 characters long and differ only in their last one, so only the
        // mismatch can be refused.
        type(host, R.id.textFieldConfirmPassword, "abcdefgh13");
        clickMenu(host, R.id.save);
        assertEquals(host.app.getString(R.string.confirm_password_is_not_matched), ShadowToast.getTextOfLatestToast());

        // "short12" has 7 characters, fewer than the minimum of 10, so it is refused although both
        // fields match.
        type(host, R.id.textFieldNewPassword, "short12");
        type(host, R.id.textFieldConfirmPassword, "short12");
        clickMenu(host, R.id.save);
        assertEquals(host.app.getString(R.string.password_must_contain_at_least_chracters, 10),
                ShadowToast.getTextOfLatestToast());
        assertEquals(83, host.container.getStatus(1));
        assertSame(change, host.top());
        // Neither refusal changed the status, left the screen or stored a password.
        assertNull(host.data.getData());
    }

    @Test
    public void atAdminResetTheOldPasswordComesFromTheDataStore() {
        Host host = phone(98);
        host.data.setData(PASSWORD);
        Host.Caller caller = securityPopup(host);
        host.run();
        Activity change = host.top();
        // At status 98 the old-password field is hidden, yet it holds the password taken from
        // host.data.
        assertEquals(View.GONE, change.findViewById(R.id.textFieldOldPassword).getVisibility());
        assertEquals(PASSWORD, text(change, R.id.textFieldOldPassword));
        type(host, R.id.textFieldNewPassword, NEW_PASSWORD);
        type(host, R.id.textFieldConfirmPassword, NEW_PASSWORD);
        clickMenu(host, R.id.save);
        assertEquals(91, host.container.getStatus(1));
        assertEquals((Integer) Activity.RESULT_OK, caller.resultCode);
        assertEquals(NEW_PASSWORD, host.data.getData());
    }

    @Test
    public void passwordChangeFromEasCannotBeLeftWithBack() {
        Host host = phone(83);
        host.app.startActivity(new Intent(host.app, PasswordChangeActivityFromEAS.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run();
        Activity change = host.top();
        // Although PasswordChangeActivityFromEAS is started, PasswordChangeActivity is the class
        // found on top.
        assertEquals(PasswordChangeActivity.class, change.getClass());
        change.onBackPressed();
        host.run();
        assertSame(change, host.top());
        // Back neither leaves the screen nor starts finishing it.
        assertFalse(change.isFinishing());
    }

    @Test
    public void lockedScreenClosesWithOk() {
        Host host = phone(95);
        Host.Caller caller = securityPopup(host);
        assertEquals(ContainerLockedActivity.class, host.top().getClass());
        host.top().findViewById(R.id.lock_btn_ok).performClick();
        host.run();
        // OK on the locked screen cancels the caller and starts home.
        assertEquals((Integer) Activity.RESULT_CANCELED, caller.resultCode);
        assertTrue(homeStarted(host));
    }

    @Test
    public void lockedScreenReroutesWhenTheAdminUnlocks() {
        Host host = phone(95);
        Host.Caller caller = securityPopup(host);
        Activity locked = host.top();
        host.container.setStatus(1, 90);
        host.run();
        // When the status changes to 90, the locked screen ends with result code 9999 and the
        // verify screen replaces it.
        assertEquals(9999, shadowOf(locked).getResultCode());
        assertEquals(PasswordVerifyActivity.class, host.top().getClass());
        type(host, R.id.textFieldVerify, PASSWORD);
        clickMenu(host, R.id.done);
        // The original caller still receives RESULT_OK once the right password is entered on the
        // new screen.
        assertEquals((Integer) Activity.RESULT_OK, caller.resultCode);
    }

    @Test
    public void licenceLockScreenShowsTheAgentsAnswer() {
        Host host = phone(90);
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.klmsagent";
        // A bare package record is installed under the agent's package name before sendKLMSIntent
        // is called.
        shadowOf(host.app.getPackageManager()).installPackage(agent);
        KLMSUtils.getInstance().sendKLMSIntent(host.app, 1, "com.sec.knox.containeragent.klms.licensekey.check");
        host.broadcast(new Intent("com.sec.knox.containeragent.klms.licensekey.validating"));
        Activity validating = host.top();
        assertEquals(ContainerKLMSLockedActivity.class, validating.getClass());
        assertEquals(host.app.getString(R.string.validating_license_key), text(validating, R.id.textViewConfirmPassword));
        assertEquals(View.VISIBLE, validating.findViewById(R.id.progressCircleInstall).getVisibility());
        assertEquals(View.INVISIBLE, validating.findViewById(R.id.lock_btn_ok).getVisibility());

        // Code 10 shows the same invalid-licence text that code 19 shows in LicenceTest.
        host.broadcast(new Intent("com.sec.knox.containeragent.klms.licensekey.status").putExtra("code", 10));
        Activity refused = host.top();
        assertEquals(host.app.getString(R.string.samsung_knox_has_been_locked_invalid_license_key),
                text(refused, R.id.textViewConfirmPassword));
        refused.findViewById(R.id.lock_btn_ok).performClick();
        host.run();
        assertTrue(refused.isDestroyed());

        Host.Caller caller = securityPopup(host);
        Activity popup = host.top();
        assertEquals(ContainerKLMSLockedActivity.class, popup.getClass());
        // While the licence lock screen answers the popup request, the caller has no result yet.
        assertNull(caller.resultCode);
        host.container.setStatus(1, 95);
        host.run();
        assertEquals(9999, shadowOf(popup).getResultCode());
        assertTrue(popup.isDestroyed());
        // Moving to status 95 ends the licence screen with 9999 and puts ContainerLockedActivity
        // on top.
        assertEquals(ContainerLockedActivity.class, host.top().getClass());
    }
}
