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
 * Robolectric leaves Environment.getDataDirectory() at the machine's /data. The host empties it for
 * each new phone.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
    private static File data;

    @Implementation
    protected static synchronized File getDataDirectory() {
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

    static synchronized void clear() {
        for (File file : getDataDirectory().listFiles()) {
            delete(file);
        }
    }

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
