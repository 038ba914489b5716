/*
 * Runs one pass of jackpot housekeeping over the "mdb" and "pdb" pools. First it pages through
 * jackpot weeks still marked open, five at a time. For each unprocessed week it recounts the open
 * events, finds the earliest start time, and writes back whether the week stays open, its expiry
 * and a processed flag, committing after every row. It then pages through winner rows that lack an
 * msisdn, 500 at a time, and copies the msisdn and names from the profile database. Any exception
 * ends the pass; both connections are closed in finally, and the elapsed time and status are
 * logged.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jackpot implements Runnable {
	
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	Config config;
	Props props;
	String consumerTag = "JACK_POTS ** ";
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public Jackpot(Config cfg,Props p) {
		this.config = cfg;
		this.props = p;
	}
	
	public void run() {
		long start = 0;
		// Stays -1 unless both phases finish without an exception, and is reported in the final
		// timing log.
		int ackStatus = -1;
		Connection connMDB = null;
		Connection connPDB = null;
 		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Start times and "now" are both read through this Nairobi-zoned formatter, so every
		// comparison below is made in one zone.
		formatter.setTimeZone(TimeZone.getTimeZone("Africa/Nairobi"));
		try {
			start = System.currentTimeMillis();
			connMDB = HikariCP.getConnection("mdb");
			// Manual commit for the week phase: each week row is committed on its own at the end
			// of the inner loop, so weeks already committed stay written if a later row throws.
			connMDB.setAutoCommit(false);
			
			final int perPageW=5;
			int pageW=1;
			// Weeks read so far that were closed (jp_status 0) and so left the jp_status filter.
			int closedW=0;
			boolean isMoreW=false;
			do {
			
				// Example: page 3 with 5 per page gives offset 10, so rows 11 to 15 are read,
				// less the weeks already closed, which no longer match.
				int offsetW=(pageW-1)*perPageW-closedW;
				int weekCount = 0;
				
				String weeksSQl = "select w.jp_week_id,w.jp_status as week_status,w.jp_id,j.jp_name,j.jp_status,j.no_of_events,w.jp_expiry,w.status from jp.jp_week w inner join jp.jp j on w.jp_id=j.jp_id where w.jp_status in (1) order by w.jp_week_id limit ?,?";
				ResultSet weeksData = HikariCP.fetchAll(connMDB,weeksSQl,offsetW,perPageW);
				while(weeksData.next()) {
					String weekId = weeksData.getString("jp_week_id");
					int jackpotWeekStatus = weeksData.getString("week_status") != null ? Integer.parseInt(weeksData.getString("week_status")):0;
					switch (jackpotWeekStatus) {
					
						case 1:
							// Only weeks not yet processed (status null) are evaluated
							int status = weeksData.getString("status") != null ? Integer.parseInt(weeksData.getString("status")):-1;
							if(status == -1) {
								int jackpotStatus = weeksData.getString("jp_status")!= null ? Integer.parseInt(weeksData.getString("jp_status")):0;
								int jackpotEvents = weeksData.getString("no_of_events") != null ? Integer.parseInt(weeksData.getString("no_of_events")):0;
								String weekExpiry = weeksData.getString("jp_expiry");
								int weekStatus = 0;
								String expiryTime = null;
								// Only an active jackpot (jp_status 1) has its events checked;
								// otherwise expiryTime stays null and the week is written as
								// closed with a null expiry.
								if(jackpotStatus == 1) {
									int eventsCount = 0;
									// Counts only the week's matches that are still open (status
									// 0) with active outcomes, so suspended or settled events
									// lower eventsCount.
									ResultSet matchesData = HikariCP.fetchAll(connMDB, "select jpm.parent_match_id,m.start_time from jp.jp_event jpm inner join matche m on jpm.parent_match_id=m.parent_match_id where m.status = 0 and m.active_outcomes = 1 and jpm.jp_week_id = ?", weekId);
									while(matchesData.next()) {
										String startTime = matchesData.getString("start_time");
										// Expiry is the earliest start time among the week's events
										if(expiryTime != null) {
											Date startTimeDate = formatter.parse(startTime);
											Date expiryDate = formatter.parse(expiryTime);
											int compareTo = startTimeDate.compareTo(expiryDate);
											// Date.compareTo gives -1 when this start is earlier,
											// so the earlier time replaces the running minimum;
											// for example 14:00 followed by 12:30 leaves 12:30.
											if(compareTo == -1) {
												expiryTime = startTime;
											}
										}else {expiryTime =  startTime;}
										eventsCount++;
									}
									if(expiryTime != null) {
										Date expiryDate = formatter.parse(expiryTime);
										// Formatting and re-parsing now drops the milliseconds,
										// matching the second precision of the parsed start time.
										String now =formatter.format(new Date());
										Date nowDate = formatter.parse(now);
										int compareTo = expiryDate.compareTo(nowDate);
										// The week stays open only if its first event is still in
										// the future and all no_of_events are still open; for
										// example, 13 expected but 12 found gives weekStatus 0.
										if ((compareTo == 1) && (jackpotEvents == eventsCount)) {
											weekStatus = 1;
										}
									}else {
										// With no open events, the expiry is set to the current
										// time and the week closes.
										expiryTime = formatter.format(new Date());
									}
								}
								ILOGGER.info(consumerTag + "[ID:"+weekId+",EXP:"+weekExpiry+",EXP1:"+expiryTime+",JPS:"+weekStatus+"]");
								// status=1 marks the week as processed, so later pages and passes
								// skip it; a weekStatus of 0 also takes it out of the jp_status
								// filter.
								HikariCP.execute(connMDB,"update jp.jp_week set jp_status=?,jp_expiry=?,status=1 where jp_week_id = ?", weekStatus,expiryTime,weekId);
								// Counted so the next page offset moves back by the rows that
								// dropped out of the result set.
								if(weekStatus == 0) {closedW++;}
								
							}
						break;
					}
					
					connMDB.commit();
					weekCount++;
					
				}
				
				// A full page of five rows means more may follow; a short or empty page ends the
				// loop.
				isMoreW=(weekCount>=perPageW);
				pageW++;
			}while(isMoreW);
			// The winner updates below run in auto-commit mode, with each statement committed on
			// its own.
			connMDB.setAutoCommit(true);
			
			
			final int perPage=500;
			int page=1;
			// Winners read so far that were filled in and so left the msisdn filter.
			int filled=0;
			boolean isMore=false;
			
			
			connPDB = HikariCP.getConnection("pdb");
			
			
			do {
				
				// Same offset rule as the weeks: for example, page 2 after 480 filled rows gives
				// offset 20, since those rows no longer match msisdn is null.
				int offset=(page-1)*perPage-filled;
				
				int profileCount = 0;
				
				String profileSQl = "select profile_id from jp.winner where msisdn is null limit ?,?";
				ResultSet profileData = HikariCP.fetchAll(connMDB,profileSQl,offset,perPage);
				while(profileData.next()) {
					String profileId = profileData.getString("profile_id");
					// Null names come back as empty strings, so only msisdn can be written as
					// null.
					ResultSet detailsData = HikariCP.fetchAll(connPDB,"select msisdn,ifnull(first_name,'') as first_name,ifnull(last_name,'') as last_name from profile where profile_id = ?",profileId);
					if(detailsData.first()) {
						String msisdn = detailsData.getString("msisdn");
						String firstName = detailsData.getString("first_name");
						String lastName = detailsData.getString("last_name");
						HikariCP.execute(connMDB,"update jp.winner set msisdn=?,first_name=?,last_name=? where profile_id = ?", msisdn,firstName,lastName,profileId);
						// A profile with a null msisdn still matches the filter, so it is not
						// counted and keeps its place in the offset; a missing profile leaves the
						// row unchanged.
						if(msisdn != null) {filled++;}
					}
					profileCount++;
				}
				
				isMore=(profileCount>=perPage);
				page++;
			}while(isMore);
			ackStatus = 1;

			
		}catch(Exception e) {
			ELOGGER.error(consumerTag+" Exception ****** "+e);
	        e.printStackTrace();
		}finally {
		    try {
	            if(connMDB!=null) {connMDB.close();}
	            if(connPDB!=null) {connPDB.close();}
			}catch (SQLException s) {
				ELOGGER.error(consumerTag+" Exception ****** "+s);
	            s.printStackTrace();
			}
		}
		
		
		
		// The timing covers both phases plus closing the connections, and is logged whether or not
		// the pass succeeded; runs of 1.5 s or more go to warn.
		long end = System.currentTimeMillis();
		long elapsedTime = end - start;
		double seconds = elapsedTime / 1000.0;
		String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+"]";
		if (seconds >= 1.5) {
			ILOGGER.warn(responseText);
		}
		else {
			ILOGGER.info(responseText);
		}
        
	}
}
