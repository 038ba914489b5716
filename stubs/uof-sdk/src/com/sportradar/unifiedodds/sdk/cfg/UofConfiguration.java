/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.cfg;

import java.util.Locale;

/** The settings Config gives the SDK. The stand-in keeps them and reaches no feed server. */
public class UofConfiguration {

    private final Builder settings;

    private UofConfiguration(Builder settings) {
        this.settings = settings;
    }

    public static class Builder {

        private String accessToken;
        private Environment environment;
        private Locale defaultLanguage = Locale.ENGLISH;
        private int nodeId;

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder selectEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder setDefaultLanguage(Locale defaultLanguage) {
            this.defaultLanguage = defaultLanguage;
            return this;
        }

        public Builder setNodeId(int nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public UofConfiguration build() {
            return new UofConfiguration(this);
        }
    }
}
