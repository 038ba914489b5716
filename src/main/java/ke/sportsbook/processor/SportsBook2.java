/*
 * Consumes messages from a queue, writes their effect to the mdb database and acks or nacks each
 * RabbitMQ delivery on the channel carried with it. run() loops forever and dispatches on
 * message_type to onFixtureChange, onOddsChange, onBetStop or HikariCP.onProducerState.
 * onOddsChange spreads market lines over a per-message pool of onOddsChangeTask workers that write
 * prematch_odd, then publishes a live_score or prematch_odds_change message, a type run() routes
 * to onFixtureChange. That method refreshes matche counters or, for an unknown match or a
 * fixture_change, loads the event from the SportDataProvider, upserts its sport, category,
 * country, competition and fixture rows and assigns a pooled game id.
 */
package ke.sportsbook.processor;

import com.rabbitmq.client.Channel;
import com.sportradar.unifiedodds.sdk.SportDataProvider;
import com.sportradar.unifiedodds.sdk.entities.BasicTournament;
import com.sportradar.unifiedodds.sdk.entities.LongTermEvent;
import com.sportradar.unifiedodds.sdk.entities.Match;
import com.sportradar.unifiedodds.sdk.entities.SportEvent;
import com.sportradar.unifiedodds.sdk.entities.Tournament;
import com.sportradar.utils.Urn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles one message at a time. The constructor sets the fields below once and
 * nothing in this class reassigns them, so all per-message state lives in locals.
 */
public class SportsBook2 implements Runnable {

    /**
     * Two named loggers: per-message timing lines go to "info" and failures go to "error".
     */
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");

    Config config;
    /**
     * Passed to props.getSportsBookHelpers to size the odds thread pool; nothing else in this
     * class reads it.
     */
    String transactionalType;
    /**
     * Log prefix for this worker in run() and onReclaimGameIds; several handlers shadow it with a
     * local tag of their own.
     */
    String consumerTag;
    /**
     * Source of work. Each element carries message_type, message, channel, delivery_tag and
     * optionally redelivered, as read in run().
     */
    BlockingQueue<JSONObject> taskQueue;
    /**
     * Supplies the betting API address used by onFixtureChange and the helper count used by
     * onOddsChange.
     */
    Props props;

    /**
     * Only stores its collaborators; no work starts until run() is called on a thread.
     */
    public SportsBook2(Config cfg, String ch, String tag, BlockingQueue<JSONObject> queue,Props p) {
        this.config = cfg;
        this.transactionalType = ch;
        this.consumerTag = tag;
        this.taskQueue = queue;
        this.props = p;
    }

    /**
     * Never returns. Each pass blocks on take(), handles one message and logs its timing. An
     * exception anywhere in the pass is logged and the loop goes on, so a message whose handling
     * throws before the ack switch is neither acked nor nacked here.
     */
    @Override
    public void run() {

        while (true) {

            // start stays 0 if take() itself throws. The counters are declared inside the loop, so
            // a log line never shows values left over from the previous message.
            long start = 0;
            int ackStatus = -1;
            String matchId = null;
            int marketsCount = 0, marketLinesCount = 0;
            String messageType = null;
            int productId = 0;

            try {
                JSONObject msg = taskQueue.take();
                start = System.currentTimeMillis();

                messageType = msg.has("message_type") ? msg.getString("message_type") : null;
                JSONObject json = msg.has("message") ? msg.getJSONObject("message") : null;
                // The channel object travels inside the JSON, so the ack goes back on the channel
                // that delivered the message.
                Channel channel = (Channel) msg.get("channel");

                // Used only for the log line; each handler reads parent_match_id itself. A message
                // without a "message" body leaves json null, and this line throws, ending the pass
                // without an ack.
                matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : "PMID";
                // Producer defaults to 3 when absent, the same default each handler below uses.
                productId = json.has("producer") ? json.getInt("producer") : 3;

                // A missing message_type makes this switch throw. Unknown types leave ackStatus at
                // -1, so those messages are nacked.
                switch (messageType) {

                    case "fixture_change":
                    case "prematch_odds_change":
                    case "live_score":

                        // onFixtureChange returns 1 even when its body throws, so these three
                        // types are acked unless closing its connection fails.
                        ackStatus = onFixtureChange(json, messageType);
                        break;

                    case "odds_change":

                        // A null result means the odds write failed, and the message is nacked.
                        JSONObject js = onOddsChange(json, channel);
                        if (js != null) {
                            ackStatus = 1;
                            marketsCount = js.getInt("market_count");
                            marketLinesCount = js.getInt("line_count");
                        }
                        break;

                    case "producer_state":
                        // The helper's return code is used as the ack status as it stands.
                        ackStatus = HikariCP.onProducerState(json);
                        break;

                    case "bet_stop":
                        ackStatus = onBetStop(json);
                        break;
                }

                // Read only after the handler has run; a message without delivery_tag throws here
                // and receives no ack.
                long deliveryTag = msg.getLong("delivery_tag");
                // 0 requeues the message, 1 acknowledges it, and any other value nacks it:
                // requeued on its first delivery, dropped on a redelivery.
                switch (ackStatus) {
                    case 0:
                        channel.basicNack(deliveryTag, false, true);
                        break;
                    case 1:
                        channel.basicAck(deliveryTag, false);
                        break;
                    default:
                        ELOGGER.error("Message could NOT be acknowledged! *** ");
                        // optBoolean gives false when redelivered is absent, so such a message
                        // counts as a first delivery and is requeued.
                        channel.basicNack(deliveryTag, false, !msg.optBoolean("redelivered"));
                }

            } catch (Exception e) {
                // Only the exception's text reaches the error log; the stack trace goes to
                // standard error.
                ELOGGER.error(consumerTag + " Exception ****** " + e);
                e.printStackTrace();
            }


            long end = System.currentTimeMillis();
            long elapsedTime = end - start;
            // Example: start at 1000 ms and end at 2800 ms give 1.8 seconds, which the threshold
            // below logs as a warning.
            double seconds = elapsedTime / 1000.0;

            // Messages with no type, and the two types that onOddsChange publishes, produce no
            // timing line.
            if(messageType != null && !messageType.equalsIgnoreCase("live_score") && !messageType.equalsIgnoreCase("prematch_odds_change")){

                String responseText = consumerTag +" ** [Time:"+ seconds+",ID: "+matchId+",Status:" + ackStatus + ",Type:" + messageType + ",P:" + productId+",M:"+marketsCount+",ML:"+marketLinesCount + ",Queue: " + taskQueue.size()+"]";
                // Passes taking 1.5 seconds or more are logged at warn level, the rest at info;
                // Queue shows how many messages are still waiting.
                if(seconds >= 1.5){
                    ILOGGER.warn(responseText);
                }else{
                    ILOGGER.info(responseText);
                }
            }
        }
    }

