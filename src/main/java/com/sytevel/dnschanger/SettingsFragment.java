/*
 * Lets the user pick a DNS transport (UDP, TCP, TLS or HTTPS) and a preset or custom server pair,
 * saves every change to the "DnsPrefs" shared preferences, and passes VPN start, stop and restart
 * requests to the hosting MainActivity. It also loads Unity interstitial ads and shows them after
 * chosen user actions, limited by a daily count and a minimum gap that are also kept in
 * "DnsPrefs". onViewCreated runs the setup in a fixed order: views first, then both spinners, then
 * click and text listeners, and restoring saved values last. The shared ignoreSpinnerEvents flag
 * keeps spinner listeners quiet while the code changes selections itself.
 */
package com.sytevel.dnschanger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.text.DateFormat;
import java.util.Date;

public class SettingsFragment extends Fragment implements IUnityAdsInitializationListener {

    // Unity Ads IDs
    private final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    /**
     * Passed straight to UnityAds.initialize, so the SDK is asked for live ads rather than test
     * ads.
     */
    private final boolean TEST_MODE = false;
    /**
     * The same placement name is used for both UnityAds.load and UnityAds.show, so a loaded ad can
     * only be shown through this id.
     */
    private final String INTERSTITIAL_AD_UNIT_ID = "Interstitial_Android";

    // Ad load state tracking
    private boolean isAdLoaded = false;
    /**
     * Set by the initialization callbacks and read before every load attempt; a false value makes
     * loadInterstitialAd start initialization again instead of loading.
     */
    private boolean isSdkInitialized = false;
    /**
     * Shared by the initialization retry path and the load retry path; a success on either path
     * sets it back to zero.
     */
    private int adLoadRetryCount = 0;
    private static final int MAX_AD_RETRIES = 3;
    /**
     * Stamped when a load is requested and again when one succeeds, so the scheduleAdLoad cooldown
     * runs from whichever happened last.
     */
    private long lastAdRequestTime = 0;
    private static final long AD_REQUEST_COOLDOWN = 30000; // 30 seconds cooldown

    // Unity Ads listeners
    private IUnityAdsLoadListener loadListener;
    private IUnityAdsShowListener showListener;

    // UI Components
    private Switch vpnSwitch;
    private EditText primaryDnsEdit, secondaryDnsEdit;
    private Spinner dnsSpinner, protocolSpinner;
    private TextView connectionStatus;
    private View statusIndicator;
    private MaterialButton applyDnsBtn;

    // UI components for protocol settings
    private EditText dohUrlEdit, dotPortEdit;
    private LinearLayout dohContainer, dotContainer;

    // Preferences
    private static final String PREFS_NAME = "DnsPrefs";
    private static final String KEY_SELECTED_DNS_POSITION = "selectedDnsPosition";
    private static final String KEY_PRIMARY_DNS = "primaryDns";
    private static final String KEY_SECONDARY_DNS = "secondaryDns";
    private static final String KEY_DNS_PROTOCOL = "dnsProtocol";
    private static final String KEY_DOH_URL = "dohUrl";
    private static final String KEY_DOT_PORT = "dotPort";

    private Handler mainHandler;
    /**
     * While true, both spinner listeners return at once, so selections made by the code neither
     * save over stored values nor request ads.
     */
    private boolean ignoreSpinnerEvents = false;

    // Ad frequency control
    private static final String KEY_LAST_AD_SHOWN_TIME = "lastAdShownTime";
    private static final String KEY_AD_COUNT_TODAY = "adCountToday";
    private static final String KEY_AD_COUNT_DATE = "adCountDate";
    /**
     * A fifth ad in one day stops further ads until the date string changes.
     */
    private static final int MAX_ADS_PER_DAY = 5;
    private static final long MIN_TIME_BETWEEN_ADS = 60000; // 1 minute in milliseconds

    /**
     * In-memory copies of the three frequency keys; saveAdPreferences writes them back and
     * loadAdPreferences restores them when the view is created.
     */
    private long lastAdShownTime = 0;
    private int adCountToday = 0;
    /**
     * Holds the device-locale date text, and only string equality with today's text is checked, so
     * any change of that text counts as a new day.
     */
    private String adCountDate = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every delayed ad step and retry is posted here so it runs on the UI thread; onDestroy
        // clears all of them at once.
        mainHandler = new Handler(Looper.getMainLooper());

