package com.sec.knox.containeragent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.enterprise.IApplicationPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.IWindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.internal.statusbar.IStatusBarService;
import com.sec.knox.container.IEnterpriseContainerService;
import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.settings.SettingsFontWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.ApplicationPolicy;
import standin.ContainerService;
import standin.DataService;
import standin.LicenceAgent;
import standin.PhoneProvider;
import standin.StatusBar;

/**
 * Android's part, played on Robolectric: registers the stand-ins of the phone's services, lets the
 * app's Application start, and hands each activity, service and result that the app starts to its
 * component the way Android would, until nothing is pending. Tests and the start share it; a test
 * class that uses it runs with {@code @LazyApplication(LazyLoad.ON)} so that the services exist
 * before the Application's onCreate.
 */
public class Host {
    /**
     * This is built in the constructor because it needs the LateContext, which only gets its base
     * once the Application exists.
     */
    public final ContainerService container;
    public final DataService data = new DataService();
    public final ApplicationPolicy policy = new ApplicationPolicy();
    public final StatusBar statusBar = new StatusBar();
    public final Application app;
    /** Intents for components of other packages (the phone's home, other apps). */
    public final List<Intent> outside = new ArrayList<>();
    /** Prints each screen shown; with {@link #shots} set, saves a PNG of it there too. */
    public boolean print;
    public File shots;
    /** How often the app ended its process (System.exit): see {@link ExitGuard}. */
    public static final AtomicInteger exits = new AtomicInteger();

    private final List<Launched> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Dialog> seenDialogs = new ArrayList<>();
    /**
     * A single worker runs the app's tasks one at a time. It is a daemon so a stuck task cannot
     * keep the JVM alive, and settle() skips daemon threads.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * This counts tasks handed over and not yet finished; run() waits for it to reach zero.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * These are the threads alive when the host was built. settle() ignores them and waits only
     * for threads started later.
     */
    private final Set<Thread> hostThreads = Thread.getAllStackTraces().keySet();
    /**
     * This grows with every startCommand across all services, so each start gets a new id.
     */
    private int startId;
    /**
     * This numbers the printed screens and prefixes the PNG file names.
     */
    private int screens;

    private static class Launched {
        ActivityController<? extends Activity> controller;
        Activity caller;
        IntentForResult request;
    }

    /** Services available before the app starts need a context that exists only after it. */
    private static class LateContext extends ContextWrapper {
        /**
         * The base is null until attach(), so the services must not use this context before the
         * Application exists.
         */
        LateContext() {
            super(null);
        }

        void attach(Context base) {
            attachBaseContext(base);
        }
    }

