package ke.sportsbook.ended;

import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.nio.charset.StandardCharsets;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventsTransition2;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** EventsTransition2: matches closed two hours after their start leave matche for matche_ended. */
class ClosedMatchTest extends ProgramTest {

    @Test
    void closedMatchMovesToMatcheEndedAndIsPublished() throws Exception {
        String insert = "insert into matche (parent_match_id,home_team,away_team,start_time,game_id,sport_id,status,result) values (?,'Home''s','Away',now() - interval ? minute,7,1,?,'2:1')";
        sql("mdb", insert, 41, 180, 4);
        sql("mdb", insert, 42, 180, 1); // still live
        sql("mdb", insert, 43, 60, 4);  // closed, but started an hour ago
        sql("mdb", "insert into matche_market (parent_match_id) values (41),(42)");
        sql("mdb", "insert into prematch_odd (parent_match_id,sub_type_id,outcome_id,active,status) values (41,1,'1',1,1),(42,1,'1',1,1)");
        sql("mdb", "insert into markets (sub_type_id,event_string,event_count) values (1,'41',1),(10,'7,42',2),(18,'41,9',2),(29,'7,41,9',3)");

        try (Connection conn = TestSupport.amqp(); Channel channel = conn.createChannel()) {
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, "SPORTS_BOOK_REDIS_FIXTURE", "");
            new EventsTransition2(config, props).run();
            JSONObject published = new JSONObject(new String(channel.basicGet(queue, true).getBody(), StandardCharsets.UTF_8));
            assertEquals("fixture_change", published.getString("message_type"));
            assertEquals("41", published.getJSONObject("message").getString("parent_match_id"));
            assertNull(channel.basicGet(queue, true));
        }

        assertEquals("Home's|4|2:1|7|null", value("mdb", "select concat_ws('|',home_team,status,result,game_id,ifnull(processed,'null')) from matche_ended"));
        assertEquals("42,43", value("mdb", "select group_concat(parent_match_id order by parent_match_id) from matche"));
        assertEquals("42", value("mdb", "select group_concat(parent_match_id) from matche_market"));
        assertEquals("41:-1:-1,42:1:1", value("mdb", "select group_concat(concat_ws(':',parent_match_id,active,status) order by parent_match_id) from prematch_odd"));
        assertEquals("1=/0,10=7,42/2,18=9/1,29=7,9/2", value("mdb", "select group_concat(concat(sub_type_id,'=',event_string,'/',event_count) order by sub_type_id) from markets"));
    }
}
