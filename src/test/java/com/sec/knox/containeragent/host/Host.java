package com.sec.knox.containeragent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.enterprise.IApplicationPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sec.knox.container.IEnterpriseContainerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.ApplicationPolicy;
import standin.ContainerService;
import standin.DataService;
import standin.PhoneProvider;

/**
 * Android's part, played on Robolectric: registers the stand-ins of the phone's services, lets the
 * app's Application start, and hands each activity, service and result that the app starts to its
 * component the way Android would, until nothing is pending. Tests and the start share it; a test
 * class that uses it runs with {@code @LazyApplication(LazyLoad.ON)} so that the services exist
 * before the Application's onCreate.
 */
public class Host {
    public final ContainerService container;
    public final DataService data = new DataService();
    public final ApplicationPolicy policy = new ApplicationPolicy();
    public final Application app;
    /** Intents for components of other packages (the phone's home, other apps). */
    public final List<Intent> outside = new ArrayList<>();
    /** Prints each screen shown; with {@link #shots} set, saves a PNG of it there too. */
    public boolean print;
    public File shots;

    private final List<Launched> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Dialog> seenDialogs = new ArrayList<>();
    private final Set<Thread> hostThreads = Thread.getAllStackTraces().keySet();
    private int startId;
    private int screens;

    private static class Launched {
        ActivityController<? extends Activity> controller;
        Activity caller;
        IntentForResult request;
    }

    /** Services available before the app starts need a context that exists only after it. */
    private static class LateContext extends ContextWrapper {
        LateContext() {
            super(null);
        }

        void attach(Context base) {
            attachBaseContext(base);
        }
    }

    public Host() {
        resetAppStatics();
        LateContext context = new LateContext();
        container = new ContainerService(context);
        ShadowServiceManager.addBinderService("container_service", IEnterpriseContainerService.class,
                container);
        ShadowServiceManager.addBinderService("application_policy", IApplicationPolicy.class, policy);
        app = RuntimeEnvironment.getApplication();
        context.attach(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.knox.store.ACTION_GET_DATA_SERVICE"),
                new ComponentName("com.sec.knox.store", "com.sec.knox.store.DataService"), data);
        idle();
    }

    /**
     * The app keeps service handles and wizard state in statics, which outlive a test in
     * Robolectric's shared sandbox; a fresh phone starts without them.
     */
    private static void resetAppStatics() {
        String[][] fields = {
                {"com.sec.knox.containeragent.app.util.ContainerApplication", "mContainerService"},
                {"com.sec.knox.containeragent.app.util.ContainerApplication", "mApplicationPolicyService"},
                {"com.sec.knox.containeragent.core.ContainerServiceAdapter", "instance"},
                {"com.sec.knox.containeragent.core.ContainerActivityManager", "instance"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningCallLogFlag"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningCalendarFlag"},
                {"com.sec.knox.containeragent.service.bridge.ContainerBridgeDefine", "isRunningContactsFlag"},
        };
        for (String[] f : fields) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the launcher's MAIN/LAUNCHER activity of the app and runs until nothing is pending. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        run();
        return top();
    }

    /** Delivers a broadcast the way the phone sends it and runs what it starts. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        run();
    }

    /**
     * The phone's contacts, calendar and call-log providers and the container's copies of them
     * (sec_container_1.), with the container's provider packages installed.
     */
    public void providers() {
        for (String authority : new String[] {"com.android.contacts", "com.android.calendar", "logs"}) {
            Robolectric.buildContentProvider(PhoneProvider.class).create(authority);
            Robolectric.buildContentProvider(PhoneProvider.class).create("sec_container_1." + authority);
        }
        for (String pkg : new String[] {"com.android.providers.contacts",
                "com.android.providers.calendar", "com.sec.android.provider.logsprovider"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "sec_container_1." + pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Runs until nothing is pending, also off the main thread: waits for the AsyncTasks the app
     * runs and for each thread started since the host to end or to wait for work (a pool's worker,
     * a looper's thread).
     */
    public void settle() {
        String busy = "";
        for (int step = 0; step < 2000; step++) {
            boolean quiet = busy == null;
            run();
            busy = asyncTaskRunning() ? "AsyncTask" : null;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                String stack = Arrays.toString(e.getValue());
                if (!hostThreads.contains(t) && !t.isDaemon() && t.isAlive() && t != Thread.currentThread()
                        && !stack.contains("ThreadPoolExecutor.getTask") && !stack.contains("MessageQueue.next")) {
                    busy = t + " " + stack;
                }
            }
            if (busy == null && quiet) {
                return;
            }
            try {
                Thread.sleep(busy == null ? 0 : 20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("the app's threads keep running: " + busy);
    }

    /** AsyncTask's serial executor holds the task it runs until that and all queued after it end. */
    private static boolean asyncTaskRunning() {
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The resumed activity on top of the stack, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and hands on what the app started, until nothing is pending. */
    public void run() {
        for (int step = 0; step < 1000; step++) {
            idle();
            if (!(finishActivities() || startServices() || startActivities() || showDialog())) {
                return;
            }
        }
        throw new IllegalStateException("the app keeps starting components");
    }

    private boolean startServices() {
        boolean handled = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(className(intent, false));
            if (sc != null) {
                sc.destroy();
            }
            handled = true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                handled = true;
            }
        }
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
            if (l.controller.get().getClass().getName().equals(name)) {
                existing = l;
            }
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Launched l : new ArrayList<>(stack)) {
                l.controller.get().finish();
            }
            finishActivities();
            existing = null;
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Launched l : new ArrayList<>(stack.subList(stack.indexOf(existing) + 1, stack.size()))) {
                l.controller.get().finish();
            }
            finishActivities();
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                existing.controller.newIntent(intent);
                if (!existing.controller.get().isFinishing()) {
                    existing.controller.resume();
                }
                show(existing.controller.get());
                return true;
            }
            existing.controller.get().finish();
            finishActivities();
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && existing != null
                && existing == stack.get(stack.size() - 1)) {
            existing.controller.pause().newIntent(intent).resume();
            show(existing.controller.get());
            return true;
        }
        Launched launched = new Launched();
        launched.caller = top();
        launched.request = request;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        launched.controller = Robolectric.buildActivity(classOf(name, Activity.class), intent);
        stack.add(launched);
        launched.controller.setup();
        show(launched.controller.get());
        return true;
    }

    /** Removes finished activities, hands their results back, and resumes the one below. */
    private boolean finishActivities() {
        boolean handled = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Launched l = stack.get(i);
            Activity activity = l.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!activity.isDestroyed()) {
                l.controller.pause().stop().destroy();
            }
            log("== finished " + activity.getClass().getSimpleName());
            if (l.caller != null && l.request != null && l.request.requestCode >= 0
                    && !l.caller.isFinishing() && !l.caller.isDestroyed()) {
                shadowOf(l.caller).receiveResult(l.request.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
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
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            h = Math.max(1, root.getMeasuredHeight());
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(shots, String.format("%02d-%s.png", screens, what.split(" ")[0]));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   saved " + file);
    }

    private static void collectTexts(View view, StringBuilder out) {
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
}
