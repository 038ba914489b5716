/*
 * Builds one snapshot of the open betting menu from the matche table and publishes it once per run
 * to the events_change exchange. Open means status 0, active outcomes and a positive side_bets
 * count. Matches are grouped by sport, by country and by competition (top five only), each group
 * with its match count, and a separate query counts live or soon-live matches. A fresh channel is
 * opened on the shared AMQP connection for each run and closed in finally together with the
 * database connection, and the run time and status are logged.
 */
package ke.sportsbook.processor;

import com.rabbitmq.client.Channel;

import java.sql.Connection;
import java.sql.ResultSet;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubSubEventsChanges implements Runnable {

	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	Config config;
	Props props;
	String consumerTag = "EVENTS_CHANGES ** ";

	public PubSubEventsChanges(Config cfg, Props p) {
		this.config = cfg;
		this.props = p;
	}

	public void run() {
		long start = 0;
		// Set to 1 only after the publish call returns.
		int ackStatus = -1;
		Connection connMDB = null;
		Channel channel = null;
		try {
			start = System.currentTimeMillis();
			connMDB = HikariCP.getConnection("mdb");
			// The AMQP connection is shared through Config and is not closed here; only the
			// channel created from it is closed.
			com.rabbitmq.client.Connection connection = this.config.getAMQPConnection();
			channel = connection.createChannel();
			JSONArray sports = new JSONArray();
			JSONArray countries = new JSONArray();
			JSONArray competitions = new JSONArray();
			int liveCount = 0;
			
			// Sports are ordered by s_priority, highest first; event_count is read as a string and
			// parsed, with null giving 0.
			String sportsSQl = "select sport_id,sport_name,s_binomen,count(match_id)event_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by sport_id order by s_priority desc";
			ResultSet sportsData = HikariCP.fetchAll(connMDB,sportsSQl);
			while(sportsData.next()) {
				String sportId = sportsData.getString("sport_id");
				String sportName = sportsData.getString("sport_name");
				String sportAlias = sportsData.getString("s_binomen");
				int eventsCount = sportsData.getString("event_count") != null ? Integer.parseInt(sportsData.getString("event_count")):0;
				JSONObject sport = new JSONObject();
				sport.put("sport_id", sportId);
				sport.put("sport_name", sportName);
				sport.put("s_binomen", sportAlias);
				sport.put("match_count", eventsCount);
				sports.put(sport);
				
			}
			
			// Countries are ordered by priority, then by match count, then by id, so ties keep a
			// stable order.
			String countriesSQl = "select country_id,country_name,t_binomen as ct_binomen,count(match_id)event_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by country_id order by ct_priority desc,count(match_id) desc,country_id";
			ResultSet countriesData = HikariCP.fetchAll(connMDB,countriesSQl);
			while(countriesData.next()) {
				String countryId = countriesData.getString("country_id");
				String countryName = countriesData.getString("country_name");
				String countryAlias = countriesData.getString("ct_binomen");
				int eventsCount = countriesData.getString("event_count") != null ? Integer.parseInt(countriesData.getString("event_count")):0;
				JSONObject country = new JSONObject();
				country.put("country_id", countryId);
				country.put("country_name", countryName);
				country.put("ct_binomen", countryAlias);
				country.put("match_count", eventsCount);
				countries.put(country);
				
			}
			
			// Only the five competitions with the highest c_priority are sent, with ties broken by
			// competition_id; each one also carries its country and sport names and aliases.
			String competitionsSQl = "select competition_id,competition_name,c_binomen,country_id,country_name,t_binomen as ct_binomen,sport_id,sport_name,s_binomen,count(match_id)event_count from matche where status = 0 and active_outcomes = 1 and (side_bets is not null && side_bets > 0) group by competition_id order by c_priority desc,competition_id limit 5";
			ResultSet competitionsData = HikariCP.fetchAll(connMDB,competitionsSQl);
			while(competitionsData.next()) {
				String competitionId = competitionsData.getString("competition_id");
				String competitionName = competitionsData.getString("competition_name");
				String competitionAlias = competitionsData.getString("c_binomen");
				int eventsCount = competitionsData.getString("event_count") != null ? Integer.parseInt(competitionsData.getString("event_count")):0;
				
				String countryId = competitionsData.getString("country_id");
				String countryName = competitionsData.getString("country_name");
				String countryAlias = competitionsData.getString("ct_binomen");

				String sportId = competitionsData.getString("sport_id");
				String sportName = competitionsData.getString("sport_name");
				String sportAlias = competitionsData.getString("s_binomen");
				
				JSONObject competition = new JSONObject();
				
				competition.put("competition_id", competitionId);
				competition.put("competition_name", competitionName);
				competition.put("c_binomen", competitionAlias);
				competition.put("match_count", eventsCount);
				competition.put("country_id", countryId);
				competition.put("country_name", countryName);
				competition.put("ct_binomen", countryAlias);
				competition.put("sport_id", sportId);
				competition.put("sport_name", sportName);
				competition.put("s_binomen", sportAlias);
				
				competitions.put(competition);
			}


			// Counts in-play matches whose live_timestamp is within 60 seconds of now, plus open
			// matches with live coverage that start within the next 30 minutes; for example, a
			// kickoff 20 minutes ahead counts and one 40 minutes ahead does not.
			String liveSQl = "select count(m.match_id)live_count from matche m where ((m.status=1 and abs(timestampdiff(second,m.live_timestamp,now()))<=60) || (m.status=0 and m.start_time>now() and m.live_coverage=1 and abs(timestampdiff(minute,m.start_time,now()))<=30)) and m.side_bets is not null and m.side_bets <> 0";
			ResultSet liveData = HikariCP.fetchAll(connMDB,liveSQl);
			// The aggregate yields a single row; if none is read, live stays 0.
			if(liveData.first()) {
				liveCount = (liveData.getString("live_count") != null) ? Integer.parseInt(liveData.getString("live_count")):0;
			}
			JSONObject message = new JSONObject();
			message.put("sports", sports);
			message.put("countries", countries);
			message.put("competitions", competitions);
			message.put("live", liveCount);

			JSONObject msg = new JSONObject();
			msg.put("message_type", "events_change");
			msg.put("message", message);

			
			// Uses an empty routing key; the exchange name comes from Props, and the body is the
			// JSON text encoded in the platform default charset.
			channel.basicPublish(props.getExchange("events_change"),"",null,msg.toString().getBytes());
			ackStatus = 1;
			
			
			
		} catch (Exception e) {
			ELOGGER.error(consumerTag+" Exception ****** "+e);
	        e.printStackTrace();
		} finally {
		    try {
		        if (connMDB != null) {
		        	connMDB.close();
		        }
		        if(channel != null) {
		        	channel.close();
		        }
		    } catch (Exception e) {
		    	ELOGGER.error(consumerTag+" Exception ****** "+e);
		        e.printStackTrace();
		    }
		}
		
		
		
		// The elapsed time includes closing the resources; runs of 1.5 s or more are logged at
		// warn.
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
