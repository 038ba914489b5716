/*
 * Tests EventSettlement with matches whose bet_selection rows total 5 bets and whose
 * winning_outcome_tmp rows mark which markets already have results; market 1 is resulted in the
 * helper, and each test decides about market 18. state() reads processed, bets_count_resulted and
 * whether modified was set within the last minute.
 */
package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventSettlement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** EventSettlement: a match at processed 4 is settled once bdb's resulted bets reach its bet count. */
@ExtendWith(OutputCaptureExtension.class)
class EventSettlementTest extends ProgramTest {

    /** A match at processed 4 with 5 bets: 3 on market 1, 2 on total=2.5 of market 18. */
    static void match(long matchId, int quietMinutes) throws Exception {
        // modified is set quietMinutes in the past; the tests use 31 and 20 to fall either side of
        // the wait.
        sql("mdb", "insert into matche_ended (parent_match_id,processed,bets_count,modified) values (?,4,5,now() - interval ? minute)", matchId, quietMinutes);
        sql("bdb", "insert into bet_selection (parent_match_id,sub_type_id,specifiers,b_count) values (?,1,null,3),(?,18,'total=2.5',2)", matchId, matchId);
        // Market 1 with null specifiers is resulted, which accounts for 3 of the 5 bets.
        sql("bdb", "insert into winning_outcome_tmp (parent_match_id,sub_type_id,specifiers) values (?,1,null)", matchId);
    }

    static String state(long matchId) throws Exception {
        return value("mdb", "select concat(processed,'/',ifnull(bets_count_resulted,'-'),'/',modified > now() - interval 1 minute) from matche_ended where parent_match_id = ?", matchId);
    }

    @Test
    void matchWithEveryBetResultedIsSettled(CapturedOutput out) throws Exception {
        match(91, 31);
        sql("bdb", "insert into winning_outcome_tmp (parent_match_id,sub_type_id,specifiers) values (91,18,'total=2.5')");

        new EventSettlement(config, props).run();

        // Both markets resulted give 3 plus 2, equal to bets_count 5, so processed drops to 1 and
        // modified is refreshed.
        assertEquals("1/5/1", state(91));
        assertTrue(out.getOut().contains("EVENT_SETTLEMENT *** [Time:"), "summary logged");
    }

    @Test
    void matchWithBetsStillOpenWaitsAnotherHalfHour() throws Exception {
        match(92, 31); // market 18 not resulted yet
        match(93, 20); // changed 20 minutes ago
        sql("bdb", "insert into winning_outcome_tmp (parent_match_id,sub_type_id,specifiers) values (93,18,'total=2.5')");

        new EventSettlement(config, props).run();

        // Match 92 counts 3 of 5, so it stays at 4 with modified refreshed, which restarts its
        // wait; 93 is fully resulted but was modified only 20 minutes ago, so it is not looked at
        // and keeps no count and its old modified.
        assertEquals("4/3/1", state(92));
        assertEquals("4/-/0", state(93));
    }
}
