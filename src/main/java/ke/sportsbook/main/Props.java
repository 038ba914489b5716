/*
 * Holds the application's Spring-injected settings and resolves them by mode, channel or database
 * name for the rest of the program. An appMode of "development", ignoring case, switches the AMQP
 * host, user and password, the mdb credentials and the betting API to their dev variants. The
 * constructor hands this instance to HikariCP.setProps before Spring injects the @Value fields, so
 * HikariCP must not read it until injection completes. Channel lookups return null or 0 for
 * unknown keys, while getDbConnections defaults to 10; getDatabases turns the configured database
 * list into the JSON entries that HikariCP.getDataSource scans.
 */
package ke.sportsbook.main;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Properties Setup */
@Component
public class Props {

    /**
     * Chooses between production and development values; only the text "development", compared
     * ignoring case, picks the dev variants in the getters below.
     */
    @Value("${sportsbook.app.mode}")
    private String appMode;

    //AMQP
    @Value("${sportsbook.amqp.rabbitmq.port}")
    private int amqpPort;

    @Value("${sportsbook.amqp.rabbitmq.host}")
    private String amqpHost;

    @Value("${sportsbook.amqp.rabbitmq.username}")
    private String amqpUser;

    @Value("${sportsbook.amqp.rabbitmq.password}")
    private String amqpPassword;

    /**
     * Development AMQP host and credentials, returned only when appMode is "development"; the port
     * has no dev variant.
     */
    @Value("${sportsbook.dev.amqp.rabbitmq.host}")
    private String amqpHostDev;

    @Value("${sportsbook.dev.amqp.rabbitmq.username}")
    private String amqpUserDev;

    @Value("${sportsbook.dev.amqp.rabbitmq.password}")
    private String amqpPasswordDev;

    //Exchange
    @Value("${sportsbook.amqp.rabbitmq.exchanges.default}")
    private String exchangeDefault;

    @Value("${sportsbook.amqp.rabbitmq.exchanges.redis.fixture}")
    private String exchangeRedisFixture;

    @Value("${sportsbook.amqp.rabbitmq.exchanges.redis.odds}")
    private String exchangeRedisOdds;

    /**
     * getExchange returns this value for the key "events_change".
     */
    @Value("${sportsbook.amqp.rabbitmq.exchanges.redis.events}")
    private String exchangeRedisEvents;

    //Queues
    @Value("${sportsbook.amqp.rabbitmq.queues.prematch}")
    private String queuePrematch;

    /**
     * Queue names per channel, returned by getSportingQueue under the keys prematch, live,
     * livescore, fixture and eventstats.
     */
    @Value("${sportsbook.amqp.rabbitmq.queues.live}")
    private String queueLive;

    @Value("${sportsbook.amqp.rabbitmq.queues.livescore}")
    private String queueLiveScore;

    @Value("${sportsbook.amqp.rabbitmq.queues.fixture}")
    private String queueFixtureChange;

    @Value("${sportsbook.amqp.rabbitmq.queues.eventstats}")
    private String queueEventStats;

    //Qos's
    @Value("${sportsbook.amqp.rabbitmq.qos.prematch}")
    private int qosPrematch;

    /**
     * Per-channel integers read by getSportingQOs; an unlisted channel gets 0 there, as it does
     * for the listener, consumer and helper counts below.
     */
    @Value("${sportsbook.amqp.rabbitmq.qos.live}")
    private int qosLive;

    @Value("${sportsbook.amqp.rabbitmq.qos.livescore}")
    private int qosLiveScore;

    @Value("${sportsbook.amqp.rabbitmq.qos.fixture}")
    private int qosFixtureChange;

    @Value("${sportsbook.amqp.rabbitmq.qos.eventstats}")
    private int qosEventStats;

    //Listeners
    @Value("${sportsbook.amqp.rabbitmq.listeners.prematch}")
    private int listenersPrematch;

    @Value("${sportsbook.amqp.rabbitmq.listeners.live}")
    private int listenersLive;

    @Value("${sportsbook.amqp.rabbitmq.listeners.livescore}")
    private int listenersLiveScore;

    @Value("${sportsbook.amqp.rabbitmq.listeners.fixture}")
    private int listenersFixtureChange;

    @Value("${sportsbook.amqp.rabbitmq.listeners.eventstats}")
    private int listenersEventStats;

