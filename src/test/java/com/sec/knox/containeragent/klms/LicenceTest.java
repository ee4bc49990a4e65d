/*
 * Tests how the app reacts to the licence agent's broadcasts. Each test builds a fresh Host,
 * sometimes with the licence agent, and then either broadcasts the agent's intents or changes
 * container 1's status with host.container.setStatus. It then asserts on the licence lock screen's
 * text and buttons, the container's status, the CreateSettings preferences and the process exit
 * count. waitForAgent moves the main looper's clock past the agent's validation delay, shownText
 * fails unless ContainerKLMSLockedActivity is on top, and awaitExit polls Host.exits.
 */
package com.sec.knox.containeragent.klms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardInstallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import standin.LicenceAgent;

/** The licence agent's answers: KLMSStateReceiver, KLMSUtils and the lock screen they show. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LicenceTest {
    /**
     * Action of the status broadcast; its "code" extra chooses the text the lock screen shows, as
     * eachCodeRangeShowsItsText traces.
     */
    private static final String STATUS = "com.sec.knox.containeragent.klms.licensekey.status";

    /** The agent's answer comes once it has checked with its server. */
    private static void waitForAgent(Host host) {
        // Advancing the main looper's clock by the agent's validation delay lets work posted for
        // that delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LicenceAgent.VALIDATION_MILLIS));
        host.run();
    }

    private static String shownText(Host host) {
        Activity top = host.top();
        // Every caller of shownText therefore also checks which screen is on top, not only its
        // text.
        assertEquals(ContainerKLMSLockedActivity.class, top.getClass());
        return ((TextView) top.findViewById(R.id.textViewConfirmPassword)).getText().toString();
    }

    private static String text(Host host, int res) {
        // The expected text is read from the app's own resources, so the assertions do not depend
        // on the wording of any locale.
        return host.app.getString(res);
    }

    @Test
    public void refusedLicenceCancelsTheCreationRequest() {
        Host host = new Host().withLicenceAgent();
        Bundle request = new Bundle();
        request.putInt("requestid", 7);
        request.putInt("admin", 1000);
        host.broadcast(new Intent("com.sec.knox.containeragent.createcontainer").putExtra("intent", request));
        // The default of 0 keeps this check from passing when nothing was stored, so 7 proves the
        // request was saved.
        assertEquals(7, host.app.getSharedPreferences("CreateSettings", 0).getInt("requestid", 0));

        host.broadcast(new Intent("com.sec.knox.containeragent.klms.licensekey.validating"));
        assertEquals(text(host, R.string.validating_license_key), shownText(host));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.progressCircleInstall).getVisibility());
        // While validating, the progress circle shows and OK stays hidden, so the user cannot
        // leave mid-check.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.lock_btn_ok).getVisibility());

        waitForAgent(host);
        assertEquals(text(host, R.string.samsung_knox_has_been_locked_invalid_license_key), shownText(host));
        // The refusal also empties the saved creation request and leaves container 1 at status -1.
        assertTrue(host.app.getSharedPreferences("CreateSettings", 0).getAll().isEmpty());
        assertEquals(-1, host.container.getStatus(1));
        host.top().findViewById(R.id.lock_btn_ok).performClick();
        host.run();
        // Tapping OK on the refusal leaves no activity on top.
        assertNull(host.top());
    }

    @Test
    public void eachCodeRangeShowsItsText() {
        Host host = new Host().withLicenceAgent();
        // Pairs of code and expected text that straddle range edges: 19 and 20 show different
        // texts, as do 39 and 40, while 50 and 89 share one text.
        int[][] codes = {
                {19, R.string.samsung_knox_has_been_locked_invalid_license_key},
                {20, R.string.network_not_available_license_key_validation_failed},
                {39, R.string.license_key_validation_failed},
                {40, R.string.user_disagreed_eula},
                {50, R.string.container_locked_by_admin},
                {89, R.string.container_locked_by_admin},
        };
        // The same host takes every code, so each broadcast must replace the text already shown
        // rather than open a new screen of another class.
        for (int[] code : codes) {
            host.broadcast(new Intent(STATUS).putExtra("code", code[0]));
            assertEquals(text(host, code[1]), shownText(host));
        }
        host.broadcast(new Intent(STATUS).putExtra("code", 9));
        // Code 9 lies below every listed range and leaves the text empty.
        assertEquals("", shownText(host));
    }

    @Test
    public void refusalOfAnActiveContainerLocksIt() throws InterruptedException {
        Host host = new Host();
        host.container.setStatus(1, 91);
        host.run();
        // The agent is added only after status 91 has been set and run, so the refusal is the
        // first thing it sends.
        host.withLicenceAgent();
        // The count is read before the broadcast so that awaitExit can detect an increase caused
        // only by it.
        int exits = Host.exits.get();
        host.broadcast(new Intent(STATUS).putExtra("code", LicenceAgent.REFUSED));
        assertEquals(82, host.container.getStatus(1));
        assertEquals(text(host, R.string.samsung_knox_has_been_locked_invalid_license_key), shownText(host));
        awaitExit(exits);
    }

    @Test
    public void refusalOfALockedOrInactiveContainerShowsTheLockScreen() {
        Host host = new Host().withLicenceAgent();
        for (int status : new int[] {82, 90}) {
            host.container.setStatus(1, status);
            host.run();
            // the user asks for container mode: the licence screen validates, the agent refuses
            host.broadcast(new Intent("com.sec.knox.containersettings.changemode")
                    .putExtra("com.sec.knox.containersettings.knox.mode", true));
            assertEquals(text(host, R.string.validating_license_key), shownText(host));
            waitForAgent(host);
            // Unlike the 91 case, where a refusal turns the status into 82, a refusal leaves 82
            // and 90 as they were.
            assertEquals(status, host.container.getStatus(1));
            assertEquals(text(host, R.string.samsung_knox_has_been_locked_invalid_license_key), shownText(host));
            assertEquals(View.VISIBLE, host.top().findViewById(R.id.lock_btn_ok).getVisibility());
            host.top().findViewById(R.id.lock_btn_ok).performClick();
            host.run();
            // After OK the licence lock screen is gone, whatever is on top instead.
            assertFalse(host.top() instanceof ContainerKLMSLockedActivity);
        }
    }

    @Test
    public void activeContainerLocksUnlessTheLicenceCountsAsValid() throws InterruptedException {
        Host host = new Host();
        host.container.setStatus(1, 91);
        host.run();
        // Without the agent, status 91 is left untouched.
        assertEquals(91, host.container.getStatus(1));

        host.container.setStatus(1, 90);
        host.withLicenceAgent();
        host.app.startService(new Intent(host.app, SetupWizardInstallService.class));
        host.run();
        host.container.setStatus(1, 91);
        host.run();
        // While SetupWizardInstallService runs, moving from 90 to 91 keeps 91.
        assertEquals(91, host.container.getStatus(1));

        host.service(SetupWizardInstallService.class).stopSelf();
        host.run();
        host.container.setStatus(1, 90);
        host.run();
        int exits = Host.exits.get();
        host.container.setStatus(1, 91);
        host.run();
        // Once the service has stopped, the same move from 90 to 91 ends at 82 and is followed by
        // a process exit.
        assertEquals(82, host.container.getStatus(1));
        awaitExit(exits);
    }

    /** A lock ends the app's process shortly after (SettingsContainerSetupReceiver). */
    static void awaitExit(int before) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, so a missing exit fails the
        // assertion below instead of hanging the run.
        for (int i = 0; i < 100 && Host.exits.get() == before; i++) {
            Thread.sleep(50);
        }
        assertTrue(Host.exits.get() > before);
    }
}
