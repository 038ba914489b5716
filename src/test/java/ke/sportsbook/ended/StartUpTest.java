/*
 * Seeds three matche_ended rows, runs StartUp once, and checks TestSupport's recorded API calls.
 * Only the match that is unprocessed and was last modified more than ten minutes ago should lead
 * to a betting request, and a summary line must report it.
 */
package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.StartUp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** StartUp: ended matches never processed and quiet for ten minutes are checked with the betting API. */
@ExtendWith(OutputCaptureExtension.class)
class StartUpTest extends ProgramTest {

    @Test
    void asksForEventStatsOfQuietUnprocessedMatches(CapturedOutput out) throws Exception {
        // The interval is a bind parameter, so each row's modified time is now minus the given
        // minutes: 51 is eleven minutes old and unprocessed, 52 is too recent, and 53 is already
        // processed.
        String insert = "insert into matche_ended (parent_match_id,processed,modified) values (?,?,now() - interval ? minute)";
        sql("mdb", insert, 51, null, 11);
        sql("mdb", insert, 52, null, 5);  // changed five minutes ago
        sql("mdb", insert, 53, 3, 11);    // already processed

        new StartUp(config, props).run();

        List<JSONObject> requests = TestSupport.apiRequests("/betting");
        // Exactly one request proves that 52 and 53 were both filtered out.
        assertEquals(1, requests.size());
        JSONObject body = requests.get(0).getJSONObject("body");
        assertEquals("51", body.getString("parent_match_id"));
        assertEquals("event_stats", body.getString("narration"));
        assertTrue(out.getOut().contains("Status:1,COunt:1]"), "summary with Status:1");
    }
}
