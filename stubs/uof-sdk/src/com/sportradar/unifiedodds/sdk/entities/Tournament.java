/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

import com.sportradar.utils.Urn;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The competition of an event file: {"id":17,"name":"...","category":{"id":1,"name":"England",
 * "country_code":"ENG"},"sport":{"id":1,"name":"Soccer"}}.
 */
public class Tournament implements BasicTournament {

    private final JSONObject json;

    public Tournament(JSONObject json) {
        this.json = json;
    }

    @Override
    public Urn getId() {
        return new Urn("sr", "tournament", json.getLong("id"));
    }

    @Override
    public String getName(Locale locale) {
        // Ignores the locale and returns the file's one name for every language, as Category and
        // Sport do below, whereas the SDK returns the name translated into the requested locale.
        return json.optString("name", null);
    }

    @Override
    public Category getCategory() {
        return new Category(json.getJSONObject("category"));
    }

    @Override
    public Urn getSportId() {
        return new Urn("sr", "sport", json.getJSONObject("sport").getLong("id"));
    }

    @Override
    public Sport getSport() {
        return new Sport(json.getJSONObject("sport"));
    }

    public static class Category {

        private final JSONObject json;

        Category(JSONObject json) {
            this.json = json;
        }

        public Urn getId() {
            return new Urn("sr", "category", json.getLong("id"));
        }

        public String getName(Locale locale) {
            return json.optString("name", null);
        }

        public String getCountryCode() {
            return json.optString("country_code", null);
        }
    }

    public static class Sport {

        private final JSONObject json;

        Sport(JSONObject json) {
            this.json = json;
        }

        public String getName(Locale locale) {
            return json.optString("name", null);
        }
    }
}
