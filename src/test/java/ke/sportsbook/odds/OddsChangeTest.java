/*
 * Drives odds_change end to end: messages are published to the prematch and live queues, and the
 * test waits for the prematch_odd and matche rows the running program writes and for what it
 * republishes on the redis odds exchange. The later tests call onOddsChangeTask directly, one
 * bucket at a time, to pin down how market and outcome statuses, total lines, odd values and
 * probabilities are stored. The database and broker are reached through TestSupport, and config
 * and props come from ProgramTest. The row counts asserted assume the tables hold nothing but what
 * each test inserts.
 */
package ke.sportsbook.odds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.SportsBook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** odds_change: prematch_odd rows per outcome, then the follow-up that refreshes the matche row. */
@ExtendWith(OutputCaptureExtension.class)
class OddsChangeTest extends ProgramTest {

    /**
     * MATCH is inserted starting a day ahead and fed through the prematch queue; LIVE_MATCH is
     * inserted an hour into play and fed through the live queue.
     */
    static final String MATCH = "41233519";
    static final String LIVE_MATCH = "41233520";

    /**
     * One outcome as the feed sends it; probability is 0.30 unless a caller overrides it with put,
     * as the flooring test does.
     */
    static JSONObject odd(String id, String name, String def, String value, int status) {
        return new JSONObject().put("outcome_id", id).put("outcome_name", name).put("outcome_def", def)
                .put("odd_value", value).put("probability", "0.30").put("status", status);
    }

    /**
     * Passing null as the status leaves market_status out of the line altogether; sub type 107 in
     * the status test covers that case.
     */
    static JSONObject line(String subType, String status, String specifiers, JSONObject... odds) {
        JSONObject line = new JSONObject().put("sub_type_id", subType).put("specifiers", specifiers).put("odds", new JSONArray(odds));
        return status == null ? line : line.put("market_status", status);
    }

    /**
     * A 1X2 market (sub type 1) with three active outcomes where only the home price varies, so
     * sending it again with another value moves odd_value and prev_odd_value.
     */
    static JSONArray x12(String home) {
        return new JSONArray().put(line("1", "Active", "", odd("1", "Home FC", "{$competitor1}", home, 1),
                odd("2", "draw", "draw", "3.20", 1), odd("3", "Away FC", "{$competitor2}", "3.40", 1)));
    }

    /**
     * A single total market (sub type 18) holding one line; over25 supplies its over 2.5 outcome,
     * id 12.
     */
    static JSONArray over(String status, String specifiers, JSONObject... odds) {
        return new JSONArray().put(line("18", status, specifiers, odds));
    }

    static JSONObject over25(String value, int status) {
        return odd("12", "Home FC over 2.5", "over {total}", value, status);
    }

