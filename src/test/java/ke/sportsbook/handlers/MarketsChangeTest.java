/*
 * Publishes a markets_change message for one match and checks that only that match's
 * markets_string is replaced by the message's markets list, and that the message is acknowledged.
 */
package ke.sportsbook.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** markets_change -> SportsBook.onMarketsChange: matche.markets_string. */
class MarketsChangeTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";

    @Test
    void marketsChangeFromBrokerSetsMarketsStringAndIsAcked() throws Exception {
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,markets_string) values(?,now(),?,?)", 8301L, 0, "1");
        // 8302 starts with the same value and must keep it, which shows the update is limited to
        // the named match.
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,markets_string) values(?,now(),?,?)", 8302L, 0, "1");
        TestSupport.publish(QUEUE, "markets_change", new JSONObject().put("parent_match_id", "8301").put("markets", "1,18,29"));
        TestSupport.await(() -> "1,18,29".equals(TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 8301L)), 20000);
        assertEquals("1", TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 8302L));
        // No messages left on the queue means the consumer acknowledged after handling.
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }
}
