/*
 * Consumes feed messages from a blocking queue and applies each to the match database: fixture
 * updates, odds, bet stops, producer states, bet cancellations and market lists. run() takes each
 * task, dispatches on message_type to one handler, and turns the handler's integer result into an
 * ack or nack on the RabbitMQ channel that delivered it. onOddsChange spreads a message's markets
 * over a thread pool of onOddsChangeTask calls, each of which upserts prematch_odd rows and
 * publishes per-market updates. It then publishes a follow-up whose message types run() routes to
 * onFixtureChange. onFixtureChange builds or refreshes the matche row, calling the unified odds
 * SDK for matches it must look up and taking a game id from a pool that onReclaimGameIds refills.
 * The channel field is reassigned for every message, and onBetStop and onProducerState publish on
 * it.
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
 * Each instance is one worker thread body; apart from the channel field it keeps no state between
 * messages, and all per-message values live in locals.
 */
public class SportsBook implements Runnable {
    /**
     * Two named loggers: "info" receives the per-message timing lines and producer-state notes,
     * "error" receives handler exceptions, unacknowledged messages and game id exhaustion.
     */
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");

    /**
     * Supplies the SDK data provider that onFixtureChange queries and the executor shutdown helper
     * that onOddsChange calls after its buckets finish.
     */
    Config config;
    /**
     * Key handed to props.getSportsBookHelpers to size the odds thread pool for each odds message.
     */
    String transactionalType;
    /**
     * Prefix for run()'s timing and exception logs and for the reclaim logs; the handlers declare
     * a local consumerTag that hides this field inside them.
     */
    String consumerTag;
    /**
     * Source of work; take() blocks, so an idle worker waits here instead of polling.
     */
    BlockingQueue<JSONObject> taskQueue;

    /**
     * Gives the helper count and the exchange names looked up for the redis_odds and redis_fixture
     * publishes.
     */
    Props props;
    /**
     * Overwritten with the delivering channel at the start of each message; onBetStop and
     * onProducerState publish on it, so they depend on run() having set it for the current
     * message.
     */
    Channel channel = null;

    /**
     * Only stores its arguments; nothing is opened or consumed until run() is called on a thread.
     */
    public SportsBook(Config cfg, String ch, String tag, BlockingQueue<JSONObject> queue, Props p) {
        this.config = cfg;
        this.transactionalType = ch;
        this.consumerTag = tag;
        this.taskQueue = queue;
        this.props = p;
    }

    /**
     * Worker loop: each queued task carries message_type, message, the delivering channel and its
     * delivery_tag. Handler result 1 acks, 0 nacks with requeue, and anything else is logged and
     * nacked: requeued on its first delivery, dropped on a redelivery.
     */
    @Override
    public void run() {
        long start, end, elapsedTime;
        JSONObject msg;
        JSONObject json;
        while (true) {
            // The per-message stats are reset on each pass, so a failed message logs status -1 and
            // zero counts instead of values left over from the previous message.
            int ackStatus = -1;
            start = 0;
            String matchId = null;
            int marketsCount = 0;
            int marketLinesCount = 0;
            String messageType = null;
            int productId = 0;
            try {
                msg = this.taskQueue.take();
                start = System.currentTimeMillis();
                // A missing message_type leaves null, and a switch on a null string throws, so
                // such a task goes straight to the catch and is neither acked nor nacked.
                messageType = msg.has("message_type") ? msg.getString("message_type") : null;
                json = msg.has("message") ? msg.getJSONObject("message") : null;
                channel = (Channel) msg.get("channel");
                // json is dereferenced here, so a task without a message body also throws before
                // any handler runs; matchId and productId only feed the timing log.
                matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : "PMID";
                productId = json.has("producer") ? json.getInt("producer") : 3;
                JSONObject js;
                // Three types share onFixtureChange; prematch_odds_change and live_score are the
                // follow-ups that onOddsChange publishes. A type that is not listed leaves
                // ackStatus at -1 and so takes the default nack branch.
                switch (messageType) {
                    case "fixture_change":
                    case "prematch_odds_change":
                    case "live_score":
                        ackStatus = this.onFixtureChange(json, messageType);
                        break;

                    case "odds_change":
                        // odds_change is the one handler that returns an object: non-null means
                        // every bucket succeeded and carries the counts for the log, while null
                        // leaves ackStatus at -1.
                        js = this.onOddsChange(json, this.channel);
                        if (js != null) {
                            ackStatus = 1;
                            marketsCount = js.getInt("market_count");
                            marketLinesCount = js.getInt("line_count");
                        }
                        break;

                    case "producer_state":
                        ackStatus = this.onProducerState(json);
                        break;
                    case "bet_stop":
                        ackStatus = this.onBetStop(json);
                        break;

                    case "bet_cancel":
                        ackStatus = this.onBetCancel(json);
                        break;

                    case "rollback_bet_cancel":
                        ackStatus = this.onRollBackBetCancel(json);
                        break;

                    case "markets_change":
                        ackStatus = this.onMarketsChange(json);
                        break;
                }

                // The tag is read only after the handler has finished, and the ack goes out from
                // this thread on the channel the task carried; a task without delivery_tag throws
                // here and skips acknowledgement.
                long deliveryTag = msg.getLong("delivery_tag");
                switch (ackStatus) {
                    case 0:
                        this.channel.basicNack(deliveryTag, false, true);
                        break;
                    case 1:
                        this.channel.basicAck(deliveryTag, false);
                        break;
                    default:
                        this.ELOGGER.error("Message could NOT be acknowledged! *** ");
                        this.channel.basicNack(deliveryTag, false, !msg.optBoolean("redelivered"));
                        break;
                }

            } catch (Exception e) {
                // Exceptions are caught so one bad message never ends the loop; an ack or nack
                // that was not yet sent for it is not sent.
                this.ELOGGER.error(this.consumerTag + " Exception ****** " + e);
                e.printStackTrace();
            }

            end = System.currentTimeMillis();
            elapsedTime = end - start;
            // The elapsed time in seconds. For example, 2300 ms gives 2.3, which is at or
            // above 1.5 and logs as a warning.
            double seconds = elapsedTime / 1000.0;
            // Timing lines are written for every type except the two follow-up types, which arrive
            // once for each odds message; a task whose type could not be read is not logged
            // either.
            boolean logOnly = messageType != null && !(messageType.equalsIgnoreCase("live_score") || messageType.equalsIgnoreCase("prematch_odds_change"));
            if (logOnly) {
                String responseText = this.consumerTag + " ** [Time:" + seconds + ",ID: " + matchId + ",Status:" + ackStatus + ",Type:" + messageType + ",P:" + productId + ",M:" + marketsCount + ",ML:" + marketLinesCount + ",Queue: " + this.taskQueue.size() + "]";
                if (seconds >= 1.5) {
                    this.ILOGGER.warn(responseText);
                } else {
                    this.ILOGGER.info(responseText);
                }
            }
        }
    }

