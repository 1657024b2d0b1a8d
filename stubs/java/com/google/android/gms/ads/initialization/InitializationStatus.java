/* Stand-in for the AdMob SDK: an ad service is not rebuilt here, so no ad is fetched or shown. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