    //***Update Fixture***
    public int onFixtureChange(JSONObject json, String messageType) throws SQLException {

        // Works in one transaction on its own connection. It first counts the match's open odds,
        // then either updates the existing matche row (prematch_odds_change and live_score) or
        // rebuilds the fixture from the SportDataProvider, and finally upserts matche_selection.
        // Returns 1 both on success and from the catch, so a failed fixture is acked and not
        // redelivered.
        int ackStatus = -1;
        String consumerTag = "FIXTURE_CHANGE ** ";
        // Formats the SDK start date and truncates the current time to whole seconds for the
        // started check further down.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Connection connMDB = null;

        try {
            connMDB = HikariCP.getConnection("mdb");
            // Autocommit is off so the fixture writes are committed together by the commit calls
            // below; onReclaimGameIds also commits on this same connection.
            connMDB.setAutoCommit(false);
            JSONObject request = null;

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            JSONObject liveScore = json.has("live_score") ? json.getJSONObject("live_score") : null;

            String eventType = json.has("event_type") ? json.getString("event_type") : "match";
            int productId = json.has("producer") ? json.getInt("producer") : 3;
            // 1 for producer 1, else 0; stored as live_coverage only when the SDK path writes the
            // matche row.
            int live = productId == 1 ? 1 : 0;
            String homeScore = liveScore != null && liveScore.has("home") ? liveScore.getString("home") : null;
            String awayScore = liveScore != null && liveScore.has("away") ? liveScore.getString("away") : null;
            String statusDesc = liveScore != null && liveScore.has("status_desc") ? liveScore.getString("status_desc") : "";
            String periodicTime = liveScore != null && liveScore.has("current_time") ? liveScore.getString("current_time") : null;
            // -1 stands for no live status; the SDK path replaces it with a status of its own.
            int eventStatus = liveScore != null && liveScore.has("status") ? liveScore.getInt("status") : -1;
            // Example: home "2" and away "1" give "2:1"; a missing side or no live_score gives an
            // empty result.
            String result = liveScore != null && (homeScore != null & awayScore != null) ? homeScore + ":" + awayScore : "";
            int sideBets = 0, activeOutcomes = 0;

            // side_bets counts distinct markets that have an active or suspended row (active 1 or
            // -1); active_outcomes is 1 when at least one of those rows has status 1, else 0.
            // Example: rows for sub types 1, 1 and 18, one of them with status 1, give 2 and 1.
            String activeSQl = "select count(distinct e.sub_type_id) as side_bets,if(count(if(e.status in (1),1,null))<>0,1,0) as active_outcomes from prematch_odd e where e.parent_match_id=? and e.active in (1,-1)";
            ResultSet activeData = HikariCP.fetchAll(connMDB, activeSQl, matchId);
            if (activeData.first()) {
                sideBets = activeData.getString("side_bets") != null ? Integer.parseInt(activeData.getString("side_bets")) : 0;
                activeOutcomes = activeData.getString("active_outcomes") != null ? Integer.parseInt(activeData.getString("active_outcomes")) : 0;
            }

            // An existing row supplies names, ids and the game id, so the update path and
            // matche_selection need no SDK call.
            String matcheSQl = "select m.home_team,m.away_team,m.start_time,m.game_id,m.competition_id,m.competition_name,m.sport_id,m.sport_name,m.sport_type_id,m.sport_type_name from matche m where m.parent_match_id=?";
            ResultSet matcheData = HikariCP.fetchAll(connMDB, matcheSQl, matchId);

            // Stays true, sending the message down the SDK path, when no matche row exists or when
            // the message type has no update statement here, as with fixture_change.
            boolean httpRequest = true;
            Object[] selectionParams = null;
            String gameId = null;
            //Fetch Sport Event Details --> matche,competition,category,country

            if (matcheData.first()) {

                gameId = matcheData.getString("game_id");
                String homeTeam = matcheData.getString("home_team");
                String awayTeam = matcheData.getString("away_team");
                String startTime = matcheData.getString("start_time");
                String competitionId = matcheData.getString("competition_id");
                String competitionName = matcheData.getString("competition_name");
                String sportId = matcheData.getString("sport_id");
                String sportName = matcheData.getString("sport_name");
                String sportTypeId = matcheData.getString("sport_type_id");
                String sportTypeName = matcheData.getString("sport_type_name");
                String updateSQl = null;
                Object[] params = null;

                //get Sport Type
                if(sportTypeId == null){

                    // Runs only when the stored row lacks a sport type; its result is used only by
                    // the update statements below, because the SDK path looks the type up again.
                    ResultSet sportTypeData = HikariCP.fetchAll(connMDB, "select st.sport_type_id,st.specifier from sport s inner join sport_type st on s.sport_type_id=st.sport_type_id where s.betradar_id = ?", sportId);
                    if (sportTypeData.first()) {

                        sportTypeId = sportTypeData.getString("sport_type_id");
                        sportTypeName = sportTypeData.getString("specifier");
                    }
                }

                switch (messageType) {

                    case "prematch_odds_change":
                        // Prematch refresh: only the counters and the sport type change, and
                        // live_coverage is reset to 0.
                        updateSQl = "update matche set side_bets=?,active_outcomes=?,live_coverage=0,sport_type_id=?,sport_type_name=? where parent_match_id=?";
                        params = new Object[]{sideBets, activeOutcomes, sportTypeId, sportTypeName, matchId};
                        break;
                    case "live_score":
                        // Live refresh also stores status, clock, description and score from
                        // live_score, and stamps live_timestamp.
                        updateSQl = "update matche set side_bets=?,active_outcomes=?,live_coverage=1,status=?,periodic_time=?,status_desc=?,result=?,sport_type_id=?,sport_type_name=?,live_timestamp=now() where parent_match_id=?";
                        params = new Object[]{sideBets, activeOutcomes, eventStatus, periodicTime, statusDesc, result, sportTypeId, sportTypeName,matchId};
                        break;
                }

                if (updateSQl != null) {

                    // The 13 insert values followed by the 5 update values of the matche_selection
                    // statement below, in placeholder order; eventStatus here is the live_score
                    // status or -1.
                    selectionParams = new Object[]{matchId, homeTeam, awayTeam, startTime, gameId, competitionId, competitionName, sportId, sportName, eventStatus, result, periodicTime, statusDesc, startTime, eventStatus, result, statusDesc, periodicTime};
                    HikariCP.execute(connMDB, updateSQl, params);

                    // Skips the SDK path, so only the counter update and the selection upsert run
                    // for this message.
                    httpRequest = false;
                }
            }

            if (httpRequest) {

                // Builds the event urn from the prefix sr, eventType and the numeric match id.
                // parseLong throws for a missing or non-numeric id, and the catch then acks the
                // message.
                Urn eventId = new Urn("sr", eventType, Long.parseLong(matchId));
                SportDataProvider sportsInfoManager = config.getSportsInfoManager();
                SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);
                // An event that is not a Match gets no fixture rows; the method then writes
                // nothing and still returns 1.
                if (sportEvent instanceof Match) {

                    Match matchEvent = (Match) sportEvent;
                    Date startDate = null;
                    // The start time comes from the fixture first and the scheduled time second;
                    // with neither, the exception abandons the message.
                    if (matchEvent.getFixture() != null) {
                        startDate = matchEvent.getFixture().getStartTime();
                    }

                    if (startDate == null) {
                        startDate = matchEvent.getScheduledTime();
                    }

                    if (startDate == null) {
                        throw new Exception("Sport Event Start Date NULL ..." + matchId);
                    }


                    String startTime = formatter.format(startDate);
                    // The SDK's match status id remains the stored value when the event status
                    // name matches none of the cases below.
                    eventStatus = matchEvent.getStatus().getMatchStatusId();
                    String eventStatusName = matchEvent.getEventStatus().name();

                    // Maps the event status name to the codes stored in matche.status; for example
                    // Live gives 1 and Cancelled gives 5. The codes 2 and 12 are set further down.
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

                    }

                    // Both times pass through the same format, so the comparison runs at
                    // whole-second precision in the formatter's time zone.
                    String now = formatter.format(new Date());
                    Date startTimeDate = formatter.parse(startTime);
                    Date nowDate = formatter.parse(now);
                    int compareTo = nowDate.compareTo(startTimeDate);
                    // A not-started match whose start has passed is stored as 2. Example: start
                    // 14:00:00, now 14:00:05 and status 0 give compareTo 1 and status 2.
                    eventStatus = (eventStatus == 0 && compareTo >= 0) ? 2 : eventStatus;

                    // Snapshot taken before the settlement check, so matche_selection receives
                    // this value while matche may receive 12.
                    int matchStatus = eventStatus;
                    request = new JSONObject();
                    request.put("parent_match_id", matchId);
                    request.put("narration", "check_settlement");
                    // Asks the betting API about settlement for the match; a null response or one
                    // without status_code counts as 0.
                    JSONObject response = HikariCP.post(props.getBettingApi(), request);

                    int statusCode = response != null && response.has("status_code") ? response.getInt("status_code") : 0;

                    // Only a match still at 0 after the started check tries to revoke settlement;
                    // the same request object is reused with its narration replaced.
                    if (statusCode == 200 && eventStatus == 0) {

                        request.put("narration", "revoke_settlement");
                        response = HikariCP.post(props.getBettingApi(), request);

                        statusCode = response != null && response.has("status_code") ? response.getInt("status_code") : 0;

                        // 12 is written to matche only; matche_selection keeps matchStatus.
                        if (statusCode == 200 || statusCode == 201) {
                            eventStatus = 12;
                        }

                    }

                    String homeTeam = matchEvent.getHomeCompetitor().getName(Locale.ENGLISH);
                    String awayTeam = matchEvent.getAwayCompetitor().getName(Locale.ENGLISH);

                    // The numeric part of the tournament urn is the competition's betradar_id,
                    // used in both the lookup and the upsert below.
                    Urn competitionURN = matchEvent.getTournament().getId();
                    long competitionID = competitionURN.getId();

                    String competitionName = null;
                    String cBinomen = null;
                    String categoryName = null;
                    String catBinomen = null;
                    String countryID = null;
                    String countryName = null;
                    String ctBinomen = null;
                    String sportID = null;
                    String sportName = null;
                    String sBinomen = null;
                    // Priorities default to 1 and come only from the database; the SDK fallbacks
                    // below leave them unchanged.
                    int cPriority = 1;
                    int ctPriority = 1;
                    int sPriority = 1;
                    long categoryID = 0;

                    // Joins the competition with its country and sport; the left joins still
                    // return a row with nulls when either is missing.
                    String competitionSQl = "select c.competition_name,c.bi_nomen as c_binomen,ifnull(c.priority,1) as c_priority,c.country_code,ct.country_name,ct.bi_nomen as ct_binomen,ifnull(ct.priority,1) as ct_priority,c.category_id,c.category as category_name,c.sport_id,s.sport_name,s.bi_nomen as s_binomen,ifnull(s.priority,1) as s_priority from competition c left join country ct on c.country_code=ct.country_code left join sport s on c.sport_id=s.betradar_id where c.betradar_id = ?";
                    ResultSet competitionData = HikariCP.fetchAll(connMDB, competitionSQl, competitionID);

                    if (competitionData.first()) {

                        competitionName = competitionData.getString("competition_name");
                        cBinomen = competitionData.getString("c_binomen");
                        // ifnull in the query already turns null priorities into 1; the string is
                        // parsed here.
                        cPriority = (competitionData.getString("c_priority") != null) ? Integer.parseInt(competitionData.getString("c_priority")) : 1;
                        countryID = competitionData.getString("country_code");
                        countryName = competitionData.getString("country_name");
                        ctBinomen = competitionData.getString("ct_binomen");
                        ctPriority = (competitionData.getString("ct_priority") != null) ? Integer.parseInt(competitionData.getString("ct_priority")) : 1;
                        categoryID = (competitionData.getString("category_id") != null) ? Long.parseLong(competitionData.getString("category_id")) : 0L;
                        categoryName = competitionData.getString("category_name");
                        sportID = competitionData.getString("sport_id");
                        sportName = competitionData.getString("sport_name");
                        sBinomen = competitionData.getString("s_binomen");
                        sPriority = (competitionData.getString("s_priority") != null) ? Integer.parseInt(competitionData.getString("s_priority")) : 1;

                        // Any missing name, code or binomen, or a category id of 0, triggers a
                        // refresh from the SDK tournament. The binomens read here only feed this
                        // check, as all four are regenerated below.
                        if (competitionName == null || cBinomen == null || countryID == null || countryName == null || ctBinomen == null
                                || categoryID == 0 || categoryName == null
                                || sportID == null || sportName == null || sBinomen == null) {

                            // Tournament and BasicTournament are read the same way; any other
                            // tournament type leaves the database values in place.
                            LongTermEvent longTermEvent = matchEvent.getTournament();
                            if (longTermEvent instanceof Tournament) {
                                Tournament tournament = (Tournament) longTermEvent;

                                competitionName = tournament.getName(Locale.ENGLISH);

                                categoryID = tournament.getCategory().getId().getId();
                                categoryName = tournament.getCategory().getName(Locale.ENGLISH);
                                countryID = tournament.getCategory().getCountryCode();

                                sportID = String.valueOf(tournament.getSportId().getId());
                                sportName = tournament.getSport().getName(Locale.ENGLISH);

                            } else if (longTermEvent instanceof BasicTournament) {
                                BasicTournament basicTournament = (BasicTournament) longTermEvent;

                                competitionName = basicTournament.getName(Locale.ENGLISH);

                                categoryID = basicTournament.getCategory().getId().getId();
                                categoryName = basicTournament.getCategory().getName(Locale.ENGLISH);
                                countryID = basicTournament.getCategory().getCountryCode();

                                sportID = String.valueOf(basicTournament.getSportId().getId());
                                sportName = basicTournament.getSport().getName(Locale.ENGLISH);
                            }

                            // A category without a country code is filed under the fixed ITL code;
                            // otherwise the country name is taken from the category name,
                            // replacing the one read from the database.
                            if (countryID == null) {
                                countryID = "ITL";
                                countryName = "Internationals";
                            } else {
                                countryName = categoryName;
                            }

                        }

                    } else {

                        // No competition row yet, so every name comes from the SDK, in the same
                        // way as the refresh branch above.
                        LongTermEvent longTermEvent = matchEvent.getTournament();
                        if (longTermEvent instanceof Tournament) {

                            Tournament tournament = (Tournament) longTermEvent;

                            competitionName = tournament.getName(Locale.ENGLISH);

                            categoryID = tournament.getCategory().getId().getId();
                            categoryName = tournament.getCategory().getName(Locale.ENGLISH);
                            countryID = tournament.getCategory().getCountryCode();

                            sportID = String.valueOf(tournament.getSportId().getId());
                            sportName = tournament.getSport().getName(Locale.ENGLISH);

                        } else if (longTermEvent instanceof BasicTournament) {

                            BasicTournament basicTournament = (BasicTournament) longTermEvent;

                            competitionName = basicTournament.getName(Locale.ENGLISH);

                            categoryID = basicTournament.getCategory().getId().getId();
                            categoryName = basicTournament.getCategory().getName(Locale.ENGLISH);
                            countryID = basicTournament.getCategory().getCountryCode();

                            sportID = String.valueOf(basicTournament.getSportId().getId());
                            sportName = basicTournament.getSport().getName(Locale.ENGLISH);

                        }

                        if (countryID == null) {
                            countryID = "ITL";
                            countryName = "Internationals";

                        } else {
                            countryName = categoryName;
                        }
                    }

                    //Generate binomen
                    String categoryBinomen = categoryName.toLowerCase();
                    // Each binomen is built the same way: lowercase, " of " and " and " removed
                    // along with their spaces, every other non-alphanumeric character stripped,
                    // runs of whitespace turned into hyphens. Example: "Bosnia and Herzegovina"
                    // becomes "bosniaherzegovina" and "Côte d'Ivoire" becomes "cte-divoire". A
                    // null name throws here and the catch acks the message.
                    categoryBinomen = categoryBinomen.replaceAll(" of ", "");
                    categoryBinomen = categoryBinomen.replaceAll(" and ", "");
                    categoryBinomen = categoryBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                    catBinomen = categoryBinomen.replaceAll("[\\s]+", "-");

                    String competitionBinomen = competitionName.toLowerCase();
                    competitionBinomen = competitionBinomen.replaceAll(" of ", "");
                    competitionBinomen = competitionBinomen.replaceAll(" and ", "");
                    competitionBinomen = competitionBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                    competitionBinomen = competitionBinomen.replaceAll("[\\s]+", "-");
                    // Competition binomens carry the category binomen as a suffix. Example:
                    // "Premier League" in category "England" gives "premier-league-england".
                    cBinomen = competitionBinomen + "-" + catBinomen;

                    String countryBinomen = countryName.toLowerCase();
                    countryBinomen = countryBinomen.replaceAll(" of ", "");
                    countryBinomen = countryBinomen.replaceAll(" and ", "");
                    countryBinomen = countryBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                    ctBinomen = countryBinomen.replaceAll("[\\s]+", "-");

                    String sportBinomen = sportName.toLowerCase();
                    sportBinomen = sportBinomen.replaceAll(" of ", "");
                    sportBinomen = sportBinomen.replaceAll(" and ", "");
                    sportBinomen = sportBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                    sBinomen = sportBinomen.replaceAll("[\\s]+", "-");

                    //Update Sport
                    String sportSQl = "insert into sport (betradar_id,sport_name,bi_nomen,created_by,created) values( ?,?,?,?,now()) on duplicate key update betradar_id=?,sport_name=?,bi_nomen=?";
                    // The upsert rewrites name and binomen on every pass; created_by marks rows
                    // created by this path.
                    Object[] sportParams = new Object[]{sportID, sportName, sBinomen, "PREMATCH_FIXTURE_CHANGE", sportID, sportName, sBinomen};
                    HikariCP.execute(connMDB, sportSQl, sportParams);

                    //Update Category
                    String categorySQl = "insert ignore into category (betradar_id,category_name,sport_id,flag_icon,country_code,created) values( ?,?,?,?,?,now()) ";
                    // insert ignore leaves an existing category untouched; the country code fills
                    // both flag_icon and country_code.
                    Object[] categoryParams = new Object[]{categoryID, categoryName, sportID, countryID, countryID};
                    HikariCP.execute(connMDB, categorySQl, categoryParams);

                    //Update Country
                    String countrySQl = "insert into country (country_code,country_name,bi_nomen) values( ?,?,?) on duplicate key update country_code=?,country_name=?,bi_nomen=?";
                    // The upsert overwrites the country's name and binomen with the values derived
                    // above.
                    Object[] countryParams = new Object[]{countryID, countryName, ctBinomen, countryID, countryName, ctBinomen};
                    HikariCP.execute(connMDB, countrySQl, countryParams);

                    //Update Competition
                    String competitionSQL = "insert into competition (betradar_id,competition_name,bi_nomen,country_code,category,category_id,sport_id,created_by,created) values( ?,?,?,?,?,?,?,?,now()) on duplicate key update competition_name=?,bi_nomen=?,country_code=?";
                    // On conflict only name, binomen and country code change; category and sport
                    // keep their first inserted values.
                    Object[] competitionParams = new Object[]{competitionID, competitionName, cBinomen, countryID, categoryName, categoryID, sportID, "PREMATCH_FIXTURE_CHANGE", competitionName, cBinomen, countryID};
                    HikariCP.execute(connMDB, competitionSQL, competitionParams);


                    // Throws NumberFormatException for a null or non-numeric sport id, which
                    // aborts the fixture.
                    int sportId = Integer.parseInt(sportID);
                    // Sport 1 draws from game_ids and every other sport from game_ids_5;
                    // onReclaimGameIds uses the same split.
                    String tblIds = sportId == 1 ? "game_ids" : "game_ids_5";
                    if (gameId == null) {
                        boolean isMore = true;
                        boolean reclaimed = false;
                        // A match that already has a game id keeps it. Otherwise a random active
                        // id is drawn, and after one reclaim the draw is retried once; if still
                        // no row is found, gameId stays null and the exhaustion alert is sent.
                        do {

                            // Picks one active id at random from the sport's table.
                            ResultSet gameData = HikariCP.fetchAll(connMDB, "select number from " + tblIds + " where active=1 order by rand() limit 1");
                            if (gameData.first()) {

                                gameId = gameData.getString("number");
                                isMore = false;
                            } else if (reclaimed) {
                                isMore = false;
                            } else {
                                // Reactivates ids no longer held by a match at status 0 or 1. It
                                // commits on this shared connection, so the sport, category,
                                // country and competition writes above are committed along with
                                // it.
                                onReclaimGameIds(sportId, connMDB);
                                reclaimed = true;
                            }
                        }
                        while (isMore);
                    }


                    if (gameId == null) {

                        ELOGGER.error("GameIds EXHAUSTED RECLAIM");
                        String message = "**SPORTS_BOOK STATS** \n\nGame Ids have been exhausted [TBL :" + tblIds + "]";
                        // Sends an alert through HikariCP.sendMessage before the throw; the catch
                        // still acks the message, leaving the match without a matche row from this
                        // message.
                        HikariCP.sendMessage("254700000000", message);
                        throw new Exception("GameIDs exhausted");
                    }

                    // Marks the id as used, whether it was just drawn or was already stored on the
                    // match.
                    HikariCP.execute(connMDB, "update " + tblIds + " set active=0 where number=" + gameId);

                    //get Sport Type
                    String sportTypeId = null;
                    String sportTypeName = null;
                    // Looked up by numeric sport id; with no row both sport type fields are
                    // inserted as null.
                    ResultSet sportTypeData = HikariCP.fetchAll(connMDB, "select st.sport_type_id,st.specifier from sport s inner join sport_type st on s.sport_type_id=st.sport_type_id where s.betradar_id = ?", sportId);
                    if (sportTypeData.first()) {

                        sportTypeId = sportTypeData.getString("sport_type_id");
                        sportTypeName = sportTypeData.getString("specifier");
                    }

                    //Update Fixture
                    String fixtureSQl = "insert into matche (parent_match_id,home_team,away_team,start_time,game_id,competition_id,competition_name,c_priority,c_binomen,category_id,category_name,country_id,country_name,ct_priority,t_binomen,sport_id,sport_name,s_binomen,s_priority,sport_type_id,sport_type_name,status,status_desc,periodic_time,result,side_bets,active_outcomes,live_coverage,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now()) on duplicate key update start_time=?,game_id=?,status=?,status_desc=?,periodic_time=?,result=?,side_bets=?,active_outcomes=?,live_coverage=?,c_priority=?,c_binomen=?,ct_priority=?,t_binomen=?,s_priority=?,s_binomen=?,category_id=?,category_name=?";
                    // The array holds the 28 insert values, then the 17 update values, each in
                    // column order; t_binomen receives the country binomen. A column added to
                    // either list needs its value at the matching position.
                    Object[] fixtureParams = new Object[]{matchId, homeTeam, awayTeam, startTime, gameId, competitionID, competitionName, cPriority, cBinomen, categoryID, categoryName, countryID, countryName, ctPriority, ctBinomen, sportID, sportName, sBinomen, sPriority, sportTypeId, sportTypeName, eventStatus, statusDesc, periodicTime, result, sideBets, activeOutcomes, live, startTime, gameId, eventStatus, statusDesc, periodicTime, result, sideBets, activeOutcomes, live,cPriority,cBinomen,ctPriority,ctBinomen,sPriority,sBinomen,categoryID,categoryName};
                    HikariCP.execute(connMDB, fixtureSQl, fixtureParams);

                    // Same layout as the update path's selectionParams, but with the SDK's team
                    // names and matchStatus in place of eventStatus.
                    selectionParams = new Object[]{matchId, homeTeam, awayTeam, startTime, gameId, competitionID, competitionName, sportId, sportName, matchStatus, result, periodicTime, statusDesc, startTime, matchStatus, result, statusDesc, periodicTime};

                    // Commits the fixture before matche_selection is written; the commit below
                    // covers the selection row.
                    connMDB.commit();
                }
            }

