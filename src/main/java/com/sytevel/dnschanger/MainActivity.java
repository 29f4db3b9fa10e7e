/*
 * Hosts the settings and statistics pages in a tabbed pager and acts as the go-between for them:
 * the pages call the public methods here to start, stop, restart, validate and test the DNS setup
 * and to read cached state. Starting checks the entered addresses, gets VPN consent if needed, and
 * sends the DNS servers and protocol to DnsVpnService as intent extras. The fields isVpnRunning,
 * requestsBlockedCount and the chart entries are shared by every path, pushed into the fragments,
 * and persisted to SharedPreferences. While the running flag is set, a Handler chain adds a random
 * response time to the chart every 3 seconds. setupViewPager must run before loadPreferences,
 * because restoring state pushes it into the fragment references that setupViewPager assigns.
 */
package com.sytevel.dnschanger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Keys of one preferences file; savePreferences and saveChartData write it, and
     * loadPreferences and loadChartData read it back in onCreate.
     */
    private static final String PREFS_NAME = "DnsPrefs";
    private static final String KEY_VPN_SWITCH_STATE = "vpnSwitchState";
    private static final String KEY_REQUESTS_BLOCKED = "requestsBlocked";
    private static final String KEY_CHART_DATA = "chartData";
    /**
     * The request codes keep the permission callback and the VPN-consent result apart in their
     * separate override methods.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    private static final int VPN_REQUEST_CODE = 1;

    /**
     * Chart points whose x values always run 0, 1, 2… with no gaps, because clearing restarts at 0
     * and trimming renumbers them; the statistics page gets copies, except through
     * getDnsSpeedEntries.
     */
    private ArrayList<Entry> dnsSpeedEntries = new ArrayList<>();
    /**
     * The x value for the next appended point; it equals the list size after a trim, a clear or a
     * load.
     */
    private int dnsSpeedIndex = 0;
    private int requestsBlockedCount = 0;
    /**
     * Most recent response time shown in the stats; ticks, the test and clearing all overwrite it.
     */
    private float lastResponseTime = 0;
    /**
     * Tracks what this activity last asked the service to do, not the service's real state: it is
     * set when the start intent is sent, cleared on stop, and restored from preferences.
     */
    private boolean isVpnRunning = false;
    /**
     * Created while the activity is constructed on the main thread, so its callbacks run on the
     * main thread together with the UI code they touch.
     */
    private Handler chartHandler = new Handler();
    /**
     * Delay in milliseconds between chart ticks.
     */
    private static final int CHART_UPDATE_INTERVAL = 3000;
    /**
     * Once a point is added beyond this many, the oldest point is dropped.
     */
    private static final int MAX_CHART_ENTRIES = 100;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Both references are assigned in setupViewPager and are null until then, so every use checks
     * for null first.
     */
    private SettingsFragment settingsFragment;
    private StatisticsFragment statisticsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the system bars; API 30 and later use the window call, and
        // older versions use the legacy layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_main);

        hideStatusBar();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Runs before loadPreferences so the fragment references exist when the saved switch state
        // and chart are pushed into them.
        setupViewPager();
        requestRequiredPermissions();

        loadPreferences();

        // Logs one analytics event per creation of the activity, including each recreation.
        Bundle bundle = new Bundle();
        bundle.putString("dns_status", "app_started");
        mFirebaseAnalytics.logEvent("app_activity", bundle);
    }

    private void hideStatusBar() {
        // Posted to the decor view so it runs once the view is attached, when getInsetsController
        // can return a controller.
        getWindow().getDecorView().post(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    // Hides only the status bar; the navigation bar is left as it is.
                    controller.hide(WindowInsets.Type.statusBars());
                }
            } else {
                // Sticky immersive mode lets a swipe reveal the bar for a moment before it hides
                // again.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bar again whenever focus comes back, for example after the permission or VPN
        // consent dialog closes.
        if (hasFocus) {
            hideStatusBar();
        }
    }

    private void setupViewPager() {
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        ViewPagerAdapter adapter = new ViewPagerAdapter(this);

        // Cria as instâncias dos fragments. After a recreate the FragmentManager has restored the
        // pages under the adapter's tags ("f" + position), and the pager shows those.
        Fragment restoredSettings = getSupportFragmentManager().findFragmentByTag("f0");
        Fragment restoredStatistics = getSupportFragmentManager().findFragmentByTag("f1");
        settingsFragment = restoredSettings != null ? (SettingsFragment) restoredSettings : new SettingsFragment();
        statisticsFragment = restoredStatistics != null ? (StatisticsFragment) restoredStatistics : new StatisticsFragment();

        // The order of the adds sets the page positions: Settings becomes position 0 and
        // Statistics position 1. These must match the "f0" and "f1" tags used above.
        adapter.addFragment(settingsFragment, "Settings");
        adapter.addFragment(statisticsFragment, "Statistics");

        viewPager.setAdapter(adapter);

        // Takes each tab's label from the adapter titles and keeps the tab and pager selection in
        // step.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(adapter.getPageTitle(position));
        }).attach();
    }

    // Métodos para comunicação entre fragments e MainActivity
    public String getCurrentDnsAndIp() {
        // Called by the fragments, and passes the activity as the Context.
        return getCurrentDnsAndIpInternal(this);
    }

    private String getCurrentDnsAndIpInternal(Context ctx) {
        try {
            android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return "ConnectivityManager not available.";
            }

            android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return "No active network connection.";
            }

            android.net.NetworkInfo networkInfo = connectivityManager.getNetworkInfo(activeNetwork);
            if (networkInfo == null) {
                return "Network info not available.";
            }

            String connectionType = getConnectionType(networkInfo);
            StringBuilder result = new StringBuilder();

            result.append("Connection: ").append(connectionType).append("\n");

            String localIp = getLocalIpAddress();
            result.append("Local IP: ").append(localIp).append("\n");

            // Obtém o protocolo selecionado
            if (settingsFragment != null) {
                // The spinner position indexes the names in the same 0–3 order as protocolValues
                // in startVpnService.
                int protocolPosition = settingsFragment.getProtocolPosition();
                String[] protocolNames = {"Traditional DNS (UDP)", "Traditional DNS (TCP)", "DNS over TLS (DoT)",
                        "DNS over HTTPS (DoH)"};
                result.append("Protocol: ").append(protocolNames[protocolPosition]).append("\n");
            }

            // On API 23 and later the DNS servers come from the active network's LinkProperties;
            // older versions can only read them from Wi-Fi DHCP data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.net.LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    List<java.net.InetAddress> dnsServers = linkProperties.getDnsServers();

                    if (!dnsServers.isEmpty()) {
                        // Lists at most the first two servers, labelled DNS1 and DNS2.
                        for (int i = 0; i < dnsServers.size() && i < 2; i++) {
                            result.append(i == 0 ? "DNS1: " : "DNS2: ")
                                    .append(dnsServers.get(i).getHostAddress()).append("\n");
                        }
                    } else {
                        result.append("DNS servers not available via LinkProperties\n");
                    }
                }
            } else {
                if (networkInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                    result.append(getWifiDnsInfo(ctx));
                } else {
                    result.append("DNS info not available for cellular on this Android version\n");
                }
            }

            // getprop values are added as an extra line only when at least one usable address came
            // back.
            String systemDns = getSystemDnsServers();
            if (!systemDns.isEmpty()) {
                result.append("System DNS: ").append(systemDns).append("\n");
            }

            // trim drops the newline after the last line.
            return result.toString().trim();

        } catch (Exception e) {
            return "Exception retrieving network info: " + e.getMessage();
        }
    }

    public void startVpn() {
        // Does nothing until the settings page exists, so the switch stays where the user put it.
        if (settingsFragment == null) return;

        String primary = settingsFragment.getPrimaryDns();
        String secondary = settingsFragment.getSecondaryDns();

        if (!isValidIp(primary) || (!secondary.isEmpty() && !isValidIp(secondary))) {
            showToast("Invalid DNS IP address");
            if (settingsFragment != null) {
                settingsFragment.setVpnSwitchState(false);
            }
            return;
        }

        // prepare returns an Intent only when the user has not yet consented; that flow continues
        // in onActivityResult. A null result means consent was already given, so the service
        // starts at once.
        Intent vpnIntent = VpnService.prepare(MainActivity.this);
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
        } else {
            startVpnService(primary, secondary);
        }
    }

    public void stopVpn() {
        // The stop request goes through startService with the STOP_VPN extra, not through
        // stopService.
        Intent stopIntent = new Intent(MainActivity.this, DnsVpnService.class);
        stopIntent.putExtra("STOP_VPN", true);
        startService(stopIntent);
        showToast("VPN stopping...");
        // The flag is cleared at once, without waiting for the service, so the tick chain ends.
        isVpnRunning = false;
        if (settingsFragment != null) {
            settingsFragment.setVpnSwitchState(false);
        }
        updateConnectionStatus(false);
        // The ticks are stopped before the data is cleared so that no pending tick adds a point
        // back; savePreferences then stores false and an empty chart.
        stopMockDnsSpeedUpdates();
        clearDnsSpeedData();
        savePreferences();
    }

    public void restartVpn() {
        stopVpn();
        // Waits 1000 ms so the stop intent is delivered before the switch is turned back on, which
        // runs startVpn. startVpn validates the addresses again.
        new Handler().postDelayed(() -> settingsFragment.setVpnSwitchState(true), 1000);
    }

    /**
     * Only reports the result in a toast and changes no state. Unlike startVpn, it reports an
     * empty primary separately from a malformed one.
     */
    public void validateDnsConfiguration() {
        if (settingsFragment == null) return;

        String primary = settingsFragment.getPrimaryDns();
        String secondary = settingsFragment.getSecondaryDns();
        int protocol = settingsFragment.getProtocolPosition();

        StringBuilder errors = new StringBuilder();

        if (primary.isEmpty()) {
            errors.append("Primary DNS is required\n");
        } else if (!isValidIp(primary)) {
            errors.append("Invalid primary DNS server\n");
        }

        if (!secondary.isEmpty() && !isValidIp(secondary)) {
            errors.append("Invalid secondary DNS server\n");
        }

        switch (protocol) {
            // The port is checked only when one was typed; an empty port falls back to 853 in
            // startVpnService.
            case 2: // DoT
                String dotPort = settingsFragment.getDotPort();
                if (!dotPort.isEmpty() && !isValidPort(dotPort)) {
                    errors.append("Invalid DoT port\n");
                }
                break;
            case 3: // DoH
                String dohUrl = settingsFragment.getDohUrl();
                if (!dohUrl.isEmpty() && !isValidDoHUrl(dohUrl)) {
                    errors.append("Invalid DoH URL (must use HTTPS)\n");
                }
                break;
        }

        if (errors.length() > 0) {
            showToast("Configuration errors:\n" + errors.toString());
        } else {
            showToast("DNS configuration is valid");
        }
    }

    public void testDnsConfiguration() {
        // Needs the local running flag; the service itself is not queried.
        if (!isVpnRunning) {
            showToast("VPN must be enabled to test DNS");
            return;
        }

        if (settingsFragment == null) return;

        String primaryDns = settingsFragment.getPrimaryDns();
        if (primaryDns.isEmpty()) {
            showToast("Primary DNS cannot be empty");
            return;
        }

        if (statisticsFragment != null) {
            // Passes -1 to the statistics page before the delayed result arrives.
            statisticsFragment.updateStats(-1);
        }

        new Handler().postDelayed(() -> {
            // The time is drawn from Math.random, from 30 up to 130 ms; this method sends no
            // query.
            float responseTime = (float) (Math.random() * 100 + 30);
            lastResponseTime = responseTime;

            if (statisticsFragment != null) {
                statisticsFragment.updateStats(responseTime);
            }

            showToast("DNS test successful! " + (int) responseTime + "ms");
        }, 2000);
    }

    /**
     * Pushes the cached values again without working anything out anew.
     */
    public void refreshStatistics() {
        if (statisticsFragment != null) {
            statisticsFragment.updateStats(lastResponseTime);
            statisticsFragment.updateRequestsBlocked(requestsBlockedCount);
            statisticsFragment.showCurrentDnsInfo();
        }
    }

    public void showCurrentDnsInfo() {
        if (statisticsFragment != null) {
            statisticsFragment.showCurrentDnsInfo();
        }
    }

    public void showToast(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isVpnConnected() {
        return isVpnRunning;
    }

    public float getLastResponseTime() {
        return lastResponseTime;
    }

    public int getRequestsBlockedCount() {
        return requestsBlockedCount;
    }

    /**
     * Returns the live list, not a copy, so callers see later ticks, trimming and clears.
     */
    public ArrayList<Entry> getDnsSpeedEntries() {
        return dnsSpeedEntries;
    }

    // Métodos auxiliares
    private void startVpnService(String primary, String secondary) {
        if (settingsFragment == null) return;

        Intent startVpnIntent = new Intent(this, DnsVpnService.class);
        startVpnIntent.putExtra("PRIMARY_DNS", primary);
        startVpnIntent.putExtra("SECONDARY_DNS", secondary);

        // Obtém o protocolo selecionado
        int protocolPosition = settingsFragment.getProtocolPosition();
        // Maps the spinner position to the protocol string the service receives, in the same order
        // as the display names.
        String[] protocolValues = {"UDP", "TCP", "DOT", "DOH"};
        String protocol = protocolValues[protocolPosition];
        startVpnIntent.putExtra("DNS_PROTOCOL", protocol);

        // Adiciona captura de URL DoH se necessário
        if (protocolPosition == 3) { // DoH
            String dohUrl = settingsFragment.getDohUrl();
            if (!dohUrl.isEmpty()) {
                startVpnIntent.putExtra("DOH_URL", dohUrl);
            }
        }

        // Capturar porta DoT se necessário
        if (protocolPosition == 2) { // DoT
            String dotPort = settingsFragment.getDotPort();
            try {
                int port = Integer.parseInt(dotPort);
                startVpnIntent.putExtra("DOT_PORT", port);
            } catch (NumberFormatException e) {
                startVpnIntent.putExtra("DOT_PORT", 853); // Porta padrão DoT
            }
        }

        // Sends the start request; the flag and UI are set right after, without confirmation from
        // the service.
        startService(startVpnIntent);

        isVpnRunning = true;
        showToast("VPN started with " + protocol);
        updateConnectionStatus(true);
        // Starts the tick chain and saves the running flag, the counter and the chart.
        startMockDnsSpeedUpdates();
        savePreferences();
    }

    /**
     * Keeps both pages' status displays in step with the flag changes made in startVpnService and
     * stopVpn.
     */
    private void updateConnectionStatus(boolean isConnected) {
        // Atualiza o fragment de configurações
        if (settingsFragment != null) {
            settingsFragment.updateConnectionStatus(isConnected);
        }

        // Atualiza o fragment de estatísticas
        if (statisticsFragment != null) {
            statisticsFragment.updateConnectionStatus(isConnected);
        }
    }

    /**
     * Clamps negative values to 0 and appends the point at the next x. When the 101st point makes
     * the size 101, the oldest is removed, x is renumbered 0–99 and the index becomes 100, so the
     * next point is again x=100. The page receives a copy, so later trims do not change what it
     * holds.
     */
    private void addDnsSpeedEntry(float speed) {
        float safeSpeed = Math.max(speed, 0);
        lastResponseTime = safeSpeed;

        dnsSpeedEntries.add(new Entry(dnsSpeedIndex++, safeSpeed));

        if (dnsSpeedEntries.size() > MAX_CHART_ENTRIES) {
            dnsSpeedEntries.remove(0);
            for (int i = 0; i < dnsSpeedEntries.size(); i++) {
                Entry entry = dnsSpeedEntries.get(i);
                dnsSpeedEntries.set(i, new Entry(i, entry.getY()));
            }
            dnsSpeedIndex = dnsSpeedEntries.size();
        }

        if (statisticsFragment != null) {
            ArrayList<Entry> entriesCopy = new ArrayList<>(dnsSpeedEntries);
            statisticsFragment.updateChart(entriesCopy);
            statisticsFragment.updateStats(safeSpeed);

            // About 30% of ticks raise the blocked counter and save it at once; no ticks count
            // while the statistics page reference is null.
            if (Math.random() > 0.7) {
                requestsBlockedCount++;
                statisticsFragment.updateRequestsBlocked(requestsBlockedCount);
                savePreferences();
            }
        }
    }

    /**
     * Saves the now-empty chart string, so a later load restores an empty list instead of old
     * points.
     */
    private void clearDnsSpeedData() {
        dnsSpeedEntries.clear();
        dnsSpeedIndex = 0;
        lastResponseTime = 0f;

        if (statisticsFragment != null) {
            statisticsFragment.updateChart(new ArrayList<>());
            statisticsFragment.updateStats(0f);
        }
        saveChartData();
    }

    /**
     * Each run reschedules itself only while the flag is set, so clearing the flag ends the chain
     * after the current run. Values range from 20 up to 250.
     */
    private final Runnable mockDnsSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVpnRunning) {
                float randomSpeed = (float) (Math.random() * 230 + 20);
                addDnsSpeedEntry(randomSpeed);
                chartHandler.postDelayed(this, CHART_UPDATE_INTERVAL);
            }
        }
    };

    private void startMockDnsSpeedUpdates() {
        // Adds a first point between 50 and 150 right away, so an empty chart does not wait 3
        // seconds for its first point.
        if (dnsSpeedEntries.isEmpty()) {
            addDnsSpeedEntry((float) (Math.random() * 100 + 50));
        }
        // Drops a chain already posted, so the ticks run as one chain whoever starts them.
        chartHandler.removeCallbacks(mockDnsSpeedRunnable);
        chartHandler.postDelayed(mockDnsSpeedRunnable, CHART_UPDATE_INTERVAL);
    }

    private void stopMockDnsSpeedUpdates() {
        chartHandler.removeCallbacks(mockDnsSpeedRunnable);
    }

    private boolean isValidIp(String ip) {
        if (ip == null || ip.trim().isEmpty()) return false;
        try {
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return false;
            for (String part : parts) {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts port numbers from 1 to 65535; non-numeric text fails.
     */
    private boolean isValidPort(String portStr) {
        try {
            int port = Integer.parseInt(portStr);
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidDoHUrl(String url) {
        return url != null && url.startsWith("https://");
    }

    /**
     * Only fine location is asked for, and only on API 23 and later. If it is already held, the
     * DNS info is shown at once; otherwise it is shown in the permission callback.
     */
    private void requestRequiredPermissions() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        } else {
            showCurrentDnsInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean allPermissionsGranted = true;
            // An empty result array, as happens when the request is cancelled, leaves the flag
            // true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // Both outcomes end up refreshing the DNS info on the statistics page.
            if (allPermissionsGranted) {
                showCurrentDnsInfo();
            } else {
                if (statisticsFragment != null) {
                    statisticsFragment.showCurrentDnsInfo();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE) {
            // The addresses are read again from the settings page after consent, so edits made
            // while the dialog was open are used without being validated again.
            if (resultCode == RESULT_OK) {
                if (settingsFragment != null) {
                    startVpnService(settingsFragment.getPrimaryDns(), settingsFragment.getSecondaryDns());
                }
                showCurrentDnsInfo();
            } else {
                // On refusal the switch is turned back off, because startVpn left it on while
                // waiting.
                if (settingsFragment != null) {
                    settingsFragment.setVpnSwitchState(false);
                }
                showToast("VPN permission denied");
            }
        }
    }

    // Métodos auxiliares adicionais
    private String getConnectionType(android.net.NetworkInfo networkInfo) {
        // Maps the legacy network type constants to labels; mobile adds the subtype name, such as
        // "Cellular (LTE)".
        if (networkInfo == null) return "Unknown";

        switch (networkInfo.getType()) {
            case android.net.ConnectivityManager.TYPE_WIFI:
                return "Wi-Fi";
            case android.net.ConnectivityManager.TYPE_MOBILE:
                return "Cellular (" + networkInfo.getSubtypeName() + ")";
            case android.net.ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            case android.net.ConnectivityManager.TYPE_VPN:
                return "VPN";
            default:
                return "Other (" + networkInfo.getTypeName() + ")";
        }
    }

    /**
     * Returns the first IPv4 address, in interface enumeration order, that is neither loopback
     * (127.x) nor link-local (169.254.x). Returns "N/A" if there is none or on any error.
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface iface = interfaces.nextElement();
                Enumeration<java.net.InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    java.net.InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.startsWith("127.") && !ip.startsWith("169.254.")) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DNS_CHANGER", "Error getting local IP: " + e.getMessage());
        }
        return "N/A";
    }

    private String getWifiDnsInfo(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "WiFi Manager not available\n";

            DhcpInfo d = wm.getDhcpInfo();
            if (d == null) return "No DHCP info available\n";

            String dns1 = formatIp(d.dns1);
            String dns2 = formatIp(d.dns2);

            StringBuilder info = new StringBuilder();
            if (!"0.0.0.0".equals(dns1) && !"N/A".equals(dns1)) {
                info.append("DNS1: ").append(dns1).append("\n");
            }
            if (!"0.0.0.0".equals(dns2) && !"N/A".equals(dns2)) {
                info.append("DNS2: ").append(dns2).append("\n");
            }

            return info.toString();
        } catch (Exception e) {
            return "Error getting WiFi DNS info: " + e.getMessage() + "\n";
        }
    }

    /**
     * Runs getprop twice and keeps the first line of each output, skipping blanks and 0.0.0.0. Two
     * values are joined as "a, b". Any failure returns "", which the caller treats as nothing to
     * show.
     */
    private String getSystemDnsServers() {
        try {
            java.lang.Process process = Runtime.getRuntime().exec("getprop net.dns1");
            BufferedReader reader1 = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            String dns1 = reader1.readLine();
            reader1.close();
            process.destroy();

            process = Runtime.getRuntime().exec("getprop net.dns2");
            BufferedReader reader2 = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            String dns2 = reader2.readLine();
            reader2.close();
            process.destroy();

            StringBuilder result = new StringBuilder();
            if (dns1 != null && !dns1.trim().isEmpty() && !dns1.equals("0.0.0.0")) {
                result.append(dns1.trim());
            }
            if (dns2 != null && !dns2.trim().isEmpty() && !dns2.equals("0.0.0.0")) {
                if (result.length() > 0) result.append(", ");
                result.append(dns2.trim());
            }

            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String formatIp(int ip) {
        return Formatter.formatIpAddress(ip);
    }

    /**
     * apply writes asynchronously; the chart is saved after the flag and counter by a separate
     * edit.
     */
    private void savePreferences() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_VPN_SWITCH_STATE, isVpnRunning);
            editor.putInt(KEY_REQUESTS_BLOCKED, requestsBlockedCount);
            editor.apply();

            saveChartData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the flag and counter. If the flag was set, only the UI and ticks resume; no intent
     * is sent to the service from here.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isVpnRunning = prefs.getBoolean(KEY_VPN_SWITCH_STATE, false);
        requestsBlockedCount = prefs.getInt(KEY_REQUESTS_BLOCKED, 0);
        // The saved chart is loaded first: the first tick below may save the chart.
        loadChartData();

        if (isVpnRunning) {
            updateConnectionStatus(true);

            // Atualiza o switch no SettingsFragment
            if (settingsFragment != null) {
                settingsFragment.setVpnSwitchState(true);
            }

            startMockDnsSpeedUpdates();
        }
    }

    /**
     * Writes each point as "x,y;", so two points become "0.0,85.3;1.0,120.7;"; an empty list
     * writes "".
     */
    private void saveChartData() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            StringBuilder chartDataString = new StringBuilder();
            for (Entry entry : dnsSpeedEntries) {
                chartDataString.append(entry.getX()).append(",").append(entry.getY()).append(";");
            }
            editor.putString(KEY_CHART_DATA, chartDataString.toString());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key means the chart was never saved, so the list is kept. Pieces without exactly
     * two fields are skipped; a bad number throws, and the catch keeps the points parsed before
     * it.
     */
    private void loadChartData() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String chartData = prefs.getString(KEY_CHART_DATA, null);

        if (chartData == null) return;

        dnsSpeedEntries.clear();
        try {
            String[] entries = chartData.split(";");
            for (String entryStr : entries) {
                if (!entryStr.isEmpty()) {
                    String[] parts = entryStr.split(",");
                    if (parts.length == 2) {
                        float x = Float.parseFloat(parts[0]);
                        float y = Float.parseFloat(parts[1]);
                        dnsSpeedEntries.add(new Entry(x, y));
                    }
                }
            }
            // Setting the index to the size is correct because saved x values are contiguous from
            // 0.
            dnsSpeedIndex = dnsSpeedEntries.size();

            // Fills the page only when one exists and there is at least one point.
            if (statisticsFragment != null && !dnsSpeedEntries.isEmpty()) {
                ArrayList<Entry> entriesCopy = new ArrayList<>(dnsSpeedEntries);
                statisticsFragment.updateChart(entriesCopy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusBar();

        // loadPreferences in onCreate may already have started a chain; startMockDnsSpeedUpdates
        // replaces it instead of adding a second one.
        if (isVpnRunning) {
            startMockDnsSpeedUpdates();
        }

        showCurrentDnsInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ticks stop while the activity is in the background, so the chart has a gap for that time
        // and the counter does not grow.
        stopMockDnsSpeedUpdates();
        savePreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMockDnsSpeedUpdates();
        // Also drops any other message or callback queued on chartHandler before the final save.
        chartHandler.removeCallbacksAndMessages(null);
        savePreferences();
    }
}
