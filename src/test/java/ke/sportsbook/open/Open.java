/*
 * Builders and readers shared by the open-match tests. Matches, odds, selections and ended rows
 * are inserted through TestSupport.sql, and event files are built as JSON objects. The readers
 * flatten one or two rows into a single '|'-joined string so a test compares them whole. Every
 * time derives from NOW, fixed once when the class loads, so at(m) gives the same text the
 * database returns for a start_time that was set from it.
 */
package ke.sportsbook.open;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Data and rows shared by the tests of the open-match tasks. */
final class Open {

    /**
     * Cut to whole seconds so the event files' start_time, an ISO string that would otherwise
     * carry fractions, matches at() to the second.
     */
    static final ZonedDateTime NOW = ZonedDateTime.now(ZoneId.of("Africa/Nairobi")).truncatedTo(ChronoUnit.SECONDS);

    /** Time minutes from now as the database stores it. */
    static String at(long minutes) {
        // For example, at(-5) is five minutes before NOW, written as "yyyy-MM-dd HH:mm:ss" in
        // Nairobi time.
        return NOW.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** An event file's keys; the start time is minutes from now. */
    static JSONObject event(String home, String away, long start, String status) {
        // start_time is an ISO date-time with its offset. A null home or away makes org.json's put
        // drop the key, which is how tests send events without names.
        return new JSONObject().put("home", home).put("away", away).put("start_time", NOW.plusMinutes(start).toOffsetDateTime().toString())
            .put("event_status", status);
    }

    /** A pending soccer match with side bets, starting in 2 hours, modified 20 minutes ago; set (SQL) overrides. */
    static void match(long id, String set) throws Exception {
        // The defaults that tests compare against are status 0, side_bets 5, active_outcomes 1, a
        // start at at(120), and modified 20 minutes back.
        sql("mdb", "insert into matche (parent_match_id,home_team,away_team,start_time,status,side_bets,active_outcomes,"
            + "sport_id,sport_name,s_priority,country_id,country_name,ct_priority,competition_id,competition_name,c_priority,modified) "
            + "values(?,'Home','Away',?,0,5,1,1,'Soccer',10,'ENG','England',5,17,'Premier League',5,now() - interval 20 minute)", id, at(120));
        // set is pasted in as raw SQL after "modified=modified", so the statement stays valid
        // whether set is empty or holds several comma-separated assignments.
        sql("mdb", "update matche set modified=modified" + (set.isEmpty() ? "" : "," + set) + " where parent_match_id=?", id);
    }

    static void odd(long id, int market, String specifiers, String outcome, int active, int isPlayer) throws Exception {
        // Each odd is 2.50 with a previous value of 2.40 and status 1; its name is "O" plus the
        // outcome and its alias "A" plus the outcome, which is how the markets strings read
        // "1!O1!A1".
        sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,specifiers,outcome_id,outcome_name,outcome_alias,odd_value,prev_odd_value,active,status,is_player) "
            + "values(?,?,?,?,?,?,2.5,2.4,?,1,?)", id, market, specifiers, outcome, "O" + outcome, "A" + outcome, active, isPlayer);
    }

    static void selection(long id, String home) throws Exception {
        sql("mdb", "insert into matche_selection (parent_match_id,home_team,away_team,start_time,status) values(?,?,'Away',?,0)", id, home, at(120));
    }

    static String row(long id) throws Exception {
        return value("mdb", "select concat_ws('|',home_team,away_team,start_time,status,side_bets,active_outcomes) from matche where parent_match_id=?", id);
    }

    /** The matche row and, after it, the matche_selection row. */
    static String rows(long id) throws Exception {
        // This is an inner join, so a row comes back only when both matche and matche_selection
        // hold the match.
        return value("mdb", "select concat_ws('|',m.home_team,m.away_team,m.start_time,m.status,s.home_team,s.away_team,s.start_time,s.status) "
            + "from matche m join matche_selection s using(parent_match_id) where parent_match_id=?", id);
    }

    static String markets(long id) throws Exception {
        // ifnull turns a NULL markets column into 'none', which separates "row written with no
        // markets" from "no row", where the result is null.
        return value("mdb", "select ifnull(markets,'none') from event_markets where parent_match_id=?", id);
    }

    static String worldCup(long id) throws Exception {
        // Each NULL column reads as '-', so an unset result or score stays visible as its own slot
        // instead of being skipped by concat_ws.
        return value("mdb", "select concat_ws('|',round_name,round_type,ifnull(home_team,'-'),ifnull(start_time,'-'),ifnull(status,'-'),"
            + "ifnull(result,'-'),ifnull(full_time,'-'),ifnull(over_time,'-'),ifnull(penalties,'-')) from world_cup_matche where parent_match_id=?", id);
    }

    static JSONObject round(String status, String type, String name) {
        return new JSONObject().put("event_status", status).put("round", new JSONObject().put("type", type).put("name", name));
    }

    static JSONObject period(String type, int home, int away) {
        return new JSONObject().put("type", type).put("home_score", home).put("away_score", away);
    }

    static void ended(long id) throws Exception {
        // The fixed start time and status 3 are the values the world cup results are expected to
        // copy from this row.
        sql("mdb", "insert into matche_ended (parent_match_id,home_team,away_team,start_time,competition_id,status) values(?,'Home','Away','2026-12-18 18:00:00',16,3)", id);
    }

    /** An events_change as "sports|countries|competitions|live", each item "id:match_count". */
    static String summary(JSONObject change) {
        // Example: sports holding 5 (count 1) and 1 (count 2), countries ENG 2 and INT 1,
        // competitions 17 and 100, and live 2 give "events_change
        // 5:1,1:2|ENG:2,INT:1|17:2,100:1|2".
        JSONObject message = change.getJSONObject("message");
        List<String> parts = new ArrayList<>();
        for (String list : new String[]{"sports:sport_id", "countries:country_id", "competitions:competition_id"}) {
            JSONArray items = message.getJSONArray(list.split(":")[0]);
            List<String> text = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                text.add(items.getJSONObject(i).getString(list.split(":")[1]) + ":" + items.getJSONObject(i).getInt("match_count"));
            }
            parts.add(String.join(",", text));
        }
        return change.getString("message_type") + " " + String.join("|", parts) + "|" + message.getInt("live");
    }
}
