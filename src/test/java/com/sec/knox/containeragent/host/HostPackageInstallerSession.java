package com.sec.knox.containeragent.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Android's package installer installs the package of the APK written to a committed session and
 * sends the status receiver EXTRA_STATUS (with EXTRA_PACKAGE_NAME); Robolectric's session drops the
 * written bytes, installs nothing and sends the receiver an empty intent. The host writes the APK
 * under the phone's /data/app and installs its package as the archive parser reads it.
 */
@Implements(PackageInstaller.Session.class)
public class HostPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Each openWrite makes a new file and keeps only it, so commit installs the last one written.
     */
    private File apk;
    private boolean writing;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        File dir = new File(Environment.getDataDirectory(), "app");
        dir.mkdirs();
        // The random suffix gives each session its own file under the run's data/app.
        apk = File.createTempFile("vmdl", ".apk", dir);
        // Only the stream's close() clears this.
        writing = true;
        return new FileOutputStream(apk) {
            @Override
            public void close() throws IOException {
                super.close();
                writing = false;
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        // A session must be committed with its stream closed; otherwise nothing is sent to the
        // receiver.
        if (writing) {
            throw new SecurityException("OutputStream still open");
        }
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // No openWrite, or bytes the archive parser cannot read, both end in STATUS_FAILURE.
        PackageInfo info = apk == null ? null : pm.getPackageArchiveInfo(apk.getPath(), 0);
        Intent status = new Intent();
        if (info == null) {
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        } else {
            // The installed package's sourceDir is the file written here.
            info.applicationInfo.sourceDir = apk.getPath();
            shadowOf(pm).installPackage(info);
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
        }
        try {
            // SendIntentException is checked and commit cannot throw it, so it becomes an
            // IllegalStateException.
            statusReceiver.sendIntent(app, 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
