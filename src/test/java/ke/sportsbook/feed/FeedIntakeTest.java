/*
 * Follows the feed path from end to end. Messages published to the prematch queue are consumed,
 * routed to a worker by match, applied to the database and acknowledged. Each route is recorded in
 * the event cache under the match id. Malformed messages are logged and dropped. A third test
 * seeds the live event cache directly and runs Monitor once, to check that stale routing entries
 * are removed and fresh ones are kept.
 */
package ke.sportsbook.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.Monitor;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Broker -> SportsBookFeed -> ChannelScheduler -> worker, and Monitor's out_bound. */
@ExtendWith(OutputCaptureExtension.class)
class FeedIntakeTest extends ProgramTest {

    static final String QUEUE = "ODI_SPORTS_BOOK_PREMATCH";

    @Test
    void messagesOfOneMatchReachOneWorkerAndAreAcked() throws Exception {
        TestSupport.sql("mdb", "insert into matche(parent_match_id,status,start_time) values(?,?,now())", 7001L, 0);
        TestSupport.publish(QUEUE, "markets_change", new JSONObject().put("parent_match_id", "7001").put("markets", "1,18"));
        TestSupport.await(() -> "1,18".equals(TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 7001L)), 20000);
        // The cache entry's tag names the worker that the first message went to. The second
        // message of the same match must leave the same tag in place.
        String worker = config.getEventCache("prematch").get("7001").getString("tag");

        TestSupport.publish(QUEUE, "markets_change", new JSONObject().put("parent_match_id", "7001").put("markets", "1,18,29"));
        TestSupport.await(() -> "1,18,29".equals(TestSupport.value("mdb", "select markets_string from matche where parent_match_id=?", 7001L)), 20000);
        assertEquals(worker, config.getEventCache("prematch").get("7001").getString("tag"));
        // A count of zero on the queue means both messages were acknowledged rather than left
        // unacked.
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 30000);
    }

    @Test
    void malformedMessagesAreAckedAndDropped(CapturedOutput output) throws Exception {
        // There are three cases: a body that is not JSON, which is logged as a JSONException, and
        // two JSON objects that lack either message_type or message, which are logged as an
        // invalid format.
        TestSupport.publishRaw(QUEUE, "not json");
        TestSupport.publishRaw(QUEUE, "{\"message\":{\"parent_match_id\":\"7002\"}}");
        TestSupport.publishRaw(QUEUE, "{\"message_type\":\"markets_change\"}");
        TestSupport.await(() -> output.getAll().contains("Invalid broker message format! *** {\"message_type\":\"markets_change\"}"), 20000);
        assertTrue(output.getAll().contains("Invalid broker message format! *** {\"message\":{\"parent_match_id\":\"7002\"}}"));
        assertTrue(output.getAll().contains("Exception *** org.json.JSONException"));
        assertFalse(config.getEventCache("prematch").containsKey("7002"));
        TestSupport.await(() -> TestSupport.liveMessages(QUEUE) == 0, 30000);
    }

    @Test
    void monitorClearsRoutingOfMatchesQuietForTwoMinutes(CapturedOutput output) throws Exception {
        // 7003's timestamp is 121 seconds old, just past the two-minute limit; 7004 is fresh and
        // must survive.
        config.getEventCache("live").put("7003", new JSONObject().put("timestamp", System.currentTimeMillis() - 121000).put("tag", "EVENT_LIVE_1"));
        config.getEventCache("live").put("7004", new JSONObject().put("timestamp", System.currentTimeMillis()).put("tag", "EVENT_LIVE_1"));
        new Monitor(config).run();
        assertTrue(output.getAll().contains("live: [SCHEDULER: "));
        // The removal is awaited rather than asserted at once, so it may complete after run
        // returns.
        TestSupport.await(() -> !config.getEventCache("live").containsKey("7003"), 10000);
        assertTrue(config.getEventCache("live").containsKey("7004"));
    }
}
