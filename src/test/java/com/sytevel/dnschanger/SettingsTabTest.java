/*
 * Drives the Settings tab of a launched MainActivity under Robolectric: the protocol and preset
 * spinners, the DNS fields, the Apply button, the VPN switch and the limits on interstitial ads.
 * Its static helpers are shared with AppStartTest; those that act on the UI idle the main looper
 * for 100 ms, so listeners and posted work run before the next check. Service starts are seen
 * through the application's queue of started-service intents, which nextService pops one at a
 * time. Tests therefore drain the queue before a click whose intent they need to read.
 */
package com.sytevel.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Advances Robolectric's main-looper clock by ms and runs whatever falls due, delayed tasks up
     * to that time included.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle(100);
    }

    /**
     * The preset spinner is looked up as the first child of spinnerContainer on every call,
     * because its entries depend on the protocol: 9 for the default protocol and 5 for DoH.
     */
    static Spinner presets(Activity a) {
        return (Spinner) ((FrameLayout) a.findViewById(R.id.spinnerContainer)).getChildAt(0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * This only sets the text, with no idle; the tests rely on the value being read at a later
     * click or launch.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Returns null once no started-service intent is left in the queue.
     */
    static Intent nextService(Activity a) {
        return shadowOf(a.getApplication()).getNextStartedService();
    }

    @Test
    public void protocolChoiceShowsItsFieldAndPresetsFillAndLockTheFields() throws Exception {
        Activity a = StartApp.launch();
        Spinner protocol = a.findViewById(R.id.protocolSpinner);
        View dot = a.findViewById(R.id.dotContainer), doh = a.findViewById(R.id.dohContainer);
        // With the first protocol selected, neither the DoT port field nor the DoH URL field is
        // shown.
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, doh.getVisibility());
        assertEquals(9, presets(a).getCount());

        // Preset 2 fills both DNS fields and disables manual editing; preset 0 turns editing back
        // on.
        select(presets(a), 2);
        assertEquals("8.8.8.8", text(a, R.id.primaryDnsEdit));
        assertEquals("8.8.4.4", text(a, R.id.secondaryDnsEdit));
        assertFalse(a.findViewById(R.id.primaryDnsEdit).isEnabled());
        select(presets(a), 0);
        assertTrue(a.findViewById(R.id.primaryDnsEdit).isEnabled());

        select(protocol, 2);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.GONE, doh.getVisibility());
        assertEquals("Cloudflare DoT (1.1.1.1:853)", presets(a).getItemAtPosition(1));
        // The typed port 8853 is replaced by the preset's 853 and the port field is locked, so a
        // preset controls every field it fills.
        type(a, R.id.dotPortEdit, "8853");
        select(presets(a), 3);
        assertEquals("9.9.9.9", text(a, R.id.primaryDnsEdit));
        assertEquals("853", text(a, R.id.dotPortEdit));
        assertFalse(a.findViewById(R.id.dotPortEdit).isEnabled());

        select(protocol, 3);
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.VISIBLE, doh.getVisibility());
        // Switching to DoH changes the preset list to 5 entries, and preset 4 fills both the IP
        // address and the DoH URL.
        assertEquals(5, presets(a).getCount());
        select(presets(a), 4);
        assertEquals("94.140.14.14", text(a, R.id.primaryDnsEdit));
        assertEquals("https://dns.adguard.com/dns-query", text(a, R.id.dohUrlEdit));

        select(protocol, 0);
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, doh.getVisibility());
    }

    @Test
    public void settingsComeBackOnTheNextStart() throws Exception {
        Activity a = StartApp.launch();
        select(a.findViewById(R.id.protocolSpinner), 2);
        // Nothing is applied here: typing and selecting alone must be saved, because a new launch
        // shows the same values.
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        type(a, R.id.secondaryDnsEdit, "127.0.0.2");
        type(a, R.id.dotPortEdit, "8853");
        Activity b = StartApp.launch();
        assertEquals(2, ((Spinner) b.findViewById(R.id.protocolSpinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, b.findViewById(R.id.dotContainer).getVisibility());
        assertEquals("127.0.0.1", text(b, R.id.primaryDnsEdit));
        assertEquals("127.0.0.2", text(b, R.id.secondaryDnsEdit));
        assertEquals("8853", text(b, R.id.dotPortEdit));
        ShadowVpnService.setPrepareResult(null);
        // Turning the VPN on here is what makes the third launch show the switch checked and the
        // status Connected.
        click(b, R.id.vpnSwitch);

        select(b.findViewById(R.id.protocolSpinner), 3);
        select(presets(b), 2);
        Activity c = StartApp.launch();
        assertEquals(3, ((Spinner) c.findViewById(R.id.protocolSpinner)).getSelectedItemPosition());
        assertEquals(2, presets(c).getSelectedItemPosition());
        assertEquals("8.8.8.8", text(c, R.id.primaryDnsEdit));
        assertEquals("https://dns.google/dns-query", text(c, R.id.dohUrlEdit));
        assertFalse(c.findViewById(R.id.primaryDnsEdit).isEnabled());
        assertTrue(((Switch) c.findViewById(R.id.vpnSwitch)).isChecked());
        assertEquals("Connected", text(c, R.id.connectionStatus));
        // Drains the start intents queued so far, so the next intent read is the STOP_VPN one from
        // the click below.
        while (nextService(c) != null) { }
        click(c, R.id.vpnSwitch);
        assertTrue(nextService(c).getBooleanExtra("STOP_VPN", false));
    }

    @Test
    public void applyChecksTheConfiguration() throws Exception {
        Activity a = StartApp.launch();
        click(a, R.id.applyDnsBtn);
        // With errors, Apply shows the error list, each line ending in a newline, and then the
        // save message, so the latest toast is the save message.
        assertTrue(ShadowToast.showedToast("Configuration errors:\nPrimary DNS is required\n"));
        assertEquals("DNS settings saved. Enable VPN to apply.", ShadowToast.getTextOfLatestToast());

        select(a.findViewById(R.id.protocolSpinner), 2);
        type(a, R.id.primaryDnsEdit, "300.1.1.1");
        type(a, R.id.secondaryDnsEdit, "x");
        type(a, R.id.dotPortEdit, "70000");
        click(a, R.id.applyDnsBtn);
        // All invalid fields are reported in one toast, in the order primary, secondary, DoT port.
        assertTrue(ShadowToast.showedToast(
                "Configuration errors:\nInvalid primary DNS server\nInvalid secondary DNS server\nInvalid DoT port\n"));

        select(a.findViewById(R.id.protocolSpinner), 3);
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        // An empty secondary server is accepted; only the DoH URL's scheme is wrong here.
        type(a, R.id.secondaryDnsEdit, "");
        type(a, R.id.dohUrlEdit, "http://127.0.0.1/dns-query");
        click(a, R.id.applyDnsBtn);
        assertTrue(ShadowToast.showedToast("Configuration errors:\nInvalid DoH URL (must use HTTPS)\n"));
        type(a, R.id.dohUrlEdit, "https://127.0.0.1/dns-query");
        click(a, R.id.applyDnsBtn);
        assertTrue(ShadowToast.showedToast("DNS configuration is valid"));
    }

    @Test
    public void vpnSwitchAsksConsentStartsAndStopsTheService() throws Exception {
        Activity a = StartApp.launch();
        Switch vpn = a.findViewById(R.id.vpnSwitch);
        // An invalid primary address stops the switch before the consent step: it stays off, the
        // status stays Disconnected and no service is started.
        type(a, R.id.primaryDnsEdit, "abc");
        click(a, R.id.vpnSwitch);
        assertTrue(ShadowToast.showedToast("Invalid DNS IP address"));
        assertFalse(vpn.isChecked());
        assertEquals("Disconnected", text(a, R.id.connectionStatus));
        assertNull(nextService(a));

        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        ShadowActivity shadow = shadowOf(a);
        click(a, R.id.vpnSwitch);
        // With no prepare result preset, the click opens the VPN consent activity; answering it
        // with RESULT_CANCELED must leave the switch off.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast("VPN permission denied"));
        assertFalse(vpn.isChecked());

        // Drains the intent queue before the accepted attempt, so nextService below returns the
        // start intent that attempt causes.
        while (nextService(a) != null) { }
        click(a, R.id.vpnSwitch);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent start = nextService(a);
        assertEquals(DnsVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals("127.0.0.1", start.getStringExtra("PRIMARY_DNS"));
        // An empty secondary field is sent as an empty string, not left out.
        assertEquals("", start.getStringExtra("SECONDARY_DNS"));
        assertEquals("UDP", start.getStringExtra("DNS_PROTOCOL"));
        assertEquals("Connected", text(a, R.id.connectionStatus));
        assertTrue(ShadowToast.showedToast("VPN started with UDP"));

        click(a, R.id.vpnSwitch);
        assertTrue(nextService(a).getBooleanExtra("STOP_VPN", false));
        assertEquals("Disconnected", text(a, R.id.connectionStatus));
        assertEquals("VPN stopping...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyWithTheVpnOnRestartsItWithTheNewSettings() throws Exception {
        Activity a = StartApp.launch();
        ShadowVpnService.setPrepareResult(null);
        select(a.findViewById(R.id.protocolSpinner), 2);
        type(a, R.id.primaryDnsEdit, "127.0.0.1");
        type(a, R.id.dotPortEdit, "8853");
        click(a, R.id.vpnSwitch);
        Intent start = nextService(a);
        assertEquals("DOT", start.getStringExtra("DNS_PROTOCOL"));
        assertEquals(8853, start.getIntExtra("DOT_PORT", 0));

        select(a.findViewById(R.id.protocolSpinner), 3);
        type(a, R.id.dohUrlEdit, "https://127.0.0.1/dns-query");
        // Apply while the VPN runs sends STOP_VPN at once; the restart with the new DoH settings
        // only appears after the main looper has run for another second.
        click(a, R.id.applyDnsBtn);
        assertTrue(nextService(a).getBooleanExtra("STOP_VPN", false));
        // Drains whatever was queued with the stop, so the first intent after the idle is the
        // restart.
        while (nextService(a) != null) { }
        idle(1000);
        Intent restart = nextService(a);
        assertNotNull(restart);
        assertEquals("DOH", restart.getStringExtra("DNS_PROTOCOL"));
        assertEquals("https://127.0.0.1/dns-query", restart.getStringExtra("DOH_URL"));
        assertTrue(((Switch) a.findViewById(R.id.vpnSwitch)).isChecked());
        assertEquals("Connected", text(a, R.id.connectionStatus));
        click(a, R.id.vpnSwitch);
        assertTrue(nextService(a).getBooleanExtra("STOP_VPN", false));
    }

    @Test
    public void interstitialAdsAreShownAtMostFiveADayAndAMinuteApart() throws Exception {
        Activity a = StartApp.launch();
        SharedPreferences prefs = a.getSharedPreferences("DnsPrefs", 0);
        // Each ad check comes 2.5 s of main-looper time after launch and 1 s after its preset
        // change.
        idle(2500);
        select(presets(a), 1);
        idle(1000);
        // A preset change shows an ad and counts it in DnsPrefs; a second change within the same
        // minute must not raise the count.
        assertEquals(1, prefs.getInt("adCountToday", 0));
        select(presets(a), 2);
        idle(1000);
        assertEquals(1, prefs.getInt("adCountToday", 0));

        // Setting the last ad to 61 s ago clears the one-minute gap, so with a count of 5 the
        // daily limit is the only reason the next change shows no ad.
        prefs.edit().putLong("lastAdShownTime", System.currentTimeMillis() - 61_000).putInt("adCountToday", 5).commit();
        Activity b = StartApp.launch();
        idle(2500);
        select(presets(b), 3);
        idle(1000);
        assertEquals(5, prefs.getInt("adCountToday", 0));
    }
}