    public Host() {
        // Only the first Host in a JVM installs the guard; later ones find it set.
        ExitGuard.install();
        // Statics are cleared before the Application is fetched, so its onCreate cannot see values
        // left by an earlier test.
        resetAppStatics();
        HostEnvironment.clear();
        // the app's own data directory, which exists, empty, on a fresh phone
        new File(Environment.getDataDirectory(), "data/com.sec.knox.containeragent").mkdirs();
        // the app's fixed paths on the phone's /data lead into that folder
        SettingsFontWriter.LOC_DIRECTORY = onData(SettingsFontWriter.LOC_DIRECTORY);
        SettingsFontWriter.KNOX_LOC_SETTINGS_DIRECTORY = onData(SettingsFontWriter.KNOX_LOC_SETTINGS_DIRECTORY);
        SettingsFontWriter.KNOX_LOC_DIRECTORY = onData(SettingsFontWriter.KNOX_LOC_DIRECTORY);
        LateContext context = new LateContext();
        container = new ContainerService(context);
        // These are registered before getApplication(), so the Application's onCreate already
        // finds them.
        ShadowServiceManager.addBinderService("container_service", IEnterpriseContainerService.class,
                container);
        ShadowServiceManager.addBinderService("application_policy", IApplicationPolicy.class, policy);
        ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class, statusBar.service());
        // With LazyApplication ON, this call creates the Application and runs its onCreate.
        app = RuntimeEnvironment.getApplication();
        // Only from here on does the container service's context have a base.
        context.attach(app);
        // the phone's launcher, its preferred HOME, and the container's launcher
        for (String pkg : SettingsConstants.mHomePackages) {
            addHome(new ComponentName(pkg, pkg + ".Home"));
        }
        // The first listed home package is the preferred one.
        preferHome(SettingsConstants.mHomePackages[0]);
        // on Wi-Fi (Robolectric's default network is a mobile one with no subtype name)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Binds for this action and package go straight to host.data and never pass through
        // startServices().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.knox.store.ACTION_GET_DATA_SERVICE").setPackage("com.sec.knox.store"),
                new ComponentName("com.sec.knox.store", "com.sec.knox.store.DataService"), data);
        // The app's AsyncTasks (and AsyncTask.execute(Runnable)) run on the host's own worker
        // thread, serially as on Android, so that run() can wait for them.
        Executor counted = task -> {
            // The count rises before the task is queued, so run() never sees zero while a task is
            // still waiting.
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // A task that throws still lowers the count; otherwise run() would wait out
                    // its 30 s deadline.
                    backgroundTasks.decrementAndGet();
                }
            });
        };
        ShadowPausedAsyncTask.overrideExecutor(counted);
        AsyncTask.setDefaultExecutor(counted);
        // The proxy is installed before idle(), so a dismissal asked for during startup reaches
        // it.
        keyguardOnDismiss();
        // This drains what the Application's onCreate posted to the main looper.
        idle();
    }

    /**
     * This is static because WindowManagerGlobal's field is static and outlives each host.
     */
    private static IWindowManager windowManager;

    /** Android's window manager dismisses the keyguard as KeyguardManager does; Robolectric's ignores the call. */
    private static void keyguardOnDismiss() {
        IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
        // If the current service is already this proxy, a later host does not wrap it again; that
        // would add a layer per host.
        if (wm == windowManager) {
            return;
        }
        windowManager = (IWindowManager) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
                    // Every method except dismissKeyguard goes to the wrapped manager.
                    if (!method.getName().equals("dismissKeyguard")) {
                        try {
                            return method.invoke(wm, args);
                        } catch (InvocationTargetException e) {
                            // This rethrows the manager's own exception rather than the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                    }
                    // The application is looked up at call time because a later host brings a new
                    // one.
                    RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)
                            .requestDismissKeyguard(null, null);
                    return null;
                });
        ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", windowManager);
    }

    private static String onData(String path) {
        // substring(5) keeps the slash after "/data", so "/data/x" becomes the data directory plus
        // "/x". Other paths are returned unchanged.
        return path.startsWith("/data/") ? Environment.getDataDirectory() + path.substring(5) : path;
    }

    /** Installs a HOME activity of another package, as every phone has its launcher. */
    public void addHome(ComponentName home) {
        // The uid is 10000 plus the package name's length; for example, a 20-character name gets
        // uid 10020.
        installApp(home.getPackageName(), 10000 + home.getPackageName().length());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter());
    }

    /** Makes the HOME activity of that package (added with addHome) the one the user chose. */
    public void preferHome(String pkg) {
        // Every listed home is cleared first, so only pkg stays preferred.
        for (String other : SettingsConstants.mHomePackages) {
            app.getPackageManager().clearPackagePreferredActivities(other);
        }
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        app.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {home}, home);
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Installs the licence agent app (standin.LicenceAgent), which refuses every licence check.
     * Without it the app counts the licence as valid, as on a phone that has no agent.
     */
    public Host withLicenceAgent() {
        installApp(LicenceAgent.PACKAGE, 10090);
        app.registerReceiver(new LicenceAgent(), new IntentFilter(LicenceAgent.CHECK),
                Context.RECEIVER_EXPORTED);
        return this;
    }

    /**
     * Mounts the phone's storage, each a folder of this run (see {@link #phone(String)}): the
     * internal card /storage/sdcard0 and the external card /storage/extSdCard as its two volumes,
     * 64 MiB each with 32 MiB free, and the container's card /mnt_1/sdcard_1. The DFT screens keep
     * these paths in their own statics; the host points those at the folders.
     */
    public Host withStorage() {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        for (String path : new String[] {"/storage/sdcard0", "/storage/extSdCard"}) {
            File dir = phone(path);
            dir.mkdirs();
            // path.endsWith("0") is true only for sdcard0, so the two boolean arguments after the
            // description are opposite for the two volumes.
            shadowOf(sm).addStorageVolume(new StorageVolume(path, dir, dir, path,
                    path.endsWith("0"), !path.endsWith("0"), false, false, false, 0,
                    android.os.Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        }
        for (String path : new String[] {"/storage/sdcard0", "/storage/extSdCard", "/mnt_1/sdcard_1",
                "/system"}) {
            phone(path).mkdirs();
            // These are block counts. At ShadowStatFs's 4096-byte blocks, 16384 blocks make 64 MiB
            // and 8192 free blocks make 32 MiB.
            ShadowStatFs.registerStats(phone(path), 16384, 8192, 8192);
        }
        try {
            String[] dft = (String[]) field("com.sec.knox.containeragent.DFT.DftStorage", "STORAGE_PATH")
                    .get(null);
            for (int i = 0; i < dft.length; i++) {
                // The elements are replaced in place, so code holding this same array sees the
                // mapped paths.
                dft[i] = mapped(dft[i]);
            }
            Field container = field("com.sec.knox.containeragent.DFT.FileCopy",
                    "INTERNAL_CONTAINER_SDCARD_FOLDER");
            container.set(null, mapped((String) container.get(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The folder of this run that stands for that path of the phone. */
    public File phone(String path) {
        // A child path starting with "/" still resolves under the parent folder, so "/system"
        // becomes a folder inside this run's phone folder.
        return new File(HostEnvironment.phone(), path);
    }

    private String mapped(String path) {
        // A path already inside this run's folder is returned unchanged, so calling withStorage
        // twice does not nest it.
        return path.startsWith(HostEnvironment.phone().getPath()) ? path : phone(path).getPath();
    }

    private static Field field(String cls, String name) throws ReflectiveOperationException {
        Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * On a phone System.exit ends only the app's process; here the app shares the JVM with the host
     * and the tests. So an exit that the app's code asks for is counted in {@link #exits} and ends
     * just the calling thread (ThreadDeath ends a thread quietly); other exits go through.
     */
    private static final class ExitGuard extends SecurityManager {
        static void install() {
            // If another security manager is already set, no guard is installed and exits are not
            // counted.
            if (System.getSecurityManager() == null) {
                System.setSecurityManager(new ExitGuard());
            }
        }

        /**
         * Every other check is allowed, so the guard affects nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // This walks the caller's stack. A frame in the app's packages, but outside the host's
            // own package (which shares the prefix), marks the exit as the app's.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().startsWith("com.sec.knox.containeragent.")
                        && !e.getClassName().startsWith(Host.class.getPackage().getName())) {
                    exits.incrementAndGet();
                    // ThreadDeath is an Error, so the app's catch (Exception) blocks do not stop
                    // it.
                    throw new ThreadDeath();
                }
            }
        }
    }

    /**
     * The app keeps service handles and wizard state in statics, which outlive a test in
     * Robolectric's shared sandbox; a fresh phone starts without them.
     */
    private static void resetAppStatics() {
        // Each entry is {class, field} or {class, field, value}. Without a value the field gets
        // its type's default.
        Object[][] fields = {
                {"com.sec.knox.containeragent.app.util.ContainerApplication", "mContainerService"},
                {"com.sec.knox.containeragent.app.util.ContainerApplication", "mApplicationPolicyService"},
                {"com.sec.knox.containeragent.core.ContainerServiceAdapter", "instance"},
                {"com.sec.knox.containeragent.core.ContainerActivityManager", "instance"},
                {"com.sec.knox.containeragent.core.ContainerCreationInfo", "requestID"},
                {"com.sec.knox.containeragent.core.ContainerCreationInfo", "adminID"},
                {"com.sec.knox.containeragent.core.ContainerCreationInfo", "password"},
                {"com.sec.knox.containeragent.app.util.ContainerUtils", "instance"},
                {"com.sec.knox.containeragent.upgrade.PackageUpgradeManager", "instance"},
                {"com.sec.knox.containeragent.setupwizard.SetupWizardInstallService", "isServiceRunning"},
                {"com.sec.knox.containeragent.lock.password.ApplicationPasswordActivity", "activePackageMap"},
                {"com.sec.knox.containeragent.app.util.ContainerUtils", "needHookPassword"},
                {"com.sec.knox.containeragent.autoactivator.ContainerAutoActivator", "isActivating"},
                {"com.sec.knox.containeragent.app.receiver.SettingsContainerSetupReceiver", "elapsedLockTime"},
                {"com.sec.knox.containeragent.app.receiver.SettingsContainerSetupReceiver", "mPreviousStatus", -1},
                {"com.sec.knox.containeragent.setupwizard.SetupWizardMainActivity", "mActivity"},
                {"com.sec.knox.containeragent.setupwizard.SetupWizardInstallActivity", "totalCount", 100},
                {"com.sec.knox.containeragent.setupwizard.SetupWizardInstallActivity", "currentCount"},
                {"com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity", "mActivity"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningCallLogFlag"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningCalendarFlag"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningContactsFlag"},
                {"com.sec.knox.containeragent.DFT.CurrentDataState", "mContainerService"},
                {"com.sec.knox.containeragent.settings.SettingsMainActivity", "mActivityList", new ArrayList<Activity>()},
        };
        for (Object[] f : fields) {
            try {
                Field field = Class.forName((String) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                // the given value, else null, 0 or false
                field.set(null, f.length > 2 ? f[2] : field.getType().isPrimitive()
                        ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the launcher's MAIN/LAUNCHER activity of the app and runs until nothing is pending. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK is needed to start an activity from the Application's context, which is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        run();
        return top();
    }

    /** Delivers a broadcast the way the phone sends it and runs what it starts. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Running right after the broadcast means the receivers' started components and background
        // tasks finish before this returns.
        run();
    }

    /**
     * The phone's contacts, calendar, call-log, memo and pen memo providers and the container's
     * copies of them (sec_container_1.), with the container's provider packages installed.
     */
    public void providers() {
        for (String authority : new String[] {"com.android.contacts", "com.android.calendar", "logs",
                "com.samsung.sec.android", "com.sec.android.widgetapp.q1_penmemo"}) {
            Robolectric.buildContentProvider(PhoneProvider.class).create(authority);
            Robolectric.buildContentProvider(PhoneProvider.class).create("sec_container_1." + authority);
        }
        for (String pkg : new String[] {"com.android.providers.contacts",
                "com.android.providers.calendar", "com.sec.android.provider.logsprovider"}) {
            // The uid is 10200 plus the name's length; for example,
            // "com.android.providers.contacts" has 30 characters and gets 10230.
            installApp("sec_container_1." + pkg, 10200 + pkg.length());
        }
    }

    /**
     * Like {@link #run()}, and also waits for each thread the app started since the host to end
     * or to wait for work (a pool's worker, a looper's thread).
     */
    public void settle() {
        // This starts non-null so the first pass cannot count as quiet. Returning needs two passes
        // in a row with no busy thread.
        String busy = "";
        for (int step = 0; step < 2000; step++) {
            boolean quiet = busy == null;
            run();
            busy = null;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                String stack = Arrays.toString(e.getValue());
                // Threads parked in a pool's getTask or a looper's MessageQueue.next are waiting
                // for work, not busy.
                if (!hostThreads.contains(t) && !t.isDaemon() && t.isAlive() && t != Thread.currentThread()
                        && !stack.contains("ThreadPoolExecutor.getTask") && !stack.contains("MessageQueue.next")) {
                    busy = t + " " + stack;
                }
            }
            if (busy == null && quiet) {
                return;
            }
            try {
                // With no busy thread it loops again at once to confirm; otherwise it waits 20 ms.
                // At 2000 steps that gives up after at least 40 s.
                Thread.sleep(busy == null ? 0 : 20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("the app's threads keep running: " + busy);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The resumed activity on top of the stack, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper and hands on what the app started, and waits for the app's background
     * tasks and what they post, until nothing is pending.
     */
    public void run() {
        // Both conditions must hold together, because a task may post to the main looper and the
        // looper may start new tasks.
        await(() -> backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the main looper and hands on what the app started, without waiting for its background
     * tasks (e.g. a download the test holds back).
     */
    public void runForeground() {
        for (int step = 0; step < 1000; step++) {
            idle();
            // Any handled step restarts the round from idle(). showDialog() always returns false,
            // so a dialog never counts as progress.
            if (!(finishActivities() || startServices() || startActivities() || showDialog())) {
                return;
            }
        }
        // 1000 rounds that each still handle something are treated as a loop.
        throw new IllegalStateException("the app keeps starting components");
    }

    /** Runs the foreground, while the app's background tasks go on, until {@code done} holds. */
    public void await(BooleanSupplier done) {
        // The deadline is checked only after a foreground pass, so a condition that holds at the
        // deadline still passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            runForeground();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's background work did not end");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An activity of another app that starts an intent for a result and keeps what comes back. */
    public static class Caller extends Activity {
        public Integer resultCode;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // This stays null until a result arrives, so a test can tell "no result" from
            // RESULT_CANCELED.
            this.resultCode = resultCode;
        }
    }

    /** Starts an intent for a result from another app's activity and runs; returns that caller. */
    public Caller startForResult(Intent intent) {
        Launched launched = new Launched();
        launched.controller = Robolectric.buildActivity(Caller.class);
        if (!stack.isEmpty()) {
            // The current top pauses before the caller resumes, as on Android.
            stack.get(stack.size() - 1).controller.pause();
        }
        stack.add(launched);
        Caller caller = (Caller) launched.controller.setup().get();
        // The request code must be 0 or more; finishActivities() passes results back only for such
        // codes.
        caller.startActivityForResult(intent, 1);
        run();
        return caller;
    }

    private boolean startServices() {
        boolean handled = false;
        Intent intent;
        // Stops are handled first, so a stop and a restart in the same round end the old instance
        // before a new one is built.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(className(intent, false));
            if (sc != null) {
                sc.destroy();
            }
            handled = true;
        }
        // This iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                handled = true;
            }
        }
        // Only one start is handled per call; runForeground() loops until none is left.
        if ((intent = shadowOf(app).getNextStartedService()) == null) {
            return handled;
        }
        String name = className(intent, false);
        if (name == null) {
            outside.add(intent);
            log("-> outside service: " + intent);
            return true;
        }
        ServiceController<? extends Service> sc = services.get(name);
        // There is one instance per class. A later start reuses it and gets only onStartCommand.
        if (sc == null) {
            sc = Robolectric.buildService(classOf(name, Service.class), intent).create();
            services.put(name, sc);
            log("== service " + name + " " + intent.getAction());
        }
        sc.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    /** The running instance of a service of the app, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = services.get(cls.getName());
        return sc == null ? null : cls.cast(sc.get());
    }

    private boolean startActivities() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        // This is popped before the outside check, so the for-result queue stays in step with the
        // started-activity queue.
        IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        String name = className(intent, true);
        if (name == null) {
            outside.add(intent);
            log("-> outside activity: " + intent);
            return true;
        }
        int flags = intent.getFlags();
        Launched existing = null;
        for (Launched l : stack) {
            // The last match wins, which is the topmost instance of that class.
            if (l.controller.get().getClass().getName().equals(name)) {
                existing = l;
            }
        }
        // CLEAR_TASK finishes every activity and then always starts a new instance.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Launched l : new ArrayList<>(stack)) {
                l.controller.get().finish();
            }
            finishActivities();
            existing = null;
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Only the activities above the existing one are finished here.
            for (Launched l : new ArrayList<>(stack.subList(stack.indexOf(existing) + 1, stack.size()))) {
                l.controller.get().finish();
            }
            finishActivities();
            // With SINGLE_TOP as well, the kept instance receives the intent instead of being
            // recreated.
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                existing.controller.newIntent(intent);
                if (!existing.controller.get().isFinishing()) {
                    existing.controller.resume();
                }
                show(existing.controller.get());
                return true;
            }
            // Without SINGLE_TOP, the existing instance is finished too and a new one is built
            // below.
            existing.controller.get().finish();
            finishActivities();
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && existing != null
                && existing == stack.get(stack.size() - 1)) {
            existing.controller.pause().newIntent(intent).resume();
            show(existing.controller.get());
            return true;
        }
        Launched launched = new Launched();
        // The caller is the top before this start, so the result returns to it.
        launched.caller = top();
        launched.request = request;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        // A copy: the controller sets the component, which the caller's record must not see.
        launched.controller = Robolectric.buildActivity(classOf(name, Activity.class),
                new Intent(intent));
        stack.add(launched);
        launched.controller.setup();
        show(launched.controller.get());
        return true;
    }

    /** Removes finished activities, hands their results back, and resumes the one below. */
    private boolean finishActivities() {
        boolean handled = false;
        // Walking from the top down means removals never shift entries not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Launched l = stack.get(i);
            Activity activity = l.controller.get();
            // Activities destroyed some other way are removed too.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // Activities that are already destroyed skip the lifecycle calls.
            if (!activity.isDestroyed()) {
                if (activity.isResumed()) {
                    l.controller.pause();
                }
                l.controller.stop().destroy();
            }
            log("== finished " + activity.getClass().getSimpleName());
            // A result goes back only if the activity was started for one (request code 0 or more)
            // and the caller is still alive.
            if (l.caller != null && l.request != null && l.request.requestCode >= 0
                    && !l.caller.isFinishing() && !l.caller.isDestroyed()) {
                HostActivity result = Shadow.extract(activity);
                shadowOf(l.caller).receiveResult(l.request.intent, result.finishedResultCode(),
                        result.finishedResultData());
            }
            // Only removing the top resumes the one below; removing a lower entry leaves the top
            // as it is.
            if (wasTop && !stack.isEmpty()) {
                Activity below = top();
                if (!below.isFinishing()) {
                    stack.get(stack.size() - 1).controller.resume();
                }
            }
            handled = true;
        }
        return handled;
    }

    private boolean showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each dialog is printed once.
        if (dialog == null || !dialog.isShowing() || seenDialogs.contains(dialog)) {
            return false;
        }
        seenDialogs.add(dialog);
        print("dialog", dialog.getWindow().getDecorView());
        return false;
    }

    /** The app's class for an intent, resolved as the package manager would; null if another app's. */
    private String className(Intent intent, boolean activity) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = activity ? app.getPackageManager().resolveActivity(intent, 0)
                    : app.getPackageManager().resolveService(intent, 0);
            if (ri != null) {
                cn = activity
                        ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
                        : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        // A leading "." stands for the app's package, as in a manifest.
        return cn.getClassName().startsWith(".") ? app.getPackageName() + cn.getClassName()
                : cn.getClassName();
    }

    private static <T> Class<? extends T> classOf(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) {
        // The looper is drained first, so what onCreate posted has run before the activity is
        // checked and printed.
        idle();
        if (activity.isFinishing()) {
            return;
        }
        print(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"",
                activity.getWindow().getDecorView());
    }

    private void print(String what, View root) {
        if (!print) {
            return;
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== screen " + (++screens) + ": " + what + texts);
        if (shots == null) {
            return;
        }
        shots.mkdirs();
        // A view that was never laid out gets a width of 480 and a height of up to 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            // The height is at least 1 because a bitmap cannot have zero height.
            h = Math.max(1, root.getMeasuredHeight());
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Only the first word of what is used; for example, screen 3 of "dialog" is saved as
        // "03-dialog.png".
        File file = new File(shots, String.format("%02d-%s.png", screens, what.split(" ")[0]));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   saved " + file);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Invisible and gone subtrees are skipped entirely.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private void log(String line) {
        if (print) {
            System.out.println(line);
        }
    }

    /** Installs another app under its own uid, as Android does: the uid's name is the package name. */
    public void installApp(String pkg, int uid, android.content.pm.Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = signatures;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    /**
     * A binder call as the app with that uid makes it: the interface token and the arguments
     * (String, boolean, binder or null); returns the reply after its exception header.
     */
    public android.os.Parcel call(int uid, android.os.IBinder binder, String descriptor, int code,
            Object... args) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Boolean) {
                // A boolean is written as an int of 1 or 0, as AIDL does.
                data.writeInt((Boolean) arg ? 1 : 0);
            } else {
                data.writeStrongBinder((android.os.IBinder) arg);
            }
        }
        // The uid is set only for this transact. The finally block restores the host's own uid
        // even if the call throws.
        org.robolectric.shadows.ShadowBinder.setCallingUid(uid);
        try {
            binder.transact(code, data, reply, 0);
        } finally {
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
            // Only data is recycled; reply is returned for the caller to read.
            data.recycle();
        }
        // This throws the remote exception if the reply carries one; otherwise the reply is left
        // at the result.
        reply.readException();
        return reply;
    }
}
