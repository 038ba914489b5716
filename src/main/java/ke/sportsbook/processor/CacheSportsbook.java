/*
 * Rebuilds a sportsbook cache in one pass over the match and odds tables, pushing each piece
 * through HikariCP.post to the cache API address that props supplies. The pass walks sports, then
 * each sport's match days, then each day's countries, and reads every event in two sort orders
 * ("league" and "time"). Each event is sent on its own as a delimited string, and each level is
 * sent after everything beneath it. One database connection serves every query, and it is closed
 * in the finally block. A final request carries the overall sports, countries, competitions and
 * days lists, and the run then logs its elapsed time and status.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run() call repeats the whole rebuild from scratch. The arrays it builds are local to that
 * call, so the only state kept between calls is the set of fields below.
 */
public class CacheSportsbook implements Runnable {

	/**
	 * Two named loggers: the info logger receives the timing line at the end of run(), and the
	 * error logger receives exceptions.
	 */
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	Config config;
	Props props;
	/**
	 * Prefix written in front of every log line this class produces, so its timing and error lines
	 * can be found among other output.
	 */
	String consumerTag = "SPORTS_BOOK_CACHE ** ";

	/**
	 * Only stores the two collaborators; no database or network work happens until run().
	 */
	public CacheSportsbook(Config cfg, Props p) {
		this.config = cfg;
		this.props = p;
	}

