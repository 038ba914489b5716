/*
 * Publishes a snapshot of matches to a cache service by reading the "mdb" database and posting
 * JSON objects to the cache API's /live path under four resource types: event, country, sport and
 * live. For each sport it walks the sport's countries. Per country, two passes (league order, then
 * start-time order) each post up to 25 events, every event carrying up to five two- or
 * three-outcome markets packed into one delimited string. Competitions, hours and market names are
 * then gathered into a country object. The same two passes run for the whole sport, the sport
 * object is posted, and a list of all sports is posted last.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be handed to a thread or executor; each run() call does one full rebuild and keeps
 * nothing between calls, since every collection is created inside run().
 */
public class CacheSportsbookLive implements Runnable {

    /**
     * Both loggers are looked up by the names "info" and "error" rather than by class, so where
     * their output lands depends on how the logging configuration binds those names.
     */
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");

    Config config;
    Props props;
    /**
     * Prefixes every log line from this task, including the timing line at the end of run().
     */
    String consumerTag = "CACHE_SPORTS_BOOK_LIVE ** ";

    /**
     * props must be non-null before run(), since every post builds its URL from
     * props.getCacheAPI().
     */
    public CacheSportsbookLive(Config cfg, Props p) {
        this.config = cfg;
        this.props = p;
    }

