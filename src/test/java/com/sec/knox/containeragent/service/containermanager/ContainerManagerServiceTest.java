/*
 * Exercises ContainerManagerService the way another app would reach it. bind() installs a store
 * package under uid STORE with its own certificate, then keeps the binder the created service
 * returns from onBind. Each test prepares container 1 through host.container and sends raw
 * transactions with host.call, giving the caller's uid, the interface token DESCRIPTOR and a
 * transaction code, then reads the reply parcel. Install and uninstall report back through the
 * callback stub, so its results list is checked only after host.run() has let queued work finish.
 */
package com.sec.knox.containeragent.service.containermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import com.sec.knox.containeragent.IContainerManagerCallback;
import com.sec.knox.containeragent.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Another app binds ContainerManagerService and calls it through the binder onBind returns. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerManagerServiceTest {
    /**
     * The interface name every transaction is sent under.
     */
    private static final String DESCRIPTOR = "com.sec.knox.containeragent.service.containermanager.IContainerManagerService";
    /**
     * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so INSTALL is 1 and LAUNCH_INTENT is
     * 4. They must keep the order in which the service's interface declares its methods.
     */
    private static final int INSTALL = IBinder.FIRST_CALL_TRANSACTION, UNINSTALL = INSTALL + 1,
            AVAILABLE = INSTALL + 2, LAUNCH_INTENT = INSTALL + 3;
    /** A store app signed with a key of its own (made for this test), not the one the service names. */
    private static final int STORE = 10077;
    private static final String STORE_CERT = "MIIBgzCCASmgAwIBAgIUG+ljg5br75S+re3KTCW8NGm0qi8wCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLb3RoZXIuc3RvcmUwIBcNMjYxMjEzMDIzMzU1WhgPMjEyNjExMTkwMjMzNTVaMBYxFDASBgNVBAMMC290aGVyLnN0b3JlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwM9smp9P4oK0Iwx4NjAma6E6LNTmBhP6WKyMVpjdtuJLIp3cSoWFmPH7gup5uQzXuRCJ+nAxT0V29ayl7l2nZaNTMFEwHQYDVR0OBBYEFIXUo+iwEugC33FWQj+OWonXMoocMB8GA1UdIwQYMBaAFIXUo+iwEugC33FWQj+OWonXMoocMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgV8UVmRz9a4H3Rp4lIb0DOMv4FxdMC6BWbuNM2XtKdTkCIQDnGYQCZacZJxcrNs8VGzcB+veAF4oKEJjptkzn749axA==";

    private Host host;
    private IBinder binder;
    /**
     * Stays empty as long as the service never calls back.
     */
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Each updateStatus call from the service appends its result. asBinder hands back the stub
     * itself, so the callback passed in a transaction is this local object.
     */
    private final IContainerManagerCallback.Stub callback = new IContainerManagerCallback.Stub() {
        @Override
        public void updateStatus(boolean result) {
            results.add(result);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Before
    public void bind() {
        host = new Host();
        // The Base64 text is decoded to certificate bytes, and from here on calls made as uid
        // STORE carry this signature.
        host.installApp("com.example.store", STORE, new Signature(Base64.decode(STORE_CERT, Base64.DEFAULT)));
        // create() runs onCreate before onBind, and the tests reach the service only through this
        // binder.
        binder = Robolectric.buildService(ContainerManagerService.class).create().get().onBind(new Intent());
    }

    @Test
    public void aCallerSignedWithAnotherKeyInstallsAndUninstallsNothing() throws Exception {
        host.container.setStatus(1, 91);
        host.container.addPackage(1, "com.example.mail");
        // A zip holding just an empty AndroidManifest.xml entry, so the install request names a
        // real file at a real path.
        File apk = new File(host.app.getCacheDir(), "com.example.notes.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }

        // Both calls answer 0 at once. Whether anything was done shows only after host.run().
        assertEquals(0, host.call(STORE, binder, DESCRIPTOR, INSTALL, apk.getPath(), callback).readInt());
        assertEquals(0, host.call(STORE, binder, DESCRIPTOR, UNINSTALL, "sec_container_1.com.example.mail", callback).readInt());
        host.run();

        // The package that addPackage stored under its sec_container_1. name is still there, and
        // no status came back.
        assertEquals(Arrays.asList("sec_container_1.com.example.mail"), host.container.getContainerPackages(1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void isContainerAvailableTellsWhetherContainerOneExists() throws Exception {
        // With no status set for container 1 the answer is 0; once a status is set, here 82, it is
        // 1.
        assertEquals(0, host.call(STORE, binder, DESCRIPTOR, AVAILABLE).readInt());
        host.container.setStatus(1, 82);
        assertEquals(1, host.call(STORE, binder, DESCRIPTOR, AVAILABLE).readInt());
    }

    @Test
    public void getLaunchIntentForPackageAnswersTheContainerAppsLauncherIntentOrNone() throws Exception {
        host.container.setStatus(1, 91);
        host.container.addPackage(1, "com.example.mail");

        Parcel reply = host.call(STORE, binder, DESCRIPTOR, LAUNCH_INTENT, "com.example.mail");
        // 1 is the usual parcelable marker for a non-null Intent written right after it. The
        // intent carries the main launcher action and is aimed at the container-prefixed package.
        assertEquals(1, reply.readInt());
        Intent intent = Intent.CREATOR.createFromParcel(reply);
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("sec_container_1.com.example.mail", intent.getPackage());

        reply = host.call(STORE, binder, DESCRIPTOR, LAUNCH_INTENT, "com.example.absent");
        // An unknown package gives the 0 marker and nothing after it, which a caller reads as
        // null.
        assertEquals(0, reply.readInt());
        assertEquals(0, reply.dataAvail());
    }
}
