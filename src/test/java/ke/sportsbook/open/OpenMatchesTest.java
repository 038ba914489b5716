/*
 * Runs each scheduled task class once against rows and event files prepared through Open. It then
 * reads back matche, matche_selection, prematch_odd, event_markets and world_cup_matche, and taps
 * the redis fixture and events exchanges for what was published. The first five tests cover one
 * plain case per task. The rest pin the rules behind them: name comparison, statuses driven by the
 * clock or the feed, missing feed fields, which markets are written, and world cup results with
 * partial scores.
 */
package ke.sportsbook.open;

import static ke.sportsbook.TestSupport.eventFile;
import static ke.sportsbook.TestSupport.sql;
import static ke.sportsbook.TestSupport.value;
import static ke.sportsbook.open.Open.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import ke.sportsbook.ProgramTest;
import ke.sportsbook.TestSupport;
import ke.sportsbook.processor.EventMarkets;
import ke.sportsbook.processor.EventNameCheck;
import ke.sportsbook.processor.EventsTransition;
import ke.sportsbook.processor.PubSubEventsChanges;
import ke.sportsbook.processor.WorldCup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The tasks that keep open matches true to the feed, run as ScheduledTasks runs them, then the rules they rest on. */
class OpenMatchesTest extends ProgramTest {

    @Test
    void eventsTransitionMovesAPendingMatchLiveAndPublishes() throws Exception {
        // 1001 is stale, with old names and modified 20 minutes ago, and its feed event says it
        // went live five minutes ago under new names; 1002 was just modified and has no event
        // file.
        match(1001, "home_team='Old Home',away_team='Old Away'");
        match(1002, "modified=now()");
        sql("mdb", "insert into matche_selection (parent_match_id,home_team,status) values(1001,'Old Home',0)");
        odd(1001, 1, null, "1", 1, 3);
        odd(1001, 1, null, "2", 1, 0);
        eventFile("1001", event("New Home", "New Away", -5, "Live"));
        try (TestSupport.Tap fixture = new TestSupport.Tap("SPORTS_BOOK_REDIS_FIXTURE"); TestSupport.Tap events = new TestSupport.Tap("SPORTS_BOOK_REDIS_EVENTS")) {
            new EventsTransition(config, props).run();

            // The feed's names and start time are taken, status becomes 1, and side_bets and
            // active_outcomes drop to 0.
            assertEquals("New Home|New Away|" + at(-5) + "|1|0|0", row(1001));
            assertEquals("New Home|1", value("mdb", "select concat_ws('|',home_team,status) from matche_selection"));
            // the pending branch disables only the is_player = 3 odds
            assertEquals("0:1,3:-1", value("mdb", "select group_concat(is_player,':',active order by is_player) from prematch_odd"));
            List<JSONObject> published = fixture.messages();
            assertEquals(1, published.size());
            JSONObject message = published.get(0).getJSONObject("message");
            // A single fixture_change goes out, for 1001 only, carrying the new home name, status
            // 1 and the feed's start time.
            assertEquals("fixture_change 1001|New Home|1|" + at(-5), published.get(0).getString("message_type") + " "
                + String.join("|", message.getString("parent_match_id"), message.getString("home_team"), "" + message.getInt("status"), message.getString("start_time")));
            List<JSONObject> changes = events.messages();
            assertEquals(1, changes.size());
            assertEquals("events_change 1:1|ENG:1|17:1|0", summary(changes.get(0)));
        }
    }

    @Test
    void eventNameCheckRewritesOpenMatchesThatDifferFromTheFeed() throws Exception {
        // 4004 is closed (status 3), 4003 has no event file, and every match gets a
        // matche_selection row whose home team is "Selection".
        for (long id = 4001; id <= 4004; id++) {
            match(id, id == 4004 ? "status=3" : "");
            selection(id, "Selection");
        }
        eventFile("4001", event("New Home", "New Away", 60, "Live"));
        eventFile("4002", event("Home", "Away", 120, "NotStarted"));
        eventFile("4004", event("New Home", "Away", 60, "Ended"));

        new EventNameCheck(config, props).run();

        String changed = "New Home|New Away|" + at(60) + "|1";
        // A feed that differs rewrites both tables, so matche_selection loses its "Selection" name
        // too.
        assertEquals(changed + "|" + changed, rows(4001));
        // same as the feed, no feed event, closed: left alone
        String kept = "|Away|" + at(120) + "|";
        assertEquals("Home" + kept + "0|Selection" + kept + "0", rows(4002));
        assertEquals("Home" + kept + "0|Selection" + kept + "0", rows(4003));
        assertEquals("Home" + kept + "3|Selection" + kept + "0", rows(4004));
    }