    /**
     * Opens one connection for the whole run, so every query below, across all sports and
     * countries, shares it; it is closed only in the finally block.
     */
    @Override
    public void run() {
        long start = 0, end = 0;
        // Stays -1 unless the final post returns normally, so the timing log shows 1 only for a
        // run that completed every step.
        int ackStatus = -1;

        Connection connMDB = null;

        try {

            // Set before the connection is requested, so the logged time includes the wait for a
            // connection.
            start = System.currentTimeMillis();

            connMDB = HikariCP.getConnection("mdb");
            // Sports Level
            JSONArray sports = new JSONArray();
            // The filter status = 1, active_outcomes = 1 and side_bets > 0 repeats in every matche
            // query below, so sport, country, competition, hour and event counts all describe the
            // same set of matches; changing it in one query only would make counts disagree with
            // posted events. Sports come out highest s_priority first, and that order is kept in
            // the sports array.
            String sportsSQl = "select sport_id,sport_name,s_binomen,count(match_id)events_count from matche where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by sport_id order by s_priority desc";
            ResultSet sportsData = HikariCP.fetchAll(connMDB, sportsSQl);
            while (sportsData.next()) {

                // SPORT DATA
                String sportId = sportsData.getString("sport_id");
                String sportName = sportsData.getString("sport_name");
                String sportAlias = sportsData.getString("s_binomen");
                // A null count becomes 0; a non-numeric value would throw and end the whole run
                // through the catch below.
                int sportEventsCount = sportsData.getString("events_count") != null ? Integer.parseInt(sportsData.getString("events_count")) : 0;
                // Countries Level
                JSONArray sportCountries = new JSONArray();
                // Events Level
                String eventsBaseSQl = "select parent_match_id,home_team,away_team,start_time,periodic_time,status,status_desc,"
                        + "side_bets as markets_count,active_outcomes,result,priority,prioritize as boosted,game_id,competition_id,competition_name,c_priority,c_binomen,"
                        + "country_id,country_name,ct_priority,t_binomen,sport_id,sport_name,s_priority,s_binomen,video_coverage as livestreaming from matche where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ?";
                // START :: COUNTRIES BY SPORT
                String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)events_count from matche where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? group by country_id order by ct_priority desc,country_id";
                // One row per country of this sport, ordered by ct_priority then country_id, with
                // sportId supplied for the placeholder; t_binomen is renamed ct_binomen here,
                // while the event query reads it as t_binomen.
                ResultSet sportCountriesData = HikariCP.fetchAll(connMDB, countriesSQl, sportId);
                while (sportCountriesData.next()) {

                    // START :: COUNTRY ONE DATA
                    String countryId = sportCountriesData.getString("country_id");
                    String countryName = sportCountriesData.getString("country_name");
                    String countryAlias = sportCountriesData.getString("ct_binomen");
                    // A null count becomes 0, as at sport level.
                    int eventsCount = sportCountriesData.getString("events_count") != null ? Integer.parseInt(sportCountriesData.getString("events_count")) : 0;
                    // Markets Level
                    JSONArray countryMarkets = new JSONArray();
                    // Competitions Level
                    JSONArray countryCompetitions = new JSONArray();
                    // Hours Level
                    JSONArray countryHours = new JSONArray();

                    // Collects each distinct market ID seen in this country's events across both
                    // passes, in first-seen order; the list answers contains() and the string
                    // holds the same IDs comma-joined for the IN clause of the market-name query
                    // after the passes. For example IDs 1, 18, 1 yield the list [1, 18] and the
                    // string "1,18".
                    List<Integer> countryMarketIDs = new ArrayList<>();
                    String countryMarketIDsString = null;

                    // Pass 1 orders events by competition priority and tags them "league"; pass 2
                    // orders by start time and tags them "time". An event in both top-25 lists is
                    // therefore posted twice with different sort values.
                    for (int i = 1; i <= 2; i++) {

                        String eventsSQl = eventsBaseSQl + " and country_id = ?";
                        String orderBy = i == 1 ? "order by c_priority desc,priority desc,start_time" : " order by start_time,c_priority desc,priority desc";
                        // Both branches give the same 25-row cap, so each pass posts at most 25
                        // events per sport and country.
                        eventsSQl = i == 1 ? eventsSQl + " " + orderBy + " limit 25" : eventsSQl + " " + orderBy + " limit 25";
                        // Arguments follow the placeholder order of the assembled query: sportId
                        // for sport_id, then countryId for country_id.
                        ResultSet eventsData = HikariCP.fetchAll(connMDB, eventsSQl, sportId, countryId);

                        while (eventsData.next()) {

                            // START :: EVENT ONE DATA
                            String matchId = eventsData.getString("parent_match_id");
                            String homeTeam = eventsData.getString("home_team");
                            String awayTeam = eventsData.getString("away_team");
                            String startTime = eventsData.getString("start_time");
                            String periodicTime = eventsData.getString("periodic_time");
                            // Numeric columns are read as strings and parsed; a null status,
                            // side_bets, active_outcomes, boosted or livestreaming becomes 0,
                            // while a null priority of any kind becomes 1.
                            int eventStatus = eventsData.getString("status") != null ? Integer.parseInt(eventsData.getString("status")) : 0;
                            String eventStatusDesc = eventsData.getString("status_desc");
                            int sideBets = eventsData.getString("markets_count") != null ? Integer.parseInt(eventsData.getString("markets_count")) : 0;
                            int isActive = eventsData.getString("active_outcomes") != null ? Integer.parseInt(eventsData.getString("active_outcomes")) : 0;
                            String result = eventsData.getString("result");
                            int priority = eventsData.getString("priority") != null ? Integer.parseInt(eventsData.getString("priority")) : 1;
                            int boosted = eventsData.getString("boosted") != null ? Integer.parseInt(eventsData.getString("boosted")) : 0;
                            String gameId = eventsData.getString("game_id");
                            String competitionId = eventsData.getString("competition_id");
                            String competitionName = eventsData.getString("competition_name");
                            int cPriority = eventsData.getString("c_priority") != null ? Integer.parseInt(eventsData.getString("c_priority")) : 1;
                            String cBinomen = eventsData.getString("c_binomen");
                            int ctPriority = eventsData.getString("ct_priority") != null ? Integer.parseInt(eventsData.getString("ct_priority")) : 1;
                            String ctBinomen = eventsData.getString("t_binomen");
                            int sPriority = eventsData.getString("s_priority") != null ? Integer.parseInt(eventsData.getString("s_priority")) : 1;
                            String sBinomen = eventsData.getString("s_binomen");
                            int liveStreaming = eventsData.getString("livestreaming") != null ? Integer.parseInt(eventsData.getString("livestreaming")) : 0;

                            // START :: PRE-MATCH ODDS
                            String strMarkets = null;
                            // Per event, keeps only active odds, groups them by market, drops
                            // markets whose distinct outcome count is not 2 or 3, and returns the
                            // top five by odd_type priority. Each market row carries all its
                            // outcome rows joined with '*', each outcome being nine '#'-separated
                            // fields in the order specifiers, active, outcome_id, outcome_alias,
                            // outcome_name, odd_value, prev_odd_value, status, player flag.
                            String marketsSQl = "select e.sub_type_id,ot.name,group_concat(e.specifiers,'#',e.active,'#',e.outcome_id,'#',e.outcome_alias,'#',e.outcome_name,'#',e.odd_value,'#',e.prev_odd_value,'#',e.status,'#',if(e.is_player=1,1,0) separator '*')outcomes,count(distinct e.outcome_id)outcome_count from prematch_odd e inner join odd_type ot on e.sub_type_id=ot.sub_type_id where e.parent_match_id = ? and e.active = 1 group by e.sub_type_id having count(distinct e.outcome_id) in(2,3) order by ot.priority desc limit 5";
                            ResultSet marketsData = HikariCP.fetchAll(connMDB, marketsSQl, matchId);

                            while (marketsData.next()) {

                                // The ID is recorded before the null-outcomes check below, so a
                                // market skipped there still appears in the country's market-name
                                // list.
                                int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));

                                // update for market ids from countries level
                                if (!countryMarketIDs.contains(marketId)) {
                                    countryMarketIDs.add(marketId);
                                    countryMarketIDsString = countryMarketIDsString == null ? String.valueOf(marketId) : countryMarketIDsString.concat("," + String.valueOf(marketId));
                                }

                                // START :: MARKET ONE DATA
                                String marketName = marketsData.getString("name");
                                String marketOutcomes = marketsData.getString("outcomes");
                                // A market whose outcome rows all hold a null field has no outcomes string.
                                if (marketOutcomes == null) {
                                    continue;
                                }
                                // The count(distinct outcome_id) value, which caps how many
                                // concatenated outcome entries are kept below.
                                int marketOutcomeCount = Integer.parseInt(marketsData.getString("outcome_count"));

                                // START :: LINE ABSTRACT (MARKET & OUTCOMES)
                                String[] outcomesArr = marketOutcomes.split("\\*");
                                // Numbers entries from 1 so the break below compares directly
                                // against outcome_count.
                                int counter = 1;
                                String strOutcomes = null;
                                String specifiers = null;
                                String lineStatus = "1";

                                // START :: OUTCOMES
                                for (String outcomeString : outcomesArr) {

                                    // A market with several lines repeats its outcome IDs, so the
                                    // concatenated string can hold more entries than distinct
                                    // outcomes. With two lines of a two-outcome market there are
                                    // four entries but outcome_count is 2; counter reaches 3 at
                                    // the third entry and only the first two are kept, giving one
                                    // line per market.
                                    if (counter > marketOutcomeCount) {
                                        break;
                                    }

                                    // START :: OUTCOME ONE DATA
                                    String[] outcomeArr = outcomeString.split("\\#");
                                    // Overwritten on each kept entry, so the line's specifiers and
                                    // status come from the last entry kept.
                                    specifiers = outcomeArr[0];
                                    lineStatus = outcomeArr[1];
                                    String outcomeId = outcomeArr[2];
                                    String outcomeName = outcomeArr[3];
                                    String outcomeKey = outcomeArr[4];
                                    String oddValue = outcomeArr[5];
                                    String oddValuePrevious = outcomeArr[6];
                                    String outcomeStatus = outcomeArr[7];
                                    // 1 when is_player = 1, otherwise 0, as computed by the if()
                                    // in the query.
                                    String outcomeProducer = outcomeArr[8];

                                    // Seven '!'-separated fields; with made-up values an entry
                                    // could read 12!A!a!1.85!1.80!1!0.
                                    String strOutcome = outcomeId + "!" + outcomeName + "!" + outcomeKey + "!" + oddValue + "!" + oddValuePrevious + "!" + outcomeStatus + "!" + outcomeProducer;
                                    // Outcomes of one line are joined with '$', the first one
                                    // without a leading separator.
                                    strOutcomes = strOutcomes != null ? strOutcomes.concat("$" + strOutcome) : strOutcome;

                                    // END :: OUTCOME ONE DATA
                                    counter++;

                                }

                                // START :: LINE ABSTRACT
                                String strLine = specifiers + "$" + lineStatus + "$" + strOutcomes;

                                // END :: LINE ABSTRACT (MARKET & OUTCOMES)
                                String strMarket = marketId + "@" + marketName + "@" + strLine;
                                // Each market becomes id@name@specifiers$status$outcomes, and
                                // markets are joined with '#'. Since '$' both closes the line
                                // header and joins outcomes, a reader splits the line part on '$'
                                // and treats everything after the second field as outcomes.
                                strMarkets = strMarkets != null ? strMarkets.concat("#" + strMarket) : strMarket;

                                // END :: MARKET ONE DATA
                            }
                            // END :: PRE-MATCH ODDS

                            // START :: EVENT ONE DATA ABSTRACT (EVENT & MARKETS)
                            String strEvent = matchId + "#" + homeTeam + "#" + awayTeam + "#" + startTime + "#" + periodicTime + "#" + eventStatus + "#" + eventStatusDesc + "#" + sideBets + "#" + isActive + "#" + result + "#" + priority + "#" + boosted + "#" + gameId + "#" + competitionId + "#" + competitionName + "#" + cPriority + "#" + cBinomen + "#" + countryId + "#" + countryName + "#" + ctPriority + "#" + ctBinomen + "#" + sportId + "#" + sportName + "#" + sPriority + "#" + sBinomen + "#" + liveStreaming;
                            // The event header is 26 '#'-separated fields followed by '*' and the
                            // market string. Because markets are also joined with '#', the '*' is
                            // what separates header from markets. An event with no qualifying
                            // markets leaves strMarkets null, and string concatenation turns that
                            // into the text "null" after the '*'.
                            String eventInfo = strEvent + "*" + strMarkets;
                            // END :: EVENT ONE DATA ABSTRACT (EVENT & MARKETS)

                            // START ::  Insert To Sink
                            String sortBy = i == 1 ? "league" : "time";
                            // Country-level event objects carry both sport_id and country_id plus
                            // the pass's sort label.
                            JSONObject request = new JSONObject();
                            request.put("resource", "event");
                            request.put("parent_match_id", matchId);
                            request.put("info", eventInfo);
                            request.put("sport_id", sportId);
                            request.put("country_id", countryId);
                            request.put("sort", sortBy);
                            // Posted once per event per pass, before the country object that lists
                            // it.
                            HikariCP.post(props.getCacheAPI() + "/live", request);
                            // END ::  Insert To Sink
                        }

                        // START :: COMPETITIONS (BY COUNTRY)
                        if (i == 1) {

                            // Runs only on pass 1 and reuses that pass's league order clause; one
                            // row per competition of this sport and country.
                            String competitionsSQl = "select m.competition_id,m.competition_name,m.c_binomen,count(m.match_id) as match_count,m.country_id,m.country_name,m.sport_id,m.sport_name from matche m where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and country_id = ? group by m.competition_id " + orderBy;
                            ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl, sportId, countryId);
                            while (competitionsData.next()) {

                                // START :: COMPETITION ONE DATA
                                String competitionId = competitionsData.getString("competition_id");
                                String competitionName = competitionsData.getString("competition_name");
                                String competitionAlias = competitionsData.getString("c_binomen");
                                // A null match_count becomes 0.
                                int competitionEventsCount = competitionsData.getString("match_count") != null ? Integer.parseInt(competitionsData.getString("match_count")) : 0;

                                JSONObject competition = new JSONObject();
                                competition.put("competition_id", competitionId);
                                competition.put("competition_name", competitionName);
                                competition.put("alias", competitionAlias);
                                competition.put("count", competitionEventsCount);

                                countryCompetitions.put(competition);

                                // END :: COMPETITION ONE DATA
                            }
                        } // END :: COMPETITIONS (BY COUNTRY)

                        // START :: HOURS BY COUNTRY
                        else {

                            // Runs only on pass 2 with the time order clause; groups matches by
                            // the hour of start_time, so matches on different days at the same
                            // hour share one row.
                            String hoursSQl = "select hour(m.start_time) as hr,m.start_time,count(m.match_id) as match_count from matche m where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and country_id = ? group by hour(m.start_time) " + orderBy;
                            ResultSet hoursData = HikariCP.fetchAll(connMDB, hoursSQl, sportId, countryId);
                            while (hoursData.next()) {

                                // START :: HOUR ONE DATA
                                String hr = hoursData.getString("hr");
                                String startTime = hoursData.getString("start_time");
                                int hourEventsCount = hoursData.getString("match_count") != null ? Integer.parseInt(hoursData.getString("match_count")) : 0;
                                JSONObject hour = new JSONObject();
                                hour.put("hour", hr);
                                hour.put("start_time", startTime);
                                hour.put("count", hourEventsCount);
                                // Each entry carries the hour, one start_time from the group, and
                                // the group's match count.
                                countryHours.put(hour);

                                // END :: HOUR ONE DATA
                            }

                        } // END :: HOURS BY COUNTRY
                    }

