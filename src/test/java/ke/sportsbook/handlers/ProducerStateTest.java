/*
 * Tests producer_state handling, which sets b_status on the matches of the producer's product.
 * Producer 3 acts on prematch matches (status 0) and producer 1 on live ones (status 1). A suspend
 * (status 0) also sends an SMS alert to three numbers and publishes a producer_state message to
 * the odds queue, while an activate only updates rows. The handler is reached both through the
 * broker and by calling a worker directly.
 */
package ke.sportsbook.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.SportsBook;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** producer_state -> SportsBook.onProducerState: b_status of the producer's matches, SMS on suspend. */
class ProducerStateTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";
    /**
     * This is the exact alert text sent on a prematch suspend; the live variant ends with a LIVE
     * line instead.
     */
    static final String SUSPEND_SMS = "**SYSTEM ALERTS[KE]**\n[PRODUCER_STATE]\n~PREMATCH:Suspending ALL ACTIVE PREMATCH markets";

    @BeforeEach
    void data() throws Exception {
        // 8201 is a prematch match (status 0), 8202 a live one (status 1).
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,b_status) values(?,now(),?,?)", 8201L, 0, 1);
        TestSupport.sql("mdb", "insert into matche(parent_match_id,start_time,status,b_status) values(?,now(),?,?)", 8202L, 1, 1);
    }

    @Test
    void suspendFromBrokerSuspendsPrematchMatchesAndSendsTheAlert() throws Exception {
        try (TestSupport.Tap redisOdds = new TestSupport.Tap("SPORTS_BOOK_REDIS_ODDS")) {
            TestSupport.publish(QUEUE, "producer_state", new JSONObject().put("producer", 3).put("status", 0));
            // Waiting for all three SMS requests lets the handler finish before the tap and the
            // rows are read.
            TestSupport.await(() -> TestSupport.apiRequests("/sms").size() == 3, 20000);
            List<JSONObject> published = redisOdds.messages(1);
            assertEquals(1, published.size());
            assertEquals("producer_state", published.get(0).getString("message_type"));
            JSONObject message = published.get(0).getJSONObject("message");
            // The published message has scope producer_state, id -1 and value 0, all read as
            // strings.
            assertEquals("producer_state/-1/0", message.getString("scope") + "/" + message.getString("id") + "/" + message.getString("value"));
        }
        assertEquals("0", bStatus(8201L));
        assertEquals("1", bStatus(8202L));
        List<JSONObject> sms = TestSupport.apiRequests("/sms");
        for (int i = 0; i < 3; i++) {
            // Recipients arrive in order, told apart by a last digit of 1 to 3, and each gets the
            // same text.
            assertEquals("25470000000" + (i + 1), sms.get(i).getJSONObject("body").getString("msisdn"));
            assertEquals(SUSPEND_SMS, sms.get(i).getJSONObject("body").getString("message"));
        }
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
    }

    @Test
    void activateFromBrokerSendsNoAlertAndPublishesNothing() throws Exception {
        // All rows start suspended, so only 8201 turning to 1 shows that the prematch activate
        // ran; 8202 must stay 0.
        TestSupport.sql("mdb", "update matche set b_status=0");
        try (TestSupport.Tap redisOdds = new TestSupport.Tap("SPORTS_BOOK_REDIS_ODDS")) {
            TestSupport.publish(QUEUE, "producer_state", new JSONObject().put("producer", 3).put("status", 1));
            TestSupport.await(() -> "1".equals(bStatus(8201L)), 20000);
            // The SMS and the message would go out before the ack.
            TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 20000);
            assertTrue(redisOdds.messages(0).isEmpty());
        }
        assertEquals("0", bStatus(8202L));
        assertTrue(TestSupport.apiRequests("/sms").isEmpty());
    }

    /** Producer 1 acts on live matches only; a suspend that changed no row sends no alert. */
    @Test
    void liveProducerAndSuspendWithoutRows() throws Exception {
        SportsBook worker = new SportsBook(config, "live", "TEST", new LinkedBlockingDeque<>(), props);
        ReflectionTestUtils.setField(worker, "channel", config.getAMQPConnection().createChannel());
        // A live worker given producer 1 returns 1 and suspends only the live match 8202, leaving
        // the prematch match 8201 at 1.
        assertEquals(1, worker.onProducerState(new JSONObject().put("producer", 1).put("status", 0)));
        assertEquals("1", bStatus(8201L));
        assertEquals("0", bStatus(8202L));
        assertEquals(3, TestSupport.apiRequests("/sms").size());
        assertTrue(TestSupport.apiRequests("/sms").get(0).getJSONObject("body").getString("message").endsWith("~LIVE:Suspending ALL ACTIVE LIVE markets"));

        TestSupport.sql("mdb", "delete from matche");
        // With no matche rows the suspend changes nothing. It still returns 1, and the SMS count
        // stays at three from the first call.
        assertEquals(1, worker.onProducerState(new JSONObject().put("producer", 1).put("status", 0)));
        assertEquals(3, TestSupport.apiRequests("/sms").size());
    }

    static String bStatus(long matchId) throws Exception {
        return TestSupport.value("mdb", "select b_status from matche where parent_match_id=?", matchId);
    }
}
