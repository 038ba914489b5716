/*
 * Drives EventsTransition2 once per test against rows inserted into mdb and bdb and then checks
 * the tables it rewrites. The first test puts a closed match started three hours ago beside a live
 * one and a closed one started an hour ago, and binds a tap to the fixture exchange before the run
 * to catch what it publishes. The second seeds matche_invalid rows with and without a reference
 * type, together with the odds, winning outcomes and bet slips tied to them.
 */
package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventsTransition2;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** EventsTransition2: matches closed two hours after their start leave matche for matche_ended; invalid matches are handled. */
class ClosedMatchTest extends ProgramTest {

    @Test
    void closedMatchMovesToMatcheEndedAndIsPublished() throws Exception {
        // The doubled quote stores the name Home's, which the matche_ended check below reads back;
        // start_time is now minus the given number of minutes.
        String insert = "insert into matche (parent_match_id,home_team,away_team,start_time,game_id,sport_id,status,result) values (?,'Home''s','Away',now() - interval ? minute,7,1,?,'2:1')";
        sql("mdb", insert, 41, 180, 4);
        sql("mdb", insert, 42, 180, 1); // still live
        sql("mdb", insert, 43, 60, 4);  // closed, but started an hour ago
        sql("mdb", "insert into matche_market (parent_match_id) values (41),(42)");
        sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,outcome_id,active,status) values (41,1,'1',1,1),(42,1,'1',1,1)");
        // Each event_string lists match ids with event_count as its length; only match 41 is due
        // to move, so e.g. '41,1041,9' with count 3 must become '1041,9' with 2, which checks that
        // 1041 is not removed as a substring match.
        sql("mdb", "insert into markets (sub_type_id,event_string,event_count) values (1,'41',1),(10,'7,42',2),(18,'41,9',2),(29,'7,41,9',3),(30,'41,1041,9',3),(31,'7,41,4123',3)");

        // The exchange only delivers to queues bound before the publish, so the tap has to exist
        // before the run.
        try (TestSupport.Tap fixture = new TestSupport.Tap("SPORTS_BOOK_REDIS_FIXTURE")) {
            new EventsTransition2(config, props).run();
            List<JSONObject> published = fixture.messages();
            assertEquals(1, published.size());
            assertEquals("fixture_change", published.get(0).getString("message_type"));
            assertEquals("41", published.get(0).getJSONObject("message").getString("parent_match_id"));
        }

        // The moved row keeps its name, status, result and game id, and processed is still null.
        assertEquals("Home's|4|2:1|7|null", value("mdb", "select concat_ws('|',home_team,status,result,game_id,ifnull(processed,'null')) from matche_ended"));
        assertEquals("42,43", value("mdb", "select group_concat(parent_match_id order by parent_match_id) from matche"));
        assertEquals("42", value("mdb", "select group_concat(parent_match_id) from matche_market"));
        // The moved match's odds end with active and status both -1, while the live match 42 keeps
        // 1 and 1.
        assertEquals("41:-1:-1,42:1:1", value("mdb", "select group_concat(concat_ws(':',parent_match_id,active,status) order by parent_match_id) from prematch_odd"));
        assertEquals("1=/0,10=7,42/2,18=9/1,29=7,9/2,30=1041,9/2,31=7,4123/2", value("mdb", "select group_concat(concat(sub_type_id,'=',event_string,'/',event_count) order by sub_type_id) from markets"));
    }

    /** Invalid matches: a resulted one (reference type 2) has its slips regraded; every row is marked. */
    @Test
    void invalidMatchesAreRegradedAndMarked() throws Exception {
        // Match 51 has reference type 2, so it is regraded; 52 has none, so only its marker row
        // changes.
        sql("mdb", "insert into matche_invalid (parent_match_id,reference_type_id) values (51,2),(52,null)");
        sql("mdb", "insert into matche (parent_match_id,start_time,status,side_bets,active_outcomes) values (51,now(),1,0,0)");
        sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,outcome_id,active,status) values (51,1,'1',1,1),(51,18,'12',-1,0),(51,29,'1',0,1)");
        sql("bdb", "insert into winning_outcome_tmp (parent_match_id,sub_type_id,outcomes,void_outcomes,status,created) values (51,1,'1','2',1,now() - interval 1 hour),(52,1,'1',null,1,now() - interval 1 hour)");
        // won, void, lost, placed after the result, and one of the match without a reference type
        sql("bdb", "insert into bet_slip (parent_match_id,sub_type_id,outcome_id,status,created) values (51,1,'1',1,now() - interval 2 hour),"
            + "(51,1,'2',1,now() - interval 2 hour),(51,1,'3',1,now() - interval 2 hour),(51,1,'1',1,now()),(52,1,'1',1,now() - interval 2 hour)");

        new EventsTransition2(config, props).run();

        // In slip order: the winning outcome 1 becomes 15, the void outcome 2 becomes 12, the
        // losing 3 becomes 13, the slip created after the result becomes 17, and match 52's slip
        // stays at 1.
        assertEquals("15,12,13,17,1", value("bdb", "select group_concat(status order by bet_slip_id) from bet_slip"));
        assertEquals("52", value("bdb", "select group_concat(parent_match_id) from winning_outcome_tmp"));
        // These figures match the count of 51's odds rows with status 1 (markets 1 and 29, two)
        // and with active 1 (market 1, one).
        assertEquals("2/1", value("mdb", "select concat_ws('/',side_bets,active_outcomes) from matche where parent_match_id=51"));
        // Both rows end at status 1, including 52, which had no reference type.
        assertEquals("51:1,52:1", value("mdb", "select group_concat(concat_ws(':',parent_match_id,status) order by parent_match_id) from matche_invalid"));
    }
}