	/**
	 * Posts in depth-first order: every event, then country, then sport_day, then sport, and
	 * finally the overall index. Any exception aborts the rest of the pass, but requests already
	 * posted are not withdrawn.
	 */
	@Override
	public void run() {

		long start = 0;
		// Stays at -1 unless the final overall post returns without an exception, so a run that
		// fails partway logs Status:-1.
		int ackStatus = -1;
		Connection connMDB = null;

		try {

			start = System.currentTimeMillis();

			// Every query below uses this single connection in sequence, so the whole rebuild runs
			// on one pooled connection.
			connMDB = HikariCP.getConnection("mdb");

			JSONArray sports = new JSONArray();
			JSONArray countries = new JSONArray();
			JSONArray competitions = new JSONArray();
			JSONArray days = new JSONArray();
			// Sum of the per-sport event counts. For example, sports with 40 and 12 events give
			// 52, which is sent as "count" in the final request.
			int totalEvents = 0;

			// SPORTS
			String sportsSQl = "select sport_id,sport_name,s_binomen,count(match_id)events_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by sport_id order by s_priority desc";
			// Every matche query in this method repeats the same filter (status 0, active_outcomes
			// 1, side_bets above 0). That keeps each level's counts consistent with the events
			// actually sent. Sports come in s_priority order, highest first.
			ResultSet sportsData = HikariCP.fetchAll(connMDB, sportsSQl);
			while (sportsData.next()) {

				String sportId = sportsData.getString("sport_id");
				String sportName = sportsData.getString("sport_name");
				String sportAlias = sportsData.getString("s_binomen");
				// A null count becomes 0. A count that is not numeric makes parseInt throw, which
				// ends the whole run in the catch block.
				int eventsCount = sportsData.getString("events_count") != null
						? Integer.parseInt(sportsData.getString("events_count"))
						: 0;
				totalEvents += eventsCount;

				// SPORT DAYS
				JSONArray sportDays = new JSONArray();
				String daysSQl = "select day(start_time)day,month(start_time)month,year(start_time)year,date(start_time)schedule_date,count(match_id)events_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? group by date(start_time) order by date(start_time)";
				// Lists the dates on which this sport has qualifying matches, ordered by date,
				// with a match count for each date.
				ResultSet daysData = HikariCP.fetchAll(connMDB, daysSQl, sportId);
				while (daysData.next()) {

					String scheduleDate = daysData.getString("schedule_date");
					int day = daysData.getString("day") != null ? Integer.parseInt(daysData.getString("day")) : 0;
					int month = daysData.getString("month") != null ? Integer.parseInt(daysData.getString("month"))
							: 0;
					int year = daysData.getString("year") != null ? Integer.parseInt(daysData.getString("year")) : 0;
					int sportEventsCount = daysData.getString("events_count") != null
							? Integer.parseInt(daysData.getString("events_count"))
							: 0;

					// SPORT DAY COUNTRIES
					JSONArray sportDayCountries = new JSONArray();
					// Shared event query for one sport and date. The country pass adds a
					// country_id condition to it, while the day-wide pass below uses it unchanged.
					String eventsBaseSQl = "select parent_match_id,home_team,away_team,start_time,periodic_time,status,status_desc,side_bets as markets_count,active_outcomes,result,priority,prioritize as boosted,game_id,competition_id,competition_name,c_priority,c_binomen,country_id,country_name,ct_priority,t_binomen,sport_id,sport_name,s_priority,s_binomen,video_coverage as livestreaming from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ?";
					String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)events_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ? group by country_id order by ct_priority desc,country_id";
					// Countries for this sport and date, with the highest ct_priority first and
					// country_id breaking ties.
					ResultSet dayCountriesData = HikariCP.fetchAll(connMDB, countriesSQl, sportId, scheduleDate);
					while (dayCountriesData.next()) {

						String countryId = dayCountriesData.getString("country_id");
						String countryName = dayCountriesData.getString("country_name");
						String countryAlias = dayCountriesData.getString("ct_binomen");
						int dayCountryEventsCount = dayCountriesData.getString("events_count") != null
								? Integer.parseInt(dayCountriesData.getString("events_count"))
								: 0;

						// SPORT DAY COUNTRY MARKETS
						JSONArray countryMarkets = new JSONArray();
						JSONArray countryCompetitions = new JSONArray();
						JSONArray countryHours = new JSONArray();
						// Holds each market type id seen across this country's events in
						// first-seen order, without repeats. The string version of the same ids,
						// for example "1,18,10", is placed into the market-name query after both
						// passes.
						List<Integer> countryMarketIDs = new ArrayList<Integer>();
						String countryMarketIDsString = null;

						// Pass 1 lists events by competition and event priority. Pass 2 lists them
						// by start time. Both passes post events, so an event in both top-25 lists
						// is sent twice, once for each sort value.
						for (int i = 1; i <= 2; i++) {
							
							String eventsSQl = eventsBaseSQl + " and country_id = ?";
							String orderBy = i == 1 ? "order by c_priority desc,priority desc,start_time"
									: " order by start_time,c_priority desc,priority desc";
							// Both orders end with limit 25, so each pass sends at most 25 events
							// for this country and day.
							eventsSQl = i == 1 ? eventsSQl + " " + orderBy + " limit 25"
									: eventsSQl + " " + orderBy + " limit 25";
									
							ResultSet eventsData = HikariCP.fetchAll(connMDB, eventsSQl, sportId, scheduleDate, countryId);
							while (eventsData.next()) {

								String matchId = eventsData.getString("parent_match_id");
								String homeTeam = eventsData.getString("home_team");
								String awayTeam = eventsData.getString("away_team");
								String startTime = eventsData.getString("start_time");
								String periodicTime = eventsData.getString("periodic_time");
								int eventStatus = eventsData.getString("status") != null
										? Integer.parseInt(eventsData.getString("status"))
										: 0;
								String eventStatusDesc = eventsData.getString("status_desc");
								int sideBets = eventsData.getString("markets_count") != null
										? Integer.parseInt(eventsData.getString("markets_count"))
										: 0;
								int isActive = eventsData.getString("active_outcomes") != null
										? Integer.parseInt(eventsData.getString("active_outcomes"))
										: 0;
								String result = eventsData.getString("result");
								int priority = eventsData.getString("priority") != null
										? Integer.parseInt(eventsData.getString("priority"))
										: 1;
								int boosted = eventsData.getString("boosted") != null
										? Integer.parseInt(eventsData.getString("boosted"))
										: 0;
								String gameId = eventsData.getString("game_id");
								String competitionId = eventsData.getString("competition_id");
								String competitionName = eventsData.getString("competition_name");
								int cPriority = eventsData.getString("c_priority") != null
										? Integer.parseInt(eventsData.getString("c_priority"))
										: 1;
								String cBinomen = eventsData.getString("c_binomen");
								int ctPriority = eventsData.getString("ct_priority") != null
										? Integer.parseInt(eventsData.getString("ct_priority"))
										: 1;
								String ctBinomen = eventsData.getString("t_binomen");
								int sPriority = eventsData.getString("s_priority") != null
										? Integer.parseInt(eventsData.getString("s_priority"))
										: 1;
								String sBinomen = eventsData.getString("s_binomen");
								int liveStreaming = eventsData.getString("livestreaming") != null
										? Integer.parseInt(eventsData.getString("livestreaming"))
										: 0;

								String strMarkets = null;
								String marketsSQl = "select e.sub_type_id,ot.name,group_concat(e.specifiers,'#',e.active,'#',e.outcome_id,'#',e.outcome_alias,'#',e.outcome_name,'#',e.odd_value,'#',e.prev_odd_value,'#',e.status,'#',if(e.is_player=1,1,0) separator '*')outcomes,count(distinct e.outcome_id)outcome_count from prematch_odd e inner join odd_type ot on e.sub_type_id=ot.sub_type_id where e.parent_match_id = ? and e.active = 1 group by e.sub_type_id having count(distinct e.outcome_id) in(2,3) order by ot.priority desc limit 5";
								// For one match, fetches up to 5 market types with the highest
								// odd_type priority that have 2 or 3 distinct active outcomes.
								// Each outcome row is packed into 9 fields joined by '#', and the
								// rows are joined by '*'.
								ResultSet marketsData = HikariCP.fetchAll(connMDB, marketsSQl, matchId);
								while (marketsData.next()) {

									int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));
									// The id is recorded before the null-outcomes check below, so
									// a market skipped there still counts toward the country's
									// market headers.
									if (!countryMarketIDs.contains(marketId)) {
										countryMarketIDs.add(marketId);
										countryMarketIDsString = countryMarketIDsString == null ? String.valueOf(marketId):countryMarketIDsString.concat("," + String.valueOf(marketId));
									}										
									String marketName = marketsData.getString("name");
									String marketOutcomes = marketsData.getString("outcomes");
									// A market whose outcome rows all hold a null field has no outcomes string.
									if (marketOutcomes == null) {
										continue;
									}
									int marketOutcomeCount = Integer.parseInt(marketsData.getString("outcome_count"));

									// Splitting on '*' gives one piece per outcome row. A piece
									// splits on '#' into specifiers, active, outcome_id,
									// outcome_alias, outcome_name, odd_value, prev_odd_value,
									// status and the 1/0 is_player flag, in that order.
									String[] outcomesArr = marketOutcomes.split("\\*");

									int counter = 1;
									String strOutcomes = null;

									String specifiers = null;
									String lineStatus = "1";
									for (String outcomeString : outcomesArr) {

										// Only the first outcome_count pieces are used. If the
										// concatenation holds 5 rows but only 3 distinct outcome
										// ids, pieces 4 and 5 are dropped.
										if (counter <= marketOutcomeCount) {

											String[] outcomeArr = outcomeString.split("\\#");
											specifiers = outcomeArr[0];
											// These two are overwritten on each piece, so the line
											// header keeps the values from the last outcome that
											// was used.
											lineStatus = outcomeArr[1];

											String outcomeId = outcomeArr[2];
											String outcomeName = outcomeArr[3];
											String outcomeKey = outcomeArr[4];
											String oddValue = outcomeArr[5];
											String oddValuePrevious = outcomeArr[6];
											String outcomeStatus = outcomeArr[7];
											String outcomeProducer = outcomeArr[8];

											// Example: the piece "x#1#1#1#A#2.10#2.05#1#0" becomes
											// "1!1!A!2.10!2.05!1!0". The specifiers and active
											// flag are dropped here because they are carried in
											// the line header instead.
											String strOutcome = outcomeId + "!" + outcomeName + "!" + outcomeKey + "!"
													+ oddValue + "!" + oddValuePrevious + "!" + outcomeStatus + "!"
													+ outcomeProducer;
											strOutcomes = strOutcomes != null ? strOutcomes.concat("$" + strOutcome)
													: strOutcome;

											counter++;

										} else {
											break;
										}
									}

									// Line layout is specifiers$active$outcomes, with the outcomes
									// themselves '$'-joined, so the header takes the first two '$'
									// fields.
									String strLine = specifiers + "$" + lineStatus + "$" + strOutcomes;
									String strMarket = marketId + "@" + marketName + "@" + strLine;
									// Each market becomes id@name@line, and markets are joined by
									// '#'.
									strMarkets = strMarkets != null ? strMarkets.concat("#" + strMarket) : strMarket;
								}

								// The event header holds 26 fields joined by '#', in a fixed order
								// that whatever reads the cache splits by position. Null text
								// columns are written as the word null.
								String strEvent = matchId + "#" + homeTeam + "#" + awayTeam + "#" + startTime + "#"
										+ periodicTime + "#" + eventStatus + "#" + eventStatusDesc + "#" + sideBets
										+ "#" + isActive + "#" + result + "#" + priority + "#" + boosted + "#" + gameId
										+ "#" + competitionId + "#" + competitionName + "#" + cPriority + "#" + cBinomen
										+ "#" + countryId + "#" + countryName + "#" + ctPriority + "#" + ctBinomen + "#"
										+ sportId + "#" + sportName + "#" + sPriority + "#" + sBinomen + "#"
										+ liveStreaming;
								// Event and markets are separated by '*'. When no market
								// qualified, strMarkets is still null and the string written after
								// the '*' is null.
								String eventInfo = strEvent + "*" + strMarkets;
								
								// Tells the cache which of the two orderings this event entry
								// belongs to.
								String sortBy =  i == 1 ? "league":"time";

								JSONObject info = new JSONObject();
								info.put("sport_id", sportId);
								info.put("day", scheduleDate);
								info.put("country_id", countryId);
								info.put("sort", sortBy);
								info.put("parent_match_id", matchId);
								info.put("info", eventInfo);
								JSONObject request = new JSONObject();
								request.put("resource", "sport_day_country_event");
								request.put("info", info);

								// One request per event, tagged with sport, day, country, sort and
								// match id.
								HikariCP.post(props.getCacheAPI(), request);
							}

							// The country's competitions are gathered only on pass 1 and its hours
							// only on pass 2. Each query reuses that pass's orderBy text.
							if(i == 1) {
								String competitionsSQl = "select m.competition_id,m.competition_name,m.c_binomen,count(m.match_id) as match_count,m.country_id,m.country_name,m.sport_id,m.sport_name from matche m where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ? and country_id = ? group by m.competition_id " + orderBy;
								ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl, sportId, scheduleDate, countryId);
								while (competitionsData.next()) {

									String competitionId = competitionsData.getString("competition_id");
									String competitionName = competitionsData.getString("competition_name");
									String competitionAlias = competitionsData.getString("c_binomen");
									int competitionEventsCount = competitionsData.getString("match_count") != null
											? Integer.parseInt(competitionsData.getString("match_count"))
											: 0;

									JSONObject competition = new JSONObject();
									competition.put("competition_id", competitionId);
									competition.put("competition_name", competitionName);
									competition.put("alias", competitionAlias);
									competition.put("country_name", countryName);
									competition.put("count", competitionEventsCount);
									countryCompetitions.put(competition);
								}
							} else {
								String hoursSQl = "select hour(m.start_time) as hr,m.start_time,count(m.match_id) as match_count from matche m where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ? and country_id = ? group by hour(m.start_time) " + orderBy;
								ResultSet hoursData = HikariCP.fetchAll(connMDB, hoursSQl, sportId, scheduleDate, countryId);
								while (hoursData.next()) {

									String hr = hoursData.getString("hr");
									String startTime = hoursData.getString("start_time");
									int hourEventsCount = hoursData.getString("match_count") != null
											? Integer.parseInt(hoursData.getString("match_count"))
											: 0;

									JSONObject hour = new JSONObject();
									hour.put("hour", hr);
									hour.put("start_time", startTime);
									hour.put("count", hourEventsCount);
									countryHours.put(hour);
								}
							}
						}
						
						// Resolves the collected ids to display names, preferring short_name, and
						// keeps the 5 with the highest priority. The ids therefore act only as a
						// candidate set, and the final order comes from the table.
						String marketNamesSQl = "select sub_type_id,ifnull(short_name,name)name from odd_type where sub_type_id in(" + countryMarketIDsString + ") order by priority desc limit 5";
						ResultSet marketsData = HikariCP.fetchAll(connMDB, marketNamesSQl);
						while (marketsData.next()) {
							int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));							
							String marketName = marketsData.getString("name");
							JSONObject obj = new JSONObject();
							obj.put("market_id", marketId);
							obj.put("market_name", marketName);
							countryMarkets.put(obj);
						}

						JSONObject country = new JSONObject();
						country.put("country_id", countryId);
						country.put("country_name", countryName);
						country.put("alias", countryAlias);
						country.put("count", dayCountryEventsCount);
						// The same object is added to sportDayCountries before the keys below are
						// added to it. Because the array holds a reference, the sport_day request
						// later shows those keys in its countries entries as well.
						sportDayCountries.put(country);
						
						country.put("resource","sport_day_country");
						country.put("sport_id", sportId);
						country.put("day", scheduleDate);
						country.put("markets", countryMarkets);
						country.put("competitions", countryCompetitions);
						country.put("hours", countryHours);
						
						// Unlike the event requests, the country request is sent flat, with
						// resource and the data at the top level and no info wrapper.
						HikariCP.post(props.getCacheAPI(), country);
					}

					// SPORT DAY OVERALL MARKETS
					JSONArray sportDayMarkets = new JSONArray();
					JSONArray sportDayCompetitions = new JSONArray();
					JSONArray sportDayHours = new JSONArray();					
					List<Integer> sportDayMarketIDs = new ArrayList<Integer>();
					String sportDayMarketIDsString = null;

					// Repeats the two-pass country logic across all countries of the day, with a
					// separate market id set and no country condition.
					for (int i = 1; i <= 2; i++) {
						
						String eventsSQl = eventsBaseSQl;						
						String orderBy = i == 1 ? "order by c_priority desc,priority desc,start_time" : " order by start_time,c_priority desc,priority desc";
						eventsSQl = i == 1 ? eventsSQl +  " " + orderBy + " limit 25" : eventsSQl + " " + orderBy + " limit 25";
						// Only sport and date are bound here, because eventsBaseSQl has exactly
						// two placeholders.
						ResultSet eventsData = HikariCP.fetchAll(connMDB, eventsSQl,sportId, scheduleDate);
						while (eventsData.next()) {

							String matchId = eventsData.getString("parent_match_id");
							String homeTeam = eventsData.getString("home_team");
							String awayTeam = eventsData.getString("away_team");
							String startTime = eventsData.getString("start_time");
							String periodicTime = eventsData.getString("periodic_time");
							int eventStatus = eventsData.getString("status") != null
									? Integer.parseInt(eventsData.getString("status"))
									: 0;
							String eventStatusDesc = eventsData.getString("status_desc");
							int sideBets = eventsData.getString("markets_count") != null
									? Integer.parseInt(eventsData.getString("markets_count"))
									: 0;
							int isActive = eventsData.getString("active_outcomes") != null
									? Integer.parseInt(eventsData.getString("active_outcomes"))
									: 0;
							String result = eventsData.getString("result");
							int priority = eventsData.getString("priority") != null
									? Integer.parseInt(eventsData.getString("priority"))
									: 1;
							int boosted = eventsData.getString("boosted") != null
									? Integer.parseInt(eventsData.getString("boosted"))
									: 0;
							String gameId = eventsData.getString("game_id");
							String competitionId = eventsData.getString("competition_id");
							String competitionName = eventsData.getString("competition_name");
							int cPriority = eventsData.getString("c_priority") != null
									? Integer.parseInt(eventsData.getString("c_priority"))
									: 1;
							String cBinomen = eventsData.getString("c_binomen");
							// There is no outer country loop here, so country values come from
							// each event row.
							String countryId = eventsData.getString("country_id");
							String countryName = eventsData.getString("country_name");
							int ctPriority = eventsData.getString("ct_priority") != null
									? Integer.parseInt(eventsData.getString("ct_priority"))
									: 1;
							String ctBinomen = eventsData.getString("t_binomen");
							int sPriority = eventsData.getString("s_priority") != null
									? Integer.parseInt(eventsData.getString("s_priority"))
									: 1;
							String sBinomen = eventsData.getString("s_binomen");
							int liveStreaming = eventsData.getString("livestreaming") != null
									? Integer.parseInt(eventsData.getString("livestreaming"))
									: 0;

							String strMarkets = null;

							String marketsSQl = "select e.sub_type_id,ot.name,group_concat(e.specifiers,'#',e.active,'#',e.outcome_id,'#',e.outcome_alias,'#',e.outcome_name,'#',e.odd_value,'#',e.prev_odd_value,'#',e.status,'#',if(e.is_player=1,1,0) separator '*')outcomes,count(distinct e.outcome_id)outcome_count from prematch_odd e inner join odd_type ot on e.sub_type_id=ot.sub_type_id where e.parent_match_id = ? and e.active = 1 group by e.sub_type_id having count(distinct e.outcome_id) in(2,3) order by ot.priority desc limit 5";
							ResultSet marketsData = HikariCP.fetchAll(connMDB, marketsSQl, matchId);
							while (marketsData.next()) {

								int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));

								if (!sportDayMarketIDs.contains(marketId)) {
									sportDayMarketIDs.add(marketId);
									sportDayMarketIDsString = sportDayMarketIDsString == null ? String.valueOf(marketId):sportDayMarketIDsString.concat("," + String.valueOf(marketId));
								}
								
								String marketName = marketsData.getString("name");
								String marketOutcomes = marketsData.getString("outcomes");
								// A market whose outcome rows all hold a null field has no outcomes string.
								if (marketOutcomes == null) {
									continue;
								}
								int marketOutcomeCount = Integer.parseInt(marketsData.getString("outcome_count"));

								String[] outcomesArr = marketOutcomes.split("\\*");

								int counter = 1;
								String strOutcomes = null;

								String specifiers = null;
								String lineStatus = "1";
								for (String outcomeString : outcomesArr) {

									if (counter <= marketOutcomeCount) {

										String[] outcomeArr = outcomeString.split("\\#");
										specifiers = outcomeArr[0];
										lineStatus = outcomeArr[1];

										String outcomeId = outcomeArr[2];
										String outcomeName = outcomeArr[3];
										String outcomeKey = outcomeArr[4];
										String oddValue = outcomeArr[5];
										String oddValuePrevious = outcomeArr[6];
										String outcomeStatus = outcomeArr[7];
										String outcomeProducer = outcomeArr[8];

										String strOutcome = outcomeId + "!" + outcomeName + "!" + outcomeKey + "!"
												+ oddValue + "!" + oddValuePrevious + "!" + outcomeStatus + "!"
												+ outcomeProducer;
										strOutcomes = strOutcomes != null ? strOutcomes.concat("$" + strOutcome)
												: strOutcome;

										counter++;

									} else {
										break;
									}
								}

								String strLine = specifiers + "$" + lineStatus + "$" + strOutcomes;
								String strMarket = marketId + "@" + marketName + "@" + strLine;
								strMarkets = strMarkets != null ? strMarkets.concat("#" + strMarket) : strMarket;
							}

							String strEvent = matchId + "#" + homeTeam + "#" + awayTeam + "#" + startTime + "#"
									+ periodicTime + "#" + eventStatus + "#" + eventStatusDesc + "#" + sideBets + "#"
									+ isActive + "#" + result + "#" + priority + "#" + boosted + "#" + gameId + "#"
									+ competitionId + "#" + competitionName + "#" + cPriority + "#" + cBinomen + "#"
									+ countryId + "#" + countryName + "#" + ctPriority + "#" + ctBinomen + "#" + sportId
									+ "#" + sportName + "#" + sPriority + "#" + sBinomen + "#" + liveStreaming;
							String eventInfo = strEvent + "*" + strMarkets;
							
							String sortBy =  i == 1 ? "league":"time";

							JSONObject info = new JSONObject();
							info.put("sport_id", sportId);
							info.put("day", scheduleDate);
							info.put("sort", sortBy);
							info.put("parent_match_id", matchId);
							info.put("info", eventInfo);
							JSONObject request = new JSONObject();
							// Day-wide events use their own resource name and carry no country_id,
							// so they are kept apart from the per-country entries.
							request.put("resource", "sport_day_event");
							request.put("info", info);

							HikariCP.post(props.getCacheAPI(), request);
						}
						
						if(i == 1) {
							String competitionsSQl = "select m.competition_id,m.competition_name,m.c_binomen,count(m.match_id) as match_count,m.country_id,m.country_name,m.sport_id,m.sport_name from matche m where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ? group by m.competition_id " + orderBy;
							ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl, sportId, scheduleDate);
							while (competitionsData.next()) {

								String competitionId = competitionsData.getString("competition_id");
								String competitionName = competitionsData.getString("competition_name");
								String competitionAlias = competitionsData.getString("c_binomen");
								// Competitions here span countries, so each one takes its country
								// name from its own row.
								String competitionCountryName = competitionsData.getString("country_name");
								int competitionEventsCount = competitionsData.getString("match_count") != null
										? Integer.parseInt(competitionsData.getString("match_count"))
										: 0;

								JSONObject competition = new JSONObject();
								competition.put("competition_id", competitionId);
								competition.put("competition_name", competitionName);
								competition.put("alias", competitionAlias);
								competition.put("country_name", competitionCountryName);
								competition.put("count", competitionEventsCount);
								sportDayCompetitions.put(competition);
							}
						} else {
							String hoursSQl = "select hour(m.start_time) as hr,m.start_time,count(m.match_id) as match_count from matche m where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) and sport_id = ? and date(start_time) = ? group by hour(m.start_time) " + orderBy;
							ResultSet hoursData = HikariCP.fetchAll(connMDB, hoursSQl, sportId, scheduleDate);
							while (hoursData.next()) {

								String hr = hoursData.getString("hr");
								String startTime = hoursData.getString("start_time");
								int hourEventsCount = hoursData.getString("match_count") != null
										? Integer.parseInt(hoursData.getString("match_count"))
										: 0;

								JSONObject hour = new JSONObject();
								hour.put("hour", hr);
								hour.put("start_time", startTime);
								hour.put("count", hourEventsCount);
								sportDayHours.put(hour);
							}
						}
					}
					// Same name lookup as for a country, over every market id seen on this day.
					String marketNamesSQl = "select sub_type_id,ifnull(short_name,name)name from odd_type where sub_type_id in(" + sportDayMarketIDsString + ") order by priority desc limit 5";
					ResultSet marketsData = HikariCP.fetchAll(connMDB, marketNamesSQl);
					while (marketsData.next()) {
						int marketId = Integer.parseInt(marketsData.getString("sub_type_id"));
						String marketName = marketsData.getString("name");
						JSONObject obj = new JSONObject();
						obj.put("market_id", marketId);
						obj.put("market_name", marketName);
						sportDayMarkets.put(obj);
					}

					JSONObject obj = new JSONObject();
					obj.put("schedule_date", scheduleDate);
					obj.put("day", day);
					obj.put("month", month);
					obj.put("year", year);
					obj.put("count", sportEventsCount);
					// obj is shared by reference with sportDays, so the sport_id added next also
					// appears in that day's entry of the later sport request.
					sportDays.put(obj);

					
					obj.put("sport_id", sportId);
					
					
					JSONObject sportDay = new JSONObject();
					sportDay.put("resource", "sport_day");
					sportDay.put("info",obj);
					sportDay.put("countries", sportDayCountries);
					sportDay.put("markets", sportDayMarkets);
					sportDay.put("competitions", sportDayCompetitions);
					sportDay.put("hours", sportDayHours);

					// Sent after every country of the day has been posted, carrying that day's
					// countries, markets, competitions and hours.
					HikariCP.post(props.getCacheAPI(), sportDay);
				}

				JSONObject sport = new JSONObject();
				sport.put("sport_id", sportId);
				sport.put("sport_name", sportName);
				sport.put("alias", sportAlias);
				sport.put("count", eventsCount);
				// Added to the overall sports list, which goes out in the final request.
				sports.put(sport);
				
				
				JSONObject sportRequest = new JSONObject();
				sportRequest.put("resource","sport");
				sportRequest.put("info", sport);
				sportRequest.put("days", sportDays);
				// Each sport is posted after all of its days, with the days array built in the
				// loop above.
				HikariCP.post(props.getCacheAPI(), sportRequest);
			}
			
			// Countries across all sports and days. Unlike competitions below, this query has no
			// row limit.
			String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)event_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by country_id order by ct_priority desc,country_id";
			ResultSet countriesData = HikariCP.fetchAll(connMDB, countriesSQl);
			while (countriesData.next()) {

				String countryId = countriesData.getString("country_id");
				String countryName = countriesData.getString("country_name");
				String countryAlias = countriesData.getString("ct_binomen");
				int eventsCount = countriesData.getString("event_count") != null
						? Integer.parseInt(countriesData.getString("event_count"))
						: 0;

				JSONObject country = new JSONObject();
				country.put("country_id", countryId);
				country.put("country_name", countryName);
				country.put("alias", countryAlias);
				country.put("count", eventsCount);
				countries.put(country);
			}

			// Only the 25 competitions with the highest c_priority are listed, with competition_id
			// breaking ties.
			String competitionsSQl = "select competition_id,competition_name,c_binomen,country_name,count(match_id)event_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by competition_id order by c_priority desc,competition_id limit 25";
			ResultSet competitionsData = HikariCP.fetchAll(connMDB, competitionsSQl);
			while (competitionsData.next()) {

				String competitionId = competitionsData.getString("competition_id");
				String competitionName = competitionsData.getString("competition_name");
				String countryName = competitionsData.getString("country_name");
				String competitionAlias = competitionsData.getString("c_binomen");
				int eventsCount = competitionsData.getString("event_count") != null
						? Integer.parseInt(competitionsData.getString("event_count"))
						: 0;

				JSONObject obj = new JSONObject();
				obj.put("competition_id", competitionId);
				obj.put("competition_name", competitionName);
				obj.put("country_name", countryName);
				obj.put("alias", competitionAlias);
				obj.put("count", eventsCount);
				competitions.put(obj);

			}

			// Dates across all sports, ordered by date, with a qualifying match count for each.
			String daysSQl = "select day(start_time)day,month(start_time)month,year(start_time)year,date(start_time)schedule_date,count(match_id)events_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by date(start_time) order by date(start_time)";
			ResultSet daysData = HikariCP.fetchAll(connMDB, daysSQl);
			while (daysData.next()) {

				String scheduleDate = daysData.getString("schedule_date");
				int day = daysData.getString("day") != null ? Integer.parseInt(daysData.getString("day")) : 0;
				int month = daysData.getString("month") != null ? Integer.parseInt(daysData.getString("month")) : 0;
				int year = daysData.getString("year") != null ? Integer.parseInt(daysData.getString("year")) : 0;
				int eventsCount = daysData.getString("events_count") != null
						? Integer.parseInt(daysData.getString("events_count"))
						: 0;

				JSONObject obj = new JSONObject();
				obj.put("schedule_date", scheduleDate);
				obj.put("day", day);
				obj.put("month", month);
				obj.put("year", year);
				obj.put("count", eventsCount);
				days.put(obj);

			}

			// The overall index has no resource key, unlike every other request sent by this
			// method.
			JSONObject request = new JSONObject();
			request.put("sports", sports);
			request.put("countries", countries);
			request.put("competitions", competitions);
			request.put("days", days);
			request.put("count", totalEvents);

			HikariCP.post(props.getCacheAPI(), request);
			// Reached only after the final post returns, so status 1 means the whole pass
			// completed.
			ackStatus = 1;

		} catch (Exception e) {

			// Logs the error and stops the pass. The finally block still closes the connection,
			// and the timing is still logged.
			ELOGGER.error(consumerTag + " Exception ****** " + e);
			e.printStackTrace();

		} finally {

			try {
				// The connection is null only if getConnection itself failed.
				if (connMDB != null) {
					connMDB.close();
				}
			} catch (SQLException e) {
				ELOGGER.error(consumerTag + " Exception ****** " + e);
				e.printStackTrace();
			}
		}

		long end = System.currentTimeMillis();
		long elapsedTime = end - start;
		// Example: 2300 ms gives 2.3 seconds, logged as "[Time:2.3,Status:1]" after the tag.
		double seconds = elapsedTime / 1000.0;
		String responseText = consumerTag + "[Time:" + seconds + ",Status:" + ackStatus + "]";

		// A run of 1.5 seconds or longer is logged at warn level, and a faster run at info.
		if (seconds >= 1.5) {
			ILOGGER.warn(responseText);
		} else {
			ILOGGER.info(responseText);
		}

	}

}
