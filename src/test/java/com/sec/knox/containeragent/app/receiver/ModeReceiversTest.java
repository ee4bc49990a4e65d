/*
 * Checks the widget-update receiver and the store-launch receiver. widget(...) registers providers
 * with the shadow AppWidgetManager, and sentTo(...) collects broadcasts addressed to one
 * provider's component. installStore() registers a package that handles VIEW intents on the
 * samsungapps scheme. openStore() sends an explicit broadcast to SamsungAppStoreLaunchReceiver,
 * whose activity start is read from host.outside.
 */
package com.sec.knox.containeragent.app.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ModeReceiversTest {
    /**
     * Package that installStore() installs and the disabled-store test turns off.
     */
    static final String STORE = "com.sec.android.app.samsungapps";

    /**
     * Each test assigns this before calling the helpers, which all read it.
     */
    private Host host;

    /**
     * Matches the explicit component only, so broadcasts sent by action alone are not counted.
     */
    private List<Intent> sentTo(ComponentName provider) {
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (provider.equals(i.getComponent())) {
                sent.add(i);
            }
        }
        return sent;
    }

    /**
     * The provider component is pkg + ".Widget"; each id in ids is bound to it, and with no ids
     * the provider is installed with no bound widget.
     */
    private ComponentName widget(String pkg, int... ids) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        shadowOf(widgets).addInstalledProvider(info);
        for (int id : ids) {
            shadowOf(widgets).bindAppWidgetId(id, info.provider);
        }
        return info.provider;
    }

    @Test
    public void widgetUpdateReachesOnlyContainerProviders() {
        host = new Host();
        // Two providers carry the sec_container_1 prefix: the clock with ids 4 and 7, and the
        // planner with none; the personal provider has id 5.
        ComponentName clock = widget("sec_container_1.com.sec.android.widgetapp.digitalclock", 4, 7);
        ComponentName planner = widget("sec_container_1.com.sec.android.widgetapp.SPlannerAppWidget");
        ComponentName personal = widget("com.example.weather", 5);

        host.broadcast(new Intent("com.sec.knox.containeragent.update_widgets"));

        List<Intent> toClock = sentTo(clock);
        // The clock gets ENABLED then UPDATE, the update carrying exactly {4, 7} in order; the
        // planner gets one broadcast and the personal provider none.
        assertEquals(2, toClock.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_ENABLED, toClock.get(0).getAction());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, toClock.get(1).getAction());
        assertArrayEquals(new int[] {4, 7}, toClock.get(1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(1, sentTo(planner).size());
        assertTrue(sentTo(personal).isEmpty());
    }

    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        shadowOf(host.app.getPackageManager()).installPackage(store);
        ComponentName main = new ComponentName(STORE, STORE + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        // An implicit VIEW start adds CATEGORY_DEFAULT, so the filter needs it alongside the
        // samsungapps scheme in order to match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("samsungapps");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void openStore() {
        // Addresses the receiver class by explicit component, with no action.
        host.broadcast(new Intent().setComponent(new ComponentName(host.app, SamsungAppStoreLaunchReceiver.class)));
    }

    @Test
    public void storeLinkOpensTheStoreCategory() {
        host = new Host();
        installStore();

        openStore();

        // The last intent started is the store link; its data string and categoryTitle extra are
        // compared exactly.
        Intent link = host.outside.get(host.outside.size() - 1);
        assertEquals("samsungapps://KNOXCategoryList/0000003715 ", link.getDataString());
        assertEquals("KNOX", link.getStringExtra("categoryTitle"));
    }

    @Test
    public void storeLinkToastsWhenTheStoreIsDisabledAndDoesNothingWithoutIt() {
        host = new Host();
        // With checkActivities(true), starting an intent that no activity resolves throws instead
        // of being recorded.
        shadowOf(host.app).checkActivities(true);
        // Without the store installed, nothing is started and no toast appears.
        openStore();
        assertTrue(host.outside.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());

        installStore();
        // Once installed but disabled, the store is not started and the samsungapps_disabled toast
        // is shown.
        host.app.getPackageManager().setApplicationEnabledSetting(STORE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        openStore();
        assertTrue(host.outside.isEmpty());
        assertEquals(host.app.getString(R.string.samsungapps_disabled), ShadowToast.getTextOfLatestToast());
    }
}
