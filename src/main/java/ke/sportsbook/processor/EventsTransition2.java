/*
 * Runs one maintenance pass over the match database. It takes an "mdb" connection from the
 * HikariCP pool and runs the closed-match sweep and then the invalid-match sweep on it, then logs
 * the elapsed time and their counts. The closed sweep archives finished matches into matche_ended,
 * removes each match id from the markets event lists, deletes the match rows and publishes a
 * fixture_change message over AMQP. The invalid sweep recomputes bet_slip statuses from
 * winning_outcome_tmp on the "bdb" pool and refreshes the match's market counters. The prematch
 * and live methods read event status from the odds SDK, map it to a numeric code and write it to
 * matche, matche_selection and prematch_odd.
 */
package ke.sportsbook.processor;

import com.rabbitmq.client.Channel;
import com.sportradar.unifiedodds.sdk.SportDataProvider;
import com.sportradar.unifiedodds.sdk.entities.Match;
import com.sportradar.unifiedodds.sdk.entities.SportEvent;
import com.sportradar.utils.Urn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-run counts live in locals of run and of the monitoring methods; the instance keeps only its
 * collaborators, the log tag and the shared date formatter.
 */
public class EventsTransition2 implements Runnable{
    
    /**
     * Log output is routed by logger name, with timing and count lines going to "info" and
     * failures going to "error".
     */
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");
    
    /**
     * config supplies the SDK SportDataProvider and the AMQP connection, and props supplies the
     * exchange name used when publishing.
     */
    Config config;
    Props props;
    
    /**
     * Prefixes only run's own log lines, because each monitoring method declares a local tag of
     * the same name that shadows this one.
     */
    String consumerTag = "EVENTS_TRANSITION ** ";
    /**
     * Formats SDK start times into the same text form as the start_time column, and is also used
     * to cut the current time down to whole seconds before comparisons.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Stores the collaborators only; no connection or channel is opened until run executes.
     */
    public EventsTransition2(Config cfg,Props p){
        config = cfg;
        props = p;
    }
    
    @Override
    public void run(){
        
        long start = 0;
        // Stays -1 in the summary line when an exception escapes to run, for example when no "mdb"
        // connection can be obtained.
        int ackStatus = -1;
        int prematchCount = 0;
        int liveCount = 0;
        int endedCount = 0;
        int invalidCount = 0;
        
        Connection connMDB = null;
        try{
            start = System.currentTimeMillis();
            
            // The one connection is passed to both monitoring methods and is closed in the finally
            // block below, so neither method closes it.
            connMDB = HikariCP.getConnection("mdb");
            
            // The closed sweep goes first and, when it completes normally, turns auto-commit back
            // on before the invalid sweep uses the same connection.
            endedCount = onClosedMonitoring(connMDB);
            invalidCount = onInvalidMonitoring(connMDB);
            
            // Set only when no exception reaches this method. Exceptions caught inside
            // the monitoring methods do not change it.
            ackStatus = 1;
        } catch (Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        } finally {
            try {
                if(connMDB != null)
                    connMDB.close();
            } catch (SQLException e) {
                ELOGGER.error(consumerTag+" Exception ****** "+e);
                e.printStackTrace();
            }
        }
        
        long end = System.currentTimeMillis();
        long elapsedTime = end -start;
        // Elapsed milliseconds are turned into seconds, so for example 1600 ms becomes 1.6.
        double seconds = elapsedTime / 1000.0;
        
        // Prematch and Live are logged as they were initialised: EventsTransition makes those moves.
        String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+",Prematch:"+prematchCount+",Live:"+liveCount+",Ended:"+endedCount+",Invalid:"+invalidCount+"]";
        // Any pass of 1.5 seconds or longer is logged at warn level instead of info, so a
        // 1.6-second pass shows up as a warning.
        if(seconds >= 1.5)
            ILOGGER.warn(responseText);
        else 
            ILOGGER.info(responseText);
    }
    
