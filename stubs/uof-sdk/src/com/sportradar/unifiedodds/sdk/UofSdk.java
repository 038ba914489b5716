/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk;

import com.sportradar.unifiedodds.sdk.cfg.UofConfiguration;

/** Entry point Config builds; it hands out the event lookup and the market manager. */
public class UofSdk {

    private final SportDataProvider sportDataProvider = new SportDataProvider();
    private final MarketDescriptionManager marketDescriptionManager = new MarketDescriptionManager();

    public UofSdk(UofGlobalEventsListener listener, UofConfiguration configuration) {
    }

    public static UofConfiguration.Builder getUofConfigurationBuilder() {
        return new UofConfiguration.Builder();
    }

    public SportDataProvider getSportDataProvider() {
        return sportDataProvider;
    }

    public MarketDescriptionManager getMarketDescriptionManager() {
        return marketDescriptionManager;
    }
}