                    // Names of the top markets seen for this country
                    ResultSet marketsData = HikariCP.fetchAll(connMDB, "select sub_type_id,ifnull(short_name,name)name from odd_type where sub_type_id in(" + countryMarketIDsString + ") order by priority desc limit 5");
                    // The IN list is the comma-joined string built while scanning events, so it
                    // names only markets seen in this country's events; the query keeps the five
                    // with highest odd_type priority and prefers short_name when present.
                    while (marketsData.next()) {

                        int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));
                        String marketName = marketsData.getString("name");

                        JSONObject obj = new JSONObject();
                        obj.put("market_id", marketId);
                        obj.put("market_name", marketName);

                        countryMarkets.put(obj);
                    }

                    // START :: COUNTRY ONE DATA ABSTRACT
                    JSONObject country = new JSONObject();
                    // The four summary keys are set before the object is added to sportCountries;
                    // the remaining keys are added after that.
                    country.put("country_id", countryId);
                    country.put("country_name", countryName);
                    country.put("alias", countryAlias);
                    country.put("count", eventsCount);

                    sportCountries.put(country);

                    // Adds resource and the detail arrays, after which the object is posted on its
                    // own as a country resource.
                    country.put("resource", "country");
                    country.put("sport_id", sportId);
                    country.put("markets", countryMarkets);
                    country.put("competitions", countryCompetitions);
                    country.put("hours", countryHours);

                    // Sent after all of this country's events, so the cache receives events before
                    // the country that groups them.
                    HikariCP.post(props.getCacheAPI() + "/live", country);

                    // END :: COUNTRY ONE DATA ABSTRACT
                    // END :: COUNTRIES BY SPORT
                }

                // START :: MARKETS -> ALL + BY SPORT
                JSONArray sportMarkets = new JSONArray();
                // END :: MARKETS -> ALL + BY SPORT
                // START :: COMPETITIONS -> ALL + BY SPORT
                JSONArray sportCompetitions = new JSONArray();
                // END :: COMPETITIONS -> ALL + BY SPORT
                // START :: HOURS
                JSONArray sportHours = new JSONArray();
                // END :: HOURS

                List<Integer> sportMarketIDs = new ArrayList<>();
                // Same role as the country-level pair, but gathered across the sport-wide passes
                // and used for the sport's market names.
                String sportMarketIDsString = null;

                // START :: EVENTS BY SPORT
                for (int i = 1; i <= 2; i++) {

                    // Without the country filter these passes pick the top 25 events across the
                    // whole sport, so an event may be posted at both country level and sport
                    // level.
                    String eventsSQl = eventsBaseSQl;
                    String orderBy = i == 1 ? "order by c_priority desc,priority desc,start_time" : " order by start_time,c_priority desc,priority desc";
                    eventsSQl = i == 1 ? eventsSQl + " " + orderBy + " limit 25" : eventsSQl + " " + orderBy + " limit 25";
                    // Only sportId is supplied, matching the single placeholder of the base query.
                    ResultSet eventsData = HikariCP.fetchAll(connMDB, eventsSQl, sportId);

                    while (eventsData.next()) {

                        // START :: EVENT ONE DATA
                        String matchId = eventsData.getString("parent_match_id");
                        String homeTeam = eventsData.getString("home_team");
                        String awayTeam = eventsData.getString("away_team");
                        String startTime = eventsData.getString("start_time");
                        String periodicTime = eventsData.getString("periodic_time");
                        int eventStatus = eventsData.getString("status") != null ? Integer.parseInt(eventsData.getString("status")) : 0;
                        String eventStatusDesc = eventsData.getString("status_desc");
                        int sideBets = eventsData.getString("markets_count") != null ? Integer.parseInt(eventsData.getString("markets_count")) : 0;
                        int isActive = eventsData.getString("active_outcomes") != null ? Integer.parseInt(eventsData.getString("active_outcomes")) : 0;
                        String result = eventsData.getString("result");
                        int priority = eventsData.getString("priority") != null ? Integer.parseInt(eventsData.getString("priority")) : 1;
                        int boosted = eventsData.getString("boosted") != null ? Integer.parseInt(eventsData.getString("boosted")) : 0;
                        String gameId = eventsData.getString("game_id");
                        String competitionId = eventsData.getString("competition_id");
                        String competitionName = eventsData.getString("competition_name");
                        int cPriority = eventsData.getString("c_priority") != null ? Integer.parseInt(eventsData.getString("c_priority")) : 1;
                        String cBinomen = eventsData.getString("c_binomen");
                        String countryId = eventsData.getString("country_id");
                        String countryName = eventsData.getString("country_name");
                        int ctPriority = eventsData.getString("ct_priority") != null ? Integer.parseInt(eventsData.getString("ct_priority")) : 1;
                        String ctBinomen = eventsData.getString("t_binomen");
                        int sPriority = eventsData.getString("s_priority") != null ? Integer.parseInt(eventsData.getString("s_priority")) : 1;
                        String sBinomen = eventsData.getString("s_binomen");
                        int liveStreaming = eventsData.getString("livestreaming") != null ? Integer.parseInt(eventsData.getString("livestreaming")) : 0;

                        // START :: PRE-MATCH ODDS
                        String strMarkets = null;
                        // Same market query as at country level; see the encoding described there.
                        String marketsSQl = "select e.sub_type_id,ot.name,group_concat(e.specifiers,'#',e.active,'#',e.outcome_id,'#',e.outcome_alias,'#',e.outcome_name,'#',e.odd_value,'#',e.prev_odd_value,'#',e.status,'#',if(e.is_player=1,1,0) separator '*')outcomes,count(distinct e.outcome_id)outcome_count from prematch_odd e inner join odd_type ot on e.sub_type_id=ot.sub_type_id where e.parent_match_id = ? and e.active = 1 group by e.sub_type_id having count(distinct e.outcome_id) in(2,3) order by ot.priority desc limit 5";
                        ResultSet marketsData = HikariCP.fetchAll(connMDB, marketsSQl, matchId);
                        while (marketsData.next()) {

                            int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));

                            // update for market ids from sport level
                            if (!sportMarketIDs.contains(marketId)) {
                                sportMarketIDs.add(marketId);
                                // IDs are recorded before the null-outcomes check, so skipped
                                // markets still count toward the sport's market names.
                                sportMarketIDsString = sportMarketIDsString == null ? String.valueOf(marketId) : sportMarketIDsString.concat("," + String.valueOf(marketId));
                            }

                            // START :: MARKET ONE DATA
                            String marketName = marketsData.getString("name");
                            String marketOutcomes = marketsData.getString("outcomes");
                            // A market whose outcome rows all hold a null field has no outcomes string.
                            if (marketOutcomes == null) {
                                continue;
                            }
                            // Caps the kept outcome entries, as in the country-level loop.
                            int marketOutcomeCount = Integer.parseInt(marketsData.getString("outcome_count"));

                            // START :: LINE ABSTRACT (MARKET & OUTCOMES)
                            String[] outcomesArr = marketOutcomes.split("\\*");
                            int counter = 1;
                            String strOutcomes = null;
                            String specifiers = null;
                            String lineStatus = "1";

                            // START :: OUTCOMES
                            for (String outcomeString : outcomesArr) {

                                // Keeps only the first outcome_count entries, so a market with
                                // several lines is reduced to one line.
                                if (counter > marketOutcomeCount) {
                                    break;
                                }

                                // START :: OUTCOME ONE DATA
                                String[] outcomeArr = outcomeString.split("\\#");
                                // As at country level, the last kept entry supplies the line's
                                // specifiers and status.
                                specifiers = outcomeArr[0];
                                lineStatus = outcomeArr[1];
                                String outcomeId = outcomeArr[2];
                                String outcomeName = outcomeArr[3];
                                String outcomeKey = outcomeArr[4];
                                String oddValue = outcomeArr[5];
                                String oddValuePrevious = outcomeArr[6];
                                String outcomeStatus = outcomeArr[7];
                                String outcomeProducer = outcomeArr[8];

                                String strOutcome = outcomeId + "!" + outcomeName + "!" + outcomeKey + "!" + oddValue + "!" + oddValuePrevious + "!" + outcomeStatus + "!" + outcomeProducer;
                                strOutcomes = strOutcomes != null ? strOutcomes.concat("$" + strOutcome) : strOutcome;

                                // END :: OUTCOME ONE DATA
                                counter++;

                            }

                            // START :: LINE ABSTRACT
                            String strLine = specifiers + "$" + lineStatus + "$" + strOutcomes;

                            // END :: LINE ABSTRACT (MARKET & OUTCOMES)
                            String strMarket = marketId + "@" + marketName + "@" + strLine;
                            // Same id@name@line encoding, with markets joined by '#'.
                            strMarkets = strMarkets != null ? strMarkets.concat("#" + strMarket) : strMarket;

                            // END :: MARKET ONE DATA
                        }
                        // END :: PRE-MATCH ODDS

                        // START :: EVENT ONE DATA ABSTRACT (EVENT & MARKETS)
                        String strEvent = matchId + "#" + homeTeam + "#" + awayTeam + "#" + startTime + "#" + periodicTime + "#" + eventStatus + "#" + eventStatusDesc + "#" + sideBets + "#" + isActive + "#" + result + "#" + priority + "#" + boosted + "#" + gameId + "#" + competitionId + "#" + competitionName + "#" + cPriority + "#" + cBinomen + "#" + countryId + "#" + countryName + "#" + ctPriority + "#" + ctBinomen + "#" + sportId + "#" + sportName + "#" + sPriority + "#" + sBinomen + "#" + liveStreaming;
                        // Same header*markets layout; an event with no markets ends in the text
                        // "null".
                        String eventInfo = strEvent + "*" + strMarkets;
                        // END :: EVENT ONE DATA ABSTRACT (EVENT & MARKETS)

                        // START ::  Insert To Sink
                        String sortBy = i == 1 ? "league" : "time";
                        // Unlike the country-level event object, this one carries no country_id
                        // key; only sport_id and the sort label place it.
                        JSONObject request = new JSONObject();
                        request.put("resource", "event");
                        request.put("parent_match_id", matchId);
                        request.put("info", eventInfo);
                        request.put("sport_id", sportId);
                        request.put("sort", sortBy);

                        // Posted per event per pass, before the sport object.
                        HikariCP.post(props.getCacheAPI() + "/live", request);
                        // END ::  Insert To Sink
                    }// END :: EVENTS BY SPORT
                    // START :: COMPETITIONS BY SPORT

                    if (i == 1) {

                        // Pass 1 only: competitions across all countries of the sport, in league
                        // order.
                        String competitionsSQl = "select m.competition_id,m.competition_name,m.c_binomen,count(m.match_id) as match_count,m.country_id,m.country_name,m.sport_id,m.sport_name from matche m where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? group by m.competition_id " + orderBy;
                        ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl, sportId);
                        while (competitionsData.next()) {

                            // START :: COMPETITION ONE DATA
                            String competitionId = competitionsData.getString("competition_id");
                            String competitionName = competitionsData.getString("competition_name");
                            String competitionAlias = competitionsData.getString("c_binomen");
                            int competitionEventsCount = competitionsData.getString("match_count") != null ? Integer.parseInt(competitionsData.getString("match_count")) : 0;

                            JSONObject competition = new JSONObject();
                            competition.put("competition_id", competitionId);
                            competition.put("competition_name", competitionName);
                            competition.put("alias", competitionAlias);
                            competition.put("count", competitionEventsCount);

                            sportCompetitions.put(competition);
                            // END :: COMPETITION ONE DATA
                        }
                    } // END :: COMPETITIONS BY SPORT
                    // START :: HOURS BY SPORT
                    else {

                        // Pass 2 only: matches of the whole sport grouped by hour of start_time,
                        // in time order.
                        String hoursSQl = "select hour(m.start_time) as hr,m.start_time,count(m.match_id) as match_count from matche m where status = 1 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? group by hour(m.start_time) " + orderBy;
                        ResultSet hoursData = HikariCP.fetchAll(connMDB, hoursSQl, sportId);
                        while (hoursData.next()) {

                            // START :: HOUR ONE DATA
                            String hr = hoursData.getString("hr");
                            String startTime = hoursData.getString("start_time");
                            int hourEventsCount = hoursData.getString("match_count") != null ? Integer.parseInt(hoursData.getString("match_count")) : 0;
                            JSONObject hour = new JSONObject();
                            hour.put("hour", hr);
                            hour.put("start_time", startTime);
                            hour.put("count", hourEventsCount);
                            sportHours.put(hour);

                            // END :: HOUR ONE DATA
                        }
                    } // END :: HOURS BY SPORT
                }

                // START :: MARKETS BY SPORT
                ResultSet marketsData = HikariCP.fetchAll(connMDB, "select sub_type_id,ifnull(short_name,name)name from odd_type where sub_type_id in(" + sportMarketIDsString + ") order by priority desc limit 5");
                // Up to five market names for the sport, chosen by odd_type priority from the IDs
                // seen in the sport-wide events.
                while (marketsData.next()) {

                    int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));
                    String marketName = marketsData.getString("name");

                    JSONObject obj = new JSONObject();
                    obj.put("market_id", marketId);
                    obj.put("market_name", marketName);

                    sportMarkets.put(obj);
                }
                // END :: MARKETS BY SPORT

                // START :: SPORT ONE DATA ABSTRACT
                JSONObject sport = new JSONObject();
                // Summary keys are set first; this object is added to the sports array, which the
                // final post sends.
                sport.put("sport_id", sportId);
                sport.put("sport_name", sportName);
                sport.put("alias", sportAlias);
                sport.put("count", sportEventsCount);

                sports.put(sport);

                // The detail keys are added after the object joins the sports array, then it is
                // posted on its own as a sport resource.
                sport.put("resource", "sport");
                sport.put("countries", sportCountries);
                sport.put("markets", sportMarkets);
                sport.put("competitions", sportCompetitions);
                sport.put("hours", sportHours);

                // Sent after every country and event of this sport.
                HikariCP.post(props.getCacheAPI() + "/live", sport);

            }

            // START :: LIVE SPORTS ABSTRACT
            JSONObject request = new JSONObject();
            // Posted once, after every sport, with the summary objects collected in sport priority
            // order.
            request.put("resource", "live");
            request.put("sports", sports);

            HikariCP.post(props.getCacheAPI() + "/live", request);

            // Reached only if every query and post above finished without throwing.
            ackStatus = 1;
        } catch (Exception e) {
            // Any exception, whether from SQL, parsing a number, or an outcome string with fewer
            // than nine fields, stops the run where it happens; posts already made are not undone,
            // and nothing after that point is sent.
            ELOGGER.error(consumerTag + " Exception ****** " + e);
            e.printStackTrace();
        } finally {

            try {
                // connMDB stays null if getConnection threw, so the check avoids calling close on
                // null.
                if (connMDB != null) {
                    connMDB.close();
                }
            } catch (SQLException e) {
                ELOGGER.error(consumerTag + " Exception ****** " + e);
                e.printStackTrace();
            }
        }

        end = System.currentTimeMillis();
        // Measured even when the run failed, since start is set as the first step of the try
        // block.
        long elapsedTime = end - start;
        long millisPerSecond = 1000;
        // Dividing by a double keeps the fraction, so 2300 ms becomes 2.3 rather than 2.
        double seconds = elapsedTime / (double) millisPerSecond;
        String responseText = consumerTag + "[Time:" + seconds + ",Status:" + ackStatus + "]";

        // Runs of 1.5 seconds or more log at warn, others at info; for example 2300 ms gives 2.3
        // and a warn line ending in Status:1 on success.
        if (seconds >= 1.5) {
            ILOGGER.warn(responseText);
        } else {
            ILOGGER.info(responseText);
        }

    }

}