    //Consumers
    @Value("${sportsbook.amqp.rabbitmq.consumers.prematch}")
    private int consumersPrematch;

    @Value("${sportsbook.amqp.rabbitmq.consumers.live}")
    private int consumersLive;

    @Value("${sportsbook.amqp.rabbitmq.consumers.livescore}")
    private int consumersLiveScore;

    @Value("${sportsbook.amqp.rabbitmq.consumers.fixture}")
    private int consumersFixtureChange;

    @Value("${sportsbook.amqp.rabbitmq.consumers.eventstats}")
    private int consumersEventStats;

    //Helpers
    @Value("${sportsbook.amqp.rabbitmq.helpers.prematch}")
    private int helpersPrematch;

    /**
     * Helper counts exist only for prematch and live, so getSportsBookHelpers returns 0 for the
     * other three channels.
     */
    @Value("${sportsbook.amqp.rabbitmq.helpers.live}")
    private int helpersLive;

    //DB's
    @Value("${datasource.databases}")
    private String[] databases;

    @Value("${ke.datasource.databases.mdb.url}")
    private String mdbUrl;

    @Value("${ke.datasource.databases.mdb.user}")
    private String mdbUser;

    @Value("${ke.datasource.databases.mdb.pwd}")
    private String mdbPass;

    /**
     * Dev credentials exist only for mdb; bdb and pdb use the same values in both modes.
     */
    @Value("${dev.datasource.databases.mdb.url}")
    private String mdbUrlDev;

    @Value("${dev.datasource.databases.mdb.user}")
    private String mdbUserDev;

    @Value("${dev.datasource.databases.mdb.pwd}")
    private String mdbPassDev;

    /**
     * Pool sizes handed to HikariCP through getDbConnections.
     */
    @Value("${ke.datasource.databases.mdb.connections}")
    private int mdbConnections;

    @Value("${ke.datasource.databases.bdb.url}")
    private String bdbUrl;

    @Value("${ke.datasource.databases.bdb.user}")
    private String bdbUser;

    @Value("${ke.datasource.databases.bdb.pwd}")
    private String bdbPass;

    @Value("${ke.datasource.databases.bdb.connections}")
    private int bdbConnections;

    @Value("${ke.datasource.databases.pdb.url}")
    private String pdbUrl;

    @Value("${ke.datasource.databases.pdb.user}")
    private String pdbUser;

    @Value("${ke.datasource.databases.pdb.pwd}")
    private String pdbPass;

    @Value("${ke.datasource.databases.pdb.connections}")
    private int pdbConnections;

    //APIs
    @Value("${sportsbook.app.sportradar.access.token}")
    private String accessToken;

    /**
     * getBettingApi returns this URL, or bettingApiDev in development mode.
     */
    @Value("${sportsbook.app.apis.betting}")
    private String bettingApi;

    @Value("${sportsbook.dev.app.apis.betting}")
    private String bettingApiDev;

    /**
     * Endpoint that HikariCP.sendMessage posts its SMS payloads to; it has no dev variant.
     */
    @Value("${sportsbook.app.apis.sms}")
    private String smsAPI;

    @Value("${sportsbook.app.apis.queuestats}")
    private String queueStatsAPI;

    @Value("${sportsbook.app.apis.cache}")
    private String cacheAPI;

    public Props() {
        HikariCP.setProps(this);
    }

    public int getAMQPPort() {
        return amqpPort;
    }

    public String getAMQPHost() {
        // appMode must already be injected; a null value throws NullPointerException here and in
        // every other mode-dependent getter.
        return appMode.equalsIgnoreCase("development")? amqpHostDev : amqpHost;
    }

    public String getAMQPUser() {
        return appMode.equalsIgnoreCase("development")? amqpUserDev : amqpUser;
    }

    public String getAMQPPassword() {
        return appMode.equalsIgnoreCase("development")? amqpPasswordDev : amqpPassword;
    }

    public String getDefaultExchange() {
        return exchangeDefault;
    }

    /**
     * Maps a reference key to an exchange name; an unknown key returns null, and a null key throws
     * NullPointerException from the switch.
     */
    public String getExchange(String ref) {

        String exchange = null;

        switch (ref) {
            case "redis_fixture":
                exchange = exchangeRedisFixture;
                break;
            case "redis_odds":
                exchange = exchangeRedisOdds;
                break;
            case "events_change":
                exchange = exchangeRedisEvents;
                break;
        }
        return exchange;
    }