    /**
     * Handles up to 50 matche_invalid rows whose status is still null. For reference type 2 it
     * rewrites each affected bet_slip status from the winning_outcome_tmp rows and then recounts
     * the match's side bets; every handled row is marked status 1. It returns how many rows were
     * marked before the loop ended. An exception is logged and stops the loop, and the rows that
     * are not yet marked keep a null status for a later pass.
     */
    public int onInvalidMonitoring(Connection connMDB)throws SQLException{
        String consumerTag = "TRANSITION_EVENTS_INVALID ** ";
        
        PreparedStatement stmt=null;
        Connection connBDB = null;
        
        int matchCount = 0;
        try{
            
            String matchesSQl = "select parent_match_id,reference_type_id from matche_invalid where status is null limit 50";
            ResultSet matchesData = HikariCP.fetchAll(connMDB, matchesSQl);
            while(matchesData.next()){
                String matchId = matchesData.getString("parent_match_id");
                // A null reference_type_id counts as 1, so such rows skip the bet work and are
                // only marked as handled.
                int referenceTypeId = (matchesData.getString("reference_type_id") != null ? 
                        Integer.parseInt(matchesData.getString("reference_type_id")) : 1);
                
                // The "bdb" connection is opened only when the first row is read, so an empty
                // batch never takes one from the pool; it is closed in the finally block.
                if(connBDB == null)
                     connBDB = HikariCP.getConnection("bdb");
                
                // Only type 2 rows touch bet_slip, winning_outcome_tmp and the matche counters;
                // any other type is just marked status 1 below.
                if(referenceTypeId == 2){
                    int betCount = 0;
                    ResultSet betCountData = HikariCP.fetchAll(connBDB, "select count(*) as b_count from bet_slip where parent_match_id = ?"
                            ,matchId);
                    // The count row is read only if first() finds it, and a null count is treated
                    // as 0, which skips the rewrite but still runs the cleanup below.
                    if(betCountData.first()){
                        betCount = (betCountData.getString("b_count") != null ? 
                                Integer.parseInt(betCountData.getString("b_count")) : 0);
                    }
                    
                    if(betCount > 0){
                        // The winning_outcome_tmp lines are paged 1500 at a time by offset, and
                        // the do loop runs again only while a page comes back full.
                        int perPage = 1500;
                        int page = 1;
                        boolean isMore = false;
                        
                        String stmtSQl = "update bet_slip set status = ? where bet_slip_id = ?";
                        // A statement left from an earlier match is closed before a new one is
                        // prepared, so only one update statement is open at a time and the finally
                        // block closes the last one.
                        if(stmt != null)
                            stmt.close();
                        stmt = connBDB.prepareStatement(stmtSQl);
                        do{
                            int offset = (page-1) * perPage;

                            int lineCount = 0;

                            int batchSize = 0;
                            // Updates are sent to the database in batches of 50 rows.
                            int bucketSize = 50;

                            String voidedLost = "if(w.void_outcomes is not null and find_in_set(bs.outcome_id,w.void_outcomes)<>0,2,3)";
                            String won = "if(w.outcomes is not null and find_in_set(bs.outcome_id,w.outcomes) <>0,5,"+voidedLost+")";
                            String spammed = "if(bs.created > w.created,7,"+won+")";
                            String resulted = "if(w.status=1 and (w.outcomes is not null || w.void_outcomes is not null),"+spammed+",bs.status)";
                            // The status expression only changes rows whose bs.status is 1 and
                            // whose winning row has status 1 with outcomes or void_outcomes set.
                            // Among those, a bet created after the winning row gives 7. Otherwise
                            // an outcome found in outcomes gives 5, one found in void_outcomes
                            // gives 2, and anything else gives 3. For example, a status-1 bet on
                            // an outcome listed in w.outcomes and created before w.created yields
                            // 5.
                            String statusStr = "if(bs.status = 1,"+resulted+",bs.status) as status";
                            // Empty specifiers are used in place of null, so they match the ifnull
                            // comparison in the selection join below.
                            String linesSQl = "select sub_type_id,ifnull(specifiers,'') as specifiers from winning_outcome_tmp where parent_match_id=? limit ?,?";
                            ResultSet linesData = HikariCP.fetchAll(connBDB, linesSQl,matchId,offset,perPage);

                            while(linesData.next()){
                                String marketId = linesData.getString("sub_type_id");
                                String specifiers = linesData.getString("specifiers");

                                // The bet selections for each line are paged separately, 500 at a
                                // time.
                                int perPageL = 500;
                                int pageL = 1;
                                boolean isMoreL = false;
                                do{
                                    int offsetL = (pageL-1) * perPageL;

                                    int selectionCount = 0;

                                    // The join uses ifnull on both sides so that bets and winning
                                    // lines with null specifiers pair up as equal empty strings.
                                    String selectionsSQl = "select bs.bet_slip_id,"+statusStr+" "
                                            + "from bet_slip bs "
                                            + "inner join winning_outcome_tmp w on bs.parent_match_id=w.parent_match_id and bs.sub_type_id=w.sub_type_id and ifnull(bs.specifiers,'')=ifnull(w.specifiers,'') "
                                            + "where bs.parent_match_id=? and bs.sub_type_id=? and ifnull(bs.specifiers,'') = ? limit ?,?";
                                    ResultSet selectionsData = HikariCP.fetchAll(connBDB, selectionsSQl,matchId,marketId,specifiers,offsetL,perPageL);
                                    while(selectionsData.next()){
                                        String selectionId = selectionsData.getString("bet_slip_id");
                                        int bStatus = Integer.parseInt(selectionsData.getString("status"));
                                        // Turns the computed status into the stored one: 2 becomes
                                        // 12, 3 becomes 13 and 5 becomes 15, and every other
                                        // value, including 7 and any status passed through
                                        // unchanged, becomes 17.
                                        switch (bStatus) {
                                            case 2:
                                                bStatus = 12;
                                                break;
                                            case 3:
                                                bStatus = 13;
                                                break;
                                            case 5:
                                                bStatus = 15;
                                                break;
                                            default:
                                                bStatus = 17;
                                                break;
                                        }
                                        stmt.setInt(1, bStatus);
                                        stmt.setString(2,selectionId);
                                        stmt.addBatch();

                                        // Sends the pending updates when the 50th one is added, so
                                        // batchSize counts only rows that have not been sent yet.
                                        if(++batchSize >= bucketSize){
                                            stmt.executeBatch();
                                            batchSize = 0;
                                        }

                                        selectionCount++;
                                    }

                                    // Fetching continues only when a page was full. For example,
                                    // exactly 500 selections cause one more query, which returns
                                    // none and ends the loop.
                                    isMoreL = selectionCount >= perPageL;
                                    pageL++;
                                }while(isMoreL);

                                // Any leftover batch is sent before the next line's selections are
                                // read.
                                if(batchSize != 0){
                                    stmt.executeBatch();
                                    batchSize = 0;
                                }

                                lineCount++;
                            }
                            if(batchSize != 0){
                                stmt.executeBatch();
                                batchSize = 0;
                            }

                            // As with the selections, a page of exactly 1500 lines leads to one
                            // further empty read before the loop stops.
                            isMore = lineCount >= perPage;
                            if(lineCount != 0)
                                ILOGGER.info(consumerTag+"[Count:"+lineCount+",Page:"+page+"]");

                            page++;
                        }while(isMore);
                    }
                    
                    // The temporary winning rows for the match are deleted whether or not any bets
                    // were found, so they are not used again by a later pass.
                    HikariCP.execute(connBDB,"delete from winning_outcome_tmp where parent_match_id = ?", matchId);
                    
                    int sideBets = 0;
                    int activeOutcomes = 0;
                    
                    // side_bets counts the distinct markets among odds whose active value is 1 or
                    // -1, and active_outcomes is 1 when any of them has status 1. For example,
                    // odds in three markets with one status-1 odd give side_bets 3 and
                    // active_outcomes 1.
                    String activeSQl = "select count(distinct e.sub_type_id) as side_bets,if(count(if(e.status in (1),1,null))<>0,1,0) as active_outcomes from prematch_odd e where e.parent_match_id=? and e.active in (1,-1)";
                    ResultSet activeData = HikariCP.fetchAll(connMDB, activeSQl, matchId);
                    if(activeData.first()){
                        sideBets = (activeData.getString("side_bets") != null ? 
                                Integer.parseInt(activeData.getString("side_bets")) : 0);
                        // A missing result row leaves both counters at 0, and those zeros are
                        // still written to matche.
                        activeOutcomes = (activeData.getString("active_outcomes") != null ? 
                                Integer.parseInt(activeData.getString("active_outcomes")) : 0);
                    }
                    
                    HikariCP.execute(connMDB, "update matche set side_bets = ?,active_outcomes = ? where parent_match_id = ?",
                            sideBets,activeOutcomes,matchId);
                }
                
                // Marking the row with status 1 takes it out of the status-is-null selection, so
                // the next pass picks up the following 50 rows.
                HikariCP.execute(connMDB,"update matche_invalid set status = 1 where parent_match_id = ?",matchId);
                
                matchCount++;
            }
        }catch (Exception e){
            // Rows already marked stay marked; the count returned covers only those rows.
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        } finally{
            // Both resources are closed here on success and on failure, while the "mdb" connection
            // belongs to the caller.
            if(stmt != null){
                stmt.close();
            }

            if(connBDB != null){
                connBDB.close();
            }
        }
        return matchCount;
    }
    
