/*
 * Robolectric tests of the Statistics tab of MainActivity, driven through its real views.
 * statistics() sets VPN consent as already held, types a primary DNS on the settings page and
 * selects the tab, and toggleVpn() clicks the VPN switch on the settings page, so statistics()
 * comes before the first toggle. Both fragments are reached by reflection on MainActivity fields.
 * idle(ms), from SettingsTabTest, lets ms milliseconds of scheduled work run, which is how the
 * three-second chart ticks are counted.
 */
package com.sytevel.dnschanger;

import static com.sytevel.dnschanger.SettingsTabTest.idle;
import static com.sytevel.dnschanger.SettingsTabTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTabTest {
    /** Readies the VPN switch (consent held, primary DNS 127.0.0.1), then shows the Statistics tab; returns its page. */
    private static View statistics(MainActivity a) {
        // A null prepare result means VPN consent is already held, so the switch starts the VPN
        // without a consent screen; the consent-screen test skips this helper and answers that
        // screen itself.
        ShadowVpnService.setPrepareResult(null);
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle(100);
        return ((Fragment) ReflectionHelpers.getField(a, "statisticsFragment")).requireView();
    }

    private static void toggleVpn(MainActivity a) {
        ((Fragment) ReflectionHelpers.getField(a, "settingsFragment")).requireView().findViewById(R.id.vpnSwitch).performClick();
        idle(100);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int chartPoints(View page) {
        // Sums the points over all data sets; it throws if the chart was never given data.
        return ((LineChart) page.findViewById(R.id.dnsSpeedChart)).getData().getEntryCount();
    }

    @Test
    public void locationPermissionIsAskedAndTheDnsInfoShownGrantedOrNot() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.53"));
        link.addDnsServer(InetAddress.getByName("127.0.0.54"));
        // Set before launch so the activity reads these two servers as DNS1 and DNS2.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        MainActivity a = (MainActivity) StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        TextView info = statistics(a).findViewById(R.id.currentDnsTextView);
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Cleared first so that the assertions prove the result callback rewrote the text, for
            // a denial as much as a grant.
            info.setText("");
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
            String shown = info.getText().toString();
            assertTrue(shown, shown.startsWith("Connection: "));
            assertTrue(shown, shown.contains("\nLocal IP: "));
            assertTrue(shown, shown.contains("\nProtocol: Traditional DNS (UDP)\nDNS1: 127.0.0.53\nDNS2: 127.0.0.54"));
        }
    }

    @Test
    public void whileTheVpnIsOnTheChartGetsAPointEveryThreeSecondsKeptAcrossRestartsUntilStopped() throws Exception {
        MainActivity a = (MainActivity) StartApp.launch();
        View page = statistics(a);
        assertEquals("--", text(page, R.id.responseTimeValue));
        assertEquals("Disconnected", text(page, R.id.connectionStatusStats));
        assertEquals("VPN: OFF", text(page, R.id.vpnStatusText));

        toggleVpn(a);
        assertEquals("Connected", text(page, R.id.connectionStatusStats));
        assertEquals("VPN: ON", text(page, R.id.vpnStatusText));
        // Starting the VPN adds a point at once, before any tick.
        assertEquals(1, chartPoints(page));
        assertTrue(text(page, R.id.responseTimeValue).matches("\\d+ms"));

        // 360000 ms is 120 ticks, 121 points with the first, so the series is capped at 100 with x
        // renumbered 0 to 99, as the loop checks.
        idle(3000 * 120);
        List<Entry> entries = a.getDnsSpeedEntries();
        assertEquals(100, entries.size());
        for (int i = 0; i < 100; i++) assertEquals(i, entries.get(i).getX(), 0f);
        assertEquals(100, chartPoints(page));
        assertEquals(String.valueOf(a.getRequestsBlockedCount()), text(page, R.id.requestsBlockedValue));
        assertTrue(a.getRequestsBlockedCount() > 0);

        // A second activity starts with the same 100 points; the final check shows they are stored
        // under chartData in DnsPrefs.
        MainActivity b = (MainActivity) StartApp.launch();
        assertEquals(100, chartPoints(statistics(b)));

        toggleVpn(a);
        // Stopping empties the chart, and the stored series becomes an empty string rather than
        // being removed.
        assertEquals(0, chartPoints(page));
        assertEquals("", a.getSharedPreferences("DnsPrefs", 0).getString("chartData", null));
    }

    /**
     * Measures growth of the list, so it reads 0 once the list is at its cap of 100; these tests
     * stay far below it.
     */
    private static int pointsAddedIn(MainActivity a, int ms) {
        int before = a.getDnsSpeedEntries().size();
        idle(ms);
        return a.getDnsSpeedEntries().size() - before;
    }

    @Test
    public void oneChartPointEveryThreeSecondsAfterTheConsentScreenAndAfterReopening() throws Exception {
        ActivityController<? extends Activity> first = StartApp.controller();
        MainActivity a = (MainActivity) first.get();
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        // Without the consent that statistics() sets up, the toggle starts the consent screen for
        // a result.
        toggleVpn(a);
        first.pause();
        // Pause, RESULT_OK for the consent intent, then resume, as on returning from that screen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        first.resume();
        // 9000 ms gives three points, one per three seconds.
        assertEquals(3, pointsAddedIn(a, 9000));
        first.pause().stop().destroy();

        ActivityController<? extends Activity> second = StartApp.controller();
        MainActivity b = (MainActivity) second.get();
        // The VPN was left on, so a new activity keeps ticking; pausing stops the ticks and
        // resuming restarts them.
        assertEquals(3, pointsAddedIn(b, 9000));
        second.pause();
        assertEquals(0, pointsAddedIn(b, 9000));
        second.resume();
        assertEquals(3, pointsAddedIn(b, 9000));
    }

    @Test
    public void refreshTestsDnsOnlyWhileTheVpnIsOn() throws Exception {
        MainActivity a = (MainActivity) StartApp.launch();
        View page = statistics(a);
        page.findViewById(R.id.refreshBtn).performClick();
        // With the VPN off the click warns and then shows the refresh message, so that one is the
        // latest toast.
        assertTrue(ShadowToast.showedToast("VPN must be enabled to test DNS"));
        assertEquals("Refreshing DNS information...", ShadowToast.getTextOfLatestToast());

        toggleVpn(a);
        page.findViewById(R.id.refreshBtn).performClick();
        idle(100);
        // Within 100 ms the value reads Testing..., and within a further 2000 ms a toast reports
        // the measured time.
        assertEquals("Testing...", text(page, R.id.responseTimeValue));
        idle(2000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("DNS test successful! \\d+ms"));
        assertTrue(text(page, R.id.responseTimeValue).matches("\\d+ms"));
    }
}
