package com.sytevel.dnschanger;

import android.app.Application;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

/**
 * Application class responsible for initializing Unity Ads SDK
 * This is called before any Activity is created
 */
public class MyApplication extends Application implements IUnityAdsInitializationListener {

    private static final String TAG = "UnityAdsApp";

    // Unity Ads Game ID
    private final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";

    // Test mode flag passed to the SDK
    private final boolean TEST_MODE = false;

    // Singleton instance for global access
    private static MyApplication instance;

    // Initialization status tracker
    private boolean isUnityAdsInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before SDK initialization so getInstance() returns this object from any later code.
        // It is null until onCreate has run.
        instance = this;

        Log.d(TAG, "Application onCreate - Initializing Unity Ads");

        // Initialize Unity Ads SDK as early as possible
        initializeUnityAds();
    }

    /**
     * Initialize Unity Ads SDK
     * This must be called before loading any ads
     */
    private void initializeUnityAds() {
        // Any exception is logged and swallowed so app startup continues. The ready flag then
        // stays false.
        try {
            Log.d(TAG, "Starting Unity Ads initialization...");
            Log.d(TAG, "Game ID: " + UNITY_GAME_ID);
            Log.d(TAG, "Test Mode: " + TEST_MODE);

            // Initialize Unity Ads SDK
            UnityAds.initialize(
                    getApplicationContext(),
                    UNITY_GAME_ID,
                    TEST_MODE,
                    this  // Initialization listener
            );

        } catch (Exception e) {
            Log.e(TAG, "Exception during Unity Ads initialization", e);
        }
    }

    /**
     * Callback when Unity Ads initialization completes successfully
     */
    @Override
    public void onInitializationComplete() {
        // Set only from the SDK's success callback, not when initialize() returns.
        isUnityAdsInitialized = true;
        Log.d(TAG, "✓ Unity Ads SDK initialized successfully");
        Log.d(TAG, "Ready to load and show ads");
    }

    /**
     * Callback when Unity Ads initialization fails
     */
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        // Cleared on failure so isUnityAdsReady() reports false even after an earlier success.
        isUnityAdsInitialized = false;
        Log.e(TAG, "✗ Unity Ads initialization FAILED");
        Log.e(TAG, "Error: " + error);
        Log.e(TAG, "Message: " + message);

        // Specific error handling
        if (error == UnityAds.UnityAdsInitializationError.INVALID_ARGUMENT) {
            Log.e(TAG, "Check if Game ID is correct: " + UNITY_GAME_ID);
        } else if (error == UnityAds.UnityAdsInitializationError.AD_BLOCKER_DETECTED) {
            Log.e(TAG, "Ad blocker detected on device");
        }
    }

    /**
     * Get the Application instance from anywhere in the app
     */
    public static MyApplication getInstance() {
        // Returns null if called before Application.onCreate.
        return instance;
    }

    /**
     * Check if Unity Ads SDK is ready
     * Use this before trying to load ads
     */
    public boolean isUnityAdsReady() {
        // Both conditions must hold: this class must have seen the success callback, and the SDK
        // must still report itself initialized.
        return isUnityAdsInitialized && UnityAds.isInitialized();
    }

    /**
     * Get Game ID
     */
    public String getUnityGameId() {
        return UNITY_GAME_ID;
    }

    /**
     * Check if running in test mode
     */
    public boolean isTestMode() {
        return TEST_MODE;
    }
}
