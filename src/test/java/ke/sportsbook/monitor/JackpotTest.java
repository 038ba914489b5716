/*
 * Tests the Jackpot task. For each unprocessed week, it decides from the state and start times of
 * the week's matches whether the week is open or closed, sets its expiry and marks it processed.
 * Winners that lack details get them copied from the profile table in the pdb database. Helpers
 * seed rows relative to the current time in one fixed zone, and the second test seeds enough rows
 * to span several pages.
 */
package ke.sportsbook.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.Jackpot;

import org.junit.jupiter.api.Test;

/** Jackpot: weeks opened or closed from their matches, then winners filled in from pdb's profile. */
class JackpotTest extends ProgramTest {

    /**
     * Times are taken in the Nairobi zone and truncated to seconds so that the formatted strings
     * compare equal to the stored datetime values.
     */
    static final LocalDateTime NOW = LocalDateTime.now(ZoneId.of("Africa/Nairobi")).truncatedTo(ChronoUnit.SECONDS);

    static String at(long hours) {
        return NOW.plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static void week(int weekId, Integer status, long... matches) throws Exception {
        // Each week starts with jp_status 1 and a past expiry. Status is the processed flag, and
        // null means not yet handled.
        TestSupport.sql("mdb", "insert into jp.jp_week (jp_week_id,jp_id,jp_status,jp_expiry,status) values(?,1,1,'2020-01-01 00:00:00',?)", weekId, status);
        for (long match : matches) {
            TestSupport.sql("mdb", "insert into jp.jp_event (jp_week_id,parent_match_id) values(?,?)", weekId, match);
        }
    }

    static void match(long id, int status, String start) throws Exception {
        TestSupport.sql("mdb", "insert into matche (parent_match_id,start_time,status,active_outcomes) values(?,?,?,1)", id, start, status);
    }

    static String week(int weekId) throws Exception {
        return TestSupport.value("mdb", "select concat_ws('|',jp_status,jp_expiry,status) from jp.jp_week where jp_week_id=?", weekId);
    }

    @Test
    void opensAndClosesWeeksAndFillsWinners() throws Exception {
        TestSupport.sql("mdb", "insert into jp.jp (jp_id,jp_name,jp_status,no_of_events) values(1,'Mega Jackpot',1,2)");
        match(3001, 0, at(26));
        match(3002, 0, at(24));
        match(3003, 0, at(30));
        match(3004, 1, at(-1));
        match(3005, 0, at(-1));
        week(10, null, 3001, 3002);   // every match open and ahead: opened, expiring at the earliest start
        week(11, null, 3003, 3004);   // one match live: closed
        week(12, null, 3005, 3001);   // all open, but the earliest start has passed: closed
        week(13, 1, 3001, 3002);      // processed already: left alone
        TestSupport.sql("mdb", "insert into jp.winner (profile_id) values(77)");
        TestSupport.sql("mdb", "insert into jp.winner (profile_id,msisdn,first_name) values(78,'254722000078','Old')");
        TestSupport.sql("pdb", "insert into profile (profile_id,msisdn,first_name,last_name) values(77,'254711000077','Jane',null),(78,'254711000078','New','Name')");

        new Jackpot(config, props).run();

        // Week 10 has both matches prematch and in the future, so it gets jp_status 1 and the
        // earlier start, 24 hours ahead rather than 26, as its expiry.
        assertEquals("1|" + at(24) + "|1", week(10));
        // The expiry is the earliest start among status-0 matches. 3004 is live, so week 11 takes
        // 3003's start at 30 hours, and week 12 takes 3005's past start.
        assertEquals("0|" + at(30) + "|1", week(11));
        assertEquals("0|" + at(-1) + "|1", week(12));
        assertEquals("1|2020-01-01 00:00:00|1", week(13));
        // 77 gets its msisdn and name from pdb. The trailing separator shows that last_name holds
        // an empty string, since concat_ws would skip a null.
        assertEquals("254711000077|Jane|", TestSupport.value("mdb", "select concat_ws('|',msisdn,first_name,last_name) from jp.winner where profile_id=77"));
        // 78 already had an msisdn and keeps its old details; concat_ws skips its null last name.
        assertEquals("254722000078|Old", TestSupport.value("mdb", "select concat_ws('|',msisdn,first_name,last_name) from jp.winner where profile_id=78"));
    }

    /** Weeks closed and winners filled leave their filters; the pages after them still reach every row. */
    @Test
    void everyWeekAndWinnerIsReachedAcrossPages() throws Exception {
        TestSupport.sql("mdb", "insert into jp.jp (jp_id,jp_name,jp_status,no_of_events) values(1,'Mega Jackpot',1,2)");
        for (int weekId = 20; weekId < 27; weekId++) {
            week(weekId, null); // no open match: closed
        }
        // Six hundred winners without details must all be filled, even though each row leaves the
        // filter once it is updated.
        TestSupport.sql("mdb", "insert into jp.winner (profile_id) select seq from seq_1_to_600");
        TestSupport.sql("pdb", "insert into profile (profile_id,msisdn,first_name) select seq,concat('2547',seq),'W' from seq_1_to_600");

        new Jackpot(config, props).run();

        assertEquals("7", TestSupport.value("mdb", "select count(*) from jp.jp_week where jp_status=0 and status=1"));
        assertEquals("0", TestSupport.value("mdb", "select count(*) from jp.winner where msisdn is null"));
    }
}
