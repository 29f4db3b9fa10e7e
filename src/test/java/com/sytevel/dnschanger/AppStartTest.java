/*
 * Checks, under Robolectric, what a launch through StartApp builds, and that settings and the VPN
 * state survive recreation of the activity. The first test walks the launched MainActivity: the
 * application singleton, ad readiness, the analytics log line, the hidden action bar, both tabs
 * and every view each tab must hold. The second drives an ActivityController through two
 * recreations. It uses the shared helpers from SettingsTabTest to type, select, click and pull
 * started-service intents. It checks that the Settings and Statistics pages agree with what was
 * entered before each recreation.
 */
package com.sytevel.dnschanger;

import static com.sytevel.dnschanger.SettingsTabTest.click;
import static com.sytevel.dnschanger.SettingsTabTest.idle;
import static com.sytevel.dnschanger.SettingsTabTest.nextService;
import static com.sytevel.dnschanger.SettingsTabTest.select;
import static com.sytevel.dnschanger.SettingsTabTest.text;
import static com.sytevel.dnschanger.SettingsTabTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsMainActivityWithBothTabs() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();
        assertTrue(activity instanceof MainActivity);
        MyApplication app = (MyApplication) activity.getApplication();
        assertSame(app, MyApplication.getInstance());
        assertTrue(app.isUnityAdsReady());
        // The analytics event is checked through Robolectric's captured log for the
        // FirebaseAnalytics tag, so it passes only if one message holds both the event name and
        // the app_started status.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.contains("app_activity") && l.msg.contains("dns_status=app_started")));
        assertFalse(activity.getSupportActionBar().isShowing());

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Settings", tabs.getTabAt(0).getText().toString());
        assertEquals("Statistics", tabs.getTabAt(1).getText().toString());
        for (int id : new int[] {R.id.vpnSwitch, R.id.primaryDnsEdit, R.id.secondaryDnsEdit,
                R.id.connectionStatus, R.id.statusIndicator, R.id.applyDnsBtn, R.id.protocolSpinner,
                R.id.spinnerContainer, R.id.dohContainer, R.id.dohUrlEdit, R.id.dotContainer, R.id.dotPortEdit}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }

        // The Statistics page exists only once ViewPager2 has created it, so the tab is selected
        // and the main looper idled before its views are looked up.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Fragment statistics = ReflectionHelpers.getField(activity, "statisticsFragment");
        // FragmentStateAdapter tags each fragment "f" plus its item id, which by default is the
        // position, so "f1" is the page at position 1; assertSame proves the adapter shows the
        // very instance held in the activity's statisticsFragment field.
        assertSame(statistics, activity.getSupportFragmentManager().findFragmentByTag("f1"));
        View page = statistics.requireView();
        for (int id : new int[] {R.id.responseTimeValue, R.id.requestsBlockedValue, R.id.connectionStatusStats,
                R.id.vpnStatusText, R.id.currentDnsTextView, R.id.dnsSpeedChart, R.id.refreshBtn,
                R.id.statusIndicatorStats}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), page.findViewById(id));
        }
        assertEquals("VPN: OFF", ((TextView) page.findViewById(R.id.vpnStatusText)).getText().toString());
    }

    @Test
    public void afterTheActivityIsRecreatedTheTabsShowTheStateAndApplyAndTheSwitchWork() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.controller();
        Activity a = controller.get();
        select(a.findViewById(R.id.protocolSpinner), 2);
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        // Visiting the Statistics tab and coming back makes sure both pages have been created
        // before the state is saved by recreate.
        showTab(a, 1);
        showTab(a, 0);

        a = controller.recreate().get();
        idle(100);
        assertEquals(2, ((Spinner) a.findViewById(R.id.protocolSpinner)).getSelectedItemPosition());
        assertEquals("127.0.0.1", text(a, R.id.primaryDnsEdit));
        click(a, R.id.applyDnsBtn);
        assertTrue(ShadowToast.showedToast("DNS configuration is valid"));
        // With a null prepare result, VPN consent counts as already given, so the switch click
        // starts the service directly instead of opening the consent screen.
        ShadowVpnService.setPrepareResult(null);
        click(a, R.id.vpnSwitch);
        assertEquals("DOT", nextService(a).getStringExtra("DNS_PROTOCOL"));
        assertEquals("VPN started with DOT", ShadowToast.getTextOfLatestToast());
        showTab(a, 1);
        assertTrue(text(a, R.id.currentDnsTextView), text(a, R.id.currentDnsTextView).contains("\nProtocol: DNS over TLS (DoT)"));
        showTab(a, 0);

        a = controller.recreate().get();
        idle(100);
        assertTrue(((Switch) a.findViewById(R.id.vpnSwitch)).isChecked());
        assertEquals("Connected", text(a, R.id.connectionStatus));
        // After the second recreate the switch comes back on, yet no new start intent is queued:
        // recreation alone must not start the service again.
        assertNull(nextService(a));
        click(a, R.id.vpnSwitch);
        assertTrue(nextService(a).getBooleanExtra("STOP_VPN", false));
        assertEquals("Disconnected", text(a, R.id.connectionStatus));
    }

    /**
     * Selects a tab and lets the main looper run 100 ms, so the page change and any posted work
     * finish before the caller reads views.
     */
    private static void showTab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(position).select();
        idle(100);
    }
}
