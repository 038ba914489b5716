/*
 * Copies round details and results for competition 16 matches from the Sportradar SDK into the
 * world_cup_matche table, in two phases over one pooled connection. The first phase pages through
 * matche rows and, for each parent match that has no world_cup_matche row yet, stores the SDK's
 * tournament round name and type. The second phase takes ended matches whose stored result is
 * still null, asks the SDK for status and scores, sums the period scores into full time, overtime
 * and penalties, and upserts them. Autocommit is off and each write is committed on its own, so an
 * exception stops the run but keeps earlier rows. A summary line with elapsed time, status and
 * count ends each run.
 */
package ke.sportsbook.processor;

import com.sportradar.unifiedodds.sdk.SportDataProvider;
import com.sportradar.unifiedodds.sdk.entities.Match;
import com.sportradar.unifiedodds.sdk.entities.PeriodScore;
import com.sportradar.unifiedodds.sdk.entities.SportEvent;
import com.sportradar.utils.Urn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable job that does one full sync per run() call; the SDK client comes from the Config passed
 * in.
 */
public class WorldCup implements Runnable {

    //create loggers
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");

    Config config;
    Props props;
    /**
     * Prefix put on every log line this job writes, so its entries can be told apart in the shared
     * info and error logs.
     */
    String consumerTag = "WORLD_CUP ** ";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Only stores its collaborators; no database or SDK work happens until run() is called.
     */
    public WorldCup(Config cfg, Props p) {
        this.config = cfg;
        this.props = p;
    }