            //Update Match Selection
            if (selectionParams != null) {

                // On conflict only start time, status, result, description and clock change on the
                // existing selection row.
                String selectionSQl = "insert into matche_selection (parent_match_id,home_team,away_team,start_time,game_id,competition_id,competition_name,sport_id,sport_name,status,result,periodic_time,status_desc,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,now()) on duplicate key update start_time=?,status=?,result=?,status_desc=?,periodic_time=?";
                HikariCP.execute(connMDB, selectionSQl, selectionParams);
            }

            // Commits the update path's writes, or the selection row of the SDK path.
            connMDB.commit();
            ackStatus = 1;

        } catch (Exception e) {

            // Failures are acked like successes, so a fixture that fails is dropped rather than
            // redelivered; the error log keeps only the exception text.
            ackStatus = 1;
            ELOGGER.error(consumerTag + "Exception ****** " + e);
            e.printStackTrace();

        } finally {

            // A SQLException from close propagates to run(), which then sends no ack for the
            // message.
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    //***Update Prematch/Live Odds***
    public JSONObject onOddsChange(JSONObject json, Channel channel) throws SQLException {

        // Returns market and line counts on success and null on any failure, which run() turns
        // into a nack. The markets are written in parallel chunks, and the follow-up message is
        // published only after every chunk has returned 1.
        String consumerTag = "ODDS_CHANGE *** ";
        JSONObject ackStatus = null;

        try {

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            // A message without markets creates no tasks but still publishes the follow-up, with
            // counts of 0.
            JSONArray marketsLines = json.has("markets") ? json.getJSONArray("markets") : new JSONArray();
            JSONObject liveScore = json.has("live_score") ? json.getJSONObject("live_score") : null;
            int productId = json.has("producer") ? json.getInt("producer") : 3;

            // The pool size comes from the helper count for this worker's type; it must be at
            // least 1, as newFixedThreadPool rejects lower values and the message is then nacked.
            int consumerHelpers = this.props.getSportsBookHelpers(this.transactionalType);

            ExecutorService es = Executors.newFixedThreadPool(consumerHelpers);

            // Groups lines by sub_type_id in first-seen order; marketSet and markets keep the same
            // index for each sub type. Example: lines of sub types 1, 18, 1 give two markets, 1
            // with two lines and 18 with one.
            ArrayList<String> marketSet = new ArrayList<>();
            JSONArray markets = new JSONArray();

            for (int counter = 0; counter < marketsLines.length(); counter++) {

                JSONObject marketLine = marketsLines.getJSONObject(counter);
                String subTypeID = marketLine.has("sub_type_id") ? marketLine.getString("sub_type_id") : null;

                // indexOf scans the list linearly, and a null sub type is grouped like any other
                // value.
                int index = marketSet.indexOf(subTypeID);

                if (index == -1) {

                    marketSet.add(subTypeID);

                    JSONArray lines = new JSONArray();
                    lines.put(marketLine);

                    JSONObject market = new JSONObject();
                    market.put("sub_type_id", subTypeID);
                    market.put("lines", lines);
                    markets.put(market);
                } else {

                    markets.getJSONObject(index).getJSONArray("lines").put(marketLine);
                }

            }

            int marketsCount = markets.length();
            int marketLinesCount = marketsLines.length();
            // Chunks hold count / helpers markets, with at least 1 each. Example: 10 markets and 4
            // helpers give chunks of 2, so 5 tasks on 4 threads; 3 markets and 4 helpers give 3
            // single-market tasks.
            int marketsPerHelper = marketsCount / consumerHelpers;
            int consumerCapacity = marketsPerHelper == 0 ? 1 : marketsPerHelper;
            List<Callable<Integer>> tasks = new ArrayList<>();
            JSONArray ts = new JSONArray();

            for (int counter = 0; counter < marketsCount; counter++) {

                JSONObject market = markets.getJSONObject(counter);
                ts.put(market);

                if (ts.length() == consumerCapacity) {

                    // The lambda captures this chunk; ts is replaced right after, so each task
                    // writes a distinct set of markets on its own connection.
                    JSONArray bucket = ts;
                    String mId = matchId;
                    int pId = productId;

                    Callable<Integer> task = () -> {
                        return onOddsChangeTask(mId, bucket, pId);
                    };

                    tasks.add(task);
                    ts = new JSONArray();
                }
            }

            // Leftover markets form a smaller last chunk. Example: 11 markets in chunks of 2 leave
            // one market here.
            if (ts.length() != 0) {

                JSONArray bucket = ts;
                String mId = matchId;
                int pId = productId;

                Callable<Integer> task = () -> {
                    return onOddsChangeTask(mId, bucket, pId);
                };

                tasks.add(task);
            }

            if (!tasks.isEmpty()) {

                // invokeAll blocks until every chunk has finished. A chunk that returned -1 or
                // threw fails the message: nothing is published below and it is not acked.
                List<Future<Integer>> results = es.invokeAll(tasks);
                // Shutdown of the pool is handed to Config once all results are in; each message
                // creates a fresh pool.
                config.awaitTerminationAfterShutdown(es);
                for (Future<Integer> result : results) {
                    if (result.get() != 1) {
                        throw new Exception("Odds chunk failed");
                    }
                }
            }

            //Publish Message to ODI_SPORTS_BOOK exchange --> [ODI_SPORTS_BOOK_FIXTURE and ODI_SPORTS_BOOK_LIVESCORE queues]
            String transType = liveScore != null ? "live_score" : "prematch_odds_change";
            // A live_score object makes the follow-up live; run() routes either type to
            // onFixtureChange, which recounts the match's open markets.
            String queueName = liveScore != null ? "ODI_SPORTS_BOOK_LIVESCORE" : "ODI_SPORTS_BOOK_FIXTURE";

            JSONObject queueJson = new JSONObject();
            queueJson.put("parent_match_id", matchId);
            queueJson.put("producer", productId);
            // org.json removes a key whose value is null, so a prematch follow-up carries no
            // live_score field.
            queueJson.put("live_score", liveScore);

            JSONObject msg = new JSONObject();
            msg.put("message_type", transType);
            msg.put("message", queueJson);

            // getBytes encodes with the platform default charset.
            byte[] msgStr = msg.toString().getBytes();
            // Published with no properties, on the channel that delivered the original message, to
            // the ODI_SPORTS_BOOK exchange with the queue name as routing key.
            channel.basicPublish("ODI_SPORTS_BOOK", queueName, null, msgStr);

            // Created only after the publish returns, so a publish failure also yields null and a
            // nack.
            ackStatus = new JSONObject();
            ackStatus.put("market_count", marketsCount);
            ackStatus.put("line_count", marketLinesCount);

        } catch (Exception e) {

            ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();

        }

        return ackStatus;
    }

    //Helper to Process Pre/Live OddsChange
    public int onOddsChangeTask(String matchId, JSONArray markets, int productId) throws SQLException {

        // Writes one chunk of markets to prematch_odd on its own connection. Returns 1 when the
        // whole chunk is written and -1 when anything throws; onOddsChange fails the message
        // unless each chunk returns 1.
        Connection connMDB = null;
        int ackStatus = -1;
        // Formats odds with two decimals and no forced leading digit. Example: 2.456 gives "2.46"
        // and 0.5 gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        int live = (productId == 1) ? 1 : 3;

        try {

            connMDB = HikariCP.getConnection("mdb");
            // Three statements batched per market line: a status-only update, a full outcome
            // update and an insert. The is_player column receives the producer id in all three.
            PreparedStatement lineStmt = connMDB.prepareStatement("update prematch_odd set active=?,status=?,is_player=? where event_odd_id=?");
            PreparedStatement updateStmt = connMDB.prepareStatement("update prematch_odd set active=?,outcome_name=?,outcome_id=?,specifiers=?,status=?,prev_odd_value=?,odd_value=?,probability_value=?,is_player=? where event_odd_id=?");
            PreparedStatement insertStmt = connMDB.prepareStatement("insert into prematch_odd (parent_match_id,sub_type_id,outcome_id,outcome_def,active,status,outcome_name,odd_value,prev_odd_value,probability_value,outcome_alias,specifiers,is_player,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,now())");

            for (int mcounter = 0; mcounter < markets.length(); mcounter++) {

                JSONObject market = markets.getJSONObject(mcounter);

                String subTypeID = market.has("sub_type_id") ? market.getString("sub_type_id") : null;
                JSONArray marketLines = market.has("lines") ? market.getJSONArray("lines") : new JSONArray();

                for (int counter = 0; counter < marketLines.length(); counter++) {

                    JSONObject marketLine = marketLines.getJSONObject(counter);

                    // A missing market_status counts as Deactivated, so that line's outcomes are
                    // written with 0.
                    String marketLineStatusStr = marketLine.has("market_status") ? marketLine.getString("market_status") : "Deactivated";
                    // Null or empty specifiers become an empty string, which is then the value
                    // matched in the status-only lookup.
                    String specifiers = (marketLine.has("specifiers") && !marketLine.isNull("specifiers") && !marketLine.getString("specifiers").isEmpty()) ? marketLine.getString("specifiers") : "";

                    JSONArray outcomes = marketLine.has("odds") ? marketLine.getJSONArray("odds") : new JSONArray();
                    int outcomesCount = outcomes.length();

                    int marketLineStatus;

                    // Maps the line status to the code stored in both active and status; an
                    // unknown name maps to 0, whereas onBetStop maps it to 1.
                    switch (marketLineStatusStr) {

                        case "Active":
                            marketLineStatus = 1;
                            break;
                        case "Suspended":
                            marketLineStatus = -1;
                            break;
                        case "Deactivated":
                            marketLineStatus = 0;
                            break;
                        case "Settled":
                            marketLineStatus = 2;
                            break;
                        case "HandedOver":
                            marketLineStatus = 3;
                            break;
                        case "Cancelled":
                            marketLineStatus = 5;
                            break;

                        default:
                            marketLineStatus = 0;
                    }

                    // A line without odds only changes the status of rows already stored for this
                    // match, sub type and specifiers.
                    if (outcomesCount == 0) {

                        String selectSQl = "select event_odd_id,active,status from prematch_odd where parent_match_id=? and sub_type_id=? and specifiers=?";

                        ResultSet lineData = HikariCP.fetchAll(connMDB, selectSQl, matchId, subTypeID, specifiers);

                        while (lineData.next()) {

                            String eventOddID = lineData.getString("event_odd_id");

                            int mStatus = Integer.parseInt(lineData.getString("active"));
                            int oStatus = Integer.parseInt(lineData.getString("status"));

                            // Rows already holding the line status in both columns are skipped, so
                            // the batch holds only changes.
                            if ((mStatus != marketLineStatus || oStatus != marketLineStatus)) {

                                lineStmt.setInt(1, marketLineStatus);
                                lineStmt.setInt(2, marketLineStatus);
                                lineStmt.setInt(3, productId);
                                lineStmt.setString(4, eventOddID);
                                lineStmt.addBatch();
                            }
                        }

                    } else {

                        for (int count = 0; count < outcomes.length(); count++) {

                            JSONObject outcome = outcomes.getJSONObject(count);

                            String outcomeID = outcome.has("outcome_id") ? outcome.getString("outcome_id") : null;
                            String outcomeName = outcome.has("outcome_name") ? outcome.getString("outcome_name") : null;
                            // A missing or NaN odd becomes 0.00, and odds of 1, 1.00 or 1.001
                            // become 1.01 before formatting.
                            String oddVal = outcome.has("odd_value") && !"NaN".equals(outcome.getString("odd_value")) ? outcome.getString("odd_value") : "0.00";
                            if (oddVal.equalsIgnoreCase("1") || oddVal.equalsIgnoreCase("1.00") || oddVal.equalsIgnoreCase("1.001")) {
                                oddVal = "1.01";
                            }
                            // Non-numeric odd text throws here and fails the whole chunk.
                            String oddValue = df.format(Double.parseDouble(oddVal));
                            String outcomeDef = outcome.has("outcome_def") ? outcome.getString("outcome_def") : null;

                            int status = outcome.has("status") ? outcome.getInt("status") : 0;
                            // An outcome keeps its own status only while the line is Active;
                            // otherwise it takes the line's code. Example: every outcome of a
                            // Suspended line is stored with -1.
                            status = marketLineStatus == 1 ? status : marketLineStatus;

                            // Odds at or below 1 after formatting are stored as 1.01. Example:
                            // 0.00 formats to ".00", parses to 0 and becomes 1.01.
                            if (Double.parseDouble(oddValue) <= 1) {
                                oddValue = "1.01";
                            }

                            Double currentOddValue = Double.parseDouble(oddValue);
                            Double prevOddValue = currentOddValue;
                            String probability = outcome.has("probability") && !"NaN".equals(outcome.getString("probability")) ? outcome.getString("probability") : "0.00";
                            String halfWinProbability = outcome.has("HalfWin_probability") && !"NaN".equals(outcome.getString("HalfWin_probability")) ? outcome.getString("HalfWin_probability") : "0.00";
                            String winProbability = outcome.has("win_probability") && !"NaN".equals(outcome.getString("win_probability")) ? outcome.getString("win_probability") : "0.00";
                            String loseProbability = outcome.has("lose_probability") && !"NaN".equals(outcome.getString("lose_probability")) ? outcome.getString("lose_probability") : "0.00";
                            String halfLoseProbability = outcome.has("halfLose_probability") && !"NaN".equals(outcome.getString("halfLose_probability")) ? outcome.getString("halfLose_probability") : "0.00";
                            String refundProbability = outcome.has("refund_probability") && !"NaN".equals(outcome.getString("refund_probability")) ? outcome.getString("refund_probability") : "0.00";

                            // fails on a non-numeric probability before it reaches the SQL
                            Double prob = Double.valueOf(Double.parseDouble(probability));

                            //**Check if Outcome Needs Replacement using Outcome Def
                            String outcomeKey = null;
                            boolean toReplace = false;
                            String number = "", key = "", tnumber = "";

                            // For names containing " under " or " over ", the text after the word,
                            // up to any &, is the total. Example: "Total over 2.5" gives 2.5. When
                            // both words appear, the over value wins, as it is read second.
                            if (outcomeName != null && outcomeName.contains(" under ")) {

                                key = outcomeName.substring(outcomeName.indexOf(" under ") + 7, outcomeName.length());
                                String[] parts = key.split("&");
                                key = parts[0];
                                number = key;
                                toReplace = true;

                            }

                            if (outcomeName != null && outcomeName.contains(" over ")) {

                                key = outcomeName.substring(outcomeName.indexOf(" over ") + 6, outcomeName.length());
                                String[] parts = key.split("&");
                                key = parts[0];
                                number = key;
                                toReplace = true;

                            }

                            // tnumber is the text inside the last pair of parentheses. Example:
                            // "Arsenal (-1.5)" gives -1.5.
                            if (outcomeName != null && outcomeName.contains("(")) {

                                tnumber = outcomeName.substring(outcomeName.lastIndexOf("(") + 1, outcomeName.lastIndexOf(")"));
                                toReplace = true;
                            }

                            // A competitor or draw placeholder in the definition also calls for a
                            // derived key.
                            if (outcomeDef != null && outcomeDef.contains("{$competitor2}")) {
                                toReplace = true;
                            }

                            if (outcomeDef != null && outcomeDef.contains("{$competitor1}")) {
                                toReplace = true;
                            }

                            if (outcomeDef != null && outcomeDef.contains("draw")) {
                                toReplace = true;
                            }

                            // The stored outcome_name is built from the definition: competitors
                            // become 1 and 2, draw becomes X, and the total and handicap
                            // placeholders take the values found above. Example: "{$competitor1}
                            // ({+hcp})" with name "Arsenal (-1.5)" gives "1 (-1.5)".
                            if (toReplace) {

                                outcomeKey = outcomeDef != null
                                        ? outcomeDef.replace("{$competitor2}", "2")
                                        .replace("{$competitor1}", "1")
                                        .replace("draw", "X")
                                        .replace("{total}", number)
                                        .replace("({+hcp})", "(" + tnumber + ")")
                                        .replace("({-hcp})", "(" + tnumber + ")")
                                        .replace("({hcp})", "(" + tnumber + ")")
                                        .replace("$", "")
                                        : null;
                            }

                            // With no placeholder match, or no definition, the feed's outcome name
                            // is stored as it stands.
                            if (outcomeKey == null) {
                                outcomeKey = outcomeName;
                            }

                            String outcomeSpecifiers = specifiers;

                            // Finds the newest stored row (highest event_odd_id) for this match,
                            // sub type and outcome key; specifiers are not among the lookup
                            // columns.
                            String selectSQl = "select event_odd_id,odd_value,status,active,is_player as producer from prematch_odd where parent_match_id=? and sub_type_id=? and outcome_name=? order by 1 desc limit 1";
                            ResultSet outcomeData = HikariCP.fetchAll(connMDB, selectSQl, matchId, subTypeID, outcomeKey);

                            if (outcomeData.first()) {

                                String eventOddID = outcomeData.getString("event_odd_id");
                                int mStatus = Integer.parseInt(outcomeData.getString("active"));
                                int oStatus = Integer.parseInt(outcomeData.getString("status"));

                                // A null stored odd counts as 1.01 for both the change check and
                                // prev_odd_value.
                                prevOddValue = outcomeData.getString("odd_value") != null ? Double.parseDouble(outcomeData.getString("odd_value")) : 1.01;

                                // Writes only when active, status or the odd changed. Example:
                                // stored 1.85 and new 1.90 update the row with prev_odd_value 1.85
                                // and odd_value "1.90".
                                if ((mStatus != marketLineStatus || oStatus != status || !prevOddValue.equals(currentOddValue))) {

                                    updateStmt.setInt(1, marketLineStatus);
                                    updateStmt.setString(2, outcomeKey);
                                    updateStmt.setString(3, String.valueOf(outcomeID));
                                    updateStmt.setString(4, outcomeSpecifiers);
                                    updateStmt.setInt(5, status);
                                    updateStmt.setDouble(6, prevOddValue);
                                    updateStmt.setString(7, oddValue);
                                    updateStmt.setString(8, probability);
                                    updateStmt.setInt(9, productId);
                                    updateStmt.setString(10, eventOddID);
                                    updateStmt.addBatch();

                                }
                            } else {

                                // New outcome: previous and current odd start equal, and
                                // outcome_alias keeps the raw feed name.
                                insertStmt.setString(1, matchId);
                                insertStmt.setString(2, subTypeID);
                                insertStmt.setString(3, String.valueOf(outcomeID));
                                // String.valueOf turns a null definition into the text "null".
                                insertStmt.setString(4, String.valueOf(outcomeDef));
                                insertStmt.setInt(5, marketLineStatus);
                                insertStmt.setInt(6, status);
                                insertStmt.setString(7, outcomeKey);
                                insertStmt.setString(8, oddValue);
                                insertStmt.setString(9, oddValue);
                                insertStmt.setString(10, probability);
                                insertStmt.setString(11, String.valueOf(outcomeName));
                                insertStmt.setString(12, outcomeSpecifiers);
                                insertStmt.setInt(13, productId);
                                insertStmt.addBatch();

                            }
                        }
                    }
                    // Runs after each market line, so when a later line throws, the batches of
                    // earlier lines have already been sent.
                    lineStmt.executeBatch();
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                }
            }

            ackStatus = 1;

        } catch (Exception e) {

            ELOGGER.error("Exception *** " + e);
            e.printStackTrace();

        } finally {

            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    //***Deactivate Markets/Outcomes
    public int onBetStop(JSONObject json) throws SQLException {

        // Sets active and status on every prematch_odd row of the match to the code of the
        // message's status, and clears the match's counters for codes other than 1 and 3. Returns
        // 1 on success and -1 if anything throws.
        Connection connMDB = null;
        int ackStatus = -1;
        String consumerTag = "BET_STOP *** ";

        try {

            connMDB = HikariCP.getConnection("mdb");

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            // A missing status counts as Deactivated; an unrecognised name falls to the default
            // below.
            String marketStatus = json.has("status") ? json.getString("status") : "Deactivated";
            int productId = json.has("producer") ? json.getInt("producer") : 3;

            int marketStatusInt;
            switch (marketStatus) {

                case "Active":
                    marketStatusInt = 1;
                    break;
                case "Suspended":
                    marketStatusInt = -1;
                    break;
                case "Deactivated":
                    marketStatusInt = 0;
                    break;
                case "Settled":
                    marketStatusInt = 2;
                    break;
                case "HandedOver":
                    marketStatusInt = 3;
                    break;
                case "Cancelled":
                    marketStatusInt = 5;
                    break;

                // Unknown names reactivate the odds with 1, whereas onOddsChangeTask's default is
                // 0.
                default:
                    marketStatusInt = 1;
            }

            String betstopSQl = "update prematch_odd set active=?, status=? where parent_match_id=?";
            HikariCP.execute(connMDB, betstopSQl, marketStatusInt, marketStatusInt, matchId);

            // Example: Suspended gives -1, so side_bets and active_outcomes are zeroed; Active or
            // HandedOver leaves them as they are.
            if (marketStatusInt != 1 && marketStatusInt != 3) {

                String updateSQl = "update matche set active_outcomes = 0,side_bets = 0 where parent_match_id=? ";
                HikariCP.execute(connMDB, updateSQl, matchId);
            }

            ackStatus = 1;

        } catch (Exception e) {

            ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();

        } finally {

            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Stops a pool: no new tasks are accepted, running ones get up to 60 seconds, then whatever is
     * left is interrupted.
     */
    public void awaitTerminationAfterShutdown(ExecutorService threadPool) {
        threadPool.shutdown();
        try {
            if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag after forcing the shutdown, so the caller can still see
            // the interruption.
            threadPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Recomputes the active flag of every game id in the sport's table: an id is free (1) when no
     * matche row at status 0 or 1 uses it, else 0. Updates go in batches of 500, each followed by
     * a commit on the caller's connection.
     */
    public void onReclaimGameIds(int sportId, Connection connMDB) throws SQLException {

        // Sport 1 uses game_ids, read in one query; other sports use game_ids_5, read in pages.
        if (sportId == 1) {

            ELOGGER.error(consumerTag + " *** 4-Digit Ids exhausted;RECLAIM");
            String stmtSQl = "update game_ids set active=? where number = ?";
            PreparedStatement stmt = connMDB.prepareStatement(stmtSQl);
            int bucketSize = 500;
            int batchSize = 0;
            // Reads every number in game_ids at once.
            ResultSet idsData = HikariCP.fetchAll(connMDB, "select number from game_ids");

            while (idsData.next()) {
                String gameID = idsData.getString("number");
                // Only the row count matters: any match at status 0 or 1 keeps the id taken, while
                // a match at another status, such as 2 or 12, releases it.
                ResultSet matcheData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?", gameID);
                int frequency = 0;
                while (matcheData.next()) {
                    frequency++;
                }

                int active = (frequency == 0) ? 1 : 0;
                stmt.setInt(1, active);
                stmt.setString(2, gameID);
                stmt.addBatch();

                // Flushes every 500 ids. Example: 1,200 ids give flushes after 500 and 1,000, and
                // the final 200 are flushed below.
                if (++batchSize == bucketSize || batchSize > bucketSize) {

                    stmt.executeBatch();
                    connMDB.commit();
                    batchSize = 0;
                }
            }

            // Flushes and commits the last partial batch.
            if (batchSize != 0) {

                stmt.executeBatch();
                connMDB.commit();
                batchSize = 0;
            }

        } else {

            ELOGGER.error(consumerTag + " *** 5-Digit Ids exhausted;RECLAIM");
            String stmtSQl = "update game_ids_5 set active=? where number = ?";
            PreparedStatement stmt = connMDB.prepareStatement(stmtSQl);
            int bucketSize = 500;
            int batchSize = 0;
            // Pages of 1000 ids through limit offset,count; the loop ends when a page returns
            // fewer than 1000. Example: 2,500 ids read pages of 1,000, 1,000 and 500, then stop.
            int perPage = 1000, page = 1;
            boolean isMore = false;

            do {

                // Page 1 starts at offset 0, page 2 at offset 1000.
                int offset = (page - 1) * perPage;
                int idCount = 0;

                ResultSet idsData = HikariCP.fetchAll(connMDB, "select number from game_ids_5 limit ?,?", offset, perPage);
                while (idsData.next()) {

                    String gameID = idsData.getString("number");
                    ResultSet matcheData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?", gameID);

                    int frequency = 0;
                    while (matcheData.next()) {
                        frequency++;
                    }

                    int active = (frequency == 0) ? 1 : 0;
                    stmt.setInt(1, active);
                    stmt.setString(2, gameID);
                    stmt.addBatch();

                    if (++batchSize == bucketSize || batchSize > bucketSize) {

                        stmt.executeBatch();
                        connMDB.commit();
                        batchSize = 0;
                    }

                    idCount++;
                }

                if (batchSize != 0) {

                    stmt.executeBatch();
                    connMDB.commit();
                    batchSize = 0;
                }

                // A total that is an exact multiple of 1000 costs one extra query that returns no
                // rows.
                isMore = idCount >= perPage;
                page += 1;

            } while (isMore);

        }

    }

}
