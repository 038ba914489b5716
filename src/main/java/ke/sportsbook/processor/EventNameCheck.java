/*
 * Resynchronises open matches (status 0 or 1) in the matche table with the sports data provider.
 * It pages through them in ascending match_id and looks each one up by its parent_match_id as an
 * sr:match URN. From the provider's Match it takes team names, start time and a numeric status.
 * When any of these four differ from the stored row, the same update is batched against matche and
 * matche_selection, keyed by parent_match_id. The run ends by logging elapsed time, a status of 1
 * on success or -1 after an exception, and the number of rows seen.
 */
package ke.sportsbook.processor;

import com.sportradar.unifiedodds.sdk.SportDataProvider;
import com.sportradar.unifiedodds.sdk.entities.Match;
import com.sportradar.unifiedodds.sdk.entities.SportEvent;
import com.sportradar.utils.Urn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNameCheck implements Runnable {
	
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	
	Config config ;
	Props props;
    String consumerTag = "EVENT_NAME_CHECK ** ";
    /**
     * Formats provider start times into the same text form as the stored start_time so the two
     * strings can be compared; it uses the JVM default time zone.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
    public EventNameCheck(Config cfg,Props properties) {
    	this.config = cfg;
    	this.props = properties;
	}	
    
    @Override
    public void run() {
	    // start is assigned first inside the try, so even a failed connection attempt is timed in
	    // the log after the finally block.
	    long start = 0;
		int ackStatus = -1;
    	int totalCount = 0;
	  	int perPage = 500;
	  	int page = 1;
	  	
    	Connection connMDB = null;
		PreparedStatement matchStmt = null;
		PreparedStatement selectionStmt = null;
	    		
    	try {
    		/** Initialize processor */
    		start = System.currentTimeMillis();
    		    		
			/** Open db connection */
   			connMDB = HikariCP.getConnection("mdb");
    		matchStmt = connMDB.prepareStatement("update matche set home_team = ?,away_team = ?,start_time = ?,status = ? where parent_match_id = ?");
    		selectionStmt = connMDB.prepareStatement("update matche_selection set home_team = ?,away_team = ?,start_time = ?,status = ? where parent_match_id = ?");
    		// With auto-commit off, nothing the two statements batch is persisted until the commit
    		// that follows each row.
    		connMDB.setAutoCommit(false);
    		
	  		boolean isMore = false;
	  		// Paging is keyed on lastId: page never changes, so offset is always 0, and each query
	  		// resumes after the last match_id seen so far.
	  		String lastId = "0";
	  		do{
	  			int offset = (page - 1) * perPage;
	  			int matchCount = 0;
	  			// id carries the last row's match_id out of the loop; on an empty page it keeps
	  			// lastId, and that empty page ends the do-while.
	  			String id = lastId;
	  			
		  		/** Get matche data **/
		  		String matcheSQl = "select match_id,parent_match_id,home_team,away_team,start_time,status,sport_id from matche where status in (0,1) and match_id > ? order by match_id limit ?,?";
	  			ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl , lastId,offset,perPage);
	  			while (matcheData.next()) {
	  				String matchIdIndex = matcheData.getString("match_id");
	  				String matchId = matcheData.getString("parent_match_id");
	  				String homeTeam = matcheData.getString("home_team");
	  				String awayTeam = matcheData.getString("away_team");
	  				String startTime = matcheData.getString("start_time");
	  				int matchStatus = Integer.parseInt(matcheData.getString("status"));
	  				
	  				String homeTeamNew = homeTeam; 
	  				String awayTeamNew = awayTeam;
	  				String startTimeNew = startTime;
	  				int matchStatusNew = matchStatus;	
	  				
	    			// Long.parseLong throws for a non-numeric parent_match_id, and that aborts the
	    			// whole run through the outer catch.
	    			Urn eventId = new Urn("sr", "match", Long.parseLong(matchId));
	    			SportDataProvider sportsInfoManager =  config.getSportsInfoManager();
	    			SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
	    			if(sportEvent instanceof Match) {
	    				// Starts from the stored status, so a status name missing from the switch
	    				// leaves the status unchanged.
	    				int eventStatus = matchStatus;
	    				Match matchEvent = (Match)sportEvent;
	    				
	    				/** Set team names **/
						homeTeamNew = matchEvent.getHomeCompetitor().getName(Locale.ENGLISH);
						awayTeamNew = matchEvent.getAwayCompetitor().getName(Locale.ENGLISH);
						
						/** Set timestamp **/
						Date startDate = matchEvent.getFixture().getStartTime();
						
						/** Set Status **/
  						String eventStatusName = matchEvent.getEventStatus().name();
  						// Maps the provider's status name to the stored code, for example Ended to
  						// 3 and Cancelled to 5; code 2 is never produced here.
  						switch(eventStatusName) {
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
  						}
  						matchStatusNew = eventStatus;
  						
  						// A missing provider start time keeps the stored value, so start_time is
  						// never overwritten with null.
  						String mstartTimeTmp = (startDate != null) ? formatter.format(startDate) : null;
  						if (mstartTimeTmp != null) {
  							startTimeNew = mstartTimeTmp;
  						}
	    			}
	    			
	    			// Null names become empty strings, so a competitor without an English name
	    			// compares as different and is written as empty.
	    			homeTeamNew = (homeTeamNew == null) ? "" :  homeTeamNew;
	    			awayTeamNew = (awayTeamNew == null) ? "" :  awayTeamNew;
	    			int compareToHomeTeam = homeTeam.compareTo(homeTeamNew);
	    			int compareToAwayTeam = awayTeam.compareTo(awayTeamNew);
	    			int compareToStartTime = startTime.compareTo(startTimeNew);
	    			
	    			// Only rows whose name, start time or status differ are written. For an event
	    			// that is not a Match the new values start as the stored ones, so nothing
	    			// changes unless a stored name was null.
	    			if(compareToHomeTeam != 0 || compareToAwayTeam != 0 || compareToStartTime != 0 || matchStatus != matchStatusNew) {
	  					/** Same update for matche and matche_selection **/
	  					for (PreparedStatement ps : new PreparedStatement[] {matchStmt, selectionStmt}) {
	  						ps.setString(1, homeTeamNew);
	  						ps.setString(2, awayTeamNew);
	  						ps.setString(3, startTimeNew);
	  						ps.setInt(4, matchStatusNew);
	  						ps.setString(5, matchId);
	  						ps.addBatch();
	  					}
		  				
	    				ILOGGER.info(consumerTag+"[ID:"+matchId+",HT:"+homeTeam+",HTN:"+homeTeamNew+",AT:"+awayTeam+",ATN:"+awayTeamNew+",ST:"+startTime+",STN:"+startTimeNew+",S:"+matchStatus+",SN:"+matchStatusNew+"]" );
	    			}
	    			// Executed and committed for every row, including unchanged ones with empty
	    			// batches, so each update is persisted on its own and rows committed before an
	    			// exception stay written.
	    			matchStmt.executeBatch();
	    			selectionStmt.executeBatch();
	  				connMDB.commit();
	  				
	  				id = matchIdIndex;
	  				matchCount+=1;
	  			}
		        totalCount += matchCount;
			    // A page shorter than perPage (500) is taken as the last one.
			    isMore = (matchCount >= perPage);
			    lastId = id;
	  		}while(isMore);
    		ackStatus = 1;
    	}catch(Exception e) {
    		ELOGGER.error(consumerTag+" Exception ****** "+e);
			e.printStackTrace();
    	}finally {
    		try {
    			if (matchStmt != null) 
    				matchStmt.close();
    			if (selectionStmt != null) 
    				selectionStmt.close();
    			if (connMDB != null) 
    				connMDB.close();
    		}catch(SQLException e) {
    			ELOGGER.error(consumerTag+" Exception ****** "+e);
    			e.printStackTrace();
    		}
    	}	
    	long end = System.currentTimeMillis();
        long elapsedTime = end - start;
         /** Convert milliseconds to seconds */
         double seconds = elapsedTime / 1000.0;
         
         String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+",Count:"+totalCount+"]";
         	// Runs of 1.5 seconds or more are logged at warn level, others at info.
         	if(seconds >= 1.5) {
         		ILOGGER.warn(responseText);
         	}else {
         		ILOGGER.info(responseText);
         }
    	
    }
}