    /**
     * Runs both phases in order, because the second phase's join reads the round rows the first
     * phase inserts. Always finishes by logging the summary, even after a failure.
     */
    @Override
    public void run() {
        long start = 0, end, elapsedTime;
        double seconds;
        // ackStatus stays -1 unless both phases finish, and totalCount counts only the rows read
        // in the first phase.
        int ackStatus = -1, totalCount = 0, perPage=500;
        String response;
        Connection connMDB = null;
        Statement stmt = null;
        ResultSet matchesData;
        ResultSet matcheData;
        String matchesSQl;
        String matcheSQl;
        String matchId, homeTeam, awayTeam, startTime, result, roundName, roundType, fullTime, overtime, penalties;

        try {
            start = System.currentTimeMillis();

            connMDB = HikariCP.getConnection("mdb");
            stmt = connMDB.createStatement();
            // With autocommit off, each insert is committed right after it, so a later failure
            // cannot roll back matches that were already saved.
            connMDB.setAutoCommit(false);

            // page is never incremented, so offset stays 0 and each query starts at row 0.
            // Progress through the table comes from lastId alone.
            int page = 1, offset;
            boolean isMore = false;
            String lastId = "0";
            do {
                offset = (page-1) * perPage;
                int matchCount=0;
                // Keyset paging: each query reads up to 500 rows with a match_id greater than the
                // last one seen, in match_id order.
                matcheSQl = "select match_id,parent_match_id from matche where competition_id = 16 and match_id > ? order by match_id limit ?,?";
                matcheData = HikariCP.fetchAll(connMDB, matcheSQl, lastId, offset, perPage);
                while (matcheData.next()){
                    String id = matcheData.getString("match_id");
                    matchId = matcheData.getString("parent_match_id");
                    ResultSet matcheWCData = HikariCP.fetchAll(connMDB, "select match_id from world_cup_matche where parent_match_id = ?", matchId);
                    //insert missing match data
                    if(!matcheWCData.first()){
                        // The SDK id is built from parent_match_id, so a non-numeric value throws
                        // NumberFormatException. That is caught at the end and aborts the whole
                        // run.
                        Urn eventId = new Urn("sr", "match", Long.parseLong(matchId));
                        SportDataProvider sportsInfoManager = this.config.getSportsInfoManager();
                        SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
                        // When the SDK returns anything other than a Match, no row is written.
                        // That match is looked up again on the next run.
                        if (sportEvent instanceof Match) {
                            Match matchEvent = (Match) sportEvent;
                            //get tournament round details from match data using sportradar api sdk
                            roundType = matchEvent.getTournamentRound().getType();
                            roundName = matchEvent.getTournamentRound().getName(Locale.ENGLISH);

                            //insert round details into db
                            HikariCP.execute(connMDB, "insert ignore into world_cup_matche(parent_match_id,round_name,round_type,created) values(?,?,?,now())", matchId, roundName, roundType);
                            // Commits each round insert separately. Because the insert uses
                            // ignore, a row added meanwhile for the same key does not fail the
                            // batch.
                            connMDB.commit();
                        }
                    }
                    // Records this row's match_id so the next query resumes after it. It is set
                    // for every row, whether or not an insert happened.
                    lastId = id;
                    matchCount++;
                }
                totalCount += matchCount;
                // A short page ends the loop. For example, 1,200 matching rows give pages of 500,
                // 500 and 200; the loop stops after the third with totalCount 1,200. Exactly 1,000
                // rows would need one more, empty, query.
                isMore = matchCount >= perPage;
            }while (isMore);

            // The left join with the null-result filter selects ended matches that either have no
            // world_cup_matche row or have a row whose result is not yet filled.
            matchesSQl = "select m.parent_match_id,m.home_team,m.away_team,m.start_time,m.status,wc.result from matche_ended m left join world_cup_matche wc on m.parent_match_id=wc.parent_match_id where m.competition_id = 16 and wc.result is null";
            matchesData = HikariCP.fetchAll(connMDB, matchesSQl);
            while (matchesData.next()){
                matchId = matchesData.getString("parent_match_id");
                homeTeam = matchesData.getString("home_team");
                awayTeam = matchesData.getString("away_team");
                startTime = matchesData.getString("start_time");
                // A null stored status falls back to 3, the same code given to "Ended" below. It
                // is replaced only if the SDK status name matches a case in the switch.
                int matchStatus = matchesData.getString("status") != null ? Integer.parseInt(matchesData.getString("status")) : 3;

                //fetch the ended match from sportradar api sdk
                Urn eventId = new Urn("sr", "match", Long.parseLong(matchId));
                SportDataProvider sportsInfoManager = this.config.getSportsInfoManager();
                SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
                if (sportEvent instanceof Match) {
                    Match matchEvent = (Match) sportEvent;
                    //get tournament round details from match data using sportradar api sdk
                    roundType = matchEvent.getTournamentRound().getType();
                    roundName = matchEvent.getTournamentRound().getName(Locale.ENGLISH);
                    //map sportradar event status to local status code
                    String eventStatusName = matchEvent.getEventStatus().name();
                    // Turns the SDK status enum's name into the local numeric code. Any name not
                    // listed leaves the value taken from the database unchanged.
                    switch (eventStatusName) {
                        case "NotStarted":
                            matchStatus = 0;
                            break;
                        case "Live":
                            matchStatus = 1;
                            break;
                        case "Ended":
                            matchStatus = 3;
                            break;
                        case "Finished":
                            matchStatus = 4;
                            break;
                        case "Cancelled":
                            matchStatus = 5;
                            break;
                        case "Delayed":
                            matchStatus = 6;
                            break;
                        case "Interrupted":
                            matchStatus = 7;
                            break;
                        case "Suspended":
                            matchStatus = 8;
                            break;
                        case "PostPoned":
                            matchStatus = 9;
                            break;
                        case "Abandoned":
                            matchStatus = 10;
                            break;
                        case "Unknown":
                            matchStatus = 11;
                            break;
                    }
                    // -1 marks a missing score. A match with either score missing is skipped,
                    // keeps its null result, and is retried next run.
                    int homeScore = matchEvent.getStatus().getHomeScore() != null ? matchEvent.getStatus().getHomeScore().intValue() : -1, awayScore = matchEvent.getStatus().getAwayScore() != null ? matchEvent.getStatus().getAwayScore().intValue() : -1;
                    if(homeScore != -1 && awayScore != -1) {
                        result = homeScore + ":" + awayScore;
                        /*
                         * get SportRadar home score and away score periods and sum up the scores
                         * per period type into full time, overtime and penalties scores
                         */
                        List<PeriodScore> scoresList;
                        // -1 means no period of that type was seen. The first period of a type
                        // replaces the -1, and later ones add to it.
                        int homeScoreFullTime = -1, awayScoreFullTime = -1, homeScoreOvertime = -1, awayScoreOvertime = -1, homeScorePenalties = -1, awayScorePenalties = -1;
                        // get scores periods and consolidate the match score according to specific period type and insert into db
                        scoresList = matchEvent.getStatus().getPeriodScores();
                        if (scoresList != null) {
                            for (PeriodScore ps : scoresList) {
                                // Summed by period type: regular periods of 1:0 and 1:1 give full
                                // time 2:1, and with no overtime or penalty periods those two stay
                                // null.
                                int periodHomeScore = ps.getHomeScore().intValue();
                                int periodAwayScore = ps.getAwayScore().intValue();
                                String periodType = ps.getPeriodType().name();

                                if (periodType != null) {
                                    switch (periodType) {
                                        case "RegularPeriod":
                                            homeScoreFullTime = homeScoreFullTime == -1 ? periodHomeScore : periodHomeScore + homeScoreFullTime;
                                            awayScoreFullTime = awayScoreFullTime == -1 ? periodAwayScore : periodAwayScore + awayScoreFullTime;
                                            break;
                                        case "Overtime":
                                            homeScoreOvertime = homeScoreOvertime == -1 ? periodHomeScore : periodHomeScore + homeScoreOvertime;
                                            awayScoreOvertime = awayScoreOvertime == -1 ? periodAwayScore : periodAwayScore + awayScoreOvertime;
                                            break;
                                        case "Penalties":
                                            homeScorePenalties = homeScorePenalties == -1 ? periodHomeScore : periodHomeScore + homeScorePenalties;
                                            awayScorePenalties = awayScorePenalties == -1 ? periodAwayScore : periodAwayScore + awayScorePenalties;
                                            break;
                                    }
                                }
                                // Logs every period, including types the switch ignores, to help
                                // trace how the totals were built.
                                ILOGGER.info(consumerTag + " | " + matchId + " - [" + "HS:" + periodHomeScore + "," + "AS:" + periodAwayScore + "," + "P:" + periodType + "]");
                            }
                        }
                        // Reset for each match so values from the previous match in the loop are
                        // never written with this one.
                        fullTime = null;
                        overtime = null;
                        penalties = null;
                        if (homeScoreFullTime != -1 && awayScoreFullTime != -1)
                            fullTime = homeScoreFullTime + ":" + awayScoreFullTime;
                        if (homeScoreOvertime != -1 && awayScoreOvertime != -1) {
                            overtime = homeScoreOvertime + ":" + awayScoreOvertime;
                        }
                        if (homeScorePenalties != -1 && awayScorePenalties != -1) {
                            penalties = homeScorePenalties + ":" + awayScorePenalties;
                        }

                        //upsert match result into db
                        HikariCP.execute(connMDB, "insert into world_cup_matche(parent_match_id,home_team,away_team,start_time,round_name,round_type,status,result,full_time,over_time,penalties,created) values(?,?,?,?,?,?,?,?,?,?,?,now()) on duplicate key update status=?,result=?,full_time=?,over_time=?,penalties=?,home_team=?,away_team=?,start_time=?", matchId, homeTeam, awayTeam, startTime, roundName, roundType, matchStatus, result, fullTime, overtime, penalties, matchStatus, result, fullTime, overtime, penalties, homeTeam, awayTeam, startTime);
                        // Commits the upsert. On an existing key the update changes status, scores
                        // and teams, but round_name and round_type keep the values already stored.
                        connMDB.commit();

                        ILOGGER.info(consumerTag + " | " + matchId + " - [" + "RESULT:" + result + "," + "FT:" + fullTime + "," + "Overtime:" + overtime + "," + "Penalties:" + penalties + "]");
                    }
                }
            }
            // Reached only when both phases finish without an exception, so a status of 1 means
            // every eligible match was processed.
            ackStatus = 1;
        } catch (Exception e) {
            // Any failure, whether SQL, SDK or parsing, ends the remaining work for this run. Rows
            // already committed stay in place.
            ELOGGER.error(consumerTag + " Exception ****** " + e);
            e.printStackTrace();
        } finally {
            // The statement and connection are closed on every path, which hands the pooled
            // connection back even after an exception.
            try {
                if (stmt != null) stmt.close();
                if (connMDB != null) {
                    connMDB.close();
                }
            } catch (SQLException ex) {
                ELOGGER.error(consumerTag + " Exception ****** " + ex);
                ex.printStackTrace();
            }
        }

        end = System.currentTimeMillis();
        elapsedTime = end - start;
        // Elapsed milliseconds become seconds; for example, 2,300 ms gives 2.3.
        seconds = elapsedTime / 1000.0;
        response = consumerTag + "[Time:" + seconds +",Status:" + ackStatus +",Count:" + totalCount + "]";
        // Runs that take 1.5 seconds or more are logged at warn level and faster ones at info, so
        // slow syncs stand out.
        if (seconds >= 1.5){
            ILOGGER.warn(response);
        }else{
            ILOGGER.info(response);
        }
    }
}
