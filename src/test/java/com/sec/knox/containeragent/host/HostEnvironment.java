package com.sec.knox.containeragent.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The phone's data partition (/data, where apps keep their files) is a folder of this run here:
 * Robolectric leaves Environment.getDataDirectory() at the machine's /data. So are the phone's other
 * folders that the app names (its storage, see Host.withStorage), under {@link #phone()}. The host
 * empties both for each new phone.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
    /**
     * Each folder is made once per JVM and shared by every test; clear() empties it between phones
     * rather than replacing it.
     */
    private static File data;
    private static File phone;

    @Implementation
    protected static synchronized File getDataDirectory() {
        // The lock keeps two threads from each making a folder and seeing different data
        // directories.
        if (data == null) {
            try {
                data = Files.createTempDirectory("data").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            data.deleteOnExit();
        }
        return data;
    }

    /** The folder of this run that stands for the phone's root (/). */
    static synchronized File phone() {
        if (phone == null) {
            try {
                phone = Files.createTempDirectory("phone").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The hook deletes this local copy, the folder made here.
            File root = phone;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        }
        return phone;
    }

    /**
     * Only the contents go: both roots stay, so paths already handed out keep pointing at the same
     * folders.
     */
    static synchronized void clear() {
        for (File file : getDataDirectory().listFiles()) {
            delete(file);
        }
        for (File file : phone().listFiles()) {
            delete(file);
        }
    }

    /**
     * Children go first because File.delete() fails on a non-empty folder; a failed delete is
     * ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