    /**
     * Returns 1 both on success and after any caught exception, so run() acks fixture messages
     * whether or not they were stored.
     */
    public int onFixtureChange(JSONObject json, String messageType) throws SQLException {
        int ackStatus = -1;
        String consumerTag = "FIXTURE_CHANGE ** ";
        ResultSet matcheData, competitionData, gameData, sportTypeData, woData, activeData;
        String matcheSQl, competitionSQl, sportSQl, categorySQl, countrySQl, competitionSQL;

        // One formatter both renders SDK dates and drives the now-versus-start comparison, so both
        // sides share second precision and the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String now, fixtureSQl, selectionSQl, gameId, message;
        Connection connMDB = null;
        Connection connBDB = null;
        String tblIds;
        try {
            connMDB = HikariCP.getConnection("mdb");
            // Auto-commit is off so the match writes commit together at the end; the earlier
            // commit after taking a game id, and the commits inside onReclaimGameIds, also commit
            // everything written on this connection up to that point.
            connMDB.setAutoCommit(false);

            boolean resulted = false;
            String homeScore, awayScore, categoryName, competitionName, sportName, sportTypeName, countryName, cBinomen, sBinomen, catBinomen, ctBinomen
                    , categoryId, sportTypeId;

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            JSONObject liveScore = json.has("live_score") ? json.getJSONObject("live_score") : null;
            String eventType = json.has("event_type") ? json.getString("event_type") : "match";
            int productId = json.has("producer") ? json.getInt("producer") : 3;
            // Producer 1 is stored as live coverage; every other producer, including the default
            // 3, is stored as prematch.
            int live = (productId == 1) ? 1 : 0;
            // Starts true: the SDK is consulted unless a matche row exists and the message is one
            // of the two follow-up types.
            boolean isHttpRequest = true;
            System.out.println("onFixtureChange" + matchId);
            /*
             Get match information
             */
            matcheSQl = "select m.home_team,m.away_team,m.start_time,m.game_id,m.competition_id,m.competition_name,m.c_binomen,m.c_priority,m.country_id,m.country_name,m.t_binomen as ct_binomen,m.category_id,m.category_name,m.t_priority as cat_priority,m.sport_id,m.sport_name,m.s_binomen,m.s_priority,m.sport_type_id,m.sport_type_name,m.priority,m.sms_priority,m.prioritize as boosted,m.status,m.status_desc,m.result,m.periodic_time,m.markets_string,m.video_coverage from matche m where m.parent_match_id=?";
            // The stored row is read first; its values are defaults that the SDK branch may
            // overwrite, and they are all the follow-up types use, with no remote call.
            matcheData = HikariCP.fetchAll(connMDB, matcheSQl, matchId);

            String homeTeam = null;
            String awayTeam = null;
            String startTime = null;
            gameId = null;
            String competitionId = null;
            competitionName = null;
            cBinomen = null;
            String countryId = null;
            countryName = null;
            ctBinomen = null;
            categoryId = null;
            categoryName = null;
            catBinomen = null;
            String sportId = null;
            sportName = null;
            sBinomen = null;
            String matchResult = null;
            String statusDesc = null;
            String periodicTime = null;
            sportTypeId = null;
            sportTypeName = null;
            String marketsString = null;

            int matchStatus = 0;
            // Priorities default to 1, and sms priority, boost and video coverage to 0, when the
            // row or the column is absent.
            int cPriority = 1;
            int ctPriority = 1;
            int catPriority = 1;
            int sPriority = 1;
            int matchPriority = 1;
            int smsPriority = 0;
            int boosted = 0;
            int videoCoverage = 0;

            // Only the first row is read, so parent_match_id is treated as naming one match.
            if (matcheData.first()) {
                homeTeam = matcheData.getString("home_team");
                awayTeam = matcheData.getString("away_team");
                startTime = matcheData.getString("start_time");
                gameId = matcheData.getString("game_id");
                competitionId = matcheData.getString("competition_id");
                competitionName = matcheData.getString("competition_name");
                cBinomen = matcheData.getString("c_binomen");
                cPriority = matcheData.getString("c_priority") != null ? Integer.parseInt(matcheData.getString("c_priority")) : 1;
                countryId = matcheData.getString("country_id");
                countryName = matcheData.getString("country_name");
                ctBinomen = matcheData.getString("ct_binomen");
                categoryId = matcheData.getString("category_id");
                categoryName = matcheData.getString("category_name");
                catPriority = matcheData.getString("cat_priority") != null ? Integer.parseInt(matcheData.getString("cat_priority")) : 1;
                sportId = matcheData.getString("sport_id");
                sportName = matcheData.getString("sport_name");
                sBinomen = matcheData.getString("s_binomen");
                sPriority = matcheData.getString("s_priority") != null ? Integer.parseInt(matcheData.getString("s_priority")) : 1;
                matchResult = matcheData.getString("result");
                matchStatus = matcheData.getString("status") != null ? Integer.parseInt(matcheData.getString("status")) : 0;
                matchPriority = matcheData.getString("priority") != null ? Integer.parseInt(matcheData.getString("priority")) : 1;
                smsPriority = matcheData.getString("sms_priority") != null ? Integer.parseInt(matcheData.getString("sms_priority")) : 0;
                boosted = matcheData.getString("boosted") != null ? Integer.parseInt(matcheData.getString("boosted")) : 0;
                videoCoverage = matcheData.getString("video_coverage") != null ? Integer.parseInt(matcheData.getString("video_coverage")) : 0;
                statusDesc = matcheData.getString("status_desc");
                periodicTime = matcheData.getString("periodic_time");
                sportTypeId = matcheData.getString("sport_type_id");
                sportTypeName = matcheData.getString("sport_type_name");
                marketsString = matcheData.getString("markets_string");

                // A fixture_change always goes to the SDK, even for a stored match, so its teams,
                // times and names are refreshed.
                if (messageType.equalsIgnoreCase("prematch_odds_change") || messageType.equalsIgnoreCase("live_score")) {
                    isHttpRequest = false;
                }
            }

            boolean replaced = false;

            if (isHttpRequest) {
                // The id takes the form sr:<event_type>:<number>; a null or non-numeric
                // parent_match_id makes parseLong throw, which the outer catch logs.
                Urn eventId = new Urn("sr", eventType, Long.parseLong(matchId));

                SportDataProvider sportsInfoManager = this.config.getSportsInfoManager();
                SportEvent sportEvent = sportsInfoManager.getSportEvent(eventId);

                // Only Match events are applied; any other event leaves startTime as stored, which
                // for a match with no row is null and sends it to the delete branch below.
                if (sportEvent instanceof Match) {
                    Match matchEvent = (Match) sportEvent;

                    Date startDate = null;
                    if (matchEvent.getFixture() != null) {
                        startDate = matchEvent.getFixture().getStartTime();
                    }

                    // The fixture start time is preferred and the scheduled time is the fallback;
                    // with neither, nothing from the SDK is applied.
                    if (startDate == null) {
                        startDate = matchEvent.getScheduledTime();
                    }

                    if (startDate != null) {
                        startTime = formatter.format(startDate);
                        // The SDK's numeric status is taken first and survives only when the event
                        // status name matches none of the cases below.
                        matchStatus = matchEvent.getStatus().getMatchStatusId();
                        String eventStatusName = matchEvent.getEventStatus().name();
                        // For example an event in the Live state is stored as status 1 and a
                        // Finished one as 4; status 2 is never set here but is derived later from
                        // the start time.
                        switch (eventStatusName) {
                            case "NotStarted":
                                matchStatus = 0;
                                break;
                            case "Live":
                                matchStatus = 1;
                                break;
                            case "Ended":
                                matchStatus = 3;
                                break;
                            case "Finished":
                                matchStatus = 4;
                                break;
                            case "Cancelled":
                                matchStatus = 5;
                                break;
                            case "Delayed":
                                matchStatus = 6;
                                break;
                            case "Interrupted":
                                matchStatus = 7;
                                break;
                            case "Suspended":
                                matchStatus = 8;
                                break;
                            case "PostPoned":
                                matchStatus = 9;
                                break;
                            case "Abandoned":
                                matchStatus = 10;
                                break;
                            case "Unknown":
                                matchStatus = 11;
                                break;
                        }

                        homeTeam = matchEvent.getHomeCompetitor().getName(Locale.ENGLISH);
                        awayTeam = matchEvent.getAwayCompetitor().getName(Locale.ENGLISH);

                        // The tournament's numeric id becomes competition_id and is the key for
                        // the local competition lookup.
                        Urn competitionURN = matchEvent.getTournament().getId();
                        long competitionID = competitionURN.getId();
                        long categoryID = 0;

                        // ifnull makes the three priorities come back as 1 rather than null when a
                        // row is found.
                        competitionSQl = "select c.competition_name,c.bi_nomen as c_binomen,ifnull(c.priority,1) as c_priority,c.country_code,ct.country_name,ct.bi_nomen as ct_binomen,ifnull(ct.priority,1) as ct_priority,c.category_id,c.category as category_name,c.sport_id,s.sport_name,s.bi_nomen as s_binomen,ifnull(s.priority,1) as s_priority from competition c left join country ct on c.country_code=ct.country_code left join sport s on c.sport_id=s.betradar_id where c.betradar_id = ?";
                        competitionData = HikariCP.fetchAll(connMDB, competitionSQl, competitionID);
                        if (competitionData.first()) {
                            competitionName = competitionData.getString("competition_name");
                            cBinomen = competitionData.getString("c_binomen");
                            cPriority = competitionData.getString("c_priority") != null ? Integer.parseInt(competitionData.getString("c_priority")) : 1;
                            countryId = competitionData.getString("country_code");
                            countryName = competitionData.getString("country_name");
                            ctBinomen = competitionData.getString("ct_binomen");
                            ctPriority = competitionData.getString("ct_priority") != null ? Integer.parseInt(competitionData.getString("ct_priority")) : 1;
                            categoryID = competitionData.getString("category_id") != null ? Long.parseLong(competitionData.getString("category_id")) : 0;
                            categoryName = competitionData.getString("category_name");
                            sportId = competitionData.getString("sport_id");
                            sportName = competitionData.getString("sport_name");
                            sBinomen = competitionData.getString("s_binomen");
                            sPriority = competitionData.getString("s_priority") != null ? Integer.parseInt(competitionData.getString("s_priority")) : 1;

                            // A local row with any missing name, code or id is refilled from the
                            // SDK tournament; aliases are not taken from the SDK, because all four
                            // are rebuilt from names below in every case.
                            if ((competitionName == null || cBinomen == null || countryId == null || countryName == null || ctBinomen == null || categoryID == 0 || categoryName == null || sportId == null || sportName == null || sBinomen == null)) {
                                LongTermEvent longTermEvent = matchEvent.getTournament();
                                if (longTermEvent instanceof Tournament) {
                                    Tournament tournament = (Tournament) longTermEvent;
                                    competitionName = tournament.getName(Locale.ENGLISH);
                                    categoryID = tournament.getCategory().getId().getId();
                                    categoryName = tournament.getCategory().getName(Locale.ENGLISH);
                                    countryId = tournament.getCategory().getCountryCode();
                                    sportId = String.valueOf(tournament.getSportId().getId());
                                    sportName = tournament.getSport().getName(Locale.ENGLISH);
                                } else if (longTermEvent instanceof BasicTournament) {
                                    BasicTournament basicTournament = (BasicTournament) longTermEvent;
                                    competitionName = basicTournament.getName(Locale.ENGLISH);
                                    categoryID = basicTournament.getCategory().getId().getId();
                                    categoryName = basicTournament.getCategory().getName(Locale.ENGLISH);
                                    countryId = basicTournament.getCategory().getCountryCode();
                                    sportId = String.valueOf(basicTournament.getSportId().getId());
                                    sportName = basicTournament.getSport().getName(Locale.ENGLISH);
                                }

                                // With no country code the match is filed under a fixed
                                // international code and name; otherwise the category name also
                                // serves as the country name.
                                if (countryId == null) {
                                    countryId = "ITL";
                                    countryName = "Internationals";
                                } else {
                                    countryName = categoryName;
                                }
                            }

                        } else {
                            // No local competition row: the same SDK fill and country fallback as
                            // above.
                            LongTermEvent longTermEvent = matchEvent.getTournament();
                            if (longTermEvent instanceof Tournament) {
                                Tournament tournament = (Tournament) longTermEvent;
                                competitionName = tournament.getName(Locale.ENGLISH);
                                categoryID = tournament.getCategory().getId().getId();
                                categoryName = tournament.getCategory().getName(Locale.ENGLISH);
                                countryId = tournament.getCategory().getCountryCode();
                                sportId = String.valueOf(tournament.getSportId().getId());
                                sportName = tournament.getSport().getName(Locale.ENGLISH);
                            } else if (longTermEvent instanceof BasicTournament) {
                                BasicTournament basicTournament = (BasicTournament) longTermEvent;
                                competitionName = basicTournament.getName(Locale.ENGLISH);
                                categoryID = basicTournament.getCategory().getId().getId();
                                categoryName = basicTournament.getCategory().getName(Locale.ENGLISH);
                                countryId = basicTournament.getCategory().getCountryCode();
                                sportId = String.valueOf(basicTournament.getSportId().getId());
                                sportName = basicTournament.getSport().getName(Locale.ENGLISH);
                            }

                            if (countryId == null) {
                                countryId = "ITL";
                                countryName = "Internationals";
                            } else {
                                countryName = categoryName;
                            }
                        }

                        // Converted to strings here because the later statements bind them as
                        // text; a categoryID left at 0 is stored as "0".
                        competitionId = String.valueOf(competitionID);
                        categoryId = String.valueOf(categoryID);

                        // Every alias is rebuilt from its name in the same four steps: lower-case,
                        // remove " of " and " and " together with their spaces, strip anything but
                        // letters, digits and whitespace, then turn whitespace runs into hyphens.
                        // For example "Republic of Ireland" gives "republicireland" and "Premier
                        // League" gives "premier-league". A null name throws here.
                        String categoryBinomen = categoryName.toLowerCase();
                        categoryBinomen = categoryBinomen.replaceAll(" of ", "");
                        categoryBinomen = categoryBinomen.replaceAll(" and ", "");
                        categoryBinomen = categoryBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                        catBinomen = categoryBinomen.replaceAll("[\\s]+", "-");

                        String competitionBinomen = competitionName.toLowerCase();
                        competitionBinomen = competitionBinomen.replaceAll(" of ", "");
                        competitionBinomen = competitionBinomen.replaceAll(" and ", "");
                        competitionBinomen = competitionBinomen.replaceAll("[^a-zA-Z0-9\\s]+", "");
                        competitionBinomen = competitionBinomen.replaceAll("[\\s]+", "-");
                        // The competition alias carries the category alias as a suffix, so
                        // "Premier League" in category "England" becomes "premier-league-england".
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


                        //replace null values with empty strings for the mysql insert
                        homeTeam = homeTeam == null ? "" : homeTeam;
                        awayTeam = awayTeam == null ? "" : awayTeam;
                        sportName = sportName == null ? "" : sportName;
                        sBinomen = sBinomen == null ? "" : sBinomen;
                        categoryName = categoryName == null ? "" : categoryName;
                        countryId = countryId == null ? "" : countryId;
                        countryName = countryName == null ? "" : countryName;
                        ctBinomen = ctBinomen == null ? "" : ctBinomen;
                        competitionName = competitionName == null ? "" : competitionName;
                        cBinomen = cBinomen == null ? "" : cBinomen;


                        // Records that the null-to-empty step already ran, so the same step
                        // further down is skipped.
                        replaced = true;

                        // Sport and country are upserts that overwrite names and aliases; the
                        // category uses insert ignore, so an existing category keeps its first
                        // name; the competition update leaves category and sport unchanged.
                        sportSQl = "insert into sport (betradar_id,sport_name,bi_nomen,created_by,created) values(?,?,?,'SPORTS_BOOK',now()) on duplicate key update betradar_id=?,sport_name=?,bi_nomen=?";
                        executeUpdate(connMDB, sportSQl, sportId, sportName, sBinomen, sportId, sportName, sBinomen);

                        categorySQl = "insert ignore into category (betradar_id,category_name,sport_id,flag_icon,country_code,created) values(?,?,?,?,?,now())";
                        // The country code is bound twice, filling both flag_icon and
                        // country_code.
                        executeUpdate(connMDB, categorySQl, categoryId, categoryName, sportId, countryId, countryId);

                        countrySQl = "insert into country (country_code,country_name,bi_nomen) values(?,?,?) on duplicate key update country_code=?,country_name=?,bi_nomen=?";
                        executeUpdate(connMDB, countrySQl, countryId, countryName, ctBinomen, countryId, countryName, ctBinomen);

                        competitionSQL = "insert into competition (betradar_id,competition_name,bi_nomen,country_code,category,category_id,sport_id,created_by,created) values(?,?,?,?,?,?,?,'SPORTS_BOOK',now()) on duplicate key update competition_name=?,bi_nomen=?,country_code=?";
                        executeUpdate(connMDB, competitionSQL, competitionId, competitionName, cBinomen, countryId, categoryName, categoryId, sportId, competitionName, cBinomen, countryId);

                        // sportId must be numeric here; it selects the pool, with sport 1 drawing
                        // from game_ids and every other sport from game_ids_5.
                        int sportIdInt = Integer.parseInt(sportId);
                        tblIds = sportIdInt == 1 ? "game_ids" : "game_ids_5";

                        // A game id is drawn only for a match that has none yet, so existing
                        // matches keep their number. The loop draws a random active number and,
                        // when none is free, reclaims numbers once; if still none is free, gameId
                        // stays null and the exhaustion alert below is sent.
                        if (gameId == null) {
                            boolean isMore = true;
                            boolean reclaimed = false;
                            do {
                                // order by rand() picks any one active number rather than the
                                // lowest one.
                                gameData = HikariCP.fetchAll(connMDB, "select number from " + tblIds + " where active=1 order by rand() limit 1");

                                if (gameData.first()) {
                                    gameId = gameData.getString("number");
                                    isMore = false;
                                } else if (reclaimed) {
                                    isMore = false;
                                } else {
                                    // Reclaim runs on this connection and commits in batches, so
                                    // it also commits this message's reference-data upserts before
                                    // the match itself is written.
                                    onReclaimGameIds(sportIdInt, connMDB);
                                    reclaimed = true;
                                }
                            } while (isMore);
                        }

                        if (gameId == null) {
                            this.ELOGGER.error("GameIds EXHAUSTED RECLAIM");
                            message = "**SPORTS_BOOK STATS** \n\nGame Ids have been exhausted [TBL :" + tblIds + "]";
                            // The alert is sent before the throw; the exception is then caught at
                            // the end of the method, logged, and the message is still acked.
                            HikariCP.sendMessage("254700000000", message);
                            throw new Exception("GameIDs exhausted");
                        }

                        // The chosen number is marked used and committed at once; this also runs
                        // for a match that already had a game id from its stored row.
                        executeUpdate(connMDB, "update " + tblIds + " set active=0 where number=?", gameId);
                        connMDB.commit();

                        // The sport type comes from the stored row when there is one; otherwise it
                        // is looked up through the sport's sport_type link and may stay null.
                        if (sportTypeId == null) {
                            sportTypeData = HikariCP.fetchAll(connMDB, "select st.sport_type_id,st.specifier from sport s inner join sport_type st on s.sport_type_id=st.sport_type_id where s.betradar_id = ?", sportId);
                            if (sportTypeData.first()) {
                                sportTypeId = sportTypeData.getString("sport_type_id");
                                sportTypeName = sportTypeData.getString("specifier");
                            }
                        }
                    }
                }
            }

            // Reached when the SDK branch did not run or found no usable Match, so the stored-row
            // values get the same null-to-empty step before the insert.
            if (!replaced) {
                //replace null values with empty strings for the mysql insert
                homeTeam = homeTeam == null ? "" : homeTeam;
                awayTeam = awayTeam == null ? "" : awayTeam;
                sportName = sportName == null ? "" : sportName;
                sBinomen = sBinomen == null ? "" : sBinomen;
                categoryName = categoryName == null ? "" : categoryName;
                countryId = countryId == null ? "" : countryId;
                countryName = countryName == null ? "" : countryName;
                ctBinomen = ctBinomen == null ? "" : ctBinomen;
                competitionName = competitionName == null ? "" : competitionName;
                cBinomen = cBinomen == null ? "" : cBinomen;
            }

            // A null start time means neither the stored row nor the SDK supplied one; that case
            // takes the delete branch.
            if (startTime != null) {
                now = formatter.format(new Date());
                // Both dates go through the same formatter, so the comparison works in whole
                // seconds.
                Date startTimeDate = formatter.parse(startTime);
                Date nowDate = formatter.parse(now);

                // compareTo is 0 or positive once now has reached the start; for example a start
                // of 14:00:00, now 14:05:00 and stored status 0 give status 2.
                int compareTo = nowDate.compareTo(startTimeDate);
                matchStatus = (matchStatus == 0 && compareTo >= 0) ? 2 : matchStatus;//started but no status change yet

                // Only a match still in status 0 checks the results database; a found winning
                // outcome marks it invalid with reference type 2, but the match is still written
                // below, with zero side bets and active outcomes.
                if (matchStatus == 0) {
                    connBDB = HikariCP.getConnection("bdb");
                    woData = HikariCP.fetchAll(connBDB, "select winning_outcome_id from winning_outcome_tmp where parent_match_id = ? limit 1", matchId);
                    if (woData.first()) { //Match Resulted already;ignore
                        resulted = true;
                        executeUpdate(connMDB, "insert into matche_invalid(parent_match_id,reference_type_id,created) values(?,2,now()) on duplicate key update status = null", matchId);
                    }

                    if (connBDB != null) {
                        connBDB.close();
                    }
                }

                int sideBets = 0;
                int activeOutcomes = 0;
                if (!resulted) {
                    // side_bets counts distinct sub types among odds that are active or suspended
                    // (active 1 or -1); active_outcomes is 1 when any of those rows has status 1
                    // and 0 otherwise.
                    String activeSQl = "select count(distinct e.sub_type_id) as side_bets,if(count(if(e.status in (1),1,null))<>0,1,0) as active_outcomes from prematch_odd e where e.parent_match_id=? and e.active in (1,-1)";
                    activeData = HikariCP.fetchAll(connMDB, activeSQl, matchId);
                    if (activeData.first()) {
                        sideBets = activeData.getString("side_bets") != null ? Integer.parseInt(activeData.getString("side_bets")) : 0;
                        activeOutcomes = activeData.getString("active_outcomes") != null ? Integer.parseInt(activeData.getString("active_outcomes")) : 0;
                    }
                }

                // Live score values replace the stored ones: status_desc falls back to the stored
                // text, but periodic time and result fall back to empty, so a message without
                // live_score clears them.
                statusDesc = (liveScore != null && liveScore.has("status_desc")) ? liveScore.getString("status_desc") : statusDesc;
                statusDesc = statusDesc == null ? "" : statusDesc;
                periodicTime = (liveScore != null && liveScore.has("current_time")) ? liveScore.getString("current_time") : "";
                periodicTime = periodicTime == null ? "" : periodicTime;

                homeScore = (liveScore != null && liveScore.has("home")) ? liveScore.getString("home") : null;
                awayScore = (liveScore != null && liveScore.has("away")) ? liveScore.getString("away") : null;
                // The result is "home:away", so home 2 and away 1 give "2:1"; both scores are
                // needed, otherwise it is empty.
                matchResult = (liveScore != null && (homeScore != null & awayScore != null)) ? homeScore + ":" + awayScore : "";
                // A status inside the live score wins over both the stored and the derived status.
                matchStatus = liveScore != null ? (liveScore.has("status") ? liveScore.getInt("status") : matchStatus) : matchStatus;

                // On a duplicate key only start time, priorities, coverage, status, counters and
                // the live fields change; teams, names, aliases, game_id and sport type keep their
                // first stored values.
                fixtureSQl = "insert into matche(parent_match_id,home_team,away_team,start_time,game_id,competition_id,competition_name,c_binomen,c_priority,category_id,category_name,cat_priority,country_id,country_name,t_binomen,ct_priority,sport_id,sport_name,s_binomen,s_priority,sport_type_id,sport_type_name,live_coverage,status,side_bets,active_outcomes,status_desc,periodic_time,result,live_timestamp,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now()) on duplicate key update start_time=?,c_priority=?,cat_priority=?,ct_priority=?,s_priority=?,live_coverage=?,status=?,side_bets=?,active_outcomes=?,status_desc=?,periodic_time=?,result=?,live_timestamp=now()";
                // Parameters are bound in column order and then again for the update list; a new
                // column must be added in both places, in matching order.
                executeUpdate(connMDB, fixtureSQl, matchId, homeTeam, awayTeam, startTime, gameId, competitionId, competitionName, cBinomen, cPriority, categoryId, categoryName, catPriority, countryId, countryName, ctBinomen, ctPriority, sportId, sportName, sBinomen, sPriority, sportTypeId, sportTypeName, live, matchStatus, sideBets, activeOutcomes, statusDesc, periodicTime, matchResult,
                        startTime, cPriority, catPriority, ctPriority, sPriority, live, matchStatus, sideBets, activeOutcomes, statusDesc, periodicTime, matchResult);

                // matche_selection holds a subset of the fixture and refreshes start time, status,
                // result, description and periodic time on conflict.
                selectionSQl = "insert into matche_selection (parent_match_id,home_team,away_team,start_time,game_id,competition_id,competition_name,sport_id,sport_name,status,result,periodic_time,status_desc,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,now()) on duplicate key update start_time=?,status=?,result=?,status_desc=?,periodic_time=?";
                executeUpdate(connMDB, selectionSQl, matchId, homeTeam, awayTeam, startTime, gameId, competitionId, competitionName, sportId, sportName, matchStatus, matchResult, periodicTime, statusDesc,
                        startTime, matchStatus, matchResult, statusDesc, periodicTime);

            } else {

                /*
                Delete match-related data;matche,odds,selections & save in matche_invalid table
                 */

                System.out.println(consumerTag + "Delete any match-related data;matche,odds,selections & save in matche_invalid table ****** ");

                // The three deletes and the invalid marker commit together with the final commit
                // below.
                executeUpdate(connMDB, "delete from matche where parent_match_id = ?", matchId);
                executeUpdate(connMDB, "delete from prematch_odd where parent_match_id = ?", matchId);
                executeUpdate(connMDB, "delete from matche_selection where parent_match_id = ?", matchId);
                executeUpdate(connMDB, "insert into matche_invalid(parent_match_id,created) values(?,now()) on duplicate key update status = null", matchId);
                matchStatus = 11;
            }

            // One commit covers all match writes; an exception before it leaves them uncommitted.
            connMDB.commit();
            ackStatus = 1;
        } catch (Exception e) {
            // Failures are logged and still reported as 1.
            ackStatus = 1;
            this.ELOGGER.error(consumerTag + "Exception ****** " + e);
            System.out.println(consumerTag + "fixture Exception ****** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
            if (connBDB != null) {
                connBDB.close();
            }
        }

        return ackStatus;
    }

    /**
     * Groups incoming lines by sub_type_id, splits the groups into buckets, writes each bucket on
     * a pooled thread, and then publishes a slim follow-up message. It returns the market and line
     * counts, or null on any exception or failed bucket, which nacks the delivery in run().
     */
    public JSONObject onOddsChange(JSONObject json, Channel channel) throws SQLException {

        String consumerTag = "ODDS_CHANGE *** ";
        JSONObject ackStatus = null;

        try {
            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            String subTypeID;

            // A message without markets gives no groups and no tasks, but the follow-up is still
            // published and counts of 0 are returned.
            JSONArray marketsLines = json.has("markets") ? json.getJSONArray("markets") : new JSONArray();
            JSONObject liveScore = json.has("live_score") ? json.getJSONObject("live_score") : null;
            int productId = json.has("producer") ? json.getInt("producer") : 3;

            System.out.println("transactionalType " + this.transactionalType);
            // The helper count sizes a new pool made for this message; a count below 1 makes
            // newFixedThreadPool throw, so the method returns null.
            int consumerHelpers = this.props.getSportsBookHelpers(this.transactionalType); //number of processor helpers for each transactional type

            ExecutorService es = Executors.newFixedThreadPool(consumerHelpers);
            List<Callable<Integer>> tasks;

            // marketSet and markets grow together, so a sub type's position in marketSet is its
            // group's index in markets; lines without sub_type_id all group under null.
            ArrayList<String> marketSet = new ArrayList<>();
            JSONArray markets = new JSONArray();
            for (int counter = 0; counter < marketsLines.length(); counter++) {
                JSONObject marketLine = marketsLines.getJSONObject(counter);
                subTypeID = marketLine.has("sub_type_id") ? marketLine.getString("sub_type_id") : null;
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
            // Bucket size is markets divided by helpers, at least 1. With 7 markets and 3 helpers
            // the size is 2, giving buckets of 2, 2, 2 and a last one of 1, so four tasks share
            // three threads; with 2 markets and 5 helpers the size is 1 and two tasks run.
            int marketsPerHelper = marketsCount / consumerHelpers;
            int consumerCapacity = (marketsPerHelper == 0) ? 1 : marketsPerHelper;

            //distribute market lines workload among the consumer's helper threads
            tasks = new ArrayList<>();
            JSONArray ts = new JSONArray();
            for (int counter = 0; counter < marketsCount; counter++) {
                JSONObject market = markets.getJSONObject(counter);
                ts.put(market);
                if (ts.length() == consumerCapacity) {
                    // Each lambda captures its own bucket and copies of the ids, because ts is
                    // replaced with a new array right after.
                    JSONArray bucket = ts;
                    String mId = matchId;
                    int pId = productId;
                    Callable<Integer> task = () -> {
                        return this.onOddsChangeTask(mId, bucket, channel, pId);
                    };
                    tasks.add(task);
                    ts = new JSONArray(); //start the next helper's bucket
                }
            }

            if (ts.length() != 0) { //push the remainders to last bucket
                JSONArray bucket = ts;
                String mId = matchId;
                int pId = productId;
                Callable<Integer> task = () -> {
                    return this.onOddsChangeTask(mId, bucket, channel, pId);
                };
                tasks.add(task);
            }

            if (!tasks.isEmpty()) {
                // invokeAll blocks until every bucket has finished. A bucket that returned -1 or
                // threw fails the message: no follow-up is published and run() does not ack it.
                List<Future<Integer>> results = es.invokeAll(tasks);
                // The pool is shut down once all results are in, so its threads end with this
                // message.
                this.config.awaitTerminationAfterShutdown(es);
                for (Future<Integer> result : results) {
                    if (result.get() != 1) {
                        throw new Exception("Odds bucket failed");
                    }
                }
            }

            /**
             * ****************************************************
             * Publish message to the Fixture/LiveScore Queue
             * *****************************************************
             */

            String transType = liveScore != null ? "live_score" : "prematch_odds_change";
            // The routing key depends on whether live_score is present; the payload carries only
            // the ids and the live score, and onFixtureChange reloads everything else from the
            // matche row.
            String queueName = liveScore != null ? "KWIK_SPORTS_BOOK_LIVESCORE" : "KWIK_SPORTS_BOOK_FIXTURE";
            JSONObject queueJson = new JSONObject();
            queueJson.put("parent_match_id", matchId);
            queueJson.put("producer", productId);
            queueJson.put("live_score", liveScore);

            JSONObject msg = new JSONObject();
            msg.put("message_type", transType);
            msg.put("message", queueJson);

            byte[] msgStr = msg.toString().getBytes();
            // Sent on the channel passed in, which run() supplies as the channel that delivered
            // the message.
            channel.basicPublish("KWIK_SPORTS_BOOK", queueName, null, msgStr);

            ackStatus = new JSONObject();
            ackStatus.put("market_count", marketsCount);
            ackStatus.put("line_count", marketLinesCount);

        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Handles one bucket of markets on a helper thread with its own connection: for each line it
     * updates or inserts prematch_odd rows, then publishes one odds_change message per market.
     * Returns 1 once every market is done and -1 after any exception, by which time earlier
     * markets may already be written and published.
     */
    public int onOddsChangeTask(String matchId, JSONArray markets, Channel channel, int productId) throws SQLException {
        ResultSet lineData, outcomeData;

        Connection connMDB = null;
        String specifiers, specifierId, specifierVal;
        String subTypeID, oddValue, oddVal, probability, outcomeKey;
        String outcomeDef, outcomeName, outcomeID, number, outcomeSQl, selectSQl, tnumber, key, eventOddID;
        int ackStatus = -1;
        // "#.00" yields two decimals and drops a leading zero, so 0.5 formats as ".50", which
        // still parses back as 0.5.
        DecimalFormat df = new DecimalFormat("#.00");

        int live = (productId == 1) ? 1 : 0;
        try {
            connMDB = HikariCP.getConnection("mdb");

            for (int mcounter = 0; mcounter < markets.length(); mcounter++) {
                JSONObject market = markets.getJSONObject(mcounter);

                String decimalPart;
                String[] specifierValArr;
                Double probabilityValue, previousOdds, expectedReturn, currentOddValue;
                int status;
                boolean exclude;
                int oStatus;
                int mStatus;
                subTypeID = market.has("sub_type_id") ? market.getString("sub_type_id") : null;
                JSONArray marketLines = market.has("lines") ? market.getJSONArray("lines") : new JSONArray();

                int qualifyCount = 0;
                int activeCount = 0;
                JSONArray lines = new JSONArray();
                for (int counter = 0; counter < marketLines.length(); counter++) {
                    JSONObject marketLine = marketLines.getJSONObject(counter);

                    // A line without market_status is treated as Deactivated.
                    String marketLineStatusStr = marketLine.has("market_status") ? marketLine.getString("market_status") : "Deactivated";
                    specifiers = (marketLine.has("specifiers") && !marketLine.isNull("specifiers") && !marketLine.getString("specifiers").isEmpty()) ? marketLine.getString("specifiers") : "";

                    JSONArray outcomes = marketLine.has("odds") ? marketLine.getJSONArray("odds") : new JSONArray();
                    int outcomesCount = outcomes.length();

                    int marketLineStatus;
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
                            break;
                    }

                    // lines whose total is not a half value are excluded
                    exclude = false;
                    // Specifiers are pipe-separated key=value pairs and only a "total" key can
                    // exclude a line. For example total=2.5 is kept, while total=2 (decimal part
                    // taken as "0") and total=2.25 (decimal part "25") are excluded.
                    String[] specifiersArr = specifiers != null ? specifiers.split("\\|") : new String[]{};
                    for (String specifierItemString : specifiersArr) {
                        String[] specifierItemArr = specifierItemString != null ? specifierItemString.split("\\=") : new String[]{};

                        if (specifierItemArr.length == 2) {
                            specifierId = specifierItemArr[0];
                            specifierVal = specifierItemArr[1];

                            if (specifierId.equalsIgnoreCase("total")) {

                                specifierValArr = specifierVal != null ? specifierVal.split("\\.") : new String[]{};
                                decimalPart = specifierValArr.length == 2 ? specifierValArr[1] : "0";

                                if (!Objects.equals(decimalPart, "5")) {
                                    exclude = true;
                                }
                            }
                        }
                    }

                    JSONArray lineOutcomes = new JSONArray();
                    // A line with no outcomes is a pure status change: every stored row with the
                    // same sub type and the exact same specifiers string moves to the line status,
                    // skipping rows already there; this runs even for an excluded total.
                    if (outcomesCount == 0) {
                        selectSQl = "select event_odd_id,active,status from prematch_odd where parent_match_id=? and sub_type_id=? and specifiers=?";
                        lineData = HikariCP.fetchAll(connMDB, selectSQl, matchId, subTypeID, specifiers);

                        while (lineData.next()) {
                            eventOddID = lineData.getString("event_odd_id");
                            mStatus = Integer.parseInt(lineData.getString("active"));
                            oStatus = Integer.parseInt(lineData.getString("status"));

                            if (!(mStatus == marketLineStatus && oStatus == marketLineStatus)) { //only update when status is different from incoming one
                                String idSQl = "update prematch_odd set active=?,status=?,is_player=? where event_odd_id=?";
                                executeUpdate(connMDB, idSQl, marketLineStatus, marketLineStatus, productId, eventOddID);
                            }
                        }
                    } else if (!exclude) {
                        for (int count = 0; count < outcomes.length(); count++) {
                            JSONObject outcome = outcomes.getJSONObject(count);

                            outcomeID = outcome.has("outcome_id") ? outcome.getString("outcome_id") : null;
                            outcomeName = outcome.has("outcome_name") ? outcome.getString("outcome_name") : null;
                            // Missing or "NaN" odds become 0.00, which the check below lifts to
                            // 1.01.
                            oddVal = (outcome.has("odd_value") && !"NaN".equals(outcome.getString("odd_value"))) ? outcome.getString("odd_value") : "0.00";

                            // Exact even-money strings are raised before formatting; other values
                            // at or below 1 are caught after formatting, so a stored odd is never
                            // below 1.01.
                            if (oddVal.equalsIgnoreCase("1") || oddVal.equalsIgnoreCase("1.00") || oddVal.equalsIgnoreCase("1.001")) {
                                oddVal = "1.01";
                            }
                            // Formatting rounds to two decimals, so "2.456" becomes "2.46".
                            oddValue = df.format(Double.parseDouble(oddVal));
                            outcomeDef = outcome.has("outcome_def") ? outcome.getString("outcome_def") : null;
                            status = outcome.has("status") ? outcome.getInt("status") : 0;
                            // An outcome's own status counts only on an Active line; on any other
                            // line every outcome takes the line's status.
                            status = marketLineStatus == 1 ? status : marketLineStatus;

                            if (Double.parseDouble(oddValue) <= 1) {
                                oddValue = "1.01";
                            }

                            currentOddValue = Double.parseDouble(oddValue);
                            previousOdds = currentOddValue;

                            probability = (outcome.has("probability") && !"NaN".equals(outcome.getString("probability"))) ? outcome.getString("probability") : "0.00";


                            probabilityValue = Double.parseDouble(probability);

                            // Prematch probabilities are capped at 0.5 before the product check.
                            if (live == 0 && probabilityValue > 0.5) {
                                probabilityValue = 0.5;
                            }

                            if (live == 0) {// Prematch: odd times probability must not exceed 1
                                // The product of odd and probability is brought to 1 or less by
                                // lowering the probability in 0.01 steps, floored at 0.01. For
                                // example odd 3.00 with probability 0.45 gives 1.35, and the loop
                                // stops at 0.33, where the product is 0.99.
                                expectedReturn = currentOddValue * probabilityValue;
                                if (expectedReturn > 1) {
                                    do {
                                        probabilityValue = probabilityValue - 0.01;
                                        probabilityValue = Math.round(probabilityValue * 100.0) / 100.0;
                                        expectedReturn = currentOddValue * probabilityValue;
                                        if (probabilityValue <= 0.01) {
                                            probabilityValue = 0.01;
                                            expectedReturn = currentOddValue * probabilityValue;
                                            break;
                                        }
                                    } while (expectedReturn > 1); //fix probability first

                                    // Still above 1 only when the probability hit its 0.01 floor,
                                    // which takes an odd above 100; the odd is then lowered in
                                    // 0.01 steps, not below 1.01, and stored in plain double text
                                    // instead of the two-decimal format.
                                    if (expectedReturn > 1) {

                                        do {
                                            currentOddValue = currentOddValue - 0.01;
                                            currentOddValue = Math.round(currentOddValue * 100.0) / 100.0;
                                            expectedReturn = currentOddValue * probabilityValue;
                                            if (currentOddValue <= 1.01) {
                                                currentOddValue = 1.01;
                                                expectedReturn = currentOddValue * probabilityValue;
                                                break;
                                            }
                                        } while (expectedReturn > 1);

                                        oddValue = String.valueOf(currentOddValue);
                                    }
                                }
                            }

                            boolean toReplace = false;
                            number = "";
                            tnumber = "";
                            key = "";
                            // Under and over outcomes take the text after " under " or " over ",
                            // cut at the first "&", as the total; "Team A over 2.5" gives "2.5".
                            // Both words need a space on each side to match.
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

                            // The text inside the last pair of parentheses becomes the handicap,
                            // so "Team A (-1)" gives "-1".
                            if (outcomeName != null && outcomeName.contains("(")) {
                                tnumber = outcomeName.substring((outcomeName.lastIndexOf("(") + 1), outcomeName.lastIndexOf(")"));
                                toReplace = true;
                            }

                            if (outcomeDef != null && outcomeDef.contains("{$competitor2}")) {
                                toReplace = true;
                            }

                            if (outcomeDef != null && outcomeDef.contains("{$competitor1}")) {
                                toReplace = true;
                            }

                            if (outcomeDef != null && outcomeDef.contains("draw")) {
                                toReplace = true;
                            }

                            // The key is the definition with its placeholders filled: competitors
                            // become "1" and "2", "draw" becomes "X", {total} becomes the number,
                            // each hcp form becomes the handicap, and remaining "$" signs are
                            // removed. For example "{$competitor1} ({+hcp})" with name "Team A
                            // (-1)" gives "1 (-1)". With no definition, or no placeholder found,
                            // the outcome name is used instead.
                            if (toReplace) {
                                outcomeKey = outcomeDef != null ? outcomeDef
                                        .replace("{$competitor2}", "2")
                                        .replace("{$competitor1}", "1")
                                        .replace("draw", "X")
                                        .replace("{total}", number)
                                        .replace("({+hcp})", "(" + tnumber + ")")
                                        .replace("({-hcp})", "(" + tnumber + ")")
                                        .replace("({hcp})", "(" + tnumber + ")")
                                        .replace("$", "") : null;

                            } else {
                                outcomeKey = null;
                            }
                            if (outcomeKey == null) {
                                outcomeKey = outcomeName;
                            }

                            assert outcomeKey != null;

                            // The stored row is found by match, sub type and key, not by
                            // specifiers; if several rows match, the highest event_odd_id is
                            // taken.
                            selectSQl = "select event_odd_id,odd_value,status,active,is_player as producer from prematch_odd where parent_match_id=? and sub_type_id=? and outcome_name=? order by 1 desc limit 1";
                            outcomeData = HikariCP.fetchAll(connMDB, selectSQl, matchId, subTypeID, outcomeKey);
                            if (outcomeData.first()) {
                                eventOddID = outcomeData.getString("event_odd_id");
                                mStatus = Integer.parseInt(outcomeData.getString("active"));
                                oStatus = Integer.parseInt(outcomeData.getString("status"));
                                // The stored odd becomes the previous odd; a null stored odd
                                // counts as 1.01.
                                previousOdds = outcomeData.getString("odd_value") != null ? Double.parseDouble(outcomeData.getString("odd_value")) : 1.01;

                                if (!(mStatus == marketLineStatus && oStatus == status) || !previousOdds.equals(currentOddValue)) { //only update when status or odds differ from the incoming ones

                                    outcomeSQl = "update prematch_odd set active=?,outcome_name=?,outcome_id=?,specifiers=?,status=?,prev_odd_value=?,odd_value=?,probability_value=?,is_player=? where event_odd_id=?";
                                    // prev_odd_value is written as the odd stored before this
                                    // message, so it trails the new odd by one change.
                                    executeUpdate(connMDB, outcomeSQl, marketLineStatus, outcomeKey, String.valueOf(outcomeID), specifiers, status, previousOdds, oddValue, probabilityValue, productId, eventOddID);
                                }
                            } else {
                                outcomeSQl = "insert into prematch_odd (parent_match_id,sub_type_id,outcome_id,outcome_def,active,status,outcome_name,odd_value,prev_odd_value,probability_value,outcome_alias,specifiers,is_player,created) values(?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
                                // A new row starts with prev_odd_value equal to its current odd.
                                executeUpdate(connMDB, outcomeSQl, matchId, subTypeID, String.valueOf(outcomeID), String.valueOf(outcomeDef), marketLineStatus, status, outcomeKey, oddValue, oddValue, probabilityValue, String.valueOf(outcomeName), specifiers, productId);
                            }

                            JSONObject lineOutcome = new JSONObject();
                            lineOutcome.put("outcome_id", outcomeID);
                            lineOutcome.put("outcome_key", outcomeKey);
                            lineOutcome.put("outcome_name", outcomeName);
                            lineOutcome.put("odd_value", Double.parseDouble(oddValue));
                            // For a new row this is the odd before the prematch adjustment; for an
                            // existing row it is the stored odd.
                            lineOutcome.put("prev_odd_value", previousOdds);
                            lineOutcome.put("status", status);
                            lineOutcome.put("index", count);

                            lineOutcomes.put(lineOutcome);
                        }
                    }

                    // Excluded lines are left out of the published market, though any status
                    // update for an outcome-less line above has already run.
                    if (!exclude) {
                        if (outcomesCount == 2 || outcomesCount == 3) {
                            qualifyCount++;
                            if (marketLineStatus != 0) {
                                activeCount++;
                            }
                        }

                        JSONObject line = new JSONObject();
                        line.put("status", marketLineStatus);
                        line.put("specifiers", specifiers);
                        line.put("outcomes", lineOutcomes);
                        lines.put(line);
                    }
                }

                JSONObject message = new JSONObject();
                message.put("parent_match_id", matchId);
                message.put("sub_type_id", subTypeID);
                message.put("live", live);
                message.put("markets", lines);

                JSONObject msg = new JSONObject();
                msg.put("message_type", "odds_change");
                msg.put("message", message);
                // Published to the redis_odds exchange with an empty routing key; the message
                // lists every non-excluded line of the market, each with its status, specifiers
                // and outcomes.
                channel.basicPublish(props.getExchange("redis_odds"), "", null, msg.toString().getBytes());


            }

            ackStatus = 1;

        } catch (Exception e) {
            this.ELOGGER.error("Exception *** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Applies one status to every odd of a match, clears its counters unless the status is Active
     * or HandedOver, and republishes the stored match as a fixture_change snapshot. Returns 1, or
     * -1 after an exception.
     */
    public int onBetStop(JSONObject json) throws SQLException {

        ResultSet matchesData;
        Connection connMDB = null;
        int ackStatus = -1;

        String consumerTag = "BET_STOP *** ";

        try {
            connMDB = HikariCP.getConnection("mdb");
            String sportId, matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            String marketStatus = json.has("status") ? json.getString("status") : "Deactivated";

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
                default:
                    // Unlike the odds path, an unrecognised status maps to 1 (Active) here; only a
                    // missing status falls back to Deactivated.
                    marketStatusInt = 1;
                    break;
            }

            String betstopSQl = "update prematch_odd set active=?, status=? where parent_match_id=?";
            // Sets both active and status on all odds of the match, whatever their sub type.
            HikariCP.execute(connMDB, betstopSQl, marketStatusInt, marketStatusInt, matchId);

            if (!(marketStatusInt == 1 || marketStatusInt == 3)) {
                String updateSQl = "update matche set active_outcomes = 0,side_bets = 0 where parent_match_id=? ";
                HikariCP.execute(connMDB, updateSQl, matchId);
            }

            String startTime, homeTeam, awayTeam, cBinomen, competitionName, competitionId, gameId, countryId, countryName, ctBinomen, sportName, sBinomen, marketsString, statusDesc, periodicTime, sportTypeId, sportTypeName, matchResult;
            int cPriority, ctPriority, sPriority, matchStatus, matchPriority, smsPriority, boosted, videoCoverage;

            String matcheSQl = "select m.parent_match_id,m.home_team,m.away_team,m.start_time,m.game_id,m.competition_id,m.competition_name,m.c_binomen,m.c_priority,m.country_id,m.country_name,m.t_binomen as ct_binomen,m.ct_priority,m.sport_id,m.sport_name,m.s_binomen,m.s_priority,m.sport_type_id,m.sport_type_name,m.priority,m.sms_priority,m.prioritize as boosted,m.status,m.status_desc,m.result,m.periodic_time,timestampdiff(minute,m.start_time,now()) as diff,m.side_bets,m.active_outcomes,m.markets_string,m.video_coverage from matche m where m.parent_match_id = ?";
            matchesData = HikariCP.fetchAll(connMDB, matcheSQl, matchId);
            // With no stored match nothing is published, yet the odds update above stands and the
            // message is acked.
            if (matchesData.first()) {
                startTime = matchesData.getString("start_time");
                homeTeam = matchesData.getString("home_team");
                awayTeam = matchesData.getString("away_team");

                gameId = matchesData.getString("game_id");
                competitionId = matchesData.getString("competition_id");
                competitionName = matchesData.getString("competition_name");
                cBinomen = matchesData.getString("c_binomen");
                cPriority = matchesData.getString("c_priority") != null ? Integer.parseInt(matchesData.getString("c_priority")) : 1;
                countryId = matchesData.getString("country_id");
                countryName = matchesData.getString("country_name");
                ctBinomen = matchesData.getString("ct_binomen");
                ctPriority = matchesData.getString("ct_priority") != null ? Integer.parseInt(matchesData.getString("ct_priority")) : 1;
                sportId = matchesData.getString("sport_id");
                sportName = matchesData.getString("sport_name");
                sBinomen = matchesData.getString("s_binomen");
                sPriority = matchesData.getString("s_priority") != null ? Integer.parseInt(matchesData.getString("s_priority")) : 1;
                sportTypeId = matchesData.getString("sport_type_id");
                sportTypeName = matchesData.getString("sport_type_name");
                marketsString = matchesData.getString("markets_string");

                // status is parsed with no null check, so a row with a null status throws and the
                // result is -1.
                matchStatus = Integer.parseInt(matchesData.getString("status"));
                statusDesc = matchesData.getString("status_desc");
                periodicTime = matchesData.getString("periodic_time");
                matchResult = matchesData.getString("result");
                matchPriority = matchesData.getString("priority") != null ? Integer.parseInt(matchesData.getString("priority")) : 1;
                smsPriority = matchesData.getString("sms_priority") != null ? Integer.parseInt(matchesData.getString("sms_priority")) : 0;
                boosted = matchesData.getString("boosted") != null ? Integer.parseInt(matchesData.getString("boosted")) : 0;
                videoCoverage = matchesData.getString("video_coverage") != null ? Integer.parseInt(matchesData.getString("video_coverage")) : 0;

                JSONObject message = new JSONObject();
                message.put("parent_match_id", matchId);
                message.put("home_team", homeTeam);
                message.put("away_team", awayTeam);
                message.put("start_time", startTime);
                message.put("game_id", gameId);
                message.put("competition_id", competitionId);
                message.put("competition_name", competitionName);
                message.put("competition_priority", cPriority);
                message.put("competition_alias", cBinomen);
                message.put("country_id", countryId);
                message.put("country_name", countryName);
                message.put("country_priority", ctPriority);
                message.put("country_alias", ctBinomen);
                message.put("sport_id", sportId);
                message.put("sport_name", sportName);
                message.put("sport_priority", sPriority);
                message.put("sport_alias", sBinomen);
                message.put("sport_type_id", sportTypeId);
                message.put("sport_type_name", sportTypeName);
                message.put("status", matchStatus);
                // The snapshot always reports b_status 1, zero markets and is_active 0, whatever
                // the stored counts.
                message.put("b_status", 1);
                message.put("priority", matchPriority);
                message.put("sms_priority", smsPriority);
                message.put("boosted", boosted);
                message.put("markets_count", 0);
                message.put("is_active", 0);
                message.put("markets_string", marketsString);
                message.put("video_coverage", videoCoverage);
                message.put("result", matchResult);
                message.put("status_desc", statusDesc);
                message.put("periodic_time", periodicTime);

                JSONObject msg = new JSONObject();
                msg.put("message_type", "fixture_change");
                msg.put("message", message);
                // Sent on the channel field that run() set for this message.
                this.channel.basicPublish(props.getExchange("redis_fixture"), "", null, msg.toString().getBytes());
            }

            ackStatus = 1;

        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Sets b_status to the incoming status on every match whose status equals the producer's live
     * flag: producer 1 touches matches in status 1, every other producer those in status 0.
     */
    public int onProducerState(JSONObject json) throws SQLException {

        int status, productId;
        Connection connMDB = null;
        int ackStatus = -1;
        int numRows;
        String consumerTag = "PRODUCER_STATE *** ";
        try {
            connMDB = HikariCP.getConnection("mdb");

            productId = json.has("producer") ? json.getInt("producer") : 3;
            status = json.has("status") ? json.getInt("status") : 0;
            int live = (productId == 1) ? 1 : 0;

            String updateSQl = "update matche set b_status=? where status=?";

            String productName = live == 1 ? "LIVE" : "PREMATCH";
            numRows = HikariCP.execute(connMDB, updateSQl, status, live);
            // Status 1 reads as activation in the log text and any other value as suspension.
            String txtResponse = (status == 1) ? productName + ":Activating ALL SUSPENDED " + productName + " markets" : productName + ":Suspending ALL ACTIVE " + productName + " markets";
            this.ILOGGER.info(consumerTag + txtResponse);

            // The alert and the publish happen only for a status of 0 when the update reported
            // changed rows; an activation is only logged.
            if (numRows != 0 && status == 0) {
                String[] messagesRaw = {txtResponse};
                List<String> messages = new ArrayList<>(Arrays.asList(messagesRaw));

                HikariCP.sendAlerts(messages, "PRODUCER_STATE");

                JSONObject message = new JSONObject();
                // The status is carried as a string value in the payload.
                message.put("value", String.valueOf(status));
                message.put("id", "-1");
                message.put("scope", "producer_state");

                JSONObject msg = new JSONObject();
                msg.put("message_type", "producer_state");
                msg.put("message", message);
                this.channel.basicPublish(props.getExchange("redis_odds"), "", null, msg.toString().getBytes());
            }

            ackStatus = 1; //ack
        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Stores the markets field as given in the match's markets_string, which onFixtureChange and
     * onBetStop read back; a missing field stores null.
     */
    public int onMarketsChange(JSONObject json) throws SQLException {
        Connection connMDB = null;
        int ackStatus = -1;
        String consumerTag = "MARKETS_CHANGE *** ";

        try {
            connMDB = HikariCP.getConnection("mdb");

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            String marketsString = json.has("markets") ? json.getString("markets") : null;

            String updateSQl = "update matche set markets_string = ? where parent_match_id=? ";
            HikariCP.execute(connMDB, updateSQl, marketsString, matchId);

            ackStatus = 1;
        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + "Exception *** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Sets status "4" on matching bet_cancel rows, one update per market, keyed by match, start
     * and end time, sub type and specifiers. A missing markets array throws and the result is -1.
     */
    public int onRollBackBetCancel(JSONObject json) throws SQLException {
        Connection connMDB = null;
        int ackStatus = -1;
        String consumerTag = "MARKETS_CHANGE *** ";

        try {
            connMDB = HikariCP.getConnection("mdb");

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            String start_time = json.has("start_time") ? json.getString("start_time") : null;
            String end_time = json.has("end_time") ? json.getString("end_time") : null;
            JSONArray markets = json.has("markets") ? json.getJSONArray("markets") : null;
            String status = "4";
            String betcancelSQl = "";
            for (int mcounter = 0; mcounter < markets.length(); mcounter++) {
                JSONObject market = markets.getJSONObject(mcounter);
                String subTypeID = market.has("sub_type_id") ? market.getString("sub_type_id") : null;
                // Missing, null or empty specifiers become "", so they match rows that onBetCancel
                // stored the same way.
                String specifiers = (market.has("specifiers") && !market.isNull("specifiers") && !market.getString("specifiers").isEmpty()) ? market.getString("specifiers") : "";
                String desc = (market.has("desc") && !market.isNull("desc") && !market.getString("desc").isEmpty()) ? market.getString("desc") : "";

                String updateSQl = "update bet_cancel set status = ? where parent_match_id=? and start_time=? and end_time=? and sub_type_id=? and specifiers=?  ";
                HikariCP.execute(connMDB, updateSQl, status, matchId, start_time, end_time, subTypeID, specifiers);
            }


            ackStatus = 1;
        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + " onRollBackBetCancel Exception *** " + e);
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Inserts one bet_cancel row per market with status "1" and the message's time window; start
     * and end time are stored as null when absent, and a missing markets array throws, giving -1.
     */
    public int onBetCancel(JSONObject json) throws SQLException {
        Connection connMDB = null;
        int ackStatus = -1;
        String consumerTag = "MARKETS_CHANGE *** ";

        try {
            connMDB = HikariCP.getConnection("mdb");

            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;
            String start_time = json.has("start_time") ? json.getString("start_time") : null;
            String end_time = json.has("end_time") ? json.getString("end_time") : null;
            JSONArray markets = json.has("markets") ? json.getJSONArray("markets") : null;
            String status = "1";
            String betcancelSQl = "";
            for (int mcounter = 0; mcounter < markets.length(); mcounter++) {
                JSONObject market = markets.getJSONObject(mcounter);
                String subTypeID = market.has("sub_type_id") ? market.getString("sub_type_id") : null;
                // Specifiers are normalised to "" exactly as in the rollback, so the two handlers
                // key rows the same way.
                String specifiers = (market.has("specifiers") && !market.isNull("specifiers") && !market.getString("specifiers").isEmpty()) ? market.getString("specifiers") : "";

                betcancelSQl = "insert into bet_cancel (parent_match_id,start_time,end_time,sub_type_id,specifiers,status,created) values(?,?,?,?,?,?,now())";
                HikariCP.execute(connMDB, betcancelSQl, matchId, start_time, end_time, subTypeID, specifiers, status);

            }
            ackStatus = 1;

        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + " onBetCancel Exception *** " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connMDB != null) {
                connMDB.close();
            }
        }
        return ackStatus;
    }

    /**
     * Stops new tasks, waits up to 60 seconds for running ones, then forces shutdown; when
     * interrupted it forces shutdown and restores the thread's interrupt flag for the caller.
     */
    public void awaitTerminationAfterShutdown(ExecutorService threadPool) {
        threadPool.shutdown();
        try {
            if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException ex) {
            threadPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Recomputes the active flag of every number in the pool: a number is free (1) when no matche
     * row in status 0 or 1 uses it, and taken (0) otherwise. Updates are batched, with a commit
     * every 500 rows and once more for any remainder.
     */
    public void onReclaimGameIds(int sportId, Connection connMDB) throws SQLException {
        ResultSet matcheData;

        String gameID;
        String stmtSQl;
        PreparedStatement stmt;
        int active, frequency;
        // Sport 1 rebuilds game_ids in a single pass; any other sport rebuilds game_ids_5 page by
        // page.
        if (sportId == 1) {
            this.ELOGGER.error(consumerTag + " *** 4-Digit Ids exhausted;RECLAIM");
            stmtSQl = "update game_ids set active=? where number = ?";
            stmt = connMDB.prepareStatement(stmtSQl);

            int bucketSize = 500;
            int batchSize = 0;

            ResultSet idsData = HikariCP.fetchAll(connMDB, "select number from game_ids");
            while (idsData.next()) {
                gameID = idsData.getString("number");
                // Only the number of rows matters, and it is found by stepping through them.
                matcheData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?", gameID);
                frequency = 0;
                while (matcheData.next()) {
                    frequency++;
                }
                active = (frequency == 0) ? 1 : 0;
                stmt.setInt(1, active);
                stmt.setString(2, gameID);
                stmt.addBatch();

                batchSize++;

                // With batches of 500, a pool of 1,200 numbers commits after 500, after 1,000, and
                // then for the last 200.
                if (batchSize == bucketSize || batchSize > bucketSize) { //fire with bucket
                    stmt.executeBatch();
                    connMDB.commit();
                    batchSize = 0;
                }
            }

            if (batchSize != 0) {//fire the remainder if any
                stmt.executeBatch();
                connMDB.commit();
                batchSize = 0;
            }

        } else {
            this.ELOGGER.error(consumerTag + " *** 5-Digit Ids exhausted;RECLAIM");
            stmtSQl = "update game_ids_5 set active=? where number = ?";
            stmt = connMDB.prepareStatement(stmtSQl);

            int bucketSize = 500;
            int batchSize = 0;

            // Pages of 1000 are read with limit offset,count, and a page shorter than 1000 ends
            // the loop. For 2,500 numbers the offsets are 0, 1000 and 2000, and the third page of
            // 500 stops it.
            int perPage = 1000;
            int page = 1;
            boolean isMore = false;
            do {
                int offset = (page - 1) * perPage;
                int idCount = 0;
                ResultSet idsData = HikariCP.fetchAll(connMDB, "select number from game_ids_5 limit ?,?", offset, perPage);

                while (idsData.next()) {
                    gameID = idsData.getString("number");
                    matcheData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?", gameID);
                    frequency = 0;
                    while (matcheData.next()) {
                        frequency++;
                    }
                    active = (frequency == 0) ? 1 : 0;

                    stmt.setInt(1, active);
                    stmt.setString(2, gameID);
                    stmt.addBatch();
                    batchSize++;

                    if (batchSize == bucketSize || batchSize > bucketSize) { //fire with bucket
                        stmt.executeBatch();
                        connMDB.commit();
                        batchSize = 0;
                    }

                    idCount++;
                }

                if (batchSize != 0) {//fire the remainder if any
                    stmt.executeBatch();
                    connMDB.commit();
                    batchSize = 0;
                }

                // A pool that is an exact multiple of 1000 costs one extra empty page before the
                // loop stops.
                isMore = idCount >= perPage;
                page++;

            } while (isMore);
        }
        stmt.close();
    }

    /**
     * Binds params in order, the first to position 1, with setObject, runs the statement and
     * returns the affected-row count; the statement closes even on failure, and committing is left
     * to the caller's connection.
     */
    private int executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
