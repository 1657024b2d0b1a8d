/* Stand-in for Nearby Connections (not served by any registry here); see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

/** Every phone here is point to point, so the strategy is taken and not used. */
public final class AdvertisingOptions {
    private AdvertisingOptions() {
    }

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions();
        }
    }
}