    /**
     * Channel names are matched exactly and case-sensitively; anything else returns null.
     */
    public String getSportingQueue(String channel) {

        String queue = null;

        switch (channel) {
            case "prematch":
                queue = queuePrematch;
                break;
            case "live":
                queue = queueLive;
                break;
            case "livescore":
                queue = queueLiveScore;
                break;
            case "fixture":
                queue = queueFixtureChange;
                break;
            case "eventstats":
                queue = queueEventStats;
                break;
        }
        return queue;
    }

    public int getSportingQOs(String channel) {

        int qos = 0;

        switch (channel) {
            case "prematch":
                qos = qosPrematch;
                break;
            case "live":
                qos = qosLive;
                break;
            case "livescore":
                qos = qosLiveScore;
                break;
            case "fixture":
                qos = qosFixtureChange;
                break;
            case "eventstats":
                qos = qosEventStats;
                break;
        }
        return qos;
    }

    public int getSportingListeners(String channel) {

        int listeners = 0;

        switch (channel) {
            case "prematch":
                listeners = listenersPrematch;
                break;
            case "live":
                listeners = listenersLive;
                break;
            case "livescore":
                listeners = listenersLiveScore;
                break;
            case "fixture":
                listeners = listenersFixtureChange;
                break;
            case "eventstats":
                listeners = listenersEventStats;
                break;
        }
        return listeners;
    }

    public int getSportingConsumers(String channel) {

        int consumers = 0;

        switch (channel) {
            case "prematch":
                consumers = consumersPrematch;
                break;
            case "live":
                consumers = consumersLive;
                break;
            case "livescore":
                consumers = consumersLiveScore;
                break;
            case "fixture":
                consumers = consumersFixtureChange;
                break;
            case "eventstats":
                consumers = consumersEventStats;
                break;
        }
        return consumers;
    }

    /**
     * Only "prematch" and "live" are mapped; every other channel falls through to 0.
     */
    public int getSportsBookHelpers(String channel) {

        int helpers = 0;

        switch (channel) {
            case "prematch":
                helpers = helpersPrematch;
                break;
            case "live":
                helpers = helpersLive;
                break;
        }
        return helpers;
    }
    
    public int getDbConnections(String db){
    
        // 10 is the fallback size for names outside mdb, bdb and pdb; matching is case-sensitive,
        // so "MDB" also gets 10.
        int connections = 10; 
        
        switch(db){
            case "mdb":
                connections = mdbConnections; 
            break;
            case "bdb":
                connections = bdbConnections;
            break; 
            case "pdb":
                connections = pdbConnections;
            break;
        }
        return connections;
    }

    /**
     * Builds a fresh array on each call, with one {db, url, user, pwd} object per recognised name.
     * Example: databases "mdb,pdb" in development mode gives an mdb entry with the dev URL and
     * credentials, followed by a pdb entry.
     */
    public JSONArray getDatabases() {

        JSONArray dbs = new JSONArray();

        for (String dbString : databases) {

            JSONObject json = new JSONObject();

            switch (dbString) {
                case "mdb":

                    // mdb is the only database whose URL, user and password follow appMode.
                    String url = (appMode.equalsIgnoreCase("development"))? mdbUrlDev:mdbUrl;
                    String user = (appMode.equalsIgnoreCase("development"))? mdbUserDev:mdbUser;
                    String pass = (appMode.equalsIgnoreCase("development"))? mdbPassDev:mdbPass;
                    
                    json.put("db", dbString);
                    json.put("url", url);
                    json.put("user", user);
                    json.put("pwd", pass);
                    dbs.put(json);
                    break;
                case "bdb":

                    json.put("db", dbString);
                    json.put("url", bdbUrl);
                    json.put("user", bdbUser);
                    json.put("pwd", bdbPass);
                    dbs.put(json);
                    break;
                case "pdb":

                    json.put("db", dbString);
                    json.put("url", pdbUrl);
                    json.put("user", pdbUser);
                    json.put("pwd", pdbPass);
                    dbs.put(json);
                    break;
            }
        }
        return dbs;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBettingApi() {
        return appMode.equalsIgnoreCase("development")? bettingApiDev : bettingApi;
    }

    public String getSmsAPI() {
        return smsAPI;
    }

    public String getQueueStatsAPI() {
        return queueStatsAPI;
    }

    public String getCacheAPI() {
        return cacheAPI;
    }
}
