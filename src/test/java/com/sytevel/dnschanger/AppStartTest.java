package com.sytevel.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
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

        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Fragment statistics = ReflectionHelpers.getField(activity, "statisticsFragment");
        assertSame(statistics, activity.getSupportFragmentManager().findFragmentByTag("f1"));
        View page = statistics.requireView();
        for (int id : new int[] {R.id.responseTimeValue, R.id.requestsBlockedValue, R.id.connectionStatusStats,
                R.id.vpnStatusText, R.id.currentDnsTextView, R.id.dnsSpeedChart, R.id.refreshBtn,
                R.id.statusIndicatorStats}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), page.findViewById(id));
        }
        assertEquals("VPN: OFF", ((TextView) page.findViewById(R.id.vpnStatusText)).getText().toString());
    }
}