    @Test
    void eventMarketsWritesLiveMatchesChangedSinceTheCheckpoint() throws Exception {
        // The MONITOR_LIVE checkpoint is an hour old, so 5001, modified 10 minutes ago, is after
        // it and 5002, modified two hours ago, is before it.
        sql("mdb", "insert into b_ticketing (narration,time_stamp) values('MONITOR_LIVE',now() - interval 1 hour)");
        sql("mdb", "insert into odd_type (sub_type_id,name,short_name,priority) values(1,'1x2','1X2',10)");
        match(5001, "status=1,modified=now() - interval 10 minute");
        match(5002, "status=1,modified=now() - interval 2 hour");
        for (String outcome : new String[]{"1", "2", "3"}) {
            odd(5001, 1, null, outcome, 1, 0);
            odd(5002, 1, null, outcome, 1, 0);
        }

        new EventMarkets(config, props).run();

        // Worked format: market fields are joined by '$' (sub type, short name, active,
        // specifiers, then the outcomes), outcomes by '%', and outcome fields by '!' (id, name,
        // alias, specifiers, odd, previous odd, status, is_player).
        assertEquals("1$1X2$1$$1!O1!A1!!2.50!2.40!1!0%2!O2!A2!!2.50!2.40!1!0%3!O3!A3!!2.50!2.40!1!0", markets(5001));
        assertNull(markets(5002));
        // The checkpoint moves up to the modified time of the match just written, so the next run
        // starts from there.
        assertEquals(value("mdb", "select modified from matche where parent_match_id=5001"),
            value("mdb", "select time_stamp from b_ticketing where narration='MONITOR_LIVE'"));
    }

    @Test
    void pubSubEventsChangesPublishesOneSnapshotOfOpenEvents() throws Exception {
        match(6001, "");
        match(6002, "");
        // 6003 adds a second sport, country and competition, 6004 has no side bets, 6005 is live,
        // and 6006 has no active outcomes but has live coverage and starts in 10 minutes.
        match(6003, "sport_id=5,s_priority=20,country_id='INT',competition_id=100");
        match(6004, "side_bets=0");
        match(6005, "status=1,live_timestamp=now() - interval 10 second");
        match(6006, "active_outcomes=0,live_coverage=1,start_time='" + at(10) + "'");
        try (TestSupport.Tap events = new TestSupport.Tap("SPORTS_BOOK_REDIS_EVENTS")) {
            new PubSubEventsChanges(config, props).run();

            List<JSONObject> changes = events.messages();
            assertEquals(1, changes.size());
            // One snapshot for the whole run, listing sport 5 (s_priority 20) ahead of sport 1
            // (s_priority 10), and a live count of 2.
            assertEquals("events_change 5:1,1:2|ENG:2,INT:1|17:2,100:1|2", summary(changes.get(0)));
        }
    }

    @Test
    void worldCupStoresRoundsAndResults() throws Exception {
        // Only competition 16 is picked up: 7002 in competition 17 gets no row, and ended 7003 is
        // in 16 by way of matche_ended.
        match(7001, "competition_id=16");
        eventFile("7001", round("NotStarted", "group", "Group A"));
        match(7002, "competition_id=17");
        eventFile("7002", round("NotStarted", "group", "Group B"));
        ended(7003);
        eventFile("7003", round("Ended", "cup", "Final").put("home_score", 6).put("away_score", 5).put("period_scores", new JSONArray()
            .put(period("RegularPeriod", 1, 0)).put(period("RegularPeriod", 0, 1)).put(period("Overtime", 1, 1)).put(period("Penalties", 4, 3))));

        new WorldCup(config, props).run();

        assertEquals("Group A|group|-|-|-|-|-|-|-", worldCup(7001));
        assertNull(worldCup(7002));
        // Worked result: the two regular periods 1:0 and 0:1 sum to a full time of 1:1, overtime
        // is 1:1, penalties are 4:3, and the result 6:5 comes from the feed's score. The home
        // team, start time and status 3 come from matche_ended.
        assertEquals("Final|cup|Home|2026-12-18 18:00:00|3|6:5|1:1|1:1|4:3", worldCup(7003));
    }

