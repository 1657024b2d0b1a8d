/*
 * Sets up Mobile Ads and shows ads in a given activity. initAds starts the SDK, showBanner fills
 * the activity's ad view, and showInterstitial loads a full-screen ad and shows it as soon as it
 * has loaded.
 */
package de.zenlevan.remotecamera;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Initialisations that depend on the build flavour
 */
public final class InitsFlavorDepend {

    public static void initAds(final Activity context) {
        // The completion callback is empty, so nothing waits for initialization to finish.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    public static void showBanner(final Activity context) {
        // The activity's current layout must contain a view with the id adView.
        AdView mAdView = context.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public static void showInterstitial(final Activity context) {
        // The ad unit id is read from a string resource.
        final String TEST_ID = context.getString(R.string.admob_interstitial);
        final InterstitialAd mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(TEST_ID);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown from the load callback, because an interstitial can only be shown once
                // loaded. Each call to showInterstitial creates, loads and shows a new ad.
                mInterstitialAd.show();
            }
        });
    }

}