    /** Writes one bucket the way a helper thread of onOddsChange does (prematch producer). */
    void task(JSONArray lines) throws Exception {
        // onOddsChangeTask takes markets that hold their lines, and each line here becomes its own
        // market entry, so two sub type 18 lines make two entries, not one entry with two lines.
        JSONArray markets = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            String subType = lines.getJSONObject(i).getString("sub_type_id");
            markets.put(new JSONObject().put("sub_type_id", subType).put("lines", new JSONArray().put(lines.get(i))));
        }
        try (Connection conn = TestSupport.amqp(); Channel channel = conn.createChannel()) {
            // Each call uses a fresh channel and producer 3, and the task must return 1 for every
            // bucket these tests pass.
            assertEquals(1, new SportsBook(config, "prematch", "TEST", null, props).onOddsChangeTask(MATCH, markets, channel, 3));
        }
    }

    static String odds(String outcome, String column) throws Exception {
        return TestSupport.value("mdb", "select " + column + " from prematch_odd where parent_match_id=? and outcome_name=?", MATCH, outcome);
    }

    /**
     * concat_ws joins the columns with '/' so a whole row compares as one string, e.g. "2/1" for
     * side_bets 2 and active_outcomes 1; a NULL column is skipped rather than left as an empty
     * slot.
     */
    static String row(String table, String match, String columns) throws Exception {
        return TestSupport.value("mdb", "select concat_ws('/'," + columns + ") from " + table + " where parent_match_id=?", match);
    }

    static void match(String id, String startTime) throws Exception {
        // The row starts with side_bets and active_outcomes at 0; startTime is pasted in as SQL,
        // so callers pass expressions such as "now() + interval 1 day".
        TestSupport.sql("mdb", "insert into matche (parent_match_id,home_team,away_team,start_time,game_id,status,side_bets,active_outcomes,created) values (?,'Home FC','Away FC'," + startTime + ",1234,0,0,0,now())", id);
    }

    @Test
    void oddsChangeWritesOddsAndTheFollowUpRefreshesTheMatch() throws Exception {
        match(MATCH, "now() + interval 1 day");
        JSONArray markets = x12("2.10");
        // The total line is Suspended, so both of its outcomes are stored with active and status
        // -1, as asserted below.
        markets.put(line("18", "Suspended", "total=2.5", over25("1.90", 1), odd("13", "Home FC under 2.5", "under {total}", "1.95", 1)));
        try (TestSupport.Tap redisOdds = new TestSupport.Tap("SPORTS_BOOK_REDIS_ODDS")) {
            TestSupport.publish("ODI_SPORTS_BOOK_PREMATCH", "odds_change", new JSONObject().put("parent_match_id", MATCH).put("producer", 3).put("markets", markets));
            // The follow-up is awaited through matche: it is done once side_bets reads 2 and
            // active_outcomes 1 for the two markets sent.
            TestSupport.await(() -> "2/1".equals(row("matche", MATCH, "side_bets,active_outcomes")), 20000);
            // One odds_change per market on the redis odds exchange.
            List<String> published = new ArrayList<>();
            for (JSONObject msg : redisOdds.messages(2)) {
                published.add(msg.getString("message_type") + ":" + msg.getJSONObject("message").getString("parent_match_id") + ":" + msg.getJSONObject("message").get("sub_type_id"));
            }
            // Sorted because the two markets may be published in either order.
            Collections.sort(published);
            assertEquals(List.of("odds_change:" + MATCH + ":1", "odds_change:" + MATCH + ":18"), published);
        }
        // Five rows: the three 1X2 outcomes plus over and under 2.5.
        assertEquals("5", TestSupport.value("mdb", "select count(*) from prematch_odd where parent_match_id=?", MATCH));
        // The outcome name comes from outcome_def, with {$competitor1} stored as "1" and "Home FC"
        // kept as the alias. A new outcome gets prev_odd_value equal to odd_value, and is_player
        // is 3 here and 1 for the live message below, matching the producer.
        assertEquals("1/1/2.10/2.10/Home FC/3", odds("1", "concat_ws('/',active,status,odd_value,prev_odd_value,outcome_alias,is_player)"));
        // Names fill in the specifier value, so "over {total}" with total=2.5 becomes "over 2.5",
        // and the specifiers string is stored as sent.
        assertEquals("-1/-1/1.90/total=2.5", odds("over 2.5", "concat_ws('/',active,status,odd_value,specifiers)"));

        // The same 1X2 market again with the home price at 2.25: the stored row is updated, and
        // its previous value 2.10 moves into prev_odd_value.
        TestSupport.publish("ODI_SPORTS_BOOK_PREMATCH", "odds_change", new JSONObject().put("parent_match_id", MATCH).put("producer", 3).put("markets", x12("2.25")));
        TestSupport.await(() -> "2.25".equals(odds("1", "odd_value")), 20000);
        assertEquals("2.10", odds("1", "prev_odd_value"));

        // LIVE_MATCH is already an hour in, and its message carries live_score, which fills
        // status, the "home:away" result, status_desc, periodic_time and live_coverage in matche.
        match(LIVE_MATCH, "now() - interval 1 hour");
        JSONObject score = new JSONObject().put("home", "2").put("away", "1").put("status", 1).put("status_desc", "1st half").put("current_time", "30:00");
        TestSupport.publish("ODI_SPORTS_BOOK_LIVE", "odds_change", new JSONObject().put("parent_match_id", LIVE_MATCH).put("producer", 1)
                .put("markets", x12("1.80")).put("live_score", score));
        TestSupport.await(() -> "1/2:1/1st half/30:00/1/1".equals(row("matche", LIVE_MATCH, "status,result,status_desc,periodic_time,side_bets,live_coverage")), 20000);
        // No matche_selection row was inserted for LIVE_MATCH, so this row exists only because the
        // program wrote it from the live score.
        assertEquals("1/2:1/1st half", row("matche_selection", LIVE_MATCH, "status,result,status_desc"));
        assertEquals("1.80/1", TestSupport.value("mdb", "select concat_ws('/',odd_value,is_player) from prematch_odd where parent_match_id=? and outcome_name='1'", LIVE_MATCH));

        // Every delivery was acked: closing the program's connection requeues nothing.
        Thread.sleep(1000);
        // Closing the program's AMQP connection makes the broker requeue any unacked delivery. The
        // sleeps let in-flight work and the requeue settle before every queue in
        // TestSupport.QUEUES must read zero messages.
        config.getAMQPConnection().close();
        Thread.sleep(1000);
        try (Connection conn = TestSupport.amqp(); Channel channel = conn.createChannel()) {
            for (String queue : TestSupport.QUEUES) {
                assertEquals(0, channel.queueDeclarePassive(queue).getMessageCount(), queue);
            }
        }
    }

    @Test
    void failedBucketIsNotAckedButRetriedOnceThenDropped(CapturedOutput out) throws Exception {
        match(MATCH, "now() + interval 1 day");
        // The 300-character outcome name is what makes the sub type 29 bucket fail to store, while
        // the 1X2 bucket is valid.
        JSONArray markets = x12("2.10").put(line("29", "Active", "", odd("74", "Y".repeat(300), "yes", "1.50", 1)));
        TestSupport.publish("ODI_SPORTS_BOOK_PREMATCH", "odds_change", new JSONObject().put("parent_match_id", MATCH).put("producer", 3).put("markets", markets));
        // split with limit -1 yields one more part than there are matches, so 3 parts means the
        // failure line for MATCH was logged exactly twice: the first delivery plus one retry. An
        // empty queue then shows the message was dropped, not requeued again.
        TestSupport.await(() -> out.getOut().split("ID: " + MATCH + ",Status:-1,Type:odds_change", -1).length == 3
                && TestSupport.liveMessages("ODI_SPORTS_BOOK_PREMATCH") == 0, 20000);
        // No follow-up refreshed the match.
        assertEquals("0/0", row("matche", MATCH, "side_bets,active_outcomes"));
    }

    @Test
    void marketStatusMapsToActiveAndOutcomeStatusCountsOnlyOnActiveLines() throws Exception {
        // Eight lines with sub types 100 to 107, one per market status name, plus an unknown one
        // and a missing one; each line has an outcome with status 1 and another with status 0.
        String[] names = {"Active", "Suspended", "Deactivated", "Settled", "HandedOver", "Cancelled", "Other", null};
        JSONArray lines = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            lines.put(line(String.valueOf(100 + i), names[i], "", odd("1", "Yes", "yes", "1.50", 1), odd("2", "No", "no", "2.50", 0)));
        }
        task(lines);
        // Only the Active line (100) keeps each outcome's own status, stored as 1 and 0. Every
        // other line stores one code in both columns: Suspended -1, Deactivated 0, Settled 2,
        // HandedOver 3, Cancelled 5, and 0 for Other and for no status.
        String expected = "100:1:1,100:1:0,101:-1:-1,101:-1:-1,102:0:0,102:0:0,103:2:2,103:2:2,104:3:3,104:3:3,105:5:5,105:5:5,106:0:0,106:0:0,107:0:0,107:0:0";
        assertEquals(expected, TestSupport.value("mdb", "select group_concat(concat_ws(':',sub_type_id,active,status) order by event_odd_id) from prematch_odd"));
    }

    @Test
    void linesWithATotalThatIsNotAHalfAreSkipped() throws Exception {
        task(new JSONArray().put(line("18", "Active", "total=2.5", over25("1.90", 1)))
                .put(line("18", "Active", "total=2", odd("12", "Home FC over 2", "over {total}", "1.40", 1)))
                .put(line("18", "Active", "total=2.25", odd("12", "Home FC over 2.25", "over {total}", "1.60", 1)))
                .put(line("16", "Active", "hcp=1", odd("1", "Home FC (1)", "{$competitor1} ({+hcp})", "1.30", 1))));
        assertEquals("1 (1),over 2.5", TestSupport.value("mdb", "select group_concat(outcome_name order by outcome_name) from prematch_odd"));
    }

    @Test
    void prematchOddsAreFlooredAndKeptWithinTheirProbability() throws Exception {
        task(new JSONArray().put(line("1", "Active", "", odd("1", "A", "a", "1.00", 1).put("probability", "0.60"),
                odd("2", "B", "b", "NaN", 1), odd("3", "C", "c", "2.50", 1).put("probability", "0.60"),
                odd("4", "D", "d", "150", 1).put("probability", "0.90"))));
        // Worked values: A's 1.00 and B's NaN both become 1.01, and D's 150 is capped at 100.00.
        // For probabilities, C's 0.60 at odds 2.50 becomes 0.4 and D's 0.90 at 100.00 becomes
        // 0.01, A's 0.60 becomes 0.5, and B keeps its 0.30.
        assertEquals("A:1.01:0.5,B:1.01:0.3,C:2.50:0.4,D:100.00:0.01", TestSupport.value("mdb",
                "select group_concat(concat_ws(':',outcome_name,odd_value,probability_value) order by outcome_name) from prematch_odd"));
    }

    @Test
    void existingOutcomesAreUpdatedInPlace() throws Exception {
        task(over("Active", "total=2.5", over25("1.90", 1)));
        // The row id is kept so the updates below can be shown to hit the same row, not a new one.
        String id = odds("over 2.5", "event_odd_id");

        task(over("Active", "total=2.5", over25("2.05", 1)));
        assertEquals(id + "/1/1/2.05/1.90", odds("over 2.5", "concat_ws('/',event_odd_id,active,status,odd_value,prev_odd_value)"));

        // Same odds, outcome turned inactive on an active line.
        task(over("Active", "total=2.5", over25("2.05", 0)));
        assertEquals("1/0/2.05", odds("over 2.5", "concat_ws('/',active,status,odd_value)"));

        // A line without odds sets the status of every stored outcome of the line.
        task(over("Suspended", "total=2.5"));
        assertEquals("-1/-1/2.05", odds("over 2.5", "concat_ws('/',active,status,odd_value)"));
        // Through all four calls the outcome stayed a single row.
        assertEquals("1", TestSupport.value("mdb", "select count(*) from prematch_odd"));
    }
}
