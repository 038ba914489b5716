/*
 * Tests the three cache builders by inserting matches, odd types and prematch odds straight into
 * mdb, running each builder once on the test thread and reading back the JSON bodies it posted to
 * the recording API. Dates come from the Africa/Nairobi zone, so DAY1 and DAY2 are one and two
 * days after today there. posts() splits requests by exact path and by their resource field, with
 * null picking the summary post that has none, and names() flattens a list to name:count pairs so
 * a whole ordering is checked in one assertion.
 */
package ke.sportsbook.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.CacheSportsbook;
import ke.sportsbook.processor.CacheSportsbook2;
import ke.sportsbook.processor.CacheSportsbookLive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The cache builders on prematch 1001-1003 and live 2001-2002 (two sports, three countries); 1001 and 2001 have a 1x2,
 * and a total whose outcomes have no previous odd, so the market has no outcomes string.
 */
class CacheSportsbookTest extends ProgramTest {

    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Africa/Nairobi"));
    static final String DAY1 = TODAY.plusDays(1).toString();
    static final String DAY2 = TODAY.plusDays(2).toString();

    /**
     * Fills the rest with fixed values: sport 1 is Soccer with s_priority 10 and any other sport
     * Basketball with 5; ENG gets ct_priority 3 and the rest 1; c_priority is 100 minus the
     * competition id, so League 8 gets 92, League 17 gets 83 and League 132 gets -32.
     */
    static void match(long id, int status, String start, int sport, String country, int competition) throws Exception {
        TestSupport.sql("mdb", "insert into matche (parent_match_id,home_team,away_team,start_time,status,active_outcomes,side_bets,priority,"
            + "sport_id,sport_name,s_priority,country_id,country_name,ct_priority,competition_id,competition_name,c_priority) "
            + "values(?,?,?,?,?,1,8,1,?,?,?,?,?,?,?,?,?)", id, "Home " + id, "Away " + id, start, status,
            sport, sport == 1 ? "Soccer" : "Basketball", sport == 1 ? 10 : 5, country, country.equals("ENG") ? "England" : country.equals("ESP") ? "Spain" : "USA",
            country.equals("ENG") ? 3 : 1, competition, "League " + competition, 100 - competition);
    }

