/*
 * Decides when an ended match is fully settled. For each matche_ended row at processed 4 that has
 * not been modified for 30 minutes, it sums bet_selection counts on the bdb connection for
 * selections that match a winning_outcome_tmp row. It then compares that sum with the stored
 * bets_count. Equal counts mark the match processed 1; otherwise it stays at 4 with modified reset
 * to now, so it is checked again after another 30 minutes. Updates on the mdb connection are
 * batched and committed in blocks.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSettlement implements Runnable {
	
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	
	Config config ;
	Props props;
    String consumerTag = "EVENT_SETTLEMENT *** ";
    
    public EventSettlement(Config cfg,Props properties) {
		this.config = cfg;
		this.props = properties;
	}
	
	@Override
	public void run() {		 
	    long start = 0;		    		
		int ackStatus = -1;
		Connection connMDB = null;
		Connection connBDB = null;
		Statement stmt = null;		
	    int totalCount = 0;
	    
	    try {
	    	/** Initialize processor */
    		start = System.currentTimeMillis();
	    		
    		//****** Begin db connection ******//
    		connMDB = HikariCP.getConnection("mdb");
    		stmt = connMDB.createStatement();
    		connMDB.setAutoCommit(false);
    		
    		connBDB = HikariCP.getConnection("bdb");
	    		
    		int perPage = 500;
	  		int page = 1;
	  		int bucketSize = 500;
	  		boolean isMore = false;
		  		
	  		do{
	  			// offset stays 0; the next query still finds new rows because every handled row
	  			// gets modified=now() and drops out of the 30-minute window.
	  			int offset = (page - 1) * perPage;
	  			int matchCount = 0;
	  			int batchSize = 0;	  							  			
		  		String matchesSQl = "select parent_match_id,bets_count,bets_count_resulted from matche_ended where processed = 4 and modified < date_sub(now(),interval 30 minute) limit ?,?";
		  		ResultSet matchesData = HikariCP.fetchAll(connMDB, matchesSQl , offset,perPage);
		  		while (matchesData.next()) {
		  			String matchId = matchesData.getString("parent_match_id");
		  			// A null bets_count counts as 0.
		  			int totalBets = (matchesData.getString("bets_count") != null) ? Integer.parseInt(matchesData.getString("bets_count")) : 0;
		  			
		  			// Rows join on match, sub type and specifiers, with null specifiers matched as
		  			// empty; a match with no joined rows sums to null, which is read as 0.
		  			String bsSQl = "select sum(bs.b_count) as b_count from bet_selection bs inner join winning_outcome_tmp wo on bs.parent_match_id=wo.parent_match_id and bs.sub_type_id=wo.sub_type_id and ifnull(bs.specifiers,'')=ifnull(wo.specifiers,'') where bs.parent_match_id = ?";
		  			ResultSet bsData = HikariCP.fetchAll(connBDB, bsSQl , matchId);
		  			int betsCount = 0;
		  			if (bsData.first()) {
		  				betsCount = (bsData.getString("b_count") != null) ? Integer.parseInt(bsData.getString("b_count")) : 0;
		  			}
		  			
		  			// For example, bets_count 12 with a sum of 12 gives processed 1; a sum of 10
		  			// leaves it at 4.
		  			int processed = (totalBets == betsCount) ? 1 : 4;
		  			
		  			stmt.addBatch("update matche_ended set processed = "+processed+",bets_count_resulted="+betsCount+",modified=now() where parent_match_id = "+matchId);
		  			batchSize ++;
					// bucketSize equals perPage, so a full page flushes here on its last row and
					// the flush after the loop is skipped.
					if(batchSize >= bucketSize){
						stmt.executeBatch();
						connMDB.commit();
						batchSize = 0;
					}
		  			
		  			matchCount+=1;
		  			totalCount+=1;
		  		}
		  		if (batchSize != 0) {
					stmt.executeBatch();	  			
		  			connMDB.commit();
		  		}
	  			isMore = (matchCount >= perPage);
	  		}while(isMore);
					
    		ackStatus = 1;
    	}catch(Exception e) {
    		ELOGGER.error(consumerTag+"Exception ****** "+e);
			e.printStackTrace();
    	}finally {
    		try {
    			if (stmt != null) 
    				stmt.close();
    			if (connMDB != null) 
    				connMDB.close();
    			if (connBDB != null) 
    				connBDB.close();
    		}catch(SQLException e) {
    			ELOGGER.error(consumerTag+"Exception ****** "+e);
    			e.printStackTrace();
    		}
    		
    		// Timing is logged only when at least one match was seen, and it is logged from inside
    		// the finally block.
    		if(totalCount>0) {
    			long end = System.currentTimeMillis();
               long elapsedTime = end - start;
                /** Convert milliseconds to seconds */
                double seconds = elapsedTime / 1000.0;
                
                String responseText = consumerTag+"[Time:"+seconds+",ACK:"+ackStatus+",Count:"+totalCount+"]";
                	if(seconds >= 1.5) {
                		ILOGGER.warn(responseText);
                	}else {
                		ILOGGER.info(responseText);
                }	  
    		}			
    	}
	}
}
