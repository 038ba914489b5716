/*
 * Checks bet cancel handling against the bet_cancel table, both through the broker queue and by
 * calling a SportsBook worker directly. Each cancel names one match and time window and lists
 * markets. One row is stored per market with status 1, and a rollback for the same window and
 * markets sets those rows to status 4.
 */
package ke.sportsbook.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingDeque;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.SportsBook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** bet_cancel -> onBetCancel (status 1 rows), rollback_bet_cancel -> onRollBackBetCancel (status 4). */
class BetCancelTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";

    /**
     * Every payload uses the same match and window so that statuses() finds its rows; callers
     * override end_time to make a second window.
     */
    static JSONObject cancel(JSONObject... markets) {
        return new JSONObject().put("parent_match_id", "8401").put("start_time", "2026-12-20 15:00:00")
                .put("end_time", "2026-12-20 15:30:00").put("markets", new JSONArray(markets));
    }

    static JSONObject market(String subTypeId, String specifiers) {
        // putOpt leaves the key out when specifiers is null, which gives the absent-specifiers
        // case.
        return new JSONObject().put("sub_type_id", subTypeId).putOpt("specifiers", specifiers);
    }

    static String statuses() throws Exception {
        // Renders the rows as sub_type_id/specifiers=status in sorted order. For example, market 1
        // with empty specifiers and status 1 becomes 1/=1.
        return TestSupport.value("mdb", "select group_concat(concat(sub_type_id,'/',specifiers,'=',status) order by sub_type_id,specifiers) from bet_cancel where parent_match_id=? and start_time=? and end_time=?",
                8401L, "2026-12-20 15:00:00", "2026-12-20 15:30:00");
    }

    @Test
    void betCancelFromBrokerStoresOneRowPerMarketAndIsAcked() throws Exception {
        TestSupport.publish(QUEUE, "bet_cancel", cancel(market("18", "total=2.5"), market("1", null)));
        TestSupport.await(() -> "2".equals(TestSupport.value("mdb", "select count(*) from bet_cancel")), 20000);
        assertEquals("1/=1,18/total=2.5=1", statuses());
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }

    @Test
    void rollbackFromBrokerSetsStatus4AndIsAcked() throws Exception {
        // The cancel is stored by calling the worker directly, so only the rollback travels
        // through the queue.
        SportsBook worker = new SportsBook(config, "prematch", "TEST", new LinkedBlockingDeque<>(), props);
        worker.onBetCancel(cancel(market("18", "total=2.5"), market("18", "total=3.5")));
        TestSupport.publish(QUEUE, "rollback_bet_cancel", cancel(market("18", "total=2.5")));
        // Only the 2.5 line was rolled back, so the 3.5 row keeps status 1.
        TestSupport.await(() -> "18/total=2.5=4,18/total=3.5=1".equals(statuses()), 20000);
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }

    /** Absent or empty specifiers are stored as "" so that the rollback finds them; other windows stay. */
    @Test
    void rollbackMatchesEmptySpecifiersAndOnlyItsWindow() throws Exception {
        SportsBook worker = new SportsBook(config, "prematch", "TEST", new LinkedBlockingDeque<>(), props);
        assertEquals(1, worker.onBetCancel(cancel(market("1", null))));
        // The same market with empty specifiers but a later end_time makes a separate row, which
        // the rollback must not touch.
        assertEquals(1, worker.onBetCancel(cancel(market("1", "")).put("end_time", "2026-12-20 16:00:00")));
        assertEquals(1, worker.onRollBackBetCancel(cancel(market("1", ""))));
        assertEquals("1/=4", statuses());
        assertEquals("1", TestSupport.value("mdb", "select status from bet_cancel where end_time=?", "2026-12-20 16:00:00"));
    }
}