        // Initialize Unity Ads
        initializeUnityAds();

        // Frequency state must be in memory before any listener can call canShowAd.
        loadAdPreferences();
        initializeViews(view);
        setupProtocolSpinner();
        // The DNS spinner is built here; it must exist before loadPreferences or the protocol
        // listener call updateDnsPresets, which sets its adapter.
        setupDnsSpinner();
        setupClickListeners();
        // Runs last because restoring values fires the text watchers and spinner listeners that
        // the earlier steps attached.
        loadPreferences();
    }

    private void initializeUnityAds() {
        Log.d("UnityAds", "🚀 STARTING UNITY ADS INITIALIZATION IN SETTINGS");
        debugAdStatus();

        // Initialize listeners BEFORE SDK init
        initializeAdListeners();

        // When another screen has already initialized the SDK, initialization is skipped and only
        // a load is scheduled.
        if (UnityAds.isInitialized()) {
            Log.d("UnityAds", "✅ SDK ALREADY INITIALIZED");
            isSdkInitialized = true;
            scheduleAdLoad();
            return;
        }

        try {
            // An anonymous listener is passed here, so these callbacks, not the fragment's own
            // listener methods, drive the retry and load logic.
            UnityAds.initialize(requireContext(), UNITY_GAME_ID, TEST_MODE, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    Log.d("UnityAds", "✅ SDK INITIALIZATION COMPLETE");
                    isSdkInitialized = true;
                    adLoadRetryCount = 0; // Reset retry count on success

                    debugAdStatus();

                    // Schedule ad load instead of immediate load
                    mainHandler.post(() -> scheduleAdLoad());
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    Log.e("UnityAds", "❌ SDK INITIALIZATION FAILED: " + error + " - " + message);
                    isSdkInitialized = false;

                    debugAdStatus();

                    // Implement retry logic
                    if (adLoadRetryCount < MAX_AD_RETRIES) {
                        mainHandler.postDelayed(() -> {
                            adLoadRetryCount++;
                            Log.d("UnityAds", "🔄 RETRYING SDK INIT (Attempt: " + adLoadRetryCount + ")");
                            initializeUnityAds();
                        }, 10000); // Retry after 10 seconds
                    }
                }
            });
        } catch (Exception e) {
            Log.e("UnityAds", "❌ EXCEPTION DURING INIT: " + e.getMessage());
        }
    }

    private void initializeAdListeners() {
        Log.d("UnityAds", "📞 SETTING UP AD LISTENERS");

        // Each call to initializeAdListeners replaces both listeners, so a retried initialization
        // swaps in new listener objects.
        loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                Log.d("UnityAds", "✅ AD LOADED SUCCESSFULLY: " + placementId);
                isAdLoaded = true;
                adLoadRetryCount = 0; // Reset retry count on successful load
                // Stamping the time on success means a scheduleAdLoad within the next 30 seconds
                // is skipped.
                lastAdRequestTime = System.currentTimeMillis();
                debugAdStatus();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.e("UnityAds", "❌ AD FAILED TO LOAD: " + placementId + " - " + error + " - " + message);
                isAdLoaded = false;
                // Incremented before the limit check, so the first failure uses count 1 both for
                // the check and for the delay.
                adLoadRetryCount++;

                debugAdStatus();

                // Retry with a delay that grows with the attempt count
                if (adLoadRetryCount <= MAX_AD_RETRIES) {
                    long retryDelay = calculateRetryDelay(adLoadRetryCount, error);
                    mainHandler.postDelayed(() -> {
                        Log.d("UnityAds", "🔄 RETRYING AD LOAD (Attempt: " + adLoadRetryCount + "/" + MAX_AD_RETRIES + ")");
                        // If the SDK has dropped back to uninitialized by the time the delay ends,
                        // this retry does nothing.
                        if (isSdkInitialized) {
                            loadInterstitialAd();
                        }
                    }, retryDelay);
                } else {
                    Log.w("UnityAds", "⚠️ MAX AD LOAD RETRIES REACHED - PAUSING FOR 5 MINUTES");
                    // Reset retry count after longer cooldown
                    mainHandler.postDelayed(() -> {
                        // After the pause the counter starts over; loadInterstitialAd itself
                        // starts initialization again if the SDK is no longer initialized.
                        adLoadRetryCount = 0;
                        loadInterstitialAd();
                    }, 300000); // 5 minutes cooldown
                }
            }
        };

        showListener = new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.e("UnityAds", "❌ AD SHOW FAILED: " + placementId + " - " + error + " - " + message);
                isAdLoaded = false;
                // A failed show queues a fresh load, but scheduleAdLoad drops it if a request was
                // stamped in the last 30 seconds.
                scheduleAdLoad();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.d("UnityAds", "🎬 AD SHOW STARTED: " + placementId);
                // Cleared as soon as playback starts, so a second show request during or after
                // this ad finds nothing loaded and is refused.
                isAdLoaded = false;
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.d("UnityAds", "👆 AD CLICKED: " + placementId);
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Log.d("UnityAds", "✅ AD SHOW COMPLETED: " + placementId + " - State: " + state);
                // The next ad is requested after each completion, still subject to the 30-second
                // request cooldown.
                scheduleAdLoad();
            }
        };
    }

    /**
     * Picks a base delay by looking for text in the error's string form and multiplies it by the
     * attempt count.
     */
    private long calculateRetryDelay(int retryCount, UnityAds.UnityAdsLoadError error) {
        long baseDelay;
        String errorStr = error.toString();

        // Matched with contains on the enum's text, so any error name holding "NO_FILL" or
        // "NETWORK" takes that branch and all others take the default.
        if (errorStr.contains("NO_FILL")) {
            baseDelay = 30000; // 30 seconds for no fill
        } else if (errorStr.contains("NETWORK")) {
            baseDelay = 15000; // 15 seconds for network errors
        } else {
            baseDelay = 20000; // 20 seconds default
        }

        // Linear backoff
        return baseDelay * retryCount;
    }

    /**
     * Drops the request if one was stamped less than 30 seconds ago; otherwise loads after two
     * seconds. A dropped request is not queued for later.
     */
    private void scheduleAdLoad() {
        // Check if enough time has passed since last request
        long timeSinceLastRequest = System.currentTimeMillis() - lastAdRequestTime;
        if (timeSinceLastRequest < AD_REQUEST_COOLDOWN) {
            Log.d("UnityAds", "⏸️ AD LOAD COOLDOWN - Skipping");
            return;
        }

        mainHandler.postDelayed(() -> {
            loadInterstitialAd();
        }, 2000);
    }

    private void loadInterstitialAd() {
        // Starting initialization here also leads to a load, since a successful initialization
        // schedules one.
        if (!isSdkInitialized) {
            Log.e("UnityAds", "❌ CANNOT LOAD AD - SDK NOT INITIALIZED");
            initializeUnityAds();
            return;
        }

        Log.d("UnityAds", "📥 LOADING INTERSTITIAL AD");
        debugAdStatus();

        // Stamped before the SDK call, so even a load that throws starts the cooldown.
        lastAdRequestTime = System.currentTimeMillis();
        try {
            UnityAds.load(INTERSTITIAL_AD_UNIT_ID, loadListener);
        } catch (Exception e) {
            Log.e("UnityAds", "❌ EXCEPTION DURING AD LOAD: " + e.getMessage());
        }
    }

    private void debugAdStatus() {
        Log.d("UnityAds", "=== UNITY ADS DEBUG ===");
        Log.d("UnityAds", "Game ID: " + UNITY_GAME_ID);
        Log.d("UnityAds", "Ad Unit ID: " + INTERSTITIAL_AD_UNIT_ID);
        Log.d("UnityAds", "Test Mode: " + TEST_MODE);
        // Reads the SDK's own state, which can differ from the isSdkInitialized field while
        // initialization is in progress.
        Log.d("UnityAds", "SDK Initialized: " + UnityAds.isInitialized());
        Log.d("UnityAds", "Ad Loaded: " + isAdLoaded);
        Log.d("UnityAds", "Retry Count: " + adLoadRetryCount);
        Log.d("UnityAds", "=== END DEBUG ===");
    }

    // Ad frequency control methods
    private boolean canShowAd() {
        long currentTime = System.currentTimeMillis();
        String currentDate = DateFormat.getDateInstance().format(new Date());

        // Reset count if it's a new day
        if (!currentDate.equals(adCountDate)) {
            adCountToday = 0;
            adCountDate = currentDate;
            saveAdPreferences();
        }

        // Check daily limit
        if (adCountToday >= MAX_ADS_PER_DAY) {
            Log.d("AdFrequency", "Daily ad limit reached: " + adCountToday + "/" + MAX_ADS_PER_DAY);
            return false;
        }

        // Check time interval between ads
        if (currentTime - lastAdShownTime < MIN_TIME_BETWEEN_ADS) {
            long waitTime = MIN_TIME_BETWEEN_ADS - (currentTime - lastAdShownTime);
            Log.d("AdFrequency", "Too soon to show ad. Wait: " + waitTime + "ms");
            return false;
        }

        return true;
    }

    /**
     * Called right after UnityAds.show returns, so a show that is later reported as failed still
     * counts toward the daily limit and the gap.
     */
    private void recordAdShown() {
        lastAdShownTime = System.currentTimeMillis();
        adCountToday++;
        saveAdPreferences();
        Log.d("AdFrequency", "Ad shown. Count today: " + adCountToday + "/" + MAX_ADS_PER_DAY);
    }

    /**
     * The frequency gate is checked when this is called, but the SDK and loaded state are checked
     * a second later inside the posted runnable, when they may have changed.
     */
    public void showInterstitialAd() {
        Log.d("UnityAds", "🎯 SHOW INTERSTITIAL AD CALLED");
        debugAdStatus();

        // Check frequency control before showing ad
        if (!canShowAd()) {
            Log.d("UnityAds", "⏸️ Ad frequency control: Cannot show ad now");
            return;
        }

        // Add a small delay to ensure UI is ready
        mainHandler.postDelayed(() -> {
            Log.d("UnityAds", "🎯 ATTEMPTING TO SHOW AD NOW");

            if (UnityAds.isInitialized() && isAdLoaded) {
                Log.d("UnityAds", "🎯 SDK INITIALIZED & AD LOADED - SHOWING AD");
                try {
                    UnityAdsShowOptions options = new UnityAdsShowOptions();
                    // requireActivity throws if the fragment has been detached during the delay;
                    // the catch below logs that, and the show is then neither made nor counted.
                    UnityAds.show(requireActivity(), INTERSTITIAL_AD_UNIT_ID, options, showListener);
                    recordAdShown();
                } catch (Exception e) {
                    Log.e("UnityAds", "❌ EXCEPTION DURING AD SHOW: " + e.getMessage());
                }
            } else {
                Log.e("UnityAds", "❌ CANNOT SHOW AD - SDK: " + UnityAds.isInitialized() + ", Ad Loaded: " + isAdLoaded);
            }
        }, 1000); // 1 second delay
    }

    /**
     * The event name is only logged; every trigger goes through the same frequency gate.
     */
    public void showAdWithFrequencyControl(String eventType) {
        Log.d("UnityAds", "🎯 Show ad triggered by: " + eventType);
        showInterstitialAd();
    }

    // Ad frequency preference methods
    private void loadAdPreferences() {
        // Shares the "DnsPrefs" file with the DNS settings but uses its own keys.
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        lastAdShownTime = prefs.getLong(KEY_LAST_AD_SHOWN_TIME, 0);
        adCountToday = prefs.getInt(KEY_AD_COUNT_TODAY, 0);
        adCountDate = prefs.getString(KEY_AD_COUNT_DATE, "");

        // Reset if new day
        String currentDate = DateFormat.getDateInstance().format(new Date());
        // The day reset here changes only memory; it reaches storage at the next saveAdPreferences
        // call.
        if (!currentDate.equals(adCountDate)) {
            adCountToday = 0;
            adCountDate = currentDate;
        }

        Log.d("AdFrequency", "Loaded ad preferences - Count: " + adCountToday + ", Date: " + adCountDate);
    }

    private void saveAdPreferences() {
        try {
            SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_LAST_AD_SHOWN_TIME, lastAdShownTime);
            editor.putInt(KEY_AD_COUNT_TODAY, adCountToday);
            editor.putString(KEY_AD_COUNT_DATE, adCountDate);
            // apply writes in the background; a failure to get a context is caught and logged, and
            // the in-memory counters stay as they are.
            editor.apply();
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error saving ad preferences: " + e.getMessage());
        }
    }

    /**
     * The protocol views are looked up without being required, so every later use of them checks
     * for null.
     */
    private void initializeViews(View view) {
        vpnSwitch = view.findViewById(R.id.vpnSwitch);
        primaryDnsEdit = view.findViewById(R.id.primaryDnsEdit);
        secondaryDnsEdit = view.findViewById(R.id.secondaryDnsEdit);
        connectionStatus = view.findViewById(R.id.connectionStatus);
        statusIndicator = view.findViewById(R.id.statusIndicator);
        applyDnsBtn = view.findViewById(R.id.applyDnsBtn);

        // Initialize protocol setting components
        dohUrlEdit = view.findViewById(R.id.dohUrlEdit);
        dotPortEdit = view.findViewById(R.id.dotPortEdit);
        dohContainer = view.findViewById(R.id.dohContainer);
        dotContainer = view.findViewById(R.id.dotContainer);

        // Set default values for protocol fields
        if (dohUrlEdit != null) {
            // Set before the text watchers are attached, so these defaults are not saved;
            // loadPreferences then replaces them with the stored or default values.
            dohUrlEdit.setText("https://cloudflare-dns.com/dns-query");
        }
        if (dotPortEdit != null) {
            dotPortEdit.setText("853");
        }

        // The switch and status show the VPN state that MainActivity holds. Set before the switch
        // has its listener, so nothing is started again.
        MainActivity mainActivity = getMainActivity();
        // The switch state is set here, before setupClickListeners adds its listener, so this
        // setChecked does not call startVpn or stopVpn.
        if (mainActivity != null) {
            vpnSwitch.setChecked(mainActivity.isVpnConnected());
            updateConnectionStatus(mainActivity.isVpnConnected());
        }
    }

    /**
     * The item order fixes the protocol codes used everywhere: 0 UDP, 1 TCP, 2 DoT, 3 DoH. The
     * same numbers are saved under KEY_DNS_PROTOCOL, so reordering the list changes how stored
     * values are read.
     */
    private void setupProtocolSpinner() {
        // getView is non-null here because this runs from onViewCreated.
        protocolSpinner = getView().findViewById(R.id.protocolSpinner);

        String[] protocols = {
                "Traditional DNS (UDP)",
                "Traditional DNS (TCP)",
                "DNS over TLS (DoT)",
                "DNS over HTTPS (DoH)"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item, protocols);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);

        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreSpinnerEvents) return;

                updateProtocolUI(position);
                // Installing a new adapter moves the DNS spinner back to its first entry, Custom,
                // for the newly chosen protocol.
                updateDnsPresets(position);
                // Saves the protocol along with the DNS spinner position as it now stands.
                savePreferences();

                // Show ad when protocol changes (only if not ignoring events and after user interaction)
                if (position > 0 && !ignoreSpinnerEvents) {
                    showAdWithFrequencyControl("protocol_change");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Hides both optional sections first, so at most one is visible and a switch to UDP or TCP
     * leaves none.
     */
    private void updateProtocolUI(int protocolPosition) {
        // Hide all protocol-specific containers
        if (dohContainer != null) dohContainer.setVisibility(View.GONE);
        if (dotContainer != null) dotContainer.setVisibility(View.GONE);

        switch (protocolPosition) {
            case 2: // DoT
                if (dotContainer != null) dotContainer.setVisibility(View.VISIBLE);
                break;
            case 3: // DoH
                if (dohContainer != null) dohContainer.setVisibility(View.VISIBLE);
                break;
            default: // Traditional UDP/TCP
                // No additional fields needed
                break;
        }
    }

    /**
     * Position 0 is Custom in every list, and each later index must match the case numbers in the
     * matching fill method: DoT and DoH have four presets and the default list has eight.
     */
    private void updateDnsPresets(int protocolPosition) {
        String[] presets;

        switch (protocolPosition) {
            case 2: // DoT
                presets = new String[] {
                        "Custom",
                        "Cloudflare DoT (1.1.1.1:853)",
                        "Google DoT (8.8.8.8:853)",
                        "Quad9 DoT (9.9.9.9:853)",
                        "AdGuard DoT (94.140.14.14:853)"
                };
                break;
            case 3: // DoH
                presets = new String[] {
                        "Custom",
                        "Cloudflare DoH (cloudflare-dns.com)",
                        "Google DoH (dns.google)",
                        "Quad9 DoH (dns.quad9.net)",
                        "AdGuard DoH (dns.adguard.com)"
                };
                break;
            default: // Traditional DNS
                presets = new String[] {
                        "Custom",
                        "Cloudflare (1.1.1.1, 1.0.0.1)",
                        "Google (8.8.8.8, 8.8.4.4)",
                        "Quad9 (9.9.9.9, 149.112.112.112)",
                        "OpenDNS (208.67.222.222, 208.67.220.220)",
                        "AdGuard DNS (94.140.14.14, 94.140.15.15)",
                        "CleanBrowsing (185.228.168.9, 185.228.169.9)",
                        "Alternate DNS (198.101.242.72, 23.253.163.53)",
                        "Verisign DNS (64.6.64.6, 64.6.65.6)"
                };
                break;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The saved preset position is read against whichever list is set here, so the protocol
        // must be restored before the preset.
        dnsSpinner.setAdapter(adapter);
    }

    private void setupDnsSpinner() {
        FrameLayout spinnerContainer = getView().findViewById(R.id.spinnerContainer);

        // Create spinner programmatically
        dnsSpinner = new Spinner(requireContext());
        dnsSpinner.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.spinner_background));

        // Add spinner to container
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        spinnerContainer.addView(dnsSpinner, params);

        dnsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreSpinnerEvents) return;

                // Custom unlocks the fields and keeps whatever text is already in them.
                if (position == 0) {
                    // Custom mode - enable editing
                    enableCustomDnsFields(true);
                } else {
                    // Preset mode - auto-set fields and disable editing
                    ignoreSpinnerEvents = true;
                    fillDnsFieldsForPosition(position);
                    enableCustomDnsFields(false);
                    ignoreSpinnerEvents = false;

                    // Show ad when user selects a preset DNS configuration
                    if (position > 0) {
                        showAdWithFrequencyControl("dns_preset_selected");
                    }
                }
                // Runs for both Custom and preset choices, so the spinner position is always
                // stored.
                savePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * A preset locks the server fields and the protocol fields together; only Custom lets the user
     * edit them.
     */
    private void enableCustomDnsFields(boolean enabled) {
        primaryDnsEdit.setEnabled(enabled);
        secondaryDnsEdit.setEnabled(enabled);

        // Enable/disable protocol-specific fields
        if (dohUrlEdit != null) dohUrlEdit.setEnabled(enabled);
        if (dotPortEdit != null) dotPortEdit.setEnabled(enabled);
    }

    /**
     * Uses the protocol spinner's current position to choose the matching case table, because the
     * same preset index means different servers under different protocols.
     */
    private void fillDnsFieldsForPosition(int position) {
        int protocolPosition = protocolSpinner.getSelectedItemPosition();

        switch (protocolPosition) {
            case 2: // DoT
                fillDoTFieldsForPosition(position);
                break;
            case 3: // DoH
                fillDoHFieldsForPosition(position);
                break;
            default: // Traditional DNS
                fillTraditionalDnsFieldsForPosition(position);
                break;
        }
    }

    /**
     * Cases 1–8 follow the order of the default preset list; position 0 or any other value leaves
     * the fields unchanged.
     */
    private void fillTraditionalDnsFieldsForPosition(int position) {
        switch (position) {
            case 1:
                fillDnsFields("1.1.1.1", "1.0.0.1");
                break;
            case 2:
                fillDnsFields("8.8.8.8", "8.8.4.4");
                break;
            case 3:
                fillDnsFields("9.9.9.9", "149.112.112.112");
                break;
            case 4:
                fillDnsFields("208.67.222.222", "208.67.220.220");
                break;
            case 5:
                fillDnsFields("94.140.14.14", "94.140.15.15");
                break;
            case 6:
                fillDnsFields("185.228.168.9", "185.228.169.9");
                break;
            case 7:
                fillDnsFields("198.101.242.72", "23.253.163.53");
                break;
            case 8:
                fillDnsFields("64.6.64.6", "64.6.65.6");
                break;
        }
    }

    /**
     * Each preset also sets the TLS port back to 853, replacing any custom port.
     */
    private void fillDoTFieldsForPosition(int position) {
        switch (position) {
            case 1:
                fillDnsFields("1.1.1.1", "1.0.0.1");
                if (dotPortEdit != null) dotPortEdit.setText("853");
                break;
            case 2:
                fillDnsFields("8.8.8.8", "8.8.4.4");
                if (dotPortEdit != null) dotPortEdit.setText("853");
                break;
            case 3:
                fillDnsFields("9.9.9.9", "149.112.112.112");
                if (dotPortEdit != null) dotPortEdit.setText("853");
                break;
            case 4:
                fillDnsFields("94.140.14.14", "94.140.15.15");
                if (dotPortEdit != null) dotPortEdit.setText("853");
                break;
        }
    }

    /**
     * Each preset sets both the server addresses and the HTTPS endpoint URL shown in the DoH
     * section.
     */
    private void fillDoHFieldsForPosition(int position) {
        switch (position) {
            case 1:
                fillDnsFields("1.1.1.1", "1.0.0.1");
                if (dohUrlEdit != null) dohUrlEdit.setText("https://cloudflare-dns.com/dns-query");
                break;
            case 2:
                fillDnsFields("8.8.8.8", "8.8.4.4");
                if (dohUrlEdit != null) dohUrlEdit.setText("https://dns.google/dns-query");
                break;
            case 3:
                fillDnsFields("9.9.9.9", "149.112.112.112");
                if (dohUrlEdit != null) dohUrlEdit.setText("https://dns.quad9.net/dns-query");
                break;
            case 4:
                fillDnsFields("94.140.14.14", "94.140.15.15");
                if (dohUrlEdit != null) dohUrlEdit.setText("https://dns.adguard.com/dns-query");
                break;
        }
    }

    /**
     * Each setText here fires the text watcher, so a preset saves the preferences twice, once per
     * field.
     */
    private void fillDnsFields(String primary, String secondary) {
        primaryDnsEdit.setText(primary);
        secondaryDnsEdit.setText(secondary);
    }

    private void setupClickListeners() {
        applyDnsBtn.setOnClickListener(v -> {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                // Validation runs before either branch, so it happens whether or not the VPN is
                // on.
                mainActivity.validateDnsConfiguration();
                if (vpnSwitch.isChecked()) {
                    // A restart happens only when the switch is on; otherwise the settings are
                    // only saved and the user is told so.
                    mainActivity.restartVpn();
                    // Show ad when user applies DNS settings with VPN on
                    mainHandler.postDelayed(() -> {
                        showAdWithFrequencyControl("vpn_applied");
                    }, 1500);
                } else {
                    mainActivity.showToast("DNS settings saved. Enable VPN to apply.");
                    // Show ad when saving DNS settings
                    showAdWithFrequencyControl("dns_saved");
                }
            }
            // Runs even when no MainActivity is attached, so the button always stores the current
            // fields.
            savePreferences();
        });

        // This listener also fires when the code changes the switch, for example through
        // setVpnSwitchState, so those calls start or stop the VPN too.
        vpnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                if (isChecked) {
                    mainActivity.startVpn();
                    // Show ad when VPN is started
                    mainHandler.postDelayed(() -> {
                        showAdWithFrequencyControl("vpn_connected");
                    }, 2000);
                } else {
                    mainActivity.stopVpn();
                }
            }
            // startVpn may have turned the switch back off; the status shows where it is now.
            updateConnectionStatus(vpnSwitch.isChecked());
            savePreferences();
        });

        // Save changes when text fields change
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                savePreferences();
            }
        };

        primaryDnsEdit.addTextChangedListener(textWatcher);
        secondaryDnsEdit.addTextChangedListener(textWatcher);
        if (dohUrlEdit != null) dohUrlEdit.addTextChangedListener(textWatcher);
        if (dotPortEdit != null) dotPortEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Public so MainActivity can report VPN changes; it returns early when the fragment has no
     * view, since the status views may not exist.
     */
    public void updateConnectionStatus(boolean connected) {
        if (getView() == null) return;

        if (connected) {
            connectionStatus.setText("Connected");
            statusIndicator.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.status_indicator_connected));
        } else {
            connectionStatus.setText("Disconnected");
            statusIndicator.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.status_indicator_disconnected));
        }
    }

    /**
     * setChecked fires the switch listener whenever the value actually changes, so this can start
     * or stop the VPN and save.
     */
    public void setVpnSwitchState(boolean checked) {
        if (vpnSwitch != null) {
            vpnSwitch.setChecked(checked);
        }
    }

    // DNS Storage methods
    private void savePreferences() {
        try {
            SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Save all settings
            editor.putInt(KEY_SELECTED_DNS_POSITION, dnsSpinner.getSelectedItemPosition());
            editor.putString(KEY_PRIMARY_DNS, primaryDnsEdit.getText().toString());
            editor.putString(KEY_SECONDARY_DNS, secondaryDnsEdit.getText().toString());
            editor.putInt(KEY_DNS_PROTOCOL, protocolSpinner.getSelectedItemPosition());

            // Save protocol-specific settings
            if (dohUrlEdit != null) {
                editor.putString(KEY_DOH_URL, dohUrlEdit.getText().toString());
            }
            if (dotPortEdit != null) {
                editor.putString(KEY_DOT_PORT, dotPortEdit.getText().toString());
            }

            editor.apply();
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error saving preferences: " + e.getMessage());
        }
    }

    /**
     * Restores protocol, preset and field values with spinner listeners suppressed, so a restore
     * neither overwrites stored values nor requests ads.
     */
    private void loadPreferences() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        // Set ignore flag to prevent ad showing during load
        ignoreSpinnerEvents = true;

        // Load protocol selection first (this affects UI)
        int protocolPosition = prefs.getInt(KEY_DNS_PROTOCOL, 0);
        // The protocol is restored before the preset list is built. Example: a stored protocol 3
        // installs the DoH list, so a stored preset 2 picks the second DoH entry.
        protocolSpinner.setSelection(protocolPosition);
        updateProtocolUI(protocolPosition);
        updateDnsPresets(protocolPosition);

        // Load DNS selection
        int selectedPosition = prefs.getInt(KEY_SELECTED_DNS_POSITION, 0);
        // Only the position is restored; the fields take their stored text below rather than being
        // refilled from the preset.
        dnsSpinner.setSelection(selectedPosition);

        // Load DNS servers. Every value is read before any field is set: each setText saves all
        // the fields through the text watcher.
        String primaryDns = prefs.getString(KEY_PRIMARY_DNS, "");
        String secondaryDns = prefs.getString(KEY_SECONDARY_DNS, "");
        String dohUrl = prefs.getString(KEY_DOH_URL, "https://cloudflare-dns.com/dns-query");
        String dotPort = prefs.getString(KEY_DOT_PORT, "853");

        // Each setText fires the text watcher and saves, but since every value was read first, no
        // field overwrites a value that has not been restored yet.
        primaryDnsEdit.setText(primaryDns);
        secondaryDnsEdit.setText(secondaryDns);

        // Load protocol-specific settings
        if (dohUrlEdit != null) {
            dohUrlEdit.setText(dohUrl);
        }
        if (dotPortEdit != null) {
            dotPortEdit.setText(dotPort);
        }

        // Enable/disable fields based on selection
        enableCustomDnsFields(selectedPosition == 0);

        // Reset ignore flag once the spinners have delivered the selections made above, which
        // they post when attached and again at their first layout.
        dnsSpinner.post(() -> mainHandler.post(() -> ignoreSpinnerEvents = false));
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity; callers then skip
     * the VPN actions.
     */
    private MainActivity getMainActivity() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }

    // Getter methods
    public String getPrimaryDns() {
        // Trimmed, so surrounding spaces in the field are never passed on.
        return primaryDnsEdit.getText().toString().trim();
    }

    public String getSecondaryDns() {
        return secondaryDnsEdit.getText().toString().trim();
    }

    public int getProtocolPosition() {
        return protocolSpinner.getSelectedItemPosition();
    }

    public String getDohUrl() {
        return dohUrlEdit != null ? dohUrlEdit.getText().toString().trim() : "";
    }

    public String getDotPort() {
        // Falls back to 853 when the port field is absent, matching the default used elsewhere.
        return dotPortEdit != null ? dotPortEdit.getText().toString().trim() : "853";
    }

    // IUnityAdsInitializationListener implementation
    @Override
    public void onInitializationComplete() {
        Log.d("UnityAds", "✅ onInitializationComplete callback");
        isSdkInitialized = true;
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAds", "❌ onInitializationFailed callback: " + error + " - " + message);
        isSdkInitialized = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload ad when returning to fragment (if not already loaded)
        if (isSdkInitialized && !isAdLoaded) {
            Log.d("UnityAds", "🔄 FRAGMENT RESUMED - RELOADING AD");
            scheduleAdLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up handler
        if (mainHandler != null) {
            // Removes every pending runnable, including retries and the five-minute pause, so none
            // runs against a destroyed fragment.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }
}
