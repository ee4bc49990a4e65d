/*
 * Checks the application's start-up policy and how the settings app's font style reaches the
 * container. fonts(...) writes a style file of a chosen age and a font into
 * SettingsFontWriter.LOC_DIRECTORY. assertCopied() compares both files with the copies under
 * KNOX_LOC_DIRECTORY. lastKilled(...) reads the last package the shadow ActivityManager was asked
 * to kill. One test copies on a configuration change, the other on finishing the setup wizard.
 */
package com.sec.knox.containeragent.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.settings.SettingsFontWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerApplicationTest {
    /**
     * Contents of sans.loc, compared byte for byte with the container's copy.
     */
    private static final byte[] STYLE = "Cool jazz".getBytes(StandardCharsets.UTF_8);
    /**
     * Font file contents, compared byte for byte with the copy.
     */
    private static final byte[] FONT = {0, 1, 0, 0, 0, 42};

    @Test
    public void startUpKeepsTheAgentFromBeingClearedOrUninstalled() {
        Host host = new Host();
        List<String> agent = Arrays.asList("com.sec.knox.containeragent");
        // Exact lists: the agent's own package and nothing else in both the clear-data and
        // clear-cache blacklists.
        assertEquals(agent, host.policy.getClearDataBlackList());
        assertEquals(agent, host.policy.getClearCacheBlackList());
        assertTrue(host.policy.isApplicationUninstallationDisabled("com.sec.knox.containeragent"));
    }

    /**
     * The settings app's font folder, the style chosen {@code age} ms ago, and the container's
     * data partition, as the phone has them.
     */
    private static File fonts(long age) throws IOException {
        File fonts = new File(SettingsFontWriter.LOC_DIRECTORY);
        new File(fonts, "fonts").mkdirs();
        Files.write(new File(fonts, "fonts/cooljazz.ttf").toPath(), FONT);
        File style = new File(fonts, "sans.loc");
        Files.write(style.toPath(), STYLE);
        // The tests vary only this file's modification time, set age ms into the past.
        style.setLastModified(System.currentTimeMillis() - age);
        // Only the parent of KNOX_LOC_SETTINGS_DIRECTORY is made; the first test expects
        // KNOX_LOC_DIRECTORY to be absent until a copy.
        new File(SettingsFontWriter.KNOX_LOC_SETTINGS_DIRECTORY).getParentFile().mkdirs();
        return style;
    }

    private static void assertCopied() throws IOException {
        assertArrayEquals(STYLE, Files.readAllBytes(new File(SettingsFontWriter.KNOX_LOC_DIRECTORY, "sans.loc").toPath()));
        assertArrayEquals(FONT,
                Files.readAllBytes(new File(SettingsFontWriter.KNOX_LOC_DIRECTORY, "fonts/cooljazz.ttf").toPath()));
    }

    private static String lastKilled(Host host) {
        // Returns the package most recently passed to killBackgroundProcesses, or null if none
        // was.
        return shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void aNewFontStyleIsCopiedIntoTheContainerWhoseAppsRestart() throws IOException {
        Host host = new Host();
        host.container.setStatus(1, 91);
        host.container.addPackage(1, "com.example.mail");
        host.container.addPackage(1, "com.lifevibes.trimapp"); // a service the restart leaves alone
        File style = fonts(10000);
        // a configuration change that is no new font (a rotation)
        host.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // With the style 10 s old, this change copies nothing and kills nothing.
        assertFalse(new File(SettingsFontWriter.KNOX_LOC_DIRECTORY).exists());
        assertNull(lastKilled(host));

        // Touching the style to now makes the next change copy both files, and the last package
        // killed is the mail app with its sec_container_1 prefix.
        style.setLastModified(System.currentTimeMillis());
        host.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertCopied();
        assertEquals("sec_container_1.com.example.mail", lastKilled(host));
    }

    @Test
    public void theWizardGivesANewContainerTheFontStyle() throws IOException {
        Host host = new Host();
        // This style is 60 s old, older than the 10 s one the configuration change skipped, yet
        // finishing the wizard still copies it.
        fonts(60000);
        host.launch();
        // Accepts the terms and moves on, then enters a matching password and finishes, leaving
        // container 1 at status 91.
        host.top().findViewById(R.id.all_chk).performClick();
        host.top().findViewById(R.id.btn_next).performClick();
        host.run();
        ((EditText) host.top().findViewById(R.id.textFieldNewPassword)).setText("abcd1234");
        ((EditText) host.top().findViewById(R.id.textFieldConfirmPassword)).setText("abcd1234");
        host.top().findViewById(R.id.btn_password_next).performClick();
        host.run();
        assertEquals(91, host.container.getStatus(1));
        assertCopied();
    }
}
