/*
 * Tests EventScore by inserting matche_ended and matche_selection rows at processed 3 and writing
 * the event file the odds SDK would read for each match, then reading both rows back through
 * row(). A period numbered 0 is written as Overtime and any other as RegularPeriod, and a match
 * given no periods gets only the overall score.
 */
package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventScore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** EventScore: results of matches at processed 3 that started over three hours ago. */
class EventScoreTest extends ProgramTest {

    static void match(long matchId, int sportId, int startedMinutesAgo) throws Exception {
        sql("mdb", "insert into matche_ended (parent_match_id,sport_id,start_time,processed) values (?,?,now() - interval ? minute,3)", matchId, sportId, startedMinutesAgo);
        sql("mdb", "insert into matche_selection (parent_match_id) values (?)", matchId);
    }

    /**
     * Each period is {number, home score, away score}; the period_scores array is added only when
     * at least one period is passed.
     */
    static void event(long matchId, String status, Integer home, Integer away, int[]... periods) throws Exception {
        JSONArray scores = new JSONArray();
        for (int[] p : periods) {
            scores.put(new JSONObject().put("number", p[0]).put("type", p[0] > 0 ? "RegularPeriod" : "Overtime").put("home_score", p[1]).put("away_score", p[2]).put("match_status_code", 0));
        }
        JSONObject json = new JSONObject().put("event_status", status).put("home_score", home).put("away_score", away);
        TestSupport.eventFile(String.valueOf(matchId), periods.length > 0 ? json.put("period_scores", scores) : json);
    }

    /**
     * One pipe-separated line: ended result, status, processed, is_scores, then selection result,
     * extra_time and status, with '-' in place of a null.
     */
    static String row(long matchId) throws Exception {
        return value("mdb", "select concat_ws('|',ifnull(e.result,'-'),e.status,e.processed,e.is_scores,ifnull(s.result,'-'),ifnull(s.extra_time,'-'),s.status) from matche_ended e join matche_selection s using (parent_match_id) where parent_match_id = ?", matchId);
    }

    @Test
    void resultOfAnEndedMatchComesFromItsPeriods() throws Exception {
        match(81, 1, 200);
        // Regular periods 1-0 and 1-1 add up to the 2:1 result, the overtime 1-1 goes to
        // extra_time, and the overall 3:2 is not what the result uses.
        event(81, "Ended", 3, 2, new int[]{1, 1, 0}, new int[]{2, 1, 1}, new int[]{0, 1, 1});

        new EventScore(config, props).run();

        assertEquals("2:1|3|4|1|2:1|1:1|3", row(81));
    }

    @Test
    void tennisResultCountsSetsWon() throws Exception {
        match(82, 5, 200);
        // Sets 6-4, 3-6 and 6-2 give the home side two sets to one, so the result is 2:1 rather
        // than the game totals 15:12.
        event(82, "Finished", 2, 1, new int[]{1, 6, 4}, new int[]{2, 3, 6}, new int[]{3, 6, 2});

        new EventScore(config, props).run();

        assertEquals("2:1|4|4|1|2:1|-|4", row(82));
    }

    @Test
    void withoutPeriodsTheOverallScoreCountsAndWithoutAnEventNoResult() throws Exception {
        match(83, 1, 200);
        event(83, "Live", 2, 0);
        match(84, 1, 200); // no event file
        // Started 120 minutes ago, under the three-hour mark, so it must stay at processed 3.
        match(85, 1, 120); // started two hours ago

        new EventScore(config, props).run();

        assertEquals("2:0|2|4|1|2:0|-|2", row(83));
        // Without an event file the match still reaches processed 4, but with no result and
        // is_scores 0.
        assertEquals("-|2|4|0|-|-|2", row(84));
        assertEquals("3", value("mdb", "select processed from matche_ended where parent_match_id = 85"));
    }

    @Test
    void aMatchWhoseEventCannotBeReadDoesNotHoldUpTheNext() throws Exception {
        match(86, 1, 200);
        Files.write(TestSupport.EVENTS_DIR.resolve("86.json"), "not json".getBytes(StandardCharsets.UTF_8));
        match(87, 1, 200);
        event(87, "Ended", 1, 0);

        new EventScore(config, props).run();

        // The unreadable file leaves 86 at processed 3 while 87, handled later in the same run, is
        // still scored.
        assertEquals("3", value("mdb", "select processed from matche_ended where parent_match_id = 86"));
        assertEquals("1:0|3|4|1|1:0|-|3", row(87));
    }
}
