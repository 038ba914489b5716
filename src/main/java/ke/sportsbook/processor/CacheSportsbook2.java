/*
 * Builds a snapshot of open events from the matche table and posts it to the cache API as the
 * "trending" resource. Each run() opens a connection from the "mdb" pool and runs three grouped
 * queries: per sport, the top ten competitions, and per country. The country query runs one more
 * query for each country to nest its competitions. The result goes out in one post. The connection
 * is closed on every path, and the elapsed time and status are logged at the end.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps nothing between runs apart from the injected config and props, so every run() rebuilds the
 * whole snapshot from scratch.
 */
public class CacheSportsbook2 implements Runnable {
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");    
    Config config;
    Props props;
    /**
     * Prefix on every log line this task writes, so its errors and timings can be told apart from
     * other tasks.
     */
    String consumerTag = "SPORTS_BOOK_CACHE ** ";

    public CacheSportsbook2(Config cfg, Props p) {
        this.config = cfg;
        this.props = p;
    }

    @Override
    public void run() {
        long start = 0;
        // Stays -1 unless every query and the post finish without throwing, and is logged as
        // Status at the end.
        int ackStatus = -1;
        Connection connMDB = null;
        try {
            // Taken before the pool is asked for a connection, so the logged time includes any
            // wait for one.
            start = System.currentTimeMillis();
            connMDB = HikariCP.getConnection("mdb");
            JSONArray sports = new JSONArray();
            JSONArray competitions = new JSONArray();
            JSONArray countries = new JSONArray();
            // Counts only rows with status 0, active_outcomes 1 and positive side_bets; MySQL
            // reads && as AND. Rows are grouped per sport with the highest s_priority first, and
            // the same filter repeats in every query below.
            String sportsSQl = "select sport_id,sport_name,s_binomen,count(match_id)event_count from matche where "
                    + "status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by sport_id order by s_priority desc";
            ResultSet sportsData = HikariCP.fetchAll(connMDB, sportsSQl);
            while (sportsData.next()) {
                String sportId = sportsData.getString("sport_id");
                String sportName = sportsData.getString("sport_name");
                String sportAlias = sportsData.getString("s_binomen");
                // The count is read as a string; a null becomes 0 and anything else is parsed, so
                // "12" gives 12.
                int eventsCount = sportsData.getString("event_count") != null ? Integer.parseInt(sportsData.getString("event_count")):0;
                JSONObject obj = new JSONObject();
                obj.put("sport_id", sportId);
                obj.put("sport_name", sportName);
                obj.put("alias", sportAlias);
                obj.put("count", eventsCount);
                sports.put(obj);
            }
            // Caps the top-level list at ten competitions, with competition_id breaking ties
            // between equal c_priority values so the cut is repeatable.
            String competitionsSQl = "select competition_id,competition_name,c_binomen,country_name,count(match_id)event_count from matche where "
                    + "status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by competition_id order by c_priority desc,competition_id limit 10";
            ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl);
            while (competitionsData.next()) {
                String competitionId = competitionsData.getString("competition_id");
                String competitionName = competitionsData.getString("competition_name");
                String countryName = competitionsData.getString("country_name");
                String competitionAlias = competitionsData.getString("c_binomen");
                int eventsCount = competitionsData.getString("event_count") != null ? Integer.parseInt(competitionsData.getString("event_count")):0;
                JSONObject obj = new JSONObject();
                obj.put("competition_id", competitionId);
                obj.put("competition_name", competitionName);
                obj.put("country_name", countryName);
                obj.put("alias", competitionAlias);
                obj.put("count", eventsCount);
                competitions.put(obj);
            }
            // The alias ct_binomen is the name the row reader below asks for, so the two must stay
            // in step.
            String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)event_count from matche where "
                    + "status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by country_id order by ct_priority desc,country_id";            
            ResultSet countriesData = HikariCP.fetchAll(connMDB, countriesSQl);
            while (countriesData.next()) {
                String countryId = countriesData.getString("country_id");
                String countryName = countriesData.getString("country_name");
                String countryAlias = countriesData.getString("ct_binomen");
                int eventsCount = countriesData.getString("event_count") != null ? Integer.parseInt(countriesData.getString("event_count")):0;

                JSONArray ctCompetitions = new JSONArray();
                // Adds one round trip per country returned above, bound to that country_id. It has
                // no limit, so a country can list more competitions than the top-level ten.
                String ctCompetitionsSQl = "select competition_id,competition_name,c_binomen,country_name,count(match_id)event_count from matche where "
                        + "status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and country_id = ? group by competition_id order by c_priority desc,competition_id";
                ResultSet ctCompetitionsData = HikariCP.fetchAll(connMDB, ctCompetitionsSQl, countryId);
                while (ctCompetitionsData.next()) {
                    String competitionId = ctCompetitionsData.getString("competition_id");
                    String competitionName = ctCompetitionsData.getString("competition_name");
                    String competitionAlias = ctCompetitionsData.getString("c_binomen");
                    int ctEventsCount = ctCompetitionsData.getString("event_count") != null ? Integer.parseInt(ctCompetitionsData.getString("event_count")):0;
                    JSONObject obj = new JSONObject();
                    obj.put("competition_id", competitionId);
                    obj.put("competition_name", competitionName);
                    // Uses the country row's name rather than reading it again from the
                    // competition row.
                    obj.put("country_name", countryName);
                    obj.put("alias", competitionAlias);
                    obj.put("count", ctEventsCount);
                    ctCompetitions.put(obj);
                }                
                
                JSONObject obj = new JSONObject();
                obj.put("country_id", countryId);
                obj.put("country_name", countryName);
                obj.put("alias", countryAlias);
                obj.put("competitions", ctCompetitions);
                obj.put("count", eventsCount);
                countries.put(obj);
            }
            // Payload shape: resource "trending" plus the three arrays, each entry holding an id,
            // a name, an alias and a count; countries also carry a nested competitions array.
            JSONObject request = new JSONObject();
            request.put("resource", "trending");
            request.put("sports", sports);
            request.put("competitions", competitions);
            request.put("countries", countries);
            
            // Sent only after all three lists are complete, so a failure in any query means
            // nothing is posted for this run.
            HikariCP.post(props.getCacheAPI(), request);
            
            ackStatus = 1;
        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + " Exception ****** " + e);
            e.printStackTrace();
        } finally {
            try {
                if (connMDB != null) {
                    connMDB.close();
                }                
            } catch (SQLException e) {
                this.ELOGGER.error(consumerTag + " Exception ****** " + e);
                e.printStackTrace();
            }
        }
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        double seconds = elapsedTime / 1000.0;
        String responseText = consumerTag + "[Time:" + seconds + ",Status:" + ackStatus + "]";
        // Runs of 1.5 s or more log at warn level. For example, 1800 ms gives 1.8 and a warning,
        // while 900 ms gives 0.9 and an info line.
        if (seconds >= 1.5) {
            this.ILOGGER.warn(responseText);
        } else {
            this.ILOGGER.info(responseText);
        }
    }
}
