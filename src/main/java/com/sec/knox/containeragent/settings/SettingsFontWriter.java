/*
 * Mirrors the personal Settings font directory into the matching directory under /data/data1 and
 * helps apply a font change there. copyfileToKnox acts only when sans.loc exists in the source. It
 * makes sure the destination tree exists, deletes each entry inside it, then copies the source
 * tree entry by entry, running chmod on every created path. checkFontStyleChanged reports whether
 * sans.loc was modified within the last five seconds. restartKnoxUIPackages kills background
 * processes of container packages outside a fixed exclusion list.
 */
package com.sec.knox.containeragent.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileUtils;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class SettingsFontWriter {

    private static String TAG = "SettingsFontWriter";

    /**
     * The paths are public and mutable, and every method reads them at call time, so changing one
     * redirects later copies and checks.
     */
    public static String LOC_DIRECTORY = "/data/data/com.android.settings/app_fonts";
    public static String KNOX_LOC_SETTINGS_DIRECTORY = "/data/data1/com.android.settings";
    public static String KNOX_LOC_DIRECTORY = "/data/data1/com.android.settings/app_fonts";

    public void copyfileToKnox(Context context) {

        //Copy Font from personal container to Knox container
        File ori = new File(LOC_DIRECTORY, "sans.loc");
        // Without sans.loc nothing is deleted or copied; only an error is logged.
        if (!ori.exists()) {
            LOG.e(TAG, "File is not existed.");
        } else {
            File srcFontDir = new File(LOC_DIRECTORY);
            File destFontDir = new File(KNOX_LOC_DIRECTORY);

            try {
                File dir = new File(KNOX_LOC_SETTINGS_DIRECTORY);
                // Parent and font directories are created and chmodded when the parent is
                // missing; if the parent exists but app_fonts does not, only app_fonts is.
                if (!dir.exists()) {
                    // mkdir creates a single level, which is why the parent must be made before
                    // app_fonts.
                    dir.mkdir();
                    destFontDir.mkdir();
                    changeFilePermission(dir.getAbsolutePath());
                    changeFilePermission(destFontDir.getAbsolutePath());
                } else if (!destFontDir.exists()) {
                    destFontDir.mkdir();
                    changeFilePermission(destFontDir.getAbsolutePath());
                }
                // deleteFolder works on plain files too, since list() on a file returns null and
                // only delete() runs. A subdirectory is emptied one level deep before its own
                // delete.
                if (destFontDir.exists()) {
                    String[] tmp = destFontDir.list();
                    // Any exception in this block, including a null from list(), is printed, and
                    // the copy below still runs.
                    for (int i = 0; i < tmp.length; i++) {
                        deleteFolder(destFontDir, tmp[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs outside the try, so it is attempted even when preparing the destination threw.
            copyFolder(srcFontDir, destFontDir);
        }
    }

    private boolean deleteFolder(File FontDir, String folderName) {
        boolean bRet = false;
        File newDir = new File(FontDir, folderName);
        String[] tmp = newDir.list();
        if (tmp != null) {
            for (int i = 0; i < tmp.length; i++) {
                File file = new File(newDir, tmp[i]);
                file.delete();
            }
        }
        bRet = newDir.delete();
        return bRet;
    }

    /**
     * Recurses into subdirectories and returns false only when the source cannot be listed. For
     * example, app_fonts/a/b.ttf gives mkdir of dest/a, a copy of b.ttf, chmod 644 on b.ttf, then
     * chmod 755 on dest/a.
     */
    private boolean copyFolder(File srcDir, File destDir) {
        boolean bRet = false;
        String[] tmp = srcDir.list();
        if (tmp != null) {
            for (int i = 0; i < tmp.length; i++) {
                File srcFile = new File(srcDir, tmp[i]);
                File destFile = new File(destDir, tmp[i]);
                if (srcFile.isDirectory()) {
                    destFile.mkdir();
                    copyFolder(srcFile, destFile);
                } else {
                    FileUtils.copyFile(srcFile, destFile);
                }
                changeFilePermission(destFile.getAbsolutePath());

            }
            bRet = true;
        }
        return bRet;
    }

    public void changeFilePermission(String fontPath) {
        try {
            Runtime run = Runtime.getRuntime();
            // The mode depends on what exists at the path when called: 755 for a directory, 644
            // otherwise.
            String mode = new File(fontPath).isDirectory() ? "755" : "644";
            Process myProcess = run.exec(new String[] {"chmod", mode, fontPath});
            // waitFor blocks until chmod exits. A non-zero exit raises IOException, which the
            // empty catch below absorbs along with interrupts; only SecurityException is logged.
            myProcess.waitFor();
            myProcess.destroy();
            if (myProcess.exitValue() != 0) {
                throw new IOException("Cannot chmod");
            }
        } catch (IOException e) {  
        } catch (InterruptedException e) {  
        } catch (SecurityException e) {
            LOG.e(TAG, "writeLoc : File permission error, " + e);
        }
    }

    /**
     * Returns true whenever the adapter's package list is non-empty, even if no name matched and
     * nothing was killed.
     */
    public boolean restartKnoxUIPackages(Context context) {
        boolean restarted = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> conPackages = ContainerServiceAdapter.getInstance().getContainerPackages(
                1);

        if (conPackages != null && !conPackages.isEmpty()) {
            for (String s : conPackages) {
                // Only names with the sec_container_1. prefix are killed, and the listed
                // exceptions are skipped.
                if (s.startsWith("sec_container_1.")
                        && !s.equals("sec_container_1.com.samsung.clipboardsaveservice")
                        && !s.equals("sec_container_1.com.sec.android.provider.logsprovider")
                        && !s.equals("sec_container_1.com.sec.android.mmapp")
                        && !s.equals("sec_container_1.com.samsung.redex.settings.accounts")
                        && !s.equals("sec_container_1.com.sec.android.provider.snote")
                        && !s.equals("sec_container_1.com.android.providers.contacts")
                        && !s.equals("sec_container_1.com.android.providers.downloads")
                        && !s.equals("sec_container_1.com.android.exchange")
                        && !s.equals("sec_container_1.com.android.providers.media")
                        && !s.equals("sec_container_1.com.sec.android.providers.tasks")
                        && !s.equals("sec_container_1.com.lifevibes.trimapp"))
                    activityManager.killBackgroundProcesses(s);
            }
            restarted = true;
        }
        return restarted;
    }

    /**
     * ori.equals(dest) compares File paths, not contents, and with the default paths they differ.
     * The result therefore rests on the 5000 ms window: a file written 3000 ms ago gives true,
     * 6000 ms ago false, and a future timestamp gives a negative difference and also true.
     */
    public boolean checkFontStyleChanged(Context context) {
        boolean changed = false;
        File ori = new File(LOC_DIRECTORY, "sans.loc");
        File dest = new File(KNOX_LOC_DIRECTORY, "sans.loc");
        if (ori.exists()) {
            long modifiedTime = ori.lastModified();
            long currentTime = new Date().getTime();
            if (currentTime - modifiedTime < 5000) {
                if (!ori.equals(dest))
                    changed = true;
            }
        }
        return changed;
    }

}
