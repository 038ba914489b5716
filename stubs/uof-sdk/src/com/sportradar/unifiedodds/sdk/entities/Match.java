/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A match read from its event file; the README describes the keys. */
public class Match implements SportEvent {

    public enum EventStatus {
        NotStarted, Live, Suspended, Ended, Finished, Cancelled, Delayed, Interrupted, PostPoned, Abandoned, Unknown
    }

    private final JSONObject json;

    public Match(JSONObject json) {
        this.json = json;
    }

    public Fixture getFixture() {
        return new Fixture(date("start_time"));
    }

    public Date getScheduledTime() {
        return date("scheduled");
    }

    public Status getStatus() {
        return new Status();
    }

    public EventStatus getEventStatus() {
        return EventStatus.valueOf(json.optString("event_status", "Unknown"));
    }

    public Competitor getHomeCompetitor() {
        return new Competitor(json.optString("home", null));
    }

    public Competitor getAwayCompetitor() {
        return new Competitor(json.optString("away", null));
    }

    public LongTermEvent getTournament() {
        return new Tournament(json.getJSONObject("tournament"));
    }

    public Round getTournamentRound() {
        return new Round(json.optJSONObject("round", new JSONObject()));
    }

    private Date date(String key) {
        String value = json.optString(key, null);
        return value == null ? null : Date.from(OffsetDateTime.parse(value).toInstant());
    }

    public static class Fixture {

        private final Date startTime;

        Fixture(Date startTime) {
            this.startTime = startTime;
        }

        public Date getStartTime() {
            return startTime;
        }
    }

    public class Status {

        public int getMatchStatusId() {
            return json.optInt("match_status_id", 0);
        }

        public BigDecimal getHomeScore() {
            return json.optBigDecimal("home_score", null);
        }

        public BigDecimal getAwayScore() {
            return json.optBigDecimal("away_score", null);
        }

        public List<PeriodScore> getPeriodScores() {
            JSONArray periods = json.optJSONArray("period_scores");
            if (periods == null) {
                return null;
            }
            List<PeriodScore> scores = new ArrayList<>();
            for (int i = 0; i < periods.length(); i++) {
                scores.add(new PeriodScore(periods.getJSONObject(i)));
            }
            return scores;
        }
    }

    public static class Competitor {

        private final String name;

        Competitor(String name) {
            this.name = name;
        }

        /**
         * The locale argument is ignored: the stub returns the one name from the event file, while
         * the SDK returns the competitor's name in the requested language.
         */
        public String getName(Locale locale) {
            return name;
        }
    }

    public static class Round {

        private final JSONObject json;

        Round(JSONObject json) {
            this.json = json;
        }

        public String getType() {
            return json.optString("type", null);
        }

        /**
         * The locale is ignored here too: the SDK gives the round name in the requested language,
         * this stub the single file name, or null where it is absent.
         */
        public String getName(Locale locale) {
            return json.optString("name", null);
        }
    }
}
