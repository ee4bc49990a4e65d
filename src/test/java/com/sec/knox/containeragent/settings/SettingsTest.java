/*
 * Opens the container's settings screens in a Robolectric Host and checks what each one shows and
 * where it leads. phone() builds a host with no active network and a given status for container 1.
 * open() starts a screen from the application context and returns host.top(). tap(), click() and
 * back() act on the top activity and then run queued work, so the next screen is in place before
 * any check. Lock status and account locks go through host.container, while update and
 * charge-warning state live in the shared preferences that the About screen reads.
 */
package com.sec.knox.containeragent.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.widget.CheckBox;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.lock.password.ContainerLockedActivity;
import com.sec.knox.containeragent.lock.password.PasswordChangeActivity;
import com.sec.knox.containeragent.lock.password.PasswordScreensTest;
import com.sec.knox.containeragent.lock.password.PasswordVerifyActivity;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    /** An offline phone (the About screen asks no server) whose container 1 has the given status. */
    private static Host phone(int status) {
        Host host = new Host();
        network(host, null);
        host.container.setStatus(1, status);
        // Running queued work after setting the status lets anything that follows it settle before
        // the test opens a screen.
        host.run();
        return host;
    }

    /** The container's settings app opens the settings home. */
    private static Activity settings(Host host) {
        return open(host, SettingsMainActivity.class);
    }

    private static Activity open(Host host, Class<? extends Activity> screen) {
        // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK.
        // host.top() then gives the screen now in front, or null when no screen stayed, as with
        // the statuses that send the user home.
        host.app.startActivity(new Intent(host.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run();
        return host.top();
    }

    /** Taps the preference of that row of a settings list. */
    private static void tap(Host host, int position) {
        // performItemClick with a null view still reaches the list's item listener, through which
        // PreferenceActivity clicks the preference in that row.
        ListView list = ((PreferenceActivity) host.top()).getListView();
        list.performItemClick(null, position, position);
        host.run();
    }

    private static Preference row(Host host, int position) {
        // The adapter item at a position is the Preference shown in that row.
        return (Preference) ((PreferenceActivity) host.top()).getListView().getAdapter().getItem(position);
    }

    /** Whether a visible text view under that view shows the text. */
    private static boolean shows(View view, String text) {
        // An invisible view hides its whole subtree, so the search stops here even if a child is
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Only a ViewGroup has children; for any other view the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void network(Host host, NetworkInfo info) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Host host, int id) {
        host.top().findViewById(id).performClick();
        host.run();
    }

    private static void back(Host host) {
        host.top().onBackPressed();
        host.run();
    }

    private static boolean homeStarted(Host host) {
        // Leaving settings for the launcher shows up as an intent with CATEGORY_HOME in
        // host.outside.
        return host.outside.stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void settingsHomeListsAboutAndAccountsAndOpensEach() {
        // Status 91 opens the settings directly, and home lists exactly two rows: About, then
        // Accounts.
        Host host = phone(91);
        Activity home = settings(host);
        assertEquals(SettingsMainActivity.class, home.getClass());
        assertEquals(host.app.getString(R.string.settings_title), home.getTitle());
        assertEquals(2, ((PreferenceActivity) home).getListView().getAdapter().getCount());
        assertEquals(host.app.getString(R.string.pref_knox_about_knox), row(host, 0).getTitle());
        assertEquals(host.app.getString(R.string.pref_accounts), row(host, 1).getTitle());
        tap(host, 0);
        assertEquals(SettingsAboutActivity.class, host.top().getClass());
        back(host);
        // Back from About returns to the same home instance, not to a new one.
        assertSame(home, host.top());
        tap(host, 1);
        assertEquals(SettingsKnoxAccountActivity.class, host.top().getClass());
    }

    @Test
    public void switchingToPersonalModeClosesEverySettingsScreenOpen() {
        Host host = phone(91);
        Activity home = settings(host);
        tap(host, 0);
        Activity about = host.top();
        click(host, R.id.btn_eula);
        Activity eula = host.top();
        Activity accounts = open(host, SettingsKnoxAccountActivity.class);
        // the user switches to personal mode (the notification's button)
        host.broadcast(new Intent("com.sec.knox.containersettings.changemode"));
        // The changemode broadcast finishes every settings screen, including one opened directly,
        // and starts the home screen.
        assertTrue(home.isDestroyed() && about.isDestroyed() && eula.isDestroyed() && accounts.isDestroyed());
        assertTrue(homeStarted(host));
    }

    private static boolean covered() {
        // True while any dialog that Robolectric recorded as shown is still up; each lock screen
        // is expected to leave one up over the settings.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    @Test
    public void eachLockStatusCoversTheSettingsWithItsScreen() {
        // Maps each status to a screen: 82 and 90 ask for the password, 83 asks for a new one, and
        // 95 shows the locked screen. Each one opens with a dialog up and stays in the container.
        Object[][] routes = {{82, PasswordVerifyActivity.class}, {90, PasswordVerifyActivity.class},
                {83, PasswordChangeActivity.class}, {95, ContainerLockedActivity.class}};
        for (Object[] route : routes) {
            Host host = phone((Integer) route[0]);
            assertEquals(route[1], settings(host).getClass());
            assertTrue(covered());
            assertFalse(homeStarted(host));
        }
        // For statuses -1 and 94 no settings screen remains on top, and the home screen is
        // started.
        for (int status : new int[] {-1, 94}) {
            Host host = phone(status);
            assertNull(settings(host));
            assertTrue(homeStarted(host));
        }
    }

    @Test
    public void theRightPasswordUncoversTheSettingsAndCancelLeavesThem() {
        // PasswordScreensTest supplies a host whose password check accepts
        // PasswordScreensTest.PASSWORD, along with its typing and menu helpers.
        Host host = PasswordScreensTest.phone(82);
        network(host, null);
        settings(host);
        assertTrue(covered());
        PasswordScreensTest.type(host, R.id.textFieldVerify, PasswordScreensTest.PASSWORD);
        PasswordScreensTest.clickMenu(host, R.id.done);
        // After the right password and done, the settings home is on top with no dialog over it.
        Activity home = host.top();
        assertEquals(SettingsMainActivity.class, home.getClass());
        assertFalse(covered());
        // an administrator asks for a new password while the settings are shown
        host.container.setStatus(1, 83);
        // Status 83 set while settings run brings the new-password screen over them. Backing out
        // of it closes settings and goes home.
        host.run();
        assertEquals(PasswordChangeActivity.class, host.top().getClass());
        assertTrue(covered());
        back(host);
        assertTrue(home.isDestroyed());
        assertTrue(homeStarted(host));
    }

    @Test
    public void aboutShowsTheVersionsAndOffersANewerOneWhileNothingDownloads() {
        Host host = phone(91);
        // The current version is shown with the PDA build id up to its dot, giving 1.5
        // (N900XXUEMK1).
        ShadowSystemProperties.override("ro.build.PDA", "N900XXUEMK1.DM");
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "1.5");
        NetworkUtils.putSharedPreference(host.app, "PREF_LATEST_VERSION", "2.0");
        NetworkUtils.putSharedPreference(host.app, "PREF_UPDATABLE", "PREF_UPDATABLE_TRUE");
        Activity about = open(host, SettingsAboutActivity.class);
        assertEquals("1.5 (N900XXUEMK1)", text(about, R.id.current_version_num));
        assertEquals("2.0", text(about, R.id.latest_version_num));
        // Updatable, with a newer latest version and nothing downloading, so the update area is
        // shown.
        assertEquals(View.VISIBLE, about.findViewById(R.id.update_layout).getVisibility());

        // While a download runs, the About screen hides the update area once it comes back to the
        // front from the licence screen.
        PackageUpgradeManager.getInstance().setDownloading(true);
        click(host, R.id.btn_licence);
        assertEquals(SettingsLicenceActivity.class, host.top().getClass());
        // shows searches the licence screen's whole window for its text.
        assertTrue(shows(host.top().getWindow().getDecorView(), host.app.getString(R.string.settings_licence_text)));
        back(host);
        assertEquals(View.GONE, about.findViewById(R.id.update_layout).getVisibility());

        PackageUpgradeManager.getInstance().setDownloading(false);
        // With the current version now equal to the latest, the update area stays hidden and
        // PREF_UPDATABLE is rewritten to PREF_UPDATABLE_FALSE.
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "2.0");
        click(host, R.id.btn_eula);
        assertEquals(SettingsEulaActivity.class, host.top().getClass());
        back(host);
        assertEquals(View.GONE, about.findViewById(R.id.update_layout).getVisibility());
        assertEquals("PREF_UPDATABLE_FALSE", NetworkUtils.getSharedPreference(host.app, "PREF_UPDATABLE"));
    }

    @Test
    public void onMobileDataAboutWarnsOfChargesUntilToldNotTo() {
        Host host = phone(91);
        // An HSDPA mobile connection makes the About screen warn of data charges.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, true, NetworkInfo.State.CONNECTED);
        mobile.setSubtype(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
        network(host, mobile);
        // Cancel keeps the warning; OK with "do not show" ticked ends it.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Activity about = open(host, SettingsAboutActivity.class);
            // Each pass opens About afresh, and the latest alert dialog is the charge warning with
            // the attention title.
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(warning.isShowing());
            assertEquals(host.app.getString(R.string.attention), shadowOf(warning).getTitle().toString());
            ((CheckBox) warning.findViewById(R.id.do_not_show)).setChecked(true);
            warning.getButton(button).performClick();
            about.finish();
            host.run();
            // The Charge_Checked flag is stored only when OK is pressed with the box ticked.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE,
                    host.app.getSharedPreferences("Charge_Checked", Context.MODE_PRIVATE).getBoolean("isChecked", false));
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        open(host, SettingsAboutActivity.class);
        // After that OK, opening About shows no new dialog, so the latest dialog is still the last
        // warning.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static boolean links(Activity eula, int id) {
        // A LinkMovementMethod is what makes links in the text tappable.
        return ((TextView) eula.findViewById(id)).getMovementMethod() instanceof LinkMovementMethod;
    }

    @Test
    public void eulaShowsItsTermsWithLinksOnlyWhileTheBrowserIsEnabled() {
        Host host = phone(91);
        Activity eula = open(host, SettingsEulaActivity.class);
        int[] texts = {R.id.eula_text, R.id.eula_text1, R.id.eula_text2, R.id.eula_text3};
        int[] strings = {R.string.eula_placeholder, R.string.eula_placeholder1, R.string.eula_placeholder2,
                R.string.eula_placeholder3};
        // Without the browser package, every EULA text is shown with its placeholder string and no
        // links.
        for (int i = 0; i < texts.length; i++) {
            assertEquals(host.app.getString(strings[i]), text(eula, texts[i]));
            assertFalse(links(eula, texts[i]));
        }
        eula.finish();
        host.installApp("com.sec.android.app.sbrowser", 10200);
        eula = open(host, SettingsEulaActivity.class);
        // Once the browser is installed, three texts get links, but eula_text2 never does;
        // disabling the package takes the links away again.
        assertTrue(links(eula, R.id.eula_text) && links(eula, R.id.eula_text1) && links(eula, R.id.eula_text3));
        assertFalse(links(eula, R.id.eula_text2));
        eula.finish();
        host.app.getPackageManager().setApplicationEnabledSetting("com.sec.android.app.sbrowser",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        eula = open(host, SettingsEulaActivity.class);
        assertFalse(links(eula, R.id.eula_text) || links(eula, R.id.eula_text1) || links(eula, R.id.eula_text3));
    }

    /** Taps an account's row and answers its dialog with OK; returns the dialog's title. */
    private static String toggle(Host host, int position) {
        // The tap opens the account preference's dialog, whose title names the action, lock or
        // unlock, that OK will perform.
        tap(host, position);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) row(host, position)).getDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        return title;
    }

    @Test
    public void aNewFontStyleReachesAContainerWhoseSettingsHaveNoFontFolderYet() throws IOException {
        Host host = phone(91);
        // Any bytes will do, because the test only checks that the copy matches them byte for
        // byte.
        byte[] style = "Cool jazz".getBytes(StandardCharsets.UTF_8);
        new File(SettingsFontWriter.LOC_DIRECTORY).mkdirs();
        Files.write(new File(SettingsFontWriter.LOC_DIRECTORY, "sans.loc").toPath(), style);
        // Only the container's settings directory is made beforehand; KNOX_LOC_DIRECTORY is not
        // created.
        new File(SettingsFontWriter.KNOX_LOC_SETTINGS_DIRECTORY).mkdirs();
        // A configuration-change broadcast makes the agent copy the style file from LOC_DIRECTORY
        // into KNOX_LOC_DIRECTORY.
        host.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertArrayEquals(style, Files.readAllBytes(new File(SettingsFontWriter.KNOX_LOC_DIRECTORY, "sans.loc").toPath()));
    }

    @Test
    public void accountsListTheContainersAccountsAndToggleTheLockTheServiceKeeps() {
        Host host = phone(91);
        Account work = new Account("work@example.com", "sec_container_1.com.example.mail");
        Account old = new Account("old@example.com", "sec_container_1.com.example.mail");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(host.app));
        accounts.addAccount(work);
        accounts.addAccount(new Account("me@example.com", "com.example.mail"));
        accounts.addAccount(old);
        settings(host);
        tap(host, 1);
        assertEquals(2, ((PreferenceActivity) host.top()).getListView().getAdapter().getCount());
        String unlocked = host.app.getString(R.string.account_unlocked);
        assertEquals(work.name, row(host, 0).getTitle());
        assertEquals(old.name, row(host, 1).getTitle());
        assertEquals(unlocked, row(host, 0).getSummary());
        assertEquals(unlocked, row(host, 1).getSummary());

        // OK on an unlocked account's dialog makes host.container lock it, and the row's summary
        // follows. A second toggle unlocks it again.
        assertEquals(host.app.getString(R.string.lock_account), toggle(host, 0));
        assertTrue(host.container.isLockedKnoxAccount(1, work));
        assertEquals(host.app.getString(R.string.account_locked), row(host, 0).getSummary());
        assertEquals(host.app.getString(R.string.unlock_account), toggle(host, 0));
        assertFalse(host.container.isLockedKnoxAccount(1, work));
        assertEquals(unlocked, row(host, 0).getSummary());

        // an account that left the container meanwhile: the service locks nothing, the row says so
        AccountManager.get(host.app).removeAccountExplicitly(old);
        // The removed account's row is still in the list and can be tapped.
        toggle(host, 1);
        assertFalse(host.container.isLockedKnoxAccount(1, old));
        assertEquals(unlocked, row(host, 1).getSummary());
    }
}