    /** Runs EventsTransition and returns "match:status" of each fixture_change it published. */
    List<String> transition() throws Exception {
        try (TestSupport.Tap fixture = new TestSupport.Tap("SPORTS_BOOK_REDIS_FIXTURE")) {
            new EventsTransition(config, props).run();
            // Sorted so the assertion does not depend on the order in which matches were
            // published.
            return fixture.messages().stream().map(m -> m.getJSONObject("message"))
                .map(m -> m.getString("parent_match_id") + ":" + m.getInt("status")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void pendingMatchesFollowTheFeedAndTheClock() throws Exception {
        // 3001's feed differs only in letter case, 3002 started a minute ago with no event file,
        // 3003's feed moves its start to 180 minutes, and 3004 has no side bets and started 30
        // minutes ago.
        match(3001, "");
        eventFile("3001", event("home", "AWAY", 120, "NotStarted"));
        match(3002, "start_time='" + at(-1) + "'");
        match(3003, "");
        eventFile("3003", event("Home", "Away", 180, "NotStarted"));
        match(3004, "side_bets=0,start_time='" + at(-30) + "'");

        // Only 3002 (now live) and 3003 (new time, still pending) publish; 3001 and 3004 publish
        // nothing.
        assertEquals(List.of("3002:1", "3003:0"), transition());
        // names differing only in case are no change
        assertEquals("Home|Away|" + at(120) + "|0|5|1", row(3001));
        // start time reached without a feed event: live
        assertEquals("Home|Away|" + at(-1) + "|1|0|0", row(3002));
        assertEquals("Home|Away|" + at(180) + "|0|5|1", row(3003));
        // no side bets: rewritten as stored
        assertEquals("Home|Away|" + at(-30) + "|0|0|1", row(3004));
        // All four rows, including those that published nothing, were modified within the last
        // minute, so the run rewrote every pending match.
        assertEquals("0", value("mdb", "select count(*) from matche where modified < now() - interval 1 minute"));
    }

    @Test
    void liveMatchesLoseTheirOddsAndOldOnesAreRechecked() throws Exception {
        // 2001 has been live three hours with no event file, 2002 as long but its feed still says
        // Live, 2003 went live only 30 minutes ago, and 2004's feed says Ended.
        match(2001, "status=1,start_time='" + at(-180) + "'");
        match(2002, "status=1,start_time='" + at(-180) + "'");
        eventFile("2002", event(null, null, -180, "Live"));
        match(2003, "status=1,start_time='" + at(-30) + "'");
        match(2004, "status=1,start_time='" + at(-200) + "'");
        eventFile("2004", event(null, null, -200, "Ended"));
        for (long id = 2001; id <= 2003; id++) {
            odd(id, 1, null, "1", 1, 0);
        }

        // Only the status changes publish: 2001 moves to 2, and 2004 to 3 as its feed says Ended.
        assertEquals(List.of("2001:2", "2004:3"), transition());
        // over two hours live with no feed event: 2
        assertEquals("Home|Away|" + at(-180) + "|2|0|0", row(2001));
        assertEquals("Home|Away|" + at(-180) + "|1|0|0", row(2002));
        assertEquals("Home|Away|" + at(-30) + "|1|0|0", row(2003));
        assertEquals("Home|Away|" + at(-200) + "|3|0|0", row(2004));
        // Every odd of the three live matches ends at active and status -1, including those of
        // 2002 and 2003, which stay live.
        assertEquals("0", value("mdb", "select count(*) from prematch_odd where active <> -1 or status <> -1"));
    }

    @Test
    void nameCheckStoresNamesMissingAtTheFeedEmptyAndGoesOn() throws Exception {
        // Three matches, each with a selection row: 4100's feed lacks start_time, 4101's feed has
        // no names, and 4102 is Delayed.
        for (long id : new long[]{4100, 4101, 4102}) {
            match(id, "");
            selection(id, "Home");
        }
        JSONObject noStartTime = event("New Home", "Away", 0, "Live");
        noStartTime.remove("start_time");
        eventFile("4100", noStartTime);
        eventFile("4101", event(null, null, 120, "NotStarted"));
        eventFile("4102", event("Home", "Away", 90, "Delayed"));

        new EventNameCheck(config, props).run();

        // No start time at the feed: the stored one stays, and the matches after it are checked.
        String live = "New Home|Away|" + at(120) + "|1";
        assertEquals(live + "|" + live, rows(4100));
        // Names missing at the feed are stored as empty strings in both tables, and NotStarted
        // keeps status 0.
        assertEquals("||" + at(120) + "|0|||" + at(120) + "|0", rows(4101));
        // Delayed is stored as status 6 in both tables.
        String delayed = "Home|Away|" + at(90) + "|6";
        assertEquals(delayed + "|" + delayed, rows(4102));
    }

    @Test
    void marketsAreChosenByOutcomesActivityAndTotalLine() throws Exception {
        // 18 has no short name, so its markets string shows the name "Total" instead.
        sql("mdb", "insert into odd_type (sub_type_id,name,short_name,priority) values(1,'1x2','1X2',10),(18,'Total',null,8),(45,'Correct score','CS',9),(60,'1st half','1H',7)");
        match(5101, "status=1,modified=now() - interval 10 minute");
        match(5102, "status=1,modified=now() - interval 5 minute");
        // Four total lines on 5101, but only total=2.5 ends in .5.
        for (String line : new String[]{"total=2.25", "total=3", "total=2.5", "total=2.75"}) {
            odd(5101, 18, line, "12", 1, 0);
            odd(5101, 18, line, "13", 1, 0);
        }
        for (String outcome : new String[]{"1", "2", "3", "4"}) {
            odd(5101, 45, null, outcome, 1, 0);
        }
        // Market 60's single outcome has active 0 and is left out, while market 1's outcome has
        // active -1 and is kept, with -1 as the market's active field.
        odd(5101, 60, null, "1", 0, 0);
        odd(5101, 1, null, "1", -1, 1);
        // 5102's only line is total=1, which is not a .5 total, so nothing is left to show.
        odd(5102, 18, "total=1", "12", 1, 0);

        new EventMarkets(config, props).run();

        // four outcomes (45) and inactive (60) are left out; of the totals only the .5 line is kept
        assertEquals("1$1X2$-1$$1!O1!A1!!2.50!2.40!1!1*18$Total$1$total=2.5$12!O12!A12!total=2.5!2.50!2.40!1!0"
            + "%13!O13!A13!total=2.5!2.50!2.40!1!0", markets(5101));
        // no line to show: written with no markets
        assertEquals("none", markets(5102));
    }

    @Test
    void worldCupRoundsWithoutGroupAndResultsWithoutScores() throws Exception {
        match(7101, "competition_id=16");
        // A cup round with no group still gets its round row, with every other field '-'.
        eventFile("7101", round("NotStarted", "cup", "Semi-final"));
        match(7102, "competition_id=16");
        eventFile("7102", round("NotStarted", "group", "Group C"));
        ended(7103);
        // Finished is a different feed status from the Ended used above; a single regular period
        // of 2:0 gives full time 2:0.
        eventFile("7103", round("Finished", "cup", "Final").put("home_score", 2).put("away_score", 0)
            .put("period_scores", new JSONArray().put(period("RegularPeriod", 2, 0))));
        ended(7104);
        eventFile("7104", round("Ended", "cup", "Third place"));

        new WorldCup(config, props).run();

        assertEquals("Semi-final|cup|-|-|-|-|-|-|-", worldCup(7101));
        assertEquals("Group C|group|-|-|-|-|-|-|-", worldCup(7102));
        // the feed's status wins over the stored one; no overtime, no penalties
        assertEquals("Final|cup|Home|2026-12-18 18:00:00|4|2:0|2:0|-|-", worldCup(7103));
        // no score yet: nothing written, fetched again next run
        assertNull(worldCup(7104));
    }
}
