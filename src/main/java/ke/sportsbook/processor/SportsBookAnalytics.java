/*
 * Consumes queued broker deliveries on a worker thread and settles each one with an ack or nack
 * that depends on the processing result. Only `event_stats` messages are processed: `onEventStats`
 * handles the ended match in one pooled connection. When the match had bets, its prematch odds are
 * copied page by page into `matche_ended_odds` and the match is marked processed. When it had
 * none, the match is archived and its rows deleted. The prematch odds are removed in both cases,
 * and a game number no longer used by any pending or live match is set active again.
 */
package ke.sportsbook.processor;

import com.rabbitmq.client.Channel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SportsBookAnalytics implements Runnable {
  
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");
      
    Config config;
    String transactionType;
    String consumerTag;
    /**
     * Each entry must carry `message_type`, a `message` object, the `Channel` it arrived on, its
     * `delivery_tag` and optionally `redelivered`. Acks are sent on that same channel.
     */
    BlockingQueue<JSONObject> taskQueue;
    Props props;
    
    public SportsBookAnalytics(Config cfg, String transactionType, String tag, BlockingQueue<JSONObject> queue, Props p){
        this.config = cfg;
        this.transactionType = transactionType;
        this.consumerTag = tag;          
        this.taskQueue = queue;
        this.props = p;
    }    
   
    @Override
    public void run(){
      // The loop has no exit. Each iteration handles one message, and an exception in it is only
      // logged before the next `take()`.
      while(true){
        JSONObject msg = null;
        long start = 0;
        int ackStatus = -1;
        String matchId = null;
        String messageType = null;
        try{
            // Blocks until a message is available, so timing starts after the wait.
            msg = taskQueue.take();
            start = System.currentTimeMillis();
            messageType = msg.has("message_type")?msg.getString("message_type"):null;            
            JSONObject json = msg.has("message")?msg.getJSONObject("message"):null;
            // The match id here is only used in the log line, with `PMID` shown when it is absent.
            matchId = json.has("parent_match_id")?json.getString("parent_match_id"):"PMID";
            // An unrecognised message_type leaves ackStatus at -1, so the delivery is nacked
            // below.
            switch (messageType) {
                case "event_stats":
                        ackStatus = onEventStats(json);
                        break;
                default:
                        break;
            }
            
            Channel channel = (Channel)msg.get("channel");
            long deliveryTag = msg.getLong("delivery_tag");

            // A status of 0 nacks with requeue true so the broker redelivers the message.
            // onEventStats only returns 1 or -1, so a failed event lands in the default branch,
            // which requeues it on its first delivery and drops it on a redelivery.
            switch (ackStatus) {
                case 0:
                    channel.basicNack(deliveryTag, false, true);
                    break;
                case 1:
                    channel.basicAck(deliveryTag, false);
                    break;
                default:
                   ELOGGER.error("Message could NOT be acknowledged! *** ");
                    channel.basicNack(deliveryTag, false, !msg.optBoolean("redelivered"));
                    break;
            }
        } catch(Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        double seconds = elapsedTime / 1000.0;
        // The log includes how many messages are still waiting in the local queue.
        String responseText = consumerTag+" ** [Time:"+seconds+",ID: "+matchId+",Status:"+ackStatus+",Type:"+messageType+",Queue: "+taskQueue.size()+"]";
        if(seconds >= 1.5){
            ILOGGER.warn(responseText);
        }else{
            ILOGGER.info(responseText); 
        }
      }
    }

    
     /**
      * Returns 1 when every step including the final commit succeeds, and -1 on any exception
      * inside the try. A `SQLException` can still escape from closing the connection.
      */
     public int onEventStats(JSONObject json) throws SQLException{
         
        int ackStatus = -1;
        String consumerTag = "EVENT_STATS ** ";
        Connection connMDB = null;
        try{
            connMDB = HikariCP.getConnection("mdb");
            // With auto-commit off, odds are committed every 500 rows while the cleanup statements
            // are committed together at the end. A failure after some batches therefore leaves
            // copied odds in place but the source rows undeleted.
            connMDB.setAutoCommit(false);
            String matchId = json.has("parent_match_id")?json.getString("parent_match_id"):null;
            
            int betsCount = json.has("bets_count")?json.getInt("bets_count"):0;
         
            // The game number is made active again only if no match with status 0 or 1 still uses
            // it. Sport 1 uses `game_ids` and every other sport uses `game_ids_5`.
            ResultSet matcheData = HikariCP.fetchAll(connMDB, "select game_id,sport_id from matche_ended where parent_match_id = ?",matchId);
            if(matcheData.first()){
                String gameId = matcheData.getString("game_id");
                // A non-numeric `sport_id` throws here and the method returns -1.
                int sportId = Integer.parseInt(matcheData.getString("sport_id"));
                
                ResultSet gameIdData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?",gameId);
                if(!gameIdData.first()){
                    String tblIds = (sportId == 1)?"game_ids":"game_ids_5";                    
                    String updateSQl = "update "+tblIds+" set active=1 where number = ?";
                    HikariCP.execute(connMDB, updateSQl,gameId);                    
                }
            }            
          
            // Statements run after the odds copy, each bound to the match id
            List<String> cleanupSQl = new ArrayList<>();
            // A nonzero `bets_count` keeps the odds and marks the ended match with `processed =
            // 3`. A zero count moves the match to the archive and deletes its ended and selection
            // rows.
            if(betsCount != 0){
                // Rows are read 1500 per page and inserted in batches of 500. For example, 3200
                // odds are read as pages of 1500, 1500 and 200, written as 3 + 3 + 1 batches, and
                // the short third page stops the loop.
                int perPage = 1500;        
                int page = 1;
                boolean isMore = false;                 
                // MySQL's `insert ignore` skips rows that would break a unique key instead of
                // failing the batch.
                String stmtSQl = "insert ignore into matche_ended_odds (parent_match_id,sub_type_id,outcome_id,outcome_key,outcome_name,outcome_def,specifiers,odd_value,created) values(?,?,?,?,?,?,?,?,now())";
                PreparedStatement stmtPrep = connMDB.prepareStatement(stmtSQl);
                int batchSize = 0;    
                int bucketSize = 500;
                do{
                    // For example, page 3 starts at offset 3000.
                    int offset = (page-1)*perPage;
                    int oddsCount = 0;
                    // Ordering by `event_odd_id` keeps the pages stable, and the source rows are
                    // only deleted after the whole copy. A count of exactly 1500 still fetches one
                    // empty second page.
                    String oddsSQl = "select sub_type_id,outcome_id,outcome_name,outcome_alias,outcome_def,specifiers,odd_value from prematch_odd where parent_match_id = ? order by event_odd_id limit ?,?";
                    ResultSet oddsData = HikariCP.fetchAll(connMDB, oddsSQl,matchId,offset,perPage);
                    while(oddsData.next()){
                        String marketId = oddsData.getString("sub_type_id");
                        String outcomeId = oddsData.getString("outcome_id");
                        // The source `outcome_name` column is stored as `outcome_key`, and
                        // `outcome_alias` becomes `outcome_name`.
                        String outcomeKey = oddsData.getString("outcome_name");
                        String outcomeName = oddsData.getString("outcome_alias");
                        String outcomeDef = oddsData.getString("outcome_def");
                        String specifiers = oddsData.getString("specifiers");
                        String oddValue = oddsData.getString("odd_value");
                        
                        stmtPrep.setString(1, matchId);
                        stmtPrep.setString(2, marketId);
                        stmtPrep.setString(3, outcomeId);
                        stmtPrep.setString(4, outcomeKey);
                        stmtPrep.setString(5, outcomeName);
                        stmtPrep.setString(6, outcomeDef);
                        stmtPrep.setString(7, specifiers);
                        stmtPrep.setString(8, oddValue);
                        stmtPrep.addBatch();    
                        if(++batchSize >= bucketSize) {
                            stmtPrep.executeBatch();
                            connMDB.commit();
                            batchSize = 0;
                        }
                        oddsCount++;
                    }   
                    // Flushes the final partial batch of each page, so no rows wait across pages.
                    if (batchSize != 0){
                        stmtPrep.executeBatch();
                        connMDB.commit();
                        batchSize = 0;
                    }
                    // A page shorter than `perPage` means the odds are exhausted.
                    isMore = (oddsCount >= perPage);
                    ILOGGER.info(consumerTag+"[Odds Count:"+oddsCount+",Page:"+page+"]");
                    page++;
                }while(isMore);  
                stmtPrep.close();
                cleanupSQl.add("update matche_ended set processed = 3 where parent_match_id = ?");     
            }else{
                cleanupSQl.add("insert ignore into matche_archive(parent_match_id,home_team,away_team,start_time,game_id,competition_id,sport_id,result,status) select parent_match_id,home_team,away_team,start_time,game_id,competition_id,sport_id,result,status from matche_ended where parent_match_id = ?");     
                cleanupSQl.add("delete from matche_ended where parent_match_id = ?");
                cleanupSQl.add("delete from matche_selection where parent_match_id = ?");
            }
            cleanupSQl.add("delete from prematch_odd where parent_match_id = ?");                         
            // Each statement binds only the match id. They run in list order, so the archive copy
            // reads `matche_ended` before its delete.
            for(String sql : cleanupSQl){
                try(PreparedStatement cleanupPrep = connMDB.prepareStatement(sql)){
                    cleanupPrep.setString(1, matchId);
                    cleanupPrep.executeUpdate();
                }
            }
            // Commits all cleanup statements as one unit.
            connMDB.commit();    
            ackStatus = 1;
        }catch (Exception e){
            ELOGGER.error(consumerTag+"Exception ****** "+e);
            e.printStackTrace();
        }finally{
            if(connMDB != null){
                connMDB.close();
            }
        }
        return ackStatus;
    }
}
