/*
 * Covers two routes to the same bookkeeping on ended matches: event_stats messages published to
 * the queue and consumed by the running program, which the tests poll for, and direct runs of
 * EventStats, which use the bets_count already stored on matche_ended. endedMatch seeds a resulted
 * match with a selection row and three prematch odds on markets 1, 18 and 29; game_ids, or
 * game_ids_5 for sport 5, holds the game number each test expects to be freed or kept.
 */
package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventStats;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Bet counts of ended matches, by broker (SportsBookAnalytics) or by task (EventStats). */
@ExtendWith(OutputCaptureExtension.class)
class EventStatsTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_EVENTSTATS";

    /**
     * A null betsCount leaves the count unknown, which the task run treats as not ready.
     */
    static void endedMatch(long matchId, int gameId, int sportId, Integer betsCount) throws Exception {
        sql("mdb", "insert into matche_ended (parent_match_id,home_team,game_id,sport_id,status,result,bets_count) values (?,'Home',?,?,4,'2:1',?)", matchId, gameId, sportId, betsCount);
        sql("mdb", "insert into matche_selection (parent_match_id) values (?)", matchId);
        sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,specifiers,outcome_id,outcome_name,outcome_alias,odd_value) values (?,1,null,'1','1','Home',1.5),(?,18,'total=2.5','12','over','Over',1.9),(?,29,null,'74','yes','Yes',2.1)", matchId, matchId, matchId);
    }

    static String odds() throws Exception {
        // concat_ws skips nulls, so an empty field between colons means an empty string was
        // stored, not a null.
        return value("mdb", "select group_concat(concat_ws(':',parent_match_id,sub_type_id,specifiers,outcome_id,outcome_key,outcome_name,odd_value) order by sub_type_id) from matche_ended_odds");
    }

    @Test
    void eventStatsWithBetsKeepsTheOddsAndFreesTheGameId() throws Exception {
        endedMatch(61, 7, 1, null);
        sql("mdb", "insert into game_ids (number,active) values (7,0)");

        TestSupport.publish(QUEUE, "event_stats", new JSONObject().put("parent_match_id", "61").put("bets_count", 12));
        // The consumer works on its own threads, so the test polls until processed reaches 3
        // instead of checking at once.
        TestSupport.await(() -> "3".equals(value("mdb", "select processed from matche_ended where parent_match_id = 61")), 20000);

        // The copy maps prematch outcome_name to outcome_key and outcome_alias to outcome_name,
        // stores null specifiers as empty and keeps two decimals, e.g. 1.5 becomes 1.50.
        assertEquals("61:1::1:1:Home:1.50,61:18:total=2.5:12:over:Over:1.90,61:29::74:yes:Yes:2.10", odds());
        assertNull(value("mdb", "select 1 from prematch_odd"));
        // The game number goes from 0 to 1 once the match no longer holds it.
        assertEquals("1", value("mdb", "select active from game_ids where number = 7"));
        assertEquals("61", value("mdb", "select parent_match_id from matche_selection"));
    }

    @Test
    void eventStatsWithoutBetsArchivesTheMatchAndKeepsAGameIdInUse() throws Exception {
        endedMatch(62, 8, 5, null);
        sql("mdb", "insert into game_ids_5 (number,active) values (8,0)");
        // A match still in matche holds game 8, so its game_ids_5 row must stay at 0.
        sql("mdb", "insert into matche (parent_match_id,start_time,game_id,status) values (63,now(),8,0)");

        TestSupport.publish(QUEUE, "event_stats", new JSONObject().put("parent_match_id", "62").put("bets_count", 0));
        // The match leaves matche_ended for matche_archive, so its absence marks the end of the
        // work.
        TestSupport.await(() -> value("mdb", "select 1 from matche_ended") == null, 20000);

        assertEquals("Home|8|5|2:1|4", value("mdb", "select concat_ws('|',home_team,game_id,sport_id,result,status) from matche_archive where parent_match_id = 62"));
        assertNull(value("mdb", "select 1 from matche_selection"));
        assertNull(odds());
        assertEquals("0", value("mdb", "select active from game_ids_5 where number = 8"));
    }

    @Test
    void failedEventStatsIsRetriedOnceThenDropped(CapturedOutput out) throws Exception {
        // A non-numeric bets_count makes the handler log status -1; splitting on that line gives 3
        // pieces when it appears exactly twice, the first try and one retry, and a live count of 0
        // means the message is neither waiting nor unacknowledged.
        TestSupport.publish(QUEUE, "event_stats", new JSONObject().put("parent_match_id", "64").put("bets_count", "many"));
        TestSupport.await(() -> out.getOut().split("ID: 64,Status:-1,Type:event_stats", -1).length == 3 && TestSupport.liveMessages(QUEUE) == 0, 20000);
    }

    @Test
    void eventStatsTaskKeepsTheOddsOfTheMarketsBetOn(CapturedOutput out) throws Exception {
        endedMatch(71, 9, 1, 5);
        // With the count unknown, 73 keeps processed null and its odds are not copied.
        endedMatch(73, 11, 1, null); // bet count not known yet: left alone
        sql("mdb", "insert into game_ids (number,active) values (9,0)");
        sql("bdb", "insert into bet_selection (parent_match_id,sub_type_id,specifiers,b_count) values (71,1,'',3),(71,18,'total=2.5',2),(71,29,null,1)");

        new EventStats(config, props).run();

        assertEquals("71:1::1:1:Home:1.50,71:18:total=2.5:12:over:Over:1.90,71:29::74:yes:Yes:2.10", odds());
        assertEquals("71:3,73:null", value("mdb", "select group_concat(concat(parent_match_id,':',ifnull(processed,'null')) order by parent_match_id) from matche_ended"));
        assertEquals("1", value("mdb", "select active from game_ids where number = 9"));
        // The summary reports one acknowledged match out of one.
        assertTrue(out.getOut().contains(",ACK:1,Count:1]"), "summary logged");
    }

    @Test
    void eventStatsTaskWithoutBetsDropsSelectionsAndWinningOutcomes() throws Exception {
        endedMatch(72, 10, 1, 0);
        sql("bdb", "insert into winning_outcome_tmp (parent_match_id,sub_type_id) values (72,1)");

        new EventStats(config, props).run();

        // A bet count of 0 takes the match to processed 1 and drops its selection, winning
        // outcomes and odds instead of copying them.
        assertEquals("1", value("mdb", "select processed from matche_ended where parent_match_id = 72"));
        assertNull(value("mdb", "select 1 from matche_selection"));
        assertNull(value("bdb", "select 1 from winning_outcome_tmp"));
        assertNull(value("mdb", "select 1 from prematch_odd"));
    }
}
