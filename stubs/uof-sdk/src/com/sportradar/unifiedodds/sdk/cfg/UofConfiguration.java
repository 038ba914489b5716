/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.cfg;

import java.util.Locale;

/** The settings Config gives the SDK. The stand-in reaches no feed server, so it needs none of them. */
public class UofConfiguration {

    public static class Builder {

        public Builder setAccessToken(String accessToken) {
            return this;
        }

        public Builder selectEnvironment(Environment environment) {
            return this;
        }

        public Builder setDefaultLanguage(Locale defaultLanguage) {
            return this;
        }

        public Builder setNodeId(int nodeId) {
            return this;
        }

        public UofConfiguration build() {
            return new UofConfiguration();
        }
    }
}