    /**
     * Three prematch matches at status 0 over two days and two live ones at status 1 today; only
     * 1001 and 2001 get odds rows.
     */
    static void data() throws Exception {
        match(1001, 0, DAY1 + " 15:00:00", 1, "ENG", 17);
        match(1002, 0, DAY1 + " 18:00:00", 1, "ESP", 8);
        match(1003, 0, DAY2 + " 20:00:00", 2, "USA", 132);
        match(2001, 1, TODAY + " 00:30:00", 1, "ENG", 17);
        match(2002, 1, TODAY + " 00:45:00", 2, "ESP", 264);
        TestSupport.sql("mdb", "insert into odd_type (sub_type_id,name,short_name,priority) values(1,'1x2','1X2',10),(18,'Total','Total',5)");
        for (long matchId : new long[]{1001, 2001}) {
            // These total rows leave prev_odd_value out, unlike the 1x2 rows below, which carry
            // 2.4 against a current 2.5.
            TestSupport.sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,specifiers,outcome_id,outcome_name,outcome_alias,odd_value,active,status,is_player) "
                + "values(?,18,'total=2.5','12','over','Over',1.9,1,1,3),(?,18,'total=2.5','13','under','Under',1.9,1,1,3)", matchId, matchId);
            for (String outcome : new String[]{"1", "X", "2"}) {
                TestSupport.sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,specifiers,outcome_id,outcome_name,outcome_alias,"
                    + "odd_value,prev_odd_value,active,status,is_player) values(?,1,'',?,?,?,2.5,2.4,1,1,3)", matchId, outcome, outcome, outcome);
            }
        }
    }

    /**
     * apiRequests matches by prefix, so "/cache" would also return "/cache/live" posts; the
     * equality filter keeps only the exact path before splitting by resource.
     */
    static List<JSONObject> posts(String path, String resource) throws Exception {
        return TestSupport.apiRequests(path).stream().filter(r -> r.getString("path").equals(path)).map(r -> r.getJSONObject("body"))
            .filter(b -> resource == null ? !b.has("resource") : resource.equals(b.optString("resource"))).collect(Collectors.toList());
    }

    /**
     * Each JSON object arrives as a Map through toList; a missing key prints as "null", e.g. a
     * list of Soccer with count 2 and Basketball with count 1 gives "Soccer:2,Basketball:1".
     */
    static String names(JSONArray list, String key) {
        return list.toList().stream().map(o -> ((Map<?, ?>) o).get(key) + ":" + ((Map<?, ?>) o).get("count")).collect(Collectors.joining(","));
    }

    @Test
    void prematchCachePerSportDayAndCountry() throws Exception {
        data();
        new CacheSportsbook(config, props).run();

        // The summary counts only the three status-0 matches: a count of 3 and no day entry for
        // today show that 2001 and 2002 are left out.
        JSONObject summary = posts("/cache", null).get(0);
        assertEquals(3, summary.getInt("count"));
        assertEquals("Soccer:2,Basketball:1", names(summary.getJSONArray("sports"), "sport_name"));
        assertEquals("England:1,Spain:1,USA:1", names(summary.getJSONArray("countries"), "country_name"));
        assertEquals(DAY1 + ":2," + DAY2 + ":1", names(summary.getJSONArray("days"), "schedule_date"));

        List<JSONObject> countries = posts("/cache", "sport_day_country");
        assertEquals(3, countries.size());
        // England comes first of the three country posts, the one whose ct_priority is 3 against 1
        // for the others.
        JSONObject england = countries.get(0);
        assertEquals("1/" + DAY1 + "/England/1", england.getString("sport_id") + "/" + england.getString("day") + "/" + england.getString("country_name") + "/" + england.getInt("count"));
        assertEquals("League 17:1", names(england.getJSONArray("competitions"), "competition_name"));

        // The events posted are the same prematch matches the lists count, once per sort.
        for (String resource : new String[]{"sport_day_country_event", "sport_day_event"}) {
            // Sorting the ids makes the check independent of the order in which the builder posted
            // the events.
            assertEquals("1001,1001,1002,1002,1003,1003", posts("/cache", resource).stream()
                .map(e -> e.getJSONObject("info").getString("parent_match_id")).sorted().collect(Collectors.joining(",")));
        }
        JSONObject soccerDay1 = posts("/cache", "sport_day").get(0);
        // League 8 before League 17 follows their c_priority of 92 and 83; the hours 15 and 18
        // come from the start times of 1001 and 1002.
        assertEquals("League 8:1,League 17:1", names(soccerDay1.getJSONArray("competitions"), "competition_name"));
        assertEquals("15:1,18:1", names(soccerDay1.getJSONArray("hours"), "hour"));
    }

    @Test
    void trendingSnapshot() throws Exception {
        data();
        new CacheSportsbook2(config, props).run();

        // Trending takes in all three prematch matches, with competitions in c_priority order 92,
        // 83 and -32.
        JSONObject trending = posts("/cache", "trending").get(0);
        assertEquals("Soccer:2,Basketball:1", names(trending.getJSONArray("sports"), "sport_name"));
        assertEquals("League 8:1,League 17:1,League 132:1", names(trending.getJSONArray("competitions"), "competition_name"));
        JSONArray countries = trending.getJSONArray("countries");
        assertEquals("England:1,Spain:1,USA:1", names(countries, "country_name"));
        // Index 1 is Spain, whose only prematch match, 1002, plays in League 8.
        assertEquals("League 8:1", names(countries.getJSONObject(1).getJSONArray("competitions"), "competition_name"));
    }

    @Test
    void liveCachePerSportAndCountry() throws Exception {
        data();
        new CacheSportsbookLive(config, props).run();

        // Only the two status-1 matches appear here, one per sport.
        JSONArray sports = posts("/cache/live", "live").get(0).getJSONArray("sports");
        assertEquals("Soccer:1,Basketball:1", names(sports, "sport_name"));
        assertEquals("England:1", names(sports.getJSONObject(0).getJSONArray("countries"), "country_name"));
        assertEquals("Spain:1", names(sports.getJSONObject(1).getJSONArray("countries"), "country_name"));

        // The market name is the short_name "1X2" from odd_type, not its name "1x2".
        assertEquals("1X2", posts("/cache/live", "country").get(0).getJSONArray("markets").getJSONObject(0).getString("market_name"));
        // Each live match yields four event posts, two carrying its country_id and two without
        // one, which optString turns into "null".
        assertEquals("2001:ENG,2001:ENG,2001:null,2001:null,2002:ESP,2002:ESP,2002:null,2002:null", posts("/cache/live", "event").stream()
            .map(e -> e.getString("parent_match_id") + ":" + e.optString("country_id", "null")).sorted().collect(Collectors.joining(",")));
    }

    @Test
    void emptyDatabaseGivesEmptySummaries() throws Exception {
        new CacheSportsbook(config, props).run();
        new CacheSportsbook2(config, props).run();
        new CacheSportsbookLive(config, props).run();

        // The "/cache" prefix also takes in "/cache/live", so three requests in all mean each
        // builder posted only its top-level body and nothing per sport, country or event.
        assertEquals(3, TestSupport.apiRequests("/cache").size());
        JSONObject summary = posts("/cache", null).get(0);
        assertEquals(0, summary.getInt("count"));
        assertTrue(summary.getJSONArray("sports").isEmpty() && summary.getJSONArray("days").isEmpty());
        assertTrue(posts("/cache", "trending").get(0).getJSONArray("countries").isEmpty());
        assertTrue(posts("/cache/live", "live").get(0).getJSONArray("sports").isEmpty());
    }
}