    /**
     * Handles matches stored with status 0 whose start_time has passed. For each one it asks the
     * SDK for the current event status and fixture start time, works out the new status, and
     * commits the changes to matche, matche_selection and prematch_odd for that match on its own.
     * It returns the number of matches committed before the loop ended or an exception stopped it.
     */
    public int onPrematchMonitoring(Connection connMDB)throws SQLException{
        String consumerTag = "TRANSITION_EVENTS_PREMATCH ** ";
        int matchCount = 0;
        try{
            // With auto-commit off, the up to three updates for a match become visible together at
            // the commit at the end of each loop pass.
            connMDB.setAutoCommit(false);
            String matcheSQl = "select parent_match_id,start_time,side_bets,active_outcomes from matche where status = 0 and start_time <= now()";
            ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl);
            while(matcheData.next()){
                String matchId = matcheData.getString("parent_match_id");
                String mstartTime = matcheData.getString("start_time");
                int sideBets = (matcheData.getString("side_bets") != null ? 
                        Integer.parseInt(matcheData.getString("side_bets")) : 0);
                int activeOutcomes = (matcheData.getString("active_outcomes") != null ? 
                        Integer.parseInt(matcheData.getString("active_outcomes")) : 0);
                // Status 11 is kept when the SDK does not return a Match or reports a name that
                // the switch does not list.
                int eventStatus = 11;
                
                // A parent_match_id that is not numeric throws here, which is caught below and
                // ends the loop for the rest of the matches.
                Urn eventId = new Urn("sr","match",Long.parseLong(matchId));
                SportDataProvider sportsInfoManager = config.getSportsInfoManager();
                SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
                // Only a Match result replaces the status and the start time; for any other result
                // the stored start_time is kept.
                if(sportEvent instanceof Match){
                    Match matchEvent = (Match) sportEvent;
                    Date startDate = matchEvent.getFixture().getStartTime();
                    String eventStatusName = matchEvent.getEventStatus().name();
                    switch (eventStatusName) {
                        case "NotStarted":
                            eventStatus = 0;
                            break;
                        case "Live":
                            eventStatus = 1;
                            break;
                        case "Ended":
                            eventStatus = 3;
                            break;
                        case "Finished":
                            eventStatus = 4;
                            break;
                        case "Cancelled":
                            eventStatus = 5;
                            break;
                        case "Delayed":
                            eventStatus = 6;
                            break;
                        case "Interrupted":
                            eventStatus = 7;
                            break;
                        case "Suspended":
                            eventStatus = 8;
                            break;
                        case "PostPoned":
                            eventStatus = 9;
                            break;
                        case "Abandoned":
                            eventStatus = 10;
                            break;
                        case "Unknown":
                            eventStatus = 11;
                            break;
                        default:
                            break;
                    }
                    // The SDK fixture time replaces the stored start time, so it is both compared
                    // below and written back to matche and matche_selection.
                    mstartTime = formatter.format(startDate);
                }

                // Formatting the current time and parsing it back drops the milliseconds, so both
                // dates are compared to the second.
                Date startTimeDate = formatter.parse(mstartTime);
                String now = formatter.format(new Date());
                Date nowDate = formatter.parse(now);
                int compareTo = nowDate.compareTo(startTimeDate);

                // Once the start time has been reached, an SDK status of 0 or 1 becomes 1 and any
                // other code is kept. Before it, the status is forced to 0, even when the SDK
                // reports a code such as 5.
                if(compareTo >= 0)
                    eventStatus = (eventStatus == 0 || eventStatus == 1 ? 1 : eventStatus);
                else 
                    eventStatus = 0;
                
                ILOGGER.info(consumerTag+"[ID:"+matchId+",ST:"+mstartTime+",S:"+eventStatus+"]");
                
                // A non-zero status clears both counters and deactivates the is_player = 3 odds; a
                // status of 0 writes the stored counters back unchanged.
                if(eventStatus != 0){
                    sideBets = 0;
                    activeOutcomes = 0;
                    
                    String outcomesSQl = "update prematch_odd set active = -1,status = -1 where is_player = 3 and parent_match_id=?";
                    executeUpdate(connMDB, outcomesSQl, matchId);
                }
                
                String updateSQl = "update matche set start_time=?,side_bets=?,active_outcomes=?,status=? where parent_match_id=?";
                executeUpdate(connMDB, updateSQl, mstartTime, sideBets, activeOutcomes, eventStatus, matchId);
                
                String matcheSelectionSQl = "update matche_selection set start_time=?,status=? where parent_match_id=?";
                executeUpdate(connMDB, matcheSelectionSQl, mstartTime, eventStatus, matchId);
                
                // Each match is committed separately, so an exception partway through loses only
                // the updates for the current match.
                connMDB.commit();
                matchCount++;
            }
            connMDB.setAutoCommit(true);
        } catch (Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        }
        return matchCount;
    }
    
    /**
     * Handles matches with status 1 that started more than two hours ago and whose live_timestamp
     * is null or older than 15 minutes. It re-reads the SDK status, resets the match's counters,
     * deactivates all of its prematch_odd rows and commits the changes one match at a time. It
     * returns the number of matches committed.
     */
    public int onLiveMonitoring(Connection connMDB)throws SQLException{
        String consumerTag = "TRANSITION_EVENTS_LIVE ** ";
        int matchCount = 0;
        try{
            connMDB.setAutoCommit(false);
            String matcheSQl = "select parent_match_id,start_time from matche where status = 1 and start_time < date_sub(now(),interval 2 hour) and (live_timestamp is null or live_timestamp<date_sub(now(),interval 15 minute))";
            ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl);
            while(matcheData.next()){
                
                String matchId = matcheData.getString("parent_match_id");
                String mstartTime = matcheData.getString("start_time");
                // Status 2 is the result when the SDK gives no Match and the start time has
                // passed, because the branches below keep a code that is neither 0 nor 1.
                int eventStatus = 2;
                
                Urn eventId = new Urn("sr","match",Long.parseLong(matchId));
                SportDataProvider sportsInfoManager = config.getSportsInfoManager();
                SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
                if(sportEvent instanceof Match){
                    Match matchEvent = (Match) sportEvent;
                    Date startDate = matchEvent.getFixture().getStartTime();
                    String eventStatusName = matchEvent.getEventStatus().name();
                    switch (eventStatusName) {
                        case "NotStarted":
                            eventStatus = 0;
                            break;
                        case "Live":
                            eventStatus = 1;
                            break;
                        case "Ended":
                            eventStatus = 3;
                            break;
                        case "Finished":
                            eventStatus = 4;
                            break;
                        case "Cancelled":
                            eventStatus = 5;
                            break;
                        case "Delayed":
                            eventStatus = 6;
                            break;
                        case "Interrupted":
                            eventStatus = 7;
                            break;
                        case "Suspended":
                            eventStatus = 8;
                            break;
                        case "PostPoned":
                            eventStatus = 9;
                            break;
                        case "Abandoned":
                            eventStatus = 10;
                            break;
                        case "Unknown":
                            eventStatus = 11;
                            break;
                        default:
                            break;
                    }
                    mstartTime = formatter.format(startDate);
                }

                Date startTimeDate = formatter.parse(mstartTime);
                String now = formatter.format(new Date());
                Date nowDate = formatter.parse(now);
                int compareTo = nowDate.compareTo(startTimeDate);

                // If now equals the start time, 0 or 1 becomes 1. If now is later, only 0 changes,
                // to 2, so a match the SDK reports as Live keeps 1. If now is earlier, 0 or 1
                // becomes 0. For example, a NotStarted match with a start time three hours ago
                // ends up as 2.
                if(compareTo == 0)
                    eventStatus = (eventStatus == 0 || eventStatus == 1 ? 1 : eventStatus);
                else if(compareTo == 1)
                    eventStatus = (eventStatus == 0 ? 2 : eventStatus);
                else if(compareTo == -1)
                    eventStatus = (eventStatus == 0 || eventStatus == 1 ? 0 : eventStatus);
                
                ILOGGER.info(consumerTag+"[ID:"+matchId+",ST:"+mstartTime+",S:"+eventStatus+"]");
                
                String updateSQl = "update matche set start_time=?,side_bets=0,active_outcomes=0,status=? where parent_match_id=?";
                executeUpdate(connMDB, updateSQl, mstartTime, eventStatus, matchId);
                
                // Unlike the prematch sweep, every odd of the match is deactivated here, with no
                // is_player filter.
                String outcomesSQl = "update prematch_odd set active = -1,status = -1 where parent_match_id=?";
                executeUpdate(connMDB, outcomesSQl, matchId);
                
                String matcheSelectionSQl = "update matche_selection set start_time=?,status=? where parent_match_id=?";
                executeUpdate(connMDB, matcheSelectionSQl, mstartTime, eventStatus, matchId);
                
                connMDB.commit();
                matchCount++;
            }
            connMDB.setAutoCommit(true);
        } catch (Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        }
        return matchCount;
    }
    
    /**
     * Archives matches whose status is neither 0 nor 1 and that started more than two hours ago,
     * taking up to 500 at a time. For each match it strips the id from every markets event_string,
     * writes a matche_ended row, deactivates its odds and deletes its matche and matche_market
     * rows. It commits, then publishes a fixture_change message built from the stored columns. It
     * returns the total number of matches archived; an exception is logged and ends the sweep.
     */
    public int onClosedMonitoring(Connection connMDB)throws SQLException{
        String consumerTag = "TRANSITION_EVENTS_CLOSED ** ";
        
        int totalCount = 0;
        Channel channel = null;
        
        try{
            // The market edits for a match are committed in chunks inside the markets loop, while
            // the archive-and-delete steps are committed together after them.
            connMDB.setAutoCommit(false);
            
            // The AMQP connection comes from config and is shared, so only the channel opened here
            // is closed in the finally block.
            com.rabbitmq.client.Connection connection = config.getAMQPConnection();
            channel = connection.createChannel();

            int perPage = 500;
            int page = 1;
            boolean isMore = false;
            // processed matches are deleted, so each pass reads from the first page again
            do{
                int offset = (page-1) * perPage;
                
                int matchCount = 0;
                String matcheSQl = "select m.parent_match_id,m.home_team,m.away_team,m.start_time,m.game_id,m.competition_id,m.competition_name,m.c_binomen,m.c_priority,m.country_id,m.country_name,m.t_binomen as ct_binomen,m.ct_priority,m.category_id,m.category_name,m.t_priority as cat_priority,m.sport_id,m.sport_name,m.s_binomen,m.s_priority,m.sport_type_id,m.sport_type_name,m.priority,m.sms_priority,m.prioritize as boosted,m.status,m.status_desc,m.result,m.periodic_time,m.markets_string,m.video_coverage from matche m where m.status not in (0,1) and start_time < date_sub(now(),interval 2 hour) limit ?,?";
                ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl,offset,perPage);
                while(matcheData.next()){
                    String matchId = matcheData.getString("parent_match_id");
                    String homeTeam = matcheData.getString("home_team");
                    String awayTeam = matcheData.getString("away_team");
                    String startTime = matcheData.getString("start_time");
                    String gameId = matcheData.getString("game_id");

                    String competitionId = matcheData.getString("competition_id");
                    String competitionName = matcheData.getString("competition_name");
                    String cBinomen = matcheData.getString("c_binomen");
                    // A null priority column defaults to 1, while null sms_priority, boosted and
                    // video_coverage default to 0 in the message.
                    int cPriority = (matcheData.getString("c_priority") != null ? 
                            Integer.parseInt(matcheData.getString("c_priority")) : 1);

                    String countryId = matcheData.getString("country_id");
                    String countryName = matcheData.getString("country_name");
                    String ctBinomen = matcheData.getString("ct_binomen");
                    int ctPriority = (matcheData.getString("ct_priority") != null ? 
                            Integer.parseInt(matcheData.getString("ct_priority")) : 1);

                    String sportId = matcheData.getString("sport_id");
                    String sportName = matcheData.getString("sport_name");
                    String sBinomen = matcheData.getString("s_binomen");
                    int sPriority = (matcheData.getString("s_priority") != null ? 
                            Integer.parseInt(matcheData.getString("s_priority")) : 1);

                    String sportTypeId = matcheData.getString("sport_type_id");
                    String sportTypeName = matcheData.getString("sport_type_name");
                    String marketsString = matcheData.getString("markets_string");

                    String status = matcheData.getString("status");
                    String result = matcheData.getString("result");
                    String statusDesc = matcheData.getString("status_desc");
                    String periodicTime = matcheData.getString("periodic_time");

                    int matchPriority = (matcheData.getString("priority") != null ? 
                            Integer.parseInt(matcheData.getString("priority")) : 1);

                    int smsPriority = (matcheData.getString("sms_priority") != null ? 
                            Integer.parseInt(matcheData.getString("sms_priority")) : 0);

                    int boosted = (matcheData.getString("boosted") != null ? 
                            Integer.parseInt(matcheData.getString("boosted")) : 0);

                    int videoCoverage = (matcheData.getString("video_coverage") != null ? 
                            Integer.parseInt(matcheData.getString("video_coverage")) : 0);

                    // Null team names become empty strings. The unescaped names are stored in
                    // matche_ended, and the message carries versions with each single quote
                    // doubled.
                    String homeTeamName = (homeTeam==null ? "" : homeTeam);
                    String awayTeamName = (awayTeam==null ? "" : awayTeam);
                    homeTeam = homeTeamName.replace("'", "''");
                    awayTeam = awayTeamName.replace("'", "''");

                    // A null result is stored and published as an empty string.
                    result = (result == null ? "" : result);

                    int marketsPage = 1;
                    int marketsPerPage = 150;
                    boolean isMoreMarkets = false;
                    do{
                        int marketsOffset = (marketsPage-1) * marketsPerPage;
                        
                        int marketsCount = 0;
                        // find_in_set gives the 1-based position of the match id in the comma
                        // list, and the where clause keeps only markets that contain it.
                        String marketsSQl = "select sub_type_id,event_string,event_count,find_in_set(?,event_string) as e_exists from markets where find_in_set(?,event_string)>0 order by priority desc,sub_type_id limit ?,?";
                        ResultSet marketsData = HikariCP.fetchAll(connMDB, marketsSQl,matchId,matchId,marketsOffset,marketsPerPage);
                        while(marketsData.next()){
                            String marketId = marketsData.getString("sub_type_id");
                            String eventsString = marketsData.getString("event_string");
                            int eventsCount = Integer.parseInt(marketsData.getString("event_count"));
                            int matchPosition = (marketsData.getString("e_exists") != null ? 
                                    Integer.parseInt(marketsData.getString("e_exists")) : -1);

                            // Position 1 means the id is at the front of the list. A list with one
                            // entry becomes empty, and a longer list loses its leading "id,". For
                            // example, removing 5 from "5,17,9" leaves "17,9".
                            if(matchPosition == 1){
                                if(eventsCount == 1)
                                    eventsString="";
                                else{
                                    eventsString = eventsString.replaceFirst("^"+matchId+",", "");
                                }
                            } else{
                                // The lookahead removes the id only when it is followed by a comma
                                // or the end of the list, so removing 17 from "5,17,9" gives "5,9"
                                // and a longer id such as 170 is left alone.
                                eventsString = eventsString.replaceFirst(","+matchId+"(?=,|$)","");
                            }

                            // The event count is lowered by one to match the entry just removed,
                            // so it relies on the stored count being consistent with event_string.
                            eventsCount--;

                            executeUpdate(connMDB, "update markets set event_count = ?,event_string=? where sub_type_id = ?",
                                    eventsCount, eventsString, marketId);
                            marketsCount++;
                        }
                        connMDB.commit();
                        
                        // marketsPage is never advanced, so every pass reads offset 0. This relies on
                        // the markets updated in the previous pass no longer containing the match
                        // id.
                        isMoreMarkets = marketsCount >= marketsPerPage;
                    }while(isMoreMarkets);

                    // If a matche_ended row already exists for the match, the insert instead
                    // resets processed and bets_count to null and updates the status.
                    String endedSQl = "insert into matche_ended (parent_match_id,home_team,away_team,start_time,game_id,competition_id,sport_id,status,result) values (?,?,?,?,?,?,?,?,?) on duplicate key update processed = null,bets_count=null,status=?";
                    executeUpdate(connMDB, endedSQl, matchId, homeTeamName, awayTeamName, startTime, gameId,
                            competitionId, sportId, status, result, status);
                    
                    String outcomesSQl = "update prematch_odd set active = -1,status = -1 where parent_match_id=?";
                    executeUpdate(connMDB, outcomesSQl, matchId);
                    
                    // Deleting the matche row takes the match out of the selection query, which
                    // lets the next pass read from offset 0 again.
                    executeUpdate(connMDB, "delete from matche where parent_match_id = ?", matchId);
                    executeUpdate(connMDB, "delete from matche_market where parent_match_id = ?", matchId);

                    // The message is published only after this commit, so it never describes a
                    // match that is still in matche. A failed publish, however, leaves the
                    // archived rows committed.
                    connMDB.commit();

                    matchCount++;
                    totalCount++;
                    
                    JSONObject message = new JSONObject();
                    message.put("parent_match_id",matchId);
                    message.put("home_team", homeTeam);
                    message.put("away_team", awayTeam);
                    message.put("start_time", startTime);
                    message.put("game_id", gameId);

                    message.put("competition_id", competitionId);
                    message.put("competition_name", competitionName);
                    message.put("competition_priority", cPriority);	
                    message.put("competition_alias", cBinomen);

                    message.put("country_id", countryId);
                    message.put("country_name", countryName);
                    message.put("country_priority", ctPriority);
                    message.put("country_alias", ctBinomen);

                    message.put("sport_id", sportId);
                    message.put("sport_name", sportName);
                    message.put("sport_priority", sPriority);
                    message.put("sport_alias", sBinomen);

                    message.put("sport_type_id", sportTypeId);
                    message.put("sport_type_name", sportTypeName);

                    message.put("status", status);
                    // Published matches are always marked with b_status 1, markets_count 0 and
                    // is_active 0.
                    message.put("b_status", 1);
                    message.put("priority", matchPriority);
                    message.put("sms_priority", smsPriority);	
                    message.put("boosted",boosted);
                    message.put("markets_count", 0);
                    message.put("is_active", 0);
                    message.put("markets_string",marketsString);
                    message.put("video_coverage",videoCoverage);

                    message.put("result",result);
                    message.put("status_desc",statusDesc);
                    message.put("periodic_time",periodicTime);

                    JSONObject msg = new JSONObject();
                    msg.put("message_type","fixture_change");
                    msg.put("message", message);

                    // The message is sent to the exchange named under "redis_fixture" with an
                    // empty routing key and no properties, as the JSON text encoded with the
                    // platform's default charset.
                    channel.basicPublish(props.getExchange("redis_fixture"), "", null, msg.toString().getBytes());
                }
                
                // Another pass runs only when all 500 rows of a page were archived.
                isMore = matchCount >= perPage;
                if(matchCount != 0)
                    ILOGGER.info(consumerTag+"[Count:"+matchCount+",Page:"+page+"]");
            }while(isMore);
            
            // Reached only if no exception occurred, so auto-commit is switched back on only after
            // a clean sweep.
            connMDB.setAutoCommit(true);
        } catch (Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        } finally {
            // Closing the channel is done inside its own try, so a failure there is logged and
            // does not replace the count returned.
            try{
                if(channel != null)
                    channel.close();
            } catch(Exception e){
                ELOGGER.error(consumerTag+" Exception ****** "+e);
                e.printStackTrace();
            }
        }
        return totalCount;
    }
    
    /**
     * Binds each parameter by position starting at 1 through setObject, runs the update and closes
     * the statement. It leaves commits to the caller's transaction handling.
     */
    private void executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }
}
