/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * One period of a match's score: {"number":1,"type":"RegularPeriod","home_score":1,
 * "away_score":0,"match_status_code":6}.
 */
public class PeriodScore {

    public enum PeriodType {
        RegularPeriod, Overtime, Penalties, Other
    }

    private final JSONObject json;

    public PeriodScore(JSONObject json) {
        this.json = json;
    }

    public BigDecimal getHomeScore() {
        return json.getBigDecimal("home_score");
    }

    public BigDecimal getAwayScore() {
        return json.getBigDecimal("away_score");
    }

    public int getPeriodNumber() {
        return json.getInt("number");
    }

    public PeriodType getPeriodType() {
        return PeriodType.valueOf(json.optString("type", "Other"));
    }

    public int getMatchStatusCode() {
        return json.getInt("match_status_code");
    }
}
