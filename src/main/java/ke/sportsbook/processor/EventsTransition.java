/*
 * Re-evaluates matches whose rows have not been modified for 15 minutes, checking those that still
 * have side bets against the odds feed's sport event data and a Nairobi-time clock, then publishes
 * summary counts. run reads matches in pages of 500 and works out a new status, team names and
 * start time for each. Once a match is no longer pending, its prematch odds are withdrawn. The
 * match row is rewritten, and when anything changed the selection rows are updated and a
 * fixture_change message is sent. Each match's statements are executed and committed together on
 * one non-autocommit connection. When no full page remains, pending active matches are counted by
 * sport, country and competition, with a live count, into one events_change message.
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
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Runnable whose whole job runs in one call to run. It keeps no state between runs apart from
 * the shared formatter.
 */
public class EventsTransition implements Runnable{
	/**
	 * Loggers are looked up by the names "info" and "error" rather than by class. Normal progress
	 * goes to the first and exceptions to the second.
	 */
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	Config config;
	Props props;
	/**
	 * Prefix put on every log line so this job's entries can be told apart.
	 */
	String consumerTag = "EVENTS_TRANSITION ** ";
	/**
	 * Used both to format feed times and to parse stored times in the same second-precision
	 * pattern. Its time zone is set to Africa/Nairobi inside the row loop before any use.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * config supplies the AMQP connection and the sports data provider. props maps logical names
	 * to exchange names.
	 */
	public EventsTransition(Config cfg,Props p){
		config = cfg;
		props = p;
	}
	/**
	 * Fetches, reconciles and commits each stale match in turn, then builds and publishes the
	 * summary. ackStatus stays -1 unless every step up to the final publish succeeds, and only the
	 * timing log reports it.
	 */
	public void run(){
		Connection connMDB = null;
		Statement stmt = null;
		PreparedStatement matchUpdate = null;
		PreparedStatement selectionUpdate = null;
		Channel channel = null;
		int ackStatus = -1;
		long start = 0, end = 0;
		try {
			start = System.currentTimeMillis();
			connMDB = HikariCP.getConnection("mdb");
			// With autocommit off, nothing is saved until the commit at the end of each match row.
			// A failure part way through a row therefore leaves that row's statements uncommitted,
			// while earlier rows stay saved.
			connMDB.setAutoCommit(false);
			stmt = connMDB.createStatement();
			// Writing modified = now() on every processed row takes that row out of the 15-minute
			// filter of the page query below.
			String updateSQl = "update matche set home_team = ?,away_team = ?,start_time=?,"+
							"side_bets=?,active_outcomes=?,status=?,modified = now() where parent_match_id=?";
			matchUpdate = connMDB.prepareStatement(updateSQl);
			String matcheSelectionSQl = "update matche_selection set home_team = ?,away_team = ?,start_time=?,status=? where parent_match_id=?";
			selectionUpdate = connMDB.prepareStatement(matcheSelectionSQl);
			// Only a channel is opened from the shared AMQP connection. The finally block closes
			// the channel, and the connection itself is left open.
			com.rabbitmq.client.Connection connection = config.getAMQPConnection();
			channel = connection.createChannel();
			// page is never changed inside the loop, so offset is always 0. Progress instead comes
			// from processed rows dropping out of the query's modified filter once they are
			// committed.
			int perPage = 500,page = 1,matchCount = 0;
			boolean isMore = false;
			do {
				int offset = (page-1) * perPage;
				matchCount = 0;
				String matchesSQl = "select m.parent_match_id,m.home_team,m.away_team,m.start_time,m.game_id,m.competition_id,m.competition_name,"+
						"m.c_binomen,m.c_priority,m.country_id,m.country_name,m.t_binomen as ct_binomen,m.ct_priority,m.sport_id,m.sport_name,"+
						"m.s_binomen,m.s_priority,m.sport_type_id,m.sport_type_name,m.priority,m.sms_priority,m.prioritize as boosted,m.status,m.status_desc,"+
						"m.result,m.periodic_time,timestampdiff(minute,m.start_time,now()) as diff,m.side_bets,m.active_outcomes,m.markets_string,m.video_coverage "+
						"from matche m where m.modified < date_sub(now(),interval 15 minute) limit ?,?";
				// The limit clause takes offset then count, so each pass reads up to 500 rows that
				// are still stale.
				ResultSet matchesData = HikariCP.fetchAll(connMDB, matchesSQl, offset, perPage);
				while(matchesData.next()){
					String matchId = matchesData.getString("parent_match_id");
					String startTime = matchesData.getString("start_time");
					// Drops a fractional-seconds suffix so the value parses with the formatter and
					// is bound back in the same form, e.g. "10:30:00.0" becomes "10:30:00".
					int dotIndex = startTime.indexOf(".");
					if(dotIndex>=0){
						startTime = startTime.substring(0, dotIndex);
					}
					String mstartTime = startTime;
					// diff is the number of whole minutes since the stored start time, and is
					// negative for matches that have not started yet.
					int timeDiff = Integer.parseInt(matchesData.getString("diff"));
					int matchStatus = Integer.parseInt(matchesData.getString("status"));
					// eventStatus starts at the stored status. A missing feed event or an unmapped
					// status name therefore keeps the current value.
					int eventStatus = matchStatus;
					// Nullable counts default to 0 and nullable priorities default to 1, so the
					// message always carries numbers.
					int sideBets = matchesData.getString("side_bets") != null ? Integer.parseInt(matchesData.getString("side_bets")) : 0;
					int activeOutcomes = matchesData.getString("active_outcomes") != null ? Integer.parseInt(matchesData.getString("active_outcomes")) : 0;
					String homeTeam = matchesData.getString("home_team");
					String awayTeam = matchesData.getString("away_team");
					String gameId = matchesData.getString("game_id");
					String competitionId = matchesData.getString("competition_id");
					String competitionName = matchesData.getString("competition_name");
					String cBinomen = matchesData.getString("c_binomen");
					int cPriority = matchesData.getString("c_priority") != null ? Integer.parseInt(matchesData.getString("c_priority")) : 1;
					String countryId = matchesData.getString("country_id");
					String countryName = matchesData.getString("country_name");
					String ctBinomen = matchesData.getString("ct_binomen");
					int ctPriority = matchesData.getString("ct_priority") != null ? Integer.parseInt(matchesData.getString("ct_priority")) : 1;
					String sportId = matchesData.getString("sport_id");
					String sportName = matchesData.getString("sport_name");
					String sBinomen = matchesData.getString("s_binomen");
					int sPriority = matchesData.getString("s_priority") != null ? Integer.parseInt(matchesData.getString("s_priority")) : 1;
					String sportTypeId = matchesData.getString("sport_type_id");
					String sportTypeName = matchesData.getString("sport_type_name");
					String marketsString = matchesData.getString("markets_string");
					int matchPriority = matchesData.getString("priority") != null ? Integer.parseInt(matchesData.getString("priority")) : 1;
					int smsPriority = matchesData.getString("sms_priority") != null ? Integer.parseInt(matchesData.getString("sms_priority")) : 0;
					int boosted = matchesData.getString("boosted") != null ? Integer.parseInt(matchesData.getString("boosted")) : 0;
					int videoCoverage = matchesData.getString("video_coverage") != null ? Integer.parseInt(matchesData.getString("video_coverage")) : 0;
					String statusDesc = matchesData.getString("status_desc");
					String periodicTime = matchesData.getString("periodic_time");
					String matchResult = matchesData.getString("result");
					// Setting the zone here means both formatting feed dates and parsing stored
					// strings read wall-clock times as Nairobi local time.
					formatter.setTimeZone(TimeZone.getTimeZone("Africa/Nairobi"));
					String messageType = null;
					boolean nameChange = false;
					Urn eventId = null;
					SportDataProvider sportsInfoManager = null;
					SportEvent sportEvent = null;
					// Only matches with side bets are reconciled. Others, and any status other
					// than 0 or 1, pass through unchanged except that the row is rewritten, which
					// refreshes modified.
					if(sideBets != 0){
						switch(matchStatus){
							case 0:
								//prematch pending
								eventId = new Urn("sr", "match", Long.parseLong(matchId));
								sportsInfoManager = config.getSportsInfoManager();
								sportEvent = sportsInfoManager.getSportEvent(eventId);
								// When the feed returns no Match, the stored names, start time and
								// status are kept. The clock check below still applies.
								if (sportEvent instanceof Match) {
									// Errors while reading the feed for a pending match are
									// logged, and the row goes on with whatever values were
									// already replaced.
									try{
										Match matchEvent = (Match) sportEvent;
										String homeTeamNew = matchEvent.getHomeCompetitor().getName(Locale.ENGLISH);
										String awayTeamNew = matchEvent.getAwayCompetitor().getName(Locale.ENGLISH);
										// Only a difference beyond letter case counts as a rename.
										// A rename alone does not set messageType, but it still
										// triggers the selection update and message through
										// nameChange.
										if((!homeTeam.equalsIgnoreCase(homeTeamNew) || !awayTeam.equalsIgnoreCase(awayTeamNew))){
											nameChange = true;
											homeTeam = homeTeamNew;
											awayTeam = awayTeamNew;
										}
										Date startDate = matchEvent.getFixture().getStartTime();
										// The feed start time is formatted into the stored string
										// format so the two can be compared and written back.
										mstartTime = formatter.format(startDate);
										String eventStatusName = matchEvent.getEventStatus().name();
										// Maps the feed's event status name onto the numeric
										// status stored in the status column. A name not listed
										// leaves eventStatus unchanged.
										switch(eventStatusName){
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
										// Both strings are parsed with the same formatter, so any
										// difference, even of one second, marks a fixture change.
										// The feed time then replaces the stored one.
										Date storedStartDate = formatter.parse(startTime);
										Date feedStartDate = formatter.parse(mstartTime);
										int startTimeCompare = storedStartDate.compareTo(feedStartDate);
										if(startTimeCompare != 0){
											messageType = "FIXTURE_CHANGE";
										}
										startTime = mstartTime;
									}catch(Exception e){
										ELOGGER.error(consumerTag+" Exception ****** "+e+" | "+matchId);
									}
								}
								// Formatting then parsing the current time drops milliseconds, so
								// the comparison works at whole-second precision. A pending match
								// whose start time has arrived or passed becomes status 1.
								Date startTimeDate = formatter.parse(startTime);
								String now = formatter.format(new Date());
								Date nowDate = formatter.parse(now);
								int compareTo = startTimeDate.compareTo(nowDate);
								if(compareTo<=0){
									eventStatus = (eventStatus == 0) ? 1 : eventStatus;
								}
								if(matchStatus != eventStatus){
									messageType = "FIXTURE_CHANGE";
								}
								matchStatus = eventStatus;
								// Any status other than 0 clears the counts written to the match
								// row. It also queues withdrawal of that match's prematch odds
								// rows with is_player = 3, and that statement runs in this row's
								// commit.
								if(matchStatus != 0){
									//match is no longer pending, unpublish its markets
									sideBets = 0;
									activeOutcomes = 0;
									stmt.addBatch("update prematch_odd set active = -1,status = -1 where is_player = 3 and parent_match_id="+matchId);
								}
								break;
							case 1:
								// For example, a match started 121 minutes ago is rechecked, while
								// one started 120 minutes ago only has its prematch markets
								// cleared.
								if(timeDiff>120){
									//live for over two hours, recheck the status with the feed
									eventStatus = 2;
									// Status 2 is set before the lookup. If the feed has no Match
									// and the start time has passed, the match ends with status 2
									// and its markets withdrawn.
									eventId = new Urn("sr", "match", Long.parseLong(matchId));
									sportsInfoManager = config.getSportsInfoManager();
									sportEvent = sportsInfoManager.getSportEvent(eventId);
									// Unlike the pending case, this path has no inner try. A feed
									// error here reaches the outer catch and stops the whole run.
									if (sportEvent instanceof Match) {
										Match matchEvent = (Match) sportEvent;
										Date startDate = matchEvent.getFixture().getStartTime();
										mstartTime = formatter.format(startDate);
										String eventStatusName = matchEvent.getEventStatus().name();
										switch(eventStatusName){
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
										Date storedStartDate = formatter.parse(startTime);
										Date feedStartDate = formatter.parse(mstartTime);
										int startTimeCompare = storedStartDate.compareTo(feedStartDate);
										if(startTimeCompare != 0){
											messageType = "FIXTURE_CHANGE";
										}
										startTime = mstartTime;
									}
									Date startTimeDateL = formatter.parse(startTime);
									String nowL = formatter.format(new Date());
									Date nowDateL = formatter.parse(nowL);
									int compareToL = startTimeDateL.compareTo(nowDateL);
									// Date.compareTo gives -1, 0 or 1. Example: the feed says
									// NotStarted (0); a future start keeps 0, a start equal to now
									// gives 1, and a past start gives 2. Live (1) with a past
									// start stays 1, and other statuses are never altered here.
									if(compareToL==0){
										eventStatus = (eventStatus == 0 || eventStatus == 1) ? 1 : eventStatus;
									}else if(compareToL == 1){
										eventStatus = (eventStatus == 0 || eventStatus == 1) ? 0 : eventStatus;
									}else if(compareToL == -1){
										eventStatus = (eventStatus == 0) ? 2 : eventStatus;
									}
									if(matchStatus != eventStatus){
										messageType = "FIXTURE_CHANGE";
									}
									matchStatus = eventStatus;
									if(matchStatus != 0){
										//match is no longer pending, unpublish its markets
										sideBets = 0;
										activeOutcomes = 0;
										// Unlike the pending case, this withdraws every prematch
										// odd of the match, not only those with is_player = 3.
										stmt.addBatch("update prematch_odd set active = -1,status = -1 where parent_match_id="+matchId);
									}
								}else{
									// A live match checked within two hours has its prematch
									// markets withdrawn and its counts zeroed, without any feed
									// lookup.
									if(sideBets != 0 || activeOutcomes != 0){
										sideBets = 0;
										activeOutcomes = 0;
										stmt.addBatch("update prematch_odd set active = -1,status = -1 where parent_match_id="+matchId);
									}
								}
								break;
						}
					}
					// Null names are bound as empty strings both in the update and in the
					// published message.
					homeTeam = homeTeam == null ? "" : homeTeam;
					awayTeam = awayTeam == null ? "" : awayTeam;
					matchUpdate.setString(1, homeTeam);
					matchUpdate.setString(2, awayTeam);
					matchUpdate.setString(3, startTime);
					matchUpdate.setInt(4, sideBets);
					matchUpdate.setInt(5, activeOutcomes);
					matchUpdate.setInt(6, matchStatus);
					matchUpdate.setString(7, matchId);
					// Every fetched row gets this update, changed or not, which is what moves it
					// out of the stale set for the next page query.
					matchUpdate.addBatch();
					// Selection rows and the fixture_change message are produced only when the
					// start time or status changed, or the teams were renamed.
					if(messageType != null || nameChange){
						selectionUpdate.setString(1, homeTeam);
						selectionUpdate.setString(2, awayTeam);
						selectionUpdate.setString(3, startTime);
						selectionUpdate.setInt(4, matchStatus);
						selectionUpdate.setString(5, matchId);
						selectionUpdate.addBatch();
						ILOGGER.info(consumerTag+"[ID:"+matchId+",ST:"+startTime+",S:"+matchStatus+",CHANGE:"+messageType+"]");
						// Classification and priority fields come unchanged from the stored row.
						// Status, names, start time and counts carry the reconciled values, and
						// b_status is always 1.
						JSONObject message = new JSONObject();
						message.put("parent_match_id", matchId);
						message.put("home_team", homeTeam);
						message.put("away_team", awayTeam);
						message.put("start_time", startTime);
						message.put("game_id", gameId);
	                    message.put("competition_id", competitionId);
	                    message.put("competition_name", competitionName);
						message.put("competition_priority",cPriority);
	                    message.put("competition_alias", cBinomen);
	                    message.put("country_id", countryId);
	                    message.put("country_name", countryName);
						message.put("country_priority",ctPriority);
	                    message.put("country_alias", ctBinomen);
	                    message.put("sport_id", sportId);
	                    message.put("sport_name", sportName);
						message.put("sport_priority",sPriority);
	                    message.put("sport_alias", sBinomen);
	                    message.put("sport_type_id", sportTypeId);
		                message.put("sport_type_name", sportTypeName);
		                message.put("status",matchStatus);
		                message.put("b_status", 1);
		                message.put("priority",matchPriority);
		                message.put("sms_priority",smsPriority);
		                message.put("boosted",boosted);
		                message.put("markets_count", sideBets);
		                message.put("is_active",activeOutcomes);
						message.put("markets_string", marketsString);
		                message.put("video_coverage", videoCoverage);
		                message.put("result", matchResult);
						message.put("status_desc",statusDesc);
						message.put("periodic_time",periodicTime);
						JSONObject msg = new JSONObject();
						msg.put("message_type","fixture_change");
						msg.put("message",message);
						// Published with an empty routing key and no message properties, so
						// routing depends entirely on the exchange mapped to "redis_fixture".
						channel.basicPublish(props.getExchange("redis_fixture"), "", null, msg.toString().getBytes());
					}
					// Runs this row's odds withdrawal, match update and selection update in that
					// order, then commits them together. An empty selection batch executes
					// nothing.
					stmt.executeBatch();
					matchUpdate.executeBatch();
					selectionUpdate.executeBatch();
					connMDB.commit();
					matchCount++;
				}
				// A full page means more stale rows may remain. For example, 500 rows lead to
				// another query, while 499 end the loop.
				isMore = matchCount>=perPage;
			} while (isMore);
			// These aggregates count only pending matches with active outcomes and positive side
			// bets. The queries run after the last per-row commit, so they see this run's updates.
			JSONArray sports = new JSONArray();
			JSONArray countries = new JSONArray();
			JSONArray competitions = new JSONArray();
			int liveCount = 0;
			// Sports are listed in descending s_priority order, each with the number of qualifying
			// matches.
			String sportsSQl = "select sport_id,sport_name,s_binomen,count(match_id)event_count from matche "+
							"where status = 0 and active_outcomes = 1 "+
							"and (side_bets is not null && side_bets > 0) "+
							"group by sport_id order by s_priority desc";
			ResultSet sportsData = HikariCP.fetchAll(connMDB, sportsSQl);
			while(sportsData.next()){
				String sportId = sportsData.getString("sport_id");
				String sportName = sportsData.getString("sport_name");
				String sportAlias = sportsData.getString("s_binomen");
				int eventsCount = sportsData.getString("event_count") != null ? Integer.parseInt(sportsData.getString("event_count")) : 0;
				JSONObject sport = new JSONObject();
				sport.put("sport_id",sportId);
				sport.put("sport_name",sportName);
				sport.put("s_binomen",sportAlias);
				sport.put("match_count", eventsCount);
				sports.put(sport);
			}
			// Countries are ordered by priority, then by match count, with the id breaking ties.
			String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)event_count from matche "+
							"where status = 0 and active_outcomes = 1 "+
							"and (side_bets is not null && side_bets > 0) "+
							"group by country_id order by ct_priority desc,count(match_id) desc,country_id";
			ResultSet countriesData = HikariCP.fetchAll(connMDB, countriesSQl);
			while(countriesData.next()){
				String countryId = countriesData.getString("country_id");
				String countryName = countriesData.getString("country_name");
				String countryAlias = countriesData.getString("ct_binomen");
				int eventsCount = countriesData.getString("event_count") != null ? Integer.parseInt(countriesData.getString("event_count")) : 0;
				JSONObject country = new JSONObject();
				country.put("country_id",countryId);
				country.put("country_name",countryName);
				country.put("ct_binomen",countryAlias);
				country.put("match_count", eventsCount);
				countries.put(country);
			}
			// Only the five highest-priority competitions are kept, ties ordered by id.
			String competitionsSQl = "select competition_id,competition_name,c_binomen,country_id,country_name,t_binomen as ct_binomen,"+
							"sport_id,sport_name,s_binomen,count(match_id)event_count from matche "+
							"where status = 0 and active_outcomes = 1 "+
							"and (side_bets is not null && side_bets > 0) "+
							"group by competition_id order by c_priority desc,competition_id limit 5";
			ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl);
			while(competitionsData.next()){
				String competitionId = competitionsData.getString("competition_id");
				String competitionName = competitionsData.getString("competition_name");
				String competitionAlias = competitionsData.getString("c_binomen");
				int eventsCount = competitionsData.getString("event_count") != null ? Integer.parseInt(competitionsData.getString("event_count")) : 0;
				String countryId = competitionsData.getString("country_id");
				String countryName = competitionsData.getString("country_name");
				String countryAlias = competitionsData.getString("ct_binomen");
				String sportId = competitionsData.getString("sport_id");
				String sportName = competitionsData.getString("sport_name");
				String sportAlias = competitionsData.getString("s_binomen");
				JSONObject competition = new JSONObject();
				competition.put("competition_id",competitionId);
				competition.put("competition_name",competitionName);
				competition.put("c_binomen",competitionAlias);
				competition.put("match_count", eventsCount);
				competition.put("country_id",countryId);
				competition.put("country_name",countryName);
				competition.put("ct_binomen",countryAlias);
				competition.put("sport_id",sportId);
				competition.put("sport_name",sportName);
				competition.put("s_binomen",sportAlias);
				competitions.put(competition);
			}
			// A match counts as live if it has status 1 and a live_timestamp within 60 seconds of
			// now. A match also counts if it is pending with live coverage and starts in the next
			// 30 minutes.
			String liveSQl = "select count(m.match_id)live_count from matche m where ((m.status=1 and abs(timestampdiff(second,m.live_timestamp,now()))<=60) || "+
							"(m.status=0 and m.start_time>now() and m.live_coverage=1 and abs(timestampdiff(minute,m.start_time,now()))<=30)) and m.side_bets is not null and m.side_bets <> 0";
			ResultSet liveData = HikariCP.fetchAll(connMDB, liveSQl);
			// The count query returns a single row. A null count is taken as 0.
			if(liveData.first()){
				liveCount = liveData.getString("live_count") != null ? Integer.parseInt(liveData.getString("live_count")) : 0;
			}
			JSONObject message = new JSONObject();
			message.put("sports",sports);
			message.put("countries",countries);
			message.put("competitions",competitions);
			message.put("live",liveCount);
			JSONObject msg = new JSONObject();
			msg.put("message_type","events_change");
			msg.put("message",message);
			// The summary goes out only after all pages are processed and committed. Any earlier
			// exception skips it.
			channel.basicPublish(props.getExchange("events_change"), "", null, msg.toString().getBytes());
            // Reached only when every step above succeeded, so the timing log shows 1 for a full
            // run and -1 otherwise.
            ackStatus = 1;
		} catch (Exception e) {
			ELOGGER.error(consumerTag+" Exception ****** "+e);
			e.printStackTrace();
		}
		finally{
            // Statements are closed before their connection, then the AMQP channel is closed. All
            // of this happens on both the success and failure paths.
            try{
				if(stmt != null){
					stmt.close();
				}
				if(matchUpdate != null){
					matchUpdate.close();
				}
				if(selectionUpdate != null){
					selectionUpdate.close();
				}
				if(connMDB != null){
					connMDB.close();
				}
				if(channel != null){
					channel.close();
				}
			}catch(Exception e){
				ELOGGER.error(consumerTag+" Exception ****** "+e);
				e.printStackTrace();
			}
		}
		end = System.currentTimeMillis();
		long elapsedTime = end-start;
        double seconds = elapsedTime / 1000.0;
        String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+"]";
        // Duration is measured in seconds from the start of run. For example, 1600 ms gives 1.6
        // and is logged as a warning, while 1400 ms gives 1.4 and is logged as info.
        if(seconds>=1.5){
             ILOGGER.warn(responseText);
        }else{
             ILOGGER.info(responseText);
        }
	}
}
