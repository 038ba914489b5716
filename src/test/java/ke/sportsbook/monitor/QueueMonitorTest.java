/*
 * Tests QueueMonitor against the broker's live queue figures. The program's own AMQP connection is
 * closed before each test so that messages published here stay ready. Each run reads every queue's
 * counts, reports them to a queuestats API and keeps per-queue state in the shared queues-info
 * map. A critical prematch backlog suspends prematch matches and sends alerts, while a full
 * livescore queue only alerts, at most once per quarter hour.
 */
package ke.sportsbook.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.QueueMonitor;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** QueueMonitor on the broker's real figures; the program's consumers are stopped so published messages stay ready. */
@ExtendWith(OutputCaptureExtension.class)
class QueueMonitorTest extends ProgramTest {

    static final String PREMATCH = "ODI_SPORTS_BOOK_PREMATCH";
    static final String LIVESCORE = "ODI_SPORTS_BOOK_LIVESCORE";

    @BeforeEach
    void data() throws Exception {
        // Closing the connection stops the consumers, and clearing the map makes each test begin
        // as a first run.
        if (config.getAMQPConnection().isOpen()) {
            config.getAMQPConnection().close();
        }
        config.getQueuesInfo().clear();
        // Match 4001 is prematch and 4002 is live. Both start with b_status 9, so any write by the
        // monitor shows up.
        TestSupport.sql("mdb", "insert into matche (parent_match_id,start_time,status,b_status) values(4001,now(),0,9),(4002,now(),1,9)");
    }

    void run() {
        new QueueMonitor(config.getQueuesInfo(), config, props).run();
    }

    static String bStatus() throws Exception {
        return TestSupport.value("mdb", "select group_concat(b_status order by parent_match_id) from matche");
    }

    static List<String> sms() throws Exception {
        return TestSupport.apiRequests("/sms").stream().map(r -> r.getJSONObject("body").getString("msisdn") + ":"
            + r.getJSONObject("body").getString("message")).collect(Collectors.toList());
    }

    static void fill(String queue, int count) throws Exception {
        try (Connection conn = TestSupport.amqp(); Channel channel = conn.createChannel()) {
            for (int i = 0; i < count; i++) {
                channel.basicPublish("ODI_SPORTS_BOOK", queue, null, "{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The broker's figures can lag behind publishing, so the management API is polled until
        // the ready count matches.
        TestSupport.await(() -> ready(queue) == count, 30000);
    }

    static int ready(String queue) throws Exception {
        // Reads messages_ready for the queue from the broker's management HTTP API on the default
        // vhost, and returns -1 when the field is absent.
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672/api/queues/%2f/" + queue))
            .header("Authorization", "Basic Z3Vlc3Q6Z3Vlc3Q=").build(), HttpResponse.BodyHandlers.ofString()).body()).optInt("messages_ready", -1);
    }

    @Test
    void firstRunReadsEveryQueueAndPushesBothProducers(CapturedOutput output) throws Exception {
        run();

        // The last path segment of each reported url gives the queue names in the order they were
        // read.
        assertEquals(List.of("ODI_SPORTS_BOOK_PREMATCH", "ODI_SPORTS_BOOK_LIVE", LIVESCORE, "ODI_SPORTS_BOOK_FIXTURE"),
            TestSupport.apiRequests("/queuestats").stream().map(r -> r.getJSONObject("body").getString("url").replaceAll(".*/", "")).collect(Collectors.toList()));
        assertTrue(output.getOut().contains("ODI_SPORTS_BOOK_PREMATCH:[T:0,R:0,UA:0,ST:running] | ODI_SPORTS_BOOK_LIVE:[T:0,R:0,UA:0,ST:running]"));
        // On a first run with empty queues, both products are pushed active, which turns both 9s
        // into 1.
        assertEquals("1,1", bStatus());
        assertTrue(sms().isEmpty());
    }

    @Test
    void criticalQueueSuspendsItsProductThenRecovers() throws Exception {
        run();
        // 1250 ready prematch messages take the monitor down its suspend path on the next run.
        fill(PREMATCH, 1250);
        run();

        // Only the prematch match 4001 is suspended, and the live one stays 1.
        assertEquals("0,1", bStatus());
        List<String> sms = sms();
        assertEquals(2, sms.size());
        // Two SMS go out: the suspend notice to one number and the queue stats to another.
        assertEquals("254700000002:**SPORTS_BOOK STATS** \n\nSuspending ALL ACTIVE PREMATCH markets", sms.get(0));
        assertTrue(sms.get(1).startsWith("254700000001:**SPORTS_BOOK QUEUES STATS** \n\n~~ ODI_SPORTS_BOOK_PREMATCH:[T:1250,R:1250,UA:0,ST:running]"), sms.get(1));

        try (Connection conn = TestSupport.amqp(); Channel channel = conn.createChannel()) {
            channel.queuePurge(PREMATCH);
        }
        TestSupport.await(() -> ready(PREMATCH) == 0, 30000);
        // After the purge, this run reactivates prematch without sending more SMS and leaves the
        // queue's entry at status 1. The run after it removes the entry.
        run();

        assertEquals("1,1", bStatus());
        assertEquals(2, sms().size());
        assertEquals(1, config.getQueuesInfo().get(PREMATCH).getInt("status"));
        run();
        assertFalse(config.getQueuesInfo().containsKey(PREMATCH));
    }

    @Test
    void fullQueueAlertsAtMostOncePerQuarterHourWithoutSuspending() throws Exception {
        run();
        fill(LIVESCORE, 500);
        run();
        // A second run with the queue still full sends no second alert.
        run();

        assertEquals(List.of("254700000001:**SPORTS_BOOK QUEUES STATS** \n\n~~ ODI_SPORTS_BOOK_LIVESCORE:[T:500,R:500,UA:0,ST:running]"), sms());
        assertEquals("1,1", bStatus());

        JSONObject info = config.getQueuesInfo().get(LIVESCORE);
        // Moving the stored timestamp back fifteen minutes makes the next run alert again, so the
        // quarter-hour limit is measured from that timestamp.
        info.put("timestamp", info.getLong("timestamp") - 15 * 60 * 1000);
        run();
        assertEquals(2, sms().size());
    }
}
