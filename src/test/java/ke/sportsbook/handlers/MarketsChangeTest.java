package ke.sportsbook.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ke.sportsbook.TestSupport;
import ke.sportsbook.main.Config;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** markets_change -> SportsBook.onMarketsChange: matche.markets_string. */
@SpringBootTest(classes = {Config.class, Props.class})
class MarketsChangeTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";

    @BeforeEach
    void reset() throws Exception {
        TestSupport.reset();
    }

    @Test
    void marketsChangeFromBrokerSetsMarketsStringAndIsAcked() throws Exception {
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,markets_string) values(?,now(),?,?)", 8301L, 0, "1");
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,markets_string) values(?,now(),?,?)", 8302L, 0, "1");
        TestSupport.publish(QUEUE, "markets_change", new JSONObject().put("parent_match_id", "8301").put("markets", "1,18,29"));
        TestSupport.await(() -> "1,18,29".equals(TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 8301L)), 20000);
        assertEquals("1", TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 8302L));
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }
}
