/*
 * Runs one pass over ended matches that are still unprocessed and were last modified more than 10
 * minutes ago. For each such match it posts an `event_stats` request to the betting API, logging
 * any reply other than 200 without retrying. Matches are read in pages of 500 from one pooled
 * connection that is closed at the end, and the pass logs its duration and the total number of
 * matches seen.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartUp implements Runnable{
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");
      
    Config config;
    Props props;
    String consumerTag = "STARTUP ** ";
    
    public StartUp(Config cfg, Props p){
        this.config = cfg;
        this.props = p;
    }    
   
    @Override
    public void run(){  
        long start = 0;
        int ackStatus = -1;
        Connection connMDB = null;
        int endedCount = 0;
        try{
            start = System.currentTimeMillis();
            connMDB = HikariCP.getConnection("mdb");
            
            // For example, page 2 reads rows 500 to 999.
            int perPage = 500;  
            int page = 1;
            boolean isMore = false;             
            do{
                int offset = (page-1)*perPage;
                int matchCount = 0;
                // This loop only reads `matche_ended`. Whether a match leaves the `processed is
                // null` set depends on how the posted request is handled.
                String matcheSQl = "select parent_match_id from matche_ended where processed is null and modified < date_sub(now(),interval 10 minute) limit ?,?";
                ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl,offset,perPage);

                while(matcheData.next()){                
                    String matchId = matcheData.getString("parent_match_id");
                    //Check Event stats ...
                    JSONObject request = new JSONObject();
                    request.put("parent_match_id", matchId);
                    request.put("narration", "event_stats");
                    
                    JSONObject response = HikariCP.post(props.getBettingApi(),request);
                    // A missing response or missing `status_code` is read as 0 and logged as a
                    // failure. The match is still counted and the loop moves on.
                    int statusCode = (response != null && response.has("status_code"))?response.getInt("status_code"):0;
                    if(statusCode != 200){
                         ELOGGER.error(consumerTag+"Unable to check Sport event betting Stats | "+matchId);
                    }
                    matchCount++;
                    // `matchCount` resets every page, while `endedCount` is the total across all
                    // pages for the final log.
                    endedCount++;
                }          
                // A full page triggers another read. For example, 1000 matches give pages of 500,
                // 500 and an empty third.
                isMore = (matchCount >= perPage);
                ILOGGER.info(consumerTag+"[Count:"+matchCount+",Page:"+page+"]");
                page++;
            }while(isMore);            
            // Set only when every page was read without an exception, whatever the individual API
            // replies were.
            ackStatus = 1;
        } catch(Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        } finally{
            // A failure to close is caught and logged here, so the timing log below still runs.
            try {
                 if(connMDB != null){
                     connMDB.close();
                 }                
            } catch (SQLException e) {
                ELOGGER.error(consumerTag+" Exception ****** "+e);
                e.printStackTrace();
            }    
        }         
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        double seconds = elapsedTime / 1000.0;
        String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+",COunt:"+endedCount+"]";
        if(seconds >= 1.5){
            ILOGGER.warn(responseText);
        }else{
            ILOGGER.info(responseText); 
        }

    }
}
