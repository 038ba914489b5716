/*
 * Verifies bet_stop handling. Every prematch_odd row of the named match gets active and status set
 * to one value, mapped from the message's status name. The side_bets and active_outcomes counters
 * in matche are zeroed unless that value keeps the odds in play. One test goes through the broker
 * and taps the fixture queue for the published change. A parameterized test calls onBetStop
 * directly for each mapping.
 */
package ke.sportsbook.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.SportsBook;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.test.util.ReflectionTestUtils;

/** bet_stop -> SportsBook.onBetStop: every odds row of the match takes the mapped status. */
class BetStopTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";

    @BeforeEach
    void data() throws Exception {
        // Match 8101 starts with nonzero counters and two active odds rows. 8102 has one odds row
        // and no matche row; it is a control that must stay untouched.
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,side_bets,active_outcomes) values(?,now(),?,?,?)", 8101L, 0, 12, 30);
        for (String outcome : new String[]{"1", "2"}) {
            TestSupport.sql("mdb", "insert into prematch_odd(parent_match_id,sub_type_id,specifiers,outcome_id,odd_value,active,status) values(?,?,?,?,?,?,?)", 8101L, 1, "", outcome, 1.5, 1, 1);
        }
        TestSupport.sql("mdb", "insert into prematch_odd(parent_match_id,sub_type_id,specifiers,outcome_id,odd_value,active,status) values(?,?,?,?,?,?,?)", 8102L, 1, "", "1", 1.5, 1, 1);
    }

    @Test
    void suspendFromBrokerSuspendsOddsClearsCountersAndIsAcked() throws Exception {
        // The tap is opened before publishing so that it can capture the fixture_change message
        // the handler sends.
        try (TestSupport.Tap redisFixture = new TestSupport.Tap("SPORTS_BOOK_REDIS_FIXTURE")) {
            TestSupport.publish(QUEUE, "bet_stop", new JSONObject().put("parent_match_id", "8101").put("status", "Suspended"));
            // side_bets reaching 0 shows that the handler has written its matche update.
            TestSupport.await(() -> "0".equals(TestSupport.value("mdb", "select side_bets from matche where parent_match_id=?", 8101L)), 20000);
            List<JSONObject> published = redisFixture.messages(1);
            assertEquals(1, published.size());
            assertEquals("fixture_change", published.get(0).getString("message_type"));
            // A Suspended stop publishes the match with status 0.
            assertEquals("8101/0", published.get(0).getJSONObject("message").getString("parent_match_id") + "/" + published.get(0).getJSONObject("message").getInt("status"));
        }
        assertEquals("2", TestSupport.value("mdb", "select count(*) from prematch_odd where parent_match_id=? and active=-1 and status=-1", 8101L));
        assertEquals("0", TestSupport.value("mdb", "select active_outcomes from matche where parent_match_id=?", 8101L));
        assertEquals("1", TestSupport.value("mdb", "select status from prematch_odd where parent_match_id=?", 8102L));
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }

    /** Status name -> active/status of the odds; counters survive only Active and HandedOver. */
    @ParameterizedTest
    @CsvSource(nullValues = "none", value = {
        "Active, 1, 12", "HandedOver, 3, 12", "Deactivated, 0, 0", "Settled, 2, 0", "Cancelled, 5, 0",
        "none, 0, 0", "Whatever, 1, 12"})
    void statusMapping(String status, String mapped, String sideBets) throws Exception {
        // A null status, which is the none row, sends the message with no status key; it maps to
        // 0, like Deactivated.
        JSONObject json = new JSONObject().put("parent_match_id", "8101");
        if (status != null) {
            json.put("status", status);
        }
        SportsBook worker = new SportsBook(config, "prematch", "TEST", new LinkedBlockingDeque<>(), props);
        // The channel field is set by reflection so that the directly called handler has a broker
        // channel.
        ReflectionTestUtils.setField(worker, "channel", config.getAMQPConnection().createChannel());
        // For example, Settled gives active and status 2 on both odds rows and side_bets 0, while
        // an unknown name such as Whatever falls back to 1 and keeps 12.
        assertEquals(1, worker.onBetStop(json));
        assertEquals("2", TestSupport.value("mdb", "select count(*) from prematch_odd where parent_match_id=? and active=? and status=?", 8101L, mapped, mapped));
        assertEquals(sideBets, TestSupport.value("mdb", "select side_bets from matche where parent_match_id=?", 8101L));
    }
}
