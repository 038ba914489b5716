/*
 * Fills in final results for ended matches. It pulls matche_ended rows still at processed 3 whose
 * start_time is over three hours old and fetches each match from the sports data provider. From
 * that it builds a full-time and an extra-time score string of the form home:away. Both
 * matche_selection and matche_ended are updated with the result and a status code, and
 * matche_ended moves to processed 4, which takes the row out of later queries. Each match runs in
 * its own try, so one failure is logged and skipped; only errors outside that loop end the run
 * with ackStatus left at -1.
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

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventScore implements Runnable {

	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	
	Config config ;
	Props props;
    String consumerTag = "EVENTS_SCORES ** ";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
	
	public EventScore(Config cfg,Props properties) {
		this.config = cfg;
		this.props = properties;
	}
    
	@Override
    public void run() {
	    
	    long start = 0;				
		    		
			int ackStatus = -1;
			Connection connMDB = null;
			Statement stmt = null;
			
	    	int totalCount = 0;
					  			
	    	try {
	    		/** Initialize processor */
	    		start = System.currentTimeMillis();
	    		
	    		/** Open db connection */
	    		connMDB = HikariCP.getConnection("mdb");
	    		stmt = connMDB.createStatement();
	    		
	    		int perPage = 500;
		  		int page = 1;
		  		boolean isMore = false;
			  		
		  		do{
		  			// page never changes, so offset is always 0; the next query still reaches new
		  			// rows because each written row leaves processed 3. matchCount counts only
		  			// written rows.
		  			int offset = (page - 1) * perPage;
		  			int matchCount = 0;
			  		
			  		/** Get matche data **/
			  		String matcheSQl = "select parent_match_id,sport_id,start_time from matche_ended where processed = 3 and start_time < date_sub(now(),interval 3 hour) limit ?,?";	    			
			  		ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl , offset,perPage);
		  			while (matcheData.next()) {
		  				String matchId = matcheData.getString("parent_match_id");
		  				try {
		  				int sportId = Integer.parseInt(matcheData.getString("sport_id"));
		  				// Status 2 is stored when the event is not a Match, or is still not
		  				// started or live; -1 in a score field means no score was found.
		  				int eventStatus = 2;
		  				int homeScoreGen = -1;
		  				int awayScoreGen = -1;
		  				int homeScore = -1;
		  				int awayScore = -1;
		  				int homeScoreExtra = -1;
		  				int awayScoreExtra = -1;
		  				
		  				String resultFullTime = null;
		  				String resultExtraTime = null;
		  				
			  			/**** Fetch from sport provider ****/
		    			Urn eventId = new Urn("sr", "match", Long.parseLong(matchId));
		    			SportDataProvider sportsInfoManager =  config.getSportsInfoManager();
		    			SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
		    			if(sportEvent instanceof Match) {
		    				
		    				Match matchEvent = (Match)sportEvent;
		    				/** Get match status **/
		  					String eventStatusName = matchEvent.getEventStatus().name();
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

		  					// Events the provider still reports as not started or live are stored
		  					// as 2 rather than 0 or 1.
		  					eventStatus = (eventStatus == 0 || eventStatus == 1) ? 2 : eventStatus;

		  					// The overall match score, used only as a fallback when the numbered
		  					// periods give no full-time score.
		  					homeScoreGen = (matchEvent.getStatus().getHomeScore() != null) ? matchEvent.getStatus().getHomeScore().intValue() : -1;
		  					awayScoreGen = (matchEvent.getStatus().getAwayScore() != null) ? matchEvent.getStatus().getAwayScore().intValue() : -1;
		  					
		  					List<PeriodScore> scoresList = matchEvent.getStatus().getPeriodScores();
		  					
		  					if(scoresList != null) {
		  						for(PeriodScore ps : scoresList) {
		  							int periodHomeScore = ps.getHomeScore().intValue();
		  							int periodAwayScore = ps.getAwayScore().intValue();
		  							int periodNumber = ps.getPeriodNumber();
		  							String periodType = ps.getPeriodType().name();
		  							int matchStatusCode = ps.getMatchStatusCode();
		  							
		  							// Periods numbered above 0 add up into the full-time score;
		  							// any other number goes to the extra-time score.
		  							if(periodNumber > 0) {
			  							/** For sport id 5 each period counts as one point for its winner */
		  								if(sportId == 5) {
		  									// Per period the winner scores 1 and the loser 0, and
		  									// a drawn period gives 0 to both. The away side is
		  									// compared with the original home score because
		  									// periodHomeScore was just overwritten. For example,
		  									// periods 6:4, 3:6 and 7:5 give 2:1.
		  									periodHomeScore = (periodHomeScore > periodAwayScore) ? 1 : 0;
		  									periodAwayScore = (periodAwayScore > ps.getHomeScore().intValue()) ? 1 : 0;
		  								}
		  								// The first period replaces the -1 marker instead of
		  								// adding to it, so periods 1:0 and 2:1 give 3:1 rather
		  								// than 2:0.
		  								homeScore = (homeScore == -1) ? periodHomeScore : (homeScore+periodHomeScore);
		  								awayScore = (awayScore == -1) ? periodAwayScore : (awayScore+periodAwayScore); 
		  							}else {
		  								
		  								/** For sport id 5 each period counts as one point for its winner */
		  								if(sportId == 5) {
		  									// The same one-point-per-period rule, applied to
		  									// periods numbered 0 or below.
		  									periodHomeScore = (periodHomeScore > periodAwayScore) ? 1 : 0;
		  									periodAwayScore = (periodAwayScore > ps.getHomeScore().intValue()) ? 1 : 0;
		  								}
		  								
		  								homeScoreExtra = (homeScoreExtra == -1) ? periodHomeScore : (homeScoreExtra+periodHomeScore);
		  								awayScoreExtra = (awayScoreExtra == -1) ? periodAwayScore : (awayScoreExtra+periodAwayScore);
		  							}		  							
		  						}
		  					}
		  				}
		    			  			
			  			// The full-time string needs both period sums; the overall score is used
			  			// only when those are missing, so period data takes precedence over it.
			  			if(homeScore != -1 && awayScore != -1)
			  				resultFullTime = (homeScore+":"+awayScore);
			  			if(homeScoreExtra != -1 && awayScoreExtra != -1)
			  				resultExtraTime = (homeScoreExtra+":"+awayScoreExtra);		  			
	  					if(resultFullTime == null && homeScoreGen != -1 && awayScoreGen != -1)
	  						resultFullTime = (homeScoreGen+":"+awayScoreGen);
	  					
			  			// is_scores flags whether a full-time result was found; a match with none
			  			// is still marked processed 4 with a null result.
			  			int isScores = (resultFullTime != null) ? 1 : 0;
			  			
		  				String matchSelectionQ = "update matche_selection set result=?,extra_time=?,status=? where parent_match_id = ?";
		  				// matche_selection also receives the extra-time result, while matche_ended
		  				// stores only the full-time result.
		  				HikariCP.execute(connMDB,matchSelectionQ, resultFullTime, resultExtraTime, eventStatus, matchId);
		  				
		  				
		  				String matchEndedQ = "update matche_ended set result=?,status=?,processed=4,is_scores = ? where parent_match_id = ?"; 
		  				HikariCP.execute(connMDB,matchEndedQ, resultFullTime, eventStatus, isScores, matchId);
		  				
		  				ILOGGER.info(consumerTag+"[ID:"+matchId+",S:"+eventStatus+",SP:"+sportId+",FT:"+resultFullTime+",ET:"+resultExtraTime+"]");
		  							  				
		  				matchCount+=1;
		  				totalCount+=1;
		  				} catch(Exception e) {
		  					// A failed match stays at processed 3 for the next run; the rest of the page goes on.
		  					ELOGGER.error(consumerTag+"[ID:"+matchId+"] Exception ****** "+e);
		  				}
		  			}
	
			      /** Set isMore status */
				    isMore = (matchCount >= perPage);
				    // A full page of 500 written matches triggers another query; the page log is
				    // skipped when none were written.
				    if(matchCount != 0)
				    	ILOGGER.info(consumerTag+"[Count:"+matchCount+",Page:"+page+"]");
		  		}while(isMore); 
	    		ackStatus = 1;
	    	}catch(Exception e) {
	    		ELOGGER.error(consumerTag+" Exception ****** "+e);
				e.printStackTrace();
	    	}finally {
	    		try {
	    			if (connMDB != null) {
	    				connMDB.close();
	    				stmt.close();
	    			}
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
