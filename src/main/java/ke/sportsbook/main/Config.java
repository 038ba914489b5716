/*
 * Builds and holds the whole message pipeline when Spring starts the bean. For each of five
 * channels it creates a bounded scheduler queue, an event cache and a map of per-worker queues,
 * starts the worker runnables and one ChannelScheduler on a shared fixed pool, and then attaches
 * SportsBookFeed consumers, which push into the scheduler queues through schedulerInQueue. It also
 * builds the odds SDK and a RabbitMQ connection and starts a once-a-minute Monitor. The getters
 * keyed by channel name give workers, schedulers and Monitor access to the same shared objects.
 * Any startup failure ends the process.
 */
package ke.sportsbook.main;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sportradar.unifiedodds.sdk.MarketDescriptionManager;
import com.sportradar.unifiedodds.sdk.SportDataProvider;
import com.sportradar.unifiedodds.sdk.UofSdk;
import com.sportradar.unifiedodds.sdk.cfg.Environment;
import com.sportradar.unifiedodds.sdk.cfg.UofConfiguration;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import ke.sportsbook.listener.SDKGlobalHandler;
import ke.sportsbook.listener.SportsBookFeed;
import ke.sportsbook.processor.ChannelScheduler;
import ke.sportsbook.processor.Monitor;
import ke.sportsbook.processor.SportsBook;
import ke.sportsbook.processor.SportsBookAnalytics;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Config {

    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");

    /**
     * Injected before init runs, so the counts, queue names and credentials are available during
     * startup.
     */
    @Autowired
    Props props;

    /**
     * Set in init; its consumer callbacks run on the qes pool that is sized to the number of
     * listeners.
     */
    Connection connection;

    /**
     * Scheduler queues with capacity 15, one per channel, filled by SportsBookFeed and handed to
     * that channel's ChannelScheduler.
     */
    ArrayBlockingQueue<JSONObject> prematchSchedulerQueue;
    ArrayBlockingQueue<JSONObject> liveSchedulerQueue;
    ArrayBlockingQueue<JSONObject> liveScoreSchedulerQueue;
    ArrayBlockingQueue<JSONObject> fixtureSchedulerQueue;
    ArrayBlockingQueue<JSONObject> eventStatsSchedulerQueue;

    /**
     * Per-channel caches keyed by string, created empty here and shared between the channel's
     * ChannelScheduler and getEventCache callers.
     */
    ConcurrentHashMap<String, JSONObject> prematchCache;
    ConcurrentHashMap<String, JSONObject> liveCache;
    ConcurrentHashMap<String, JSONObject> liveScoreCache;
    ConcurrentHashMap<String, JSONObject> fixtureCache;
    ConcurrentHashMap<String, JSONObject> eventStatsCache;

    /**
     * Created empty in init; this class never writes to it and only exposes it through
     * getQueuesInfo.
     */
    ConcurrentHashMap<String, JSONObject> queuesInfo;

    /**
     * Each map goes from a worker tag such as "EVENT_LIVE_2" to that worker's own queue. The same
     * map is given to the channel's ChannelScheduler.
     */
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> prematchConsumerChannels;
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> liveConsumerChannels;
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> liveScoreConsumerChannels;
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> fixtureConsumerChannels;
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> eventStatsConsumerChannels;

    UofSdk oddsFeed;
    SportDataProvider sportDataProvider;
    MarketDescriptionManager marketManager;

    /**
     * Runs once, after props is injected. The queues and the workers are created before any
     * RabbitMQ consumer is attached, because schedulerInQueue reads these fields and an earlier
     * delivery would find them still null.
     */
    @PostConstruct
    public void init() {

        ILOGGER.info("About to configure ...");
        try {
            // These stay 0 for any channel that the loop below does not set, and a count of 0
            // creates no workers or listeners for that channel.
            int listenersPrematch = 0;
            int listenersLive = 0;
            int listenersLiveScore = 0;
            int listenersFixtureChange = 0;
            int listenersEventStats = 0;

            int consumersPrematch = 0;
            int consumersLive = 0;
            int consumersLiveScore = 0;
            int consumersFixtureChange = 0;
            int consumersEventStats = 0;

            // The names must match every switch in this class and the keys that Props understands;
            // a name that a switch does not list is skipped there without error.
            String[] channels = new String[]{"prematch", "live", "livescore", "fixture", "eventstats"};
            for (String channel : channels) {
                switch (channel) {
                    case "prematch":
                        listenersPrematch = props.getSportingListeners(channel);
                        consumersPrematch = props.getSportingConsumers(channel);
                        break;
                    case "live":
                        listenersLive = props.getSportingListeners(channel);
                        consumersLive = props.getSportingConsumers(channel);
                        break;
                    case "livescore":
                        listenersLiveScore = props.getSportingListeners(channel);
                        consumersLiveScore = props.getSportingConsumers(channel);
                        break;
                    case "fixture":
                        listenersFixtureChange = props.getSportingListeners(channel);
                        consumersFixtureChange = props.getSportingConsumers(channel);
                        break;
                    case "eventstats":
                        listenersEventStats = props.getSportingListeners(channel);
                        consumersEventStats = props.getSportingConsumers(channel);
                        break;
                }
            }

            // Capacity 15 is used for all scheduler queues and for the prematch and live worker
            // queues; the livescore, fixture and eventstats worker queues hold 50.
            int schedulerCapacity = 15;
            queuesInfo = new ConcurrentHashMap<>();

            // The pool holds one thread for each worker, one for each of the five
            // ChannelSchedulers and one extra, so every long-running task submitted below gets a
            // thread. Example: 2 prematch, 3 live and 1 each of the other workers gives 1 + 5 + 2
            // + 3 + 1 + 1 + 1 = 14 threads.
            int threadCount = 1 + channels.length + consumersPrematch + consumersLive + consumersLiveScore + consumersFixtureChange + consumersEventStats;
            ExecutorService es = Executors.newFixedThreadPool(threadCount);
            for (String channel : channels) {

                ArrayBlockingQueue<JSONObject> schedulerQueue = null;
                ConcurrentHashMap<String, JSONObject> cache = null;
                ConcurrentHashMap<String, BlockingQueue<JSONObject>> consumerChannels = null;
                switch (channel) {
                    case "prematch":
                        this.prematchSchedulerQueue = new ArrayBlockingQueue<>(schedulerCapacity);
                        this.prematchCache = new ConcurrentHashMap<>();
                        this.prematchConsumerChannels = new ConcurrentHashMap<>();

                        // Tags run from EVENT_PREMATCH_1 to EVENT_PREMATCH_n. With a count of 0
                        // the map stays empty, but the channel's scheduler is still started below.
                        for (int index = 1; index <= consumersPrematch; index++) {
                            String consumerTag = "EVENT_PREMATCH_" + index;
                            BlockingQueue<JSONObject> queue = new LinkedBlockingDeque<>(schedulerCapacity);
                            this.prematchConsumerChannels.put(consumerTag, queue);
                            es.execute(new SportsBook(this, channel, consumerTag, queue, props));
                        }

                        schedulerQueue = prematchSchedulerQueue;
                        cache = prematchCache;
                        consumerChannels = prematchConsumerChannels;
                        break;
                    case "live":
                        this.liveSchedulerQueue = new ArrayBlockingQueue<>(schedulerCapacity);
                        this.liveCache = new ConcurrentHashMap<>();
                        this.liveConsumerChannels = new ConcurrentHashMap<>();

                        for (int index = 1; index <= consumersLive; index++) {
                            String consumerTag = "EVENT_LIVE_" + index;
                            BlockingQueue<JSONObject> queue = new LinkedBlockingDeque<>(schedulerCapacity);
                            this.liveConsumerChannels.put(consumerTag, queue);
                            es.execute(new SportsBook(this, channel, consumerTag, queue, props));
                        }

                        schedulerQueue = liveSchedulerQueue;
                        cache = liveCache;
                        consumerChannels = liveConsumerChannels;
                        break;
                    case "livescore":
                        this.liveScoreSchedulerQueue = new ArrayBlockingQueue<>(schedulerCapacity);
                        this.liveScoreCache = new ConcurrentHashMap<>();
                        this.liveScoreConsumerChannels = new ConcurrentHashMap<>();

                        for (int index = 1; index <= consumersLiveScore; index++) {
                            String consumerTag = "EVENT_LIVESCORE_" + index;
                            BlockingQueue<JSONObject> queue = new LinkedBlockingDeque<>(50);
                            this.liveScoreConsumerChannels.put(consumerTag, queue);
                            es.execute(new SportsBook(this, channel, consumerTag, queue, props));
                        }

                        schedulerQueue = liveScoreSchedulerQueue;
                        cache = liveScoreCache;
                        consumerChannels = liveScoreConsumerChannels;
                        break;
                    case "fixture":
                        this.fixtureSchedulerQueue = new ArrayBlockingQueue<>(schedulerCapacity);
                        this.fixtureCache = new ConcurrentHashMap<>();
                        this.fixtureConsumerChannels = new ConcurrentHashMap<>();

                        for (int index = 1; index <= consumersFixtureChange; index++) {
                            String consumerTag = "EVENT_FIXTURE_" + index;
                            BlockingQueue<JSONObject> queue = new LinkedBlockingDeque<>(50);
                            this.fixtureConsumerChannels.put(consumerTag, queue);
                            es.execute(new SportsBook(this, channel, consumerTag, queue, props));
                        }

                        schedulerQueue = fixtureSchedulerQueue;
                        cache = fixtureCache;
                        consumerChannels = fixtureConsumerChannels;
                        break;
                    case "eventstats":
                        this.eventStatsSchedulerQueue = new ArrayBlockingQueue<>(schedulerCapacity);
                        this.eventStatsCache = new ConcurrentHashMap<>();
                        this.eventStatsConsumerChannels = new ConcurrentHashMap<>();

                        for (int index = 1; index <= consumersEventStats; index++) {
                            String consumerTag = "EVENT_STATS_" + index;
                            BlockingQueue<JSONObject> queue = new LinkedBlockingDeque<>(50);
                            this.eventStatsConsumerChannels.put(consumerTag, queue);
                            // Event-stats workers are SportsBookAnalytics instances; the other
                            // four channels use SportsBook.
                            es.execute(new SportsBookAnalytics(this, channel, consumerTag, queue, props));
                        }

                        schedulerQueue = eventStatsSchedulerQueue;
                        cache = eventStatsCache;
                        consumerChannels = eventStatsConsumerChannels;
                        break;
                }

                // One scheduler per channel receives the channel's scheduler queue, cache and
                // worker-queue map; the second argument is passed as null.
                es.execute(new ChannelScheduler(channel, null, schedulerQueue, cache, consumerChannels));
            }

            // The builder takes the access token from props, the GlobalIntegration environment,
            // English as the default language and node id 1.
            UofConfiguration config = UofSdk.getUofConfigurationBuilder()
                    .setAccessToken(props.getAccessToken())  // Define the access token
                    .selectEnvironment(Environment.GlobalIntegration)  // Select an environment to use
                    .setDefaultLanguage(Locale.ENGLISH)   // Set the default language which is used during methods invocation
                    .setNodeId(1)
                    .build();

            // The getters below return the data provider and the market description manager read
            // from this SDK instance.
            this.oddsFeed = new UofSdk(new SDKGlobalHandler(), config);
            this.sportDataProvider = this.oddsFeed.getSportDataProvider();
            this.marketManager = this.oddsFeed.getMarketDescriptionManager();

            // Heartbeat is 450 s and the connect timeout is 30 s. Automatic and topology recovery
            // reconnect every 10 s and redeclare queues, bindings and consumers after a network
            // failure.
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUsername(props.getAMQPUser());
            factory.setPassword(props.getAMQPPassword());
            factory.setVirtualHost("/");
            factory.setHost(props.getAMQPHost());
            factory.setPort(props.getAMQPPort());
            factory.setRequestedHeartbeat(450);
            factory.setAutomaticRecoveryEnabled(true);
            factory.setTopologyRecoveryEnabled(true);
            factory.setConnectionTimeout(30000);
            factory.setNetworkRecoveryInterval(10000);

            // Sized to the total number of listeners. If every listener count is 0,
            // newFixedThreadPool throws IllegalArgumentException, which the catch below turns into
            // a process exit.
            ExecutorService qes = Executors.newFixedThreadPool(listenersPrematch + listenersLive + listenersLiveScore + listenersFixtureChange + listenersEventStats);
            this.connection = factory.newConnection(qes, "SPORTS_BOOK");

            // With manual ack, each delivery stays unacked until SportsBookFeed or later code acks
            // it, and the unacked deliveries count against the per-channel QoS limit.
            boolean autoAck = false;

            // Monitor runs right away and then one minute after each run ends; it is the only task
            // on this 20-thread pool.
            ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(20);
            scheduled.scheduleWithFixedDelay(new Monitor(this), 0, 1, TimeUnit.MINUTES);

            // Every listener gets its own channel. All listeners of one kind consume the same
            // durable, non-exclusive, non-auto-delete queue, which is bound to the default
            // exchange with its own name as the routing key, so the broker spreads deliveries
            // among them. basicQos caps the unacked messages per listener.
            for (int index = 1; index <= listenersPrematch; index++) {
                String consumerTag = "EVENT_PREMATCH_FEED_" + index;
                String key = "prematch";
                Channel channel = connection.createChannel();
                channel.queueDeclare(props.getSportingQueue(key), true, false, false, null);
                channel.queueBind(props.getSportingQueue(key), props.getDefaultExchange(), props.getSportingQueue(key));
                channel.basicQos(props.getSportingQOs(key));
                channel.basicConsume(props.getSportingQueue(key), autoAck, consumerTag, new SportsBookFeed(channel, props, this, key));
            }

            for (int index = 1; index <= listenersLive; index++) {
                String key = "live";
                String consumerTag = "EVENT_LIVE_FEED_" + index;
                Channel channel = connection.createChannel();
                channel.queueDeclare(props.getSportingQueue(key), true, false, false, null);
                channel.queueBind(props.getSportingQueue(key), props.getDefaultExchange(), props.getSportingQueue(key));
                channel.basicQos(props.getSportingQOs(key));
                channel.basicConsume(props.getSportingQueue(key), autoAck, consumerTag, new SportsBookFeed(channel, props, this, key));
            }

            for (int index = 1; index <= listenersLiveScore; index++) {
                String key = "livescore";
                String consumerTag = "EVENT_LIVESCORE_FEED_" + index;
                Channel channel = connection.createChannel();
                channel.queueDeclare(props.getSportingQueue(key), true, false, false, null);
                channel.queueBind(props.getSportingQueue(key), props.getDefaultExchange(), props.getSportingQueue(key));
                channel.basicQos(props.getSportingQOs(key));
                channel.basicConsume(props.getSportingQueue(key), autoAck, consumerTag, new SportsBookFeed(channel, props, this, key));
            }

            for (int index = 1; index <= listenersFixtureChange; index++) {
                String key = "fixture";
                String consumerTag = "EVENT_FIXTURE_FEED_" + index;
                Channel channel = connection.createChannel();
                channel.queueDeclare(props.getSportingQueue(key), true, false, false, null);
                channel.queueBind(props.getSportingQueue(key), props.getDefaultExchange(), props.getSportingQueue(key));
                channel.basicQos(props.getSportingQOs(key));
                channel.basicConsume(props.getSportingQueue(key), autoAck, consumerTag, new SportsBookFeed(channel, props, this, key));
            }

            for (int index = 1; index <= listenersEventStats; index++) {
                String key = "eventstats";
                String consumerTag = "EVENT_STATS_FEED_" + index;
                Channel channel = connection.createChannel();
                channel.queueDeclare(props.getSportingQueue(key), true, false, false, null);
                channel.queueBind(props.getSportingQueue(key), props.getDefaultExchange(), props.getSportingQueue(key));
                channel.basicQos(props.getSportingQOs(key));
                channel.basicConsume(props.getSportingQueue(key), autoAck, consumerTag, new SportsBookFeed(channel, props, this, key));
            }

            // On JVM shutdown a notice is sent through HikariCP.sendMessage. An IOException is
            // only logged, so it does not block the shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    ELOGGER.info("System Shutting down *** ");
                    try {
                        String message = "**SPORTS_BOOK STATS** \n\nSportsBook KENYA is shutting DOWN ...";
                        HikariCP.sendMessage("254700000000", message);
                    } catch (IOException e) {
                        ELOGGER.error("Shutdown Exception ****** " + e);
                        e.printStackTrace();
                    }
                }
            });

            ILOGGER.info("System Dependancies Loaded successfully ...");
        } catch (Exception e) {
            this.ELOGGER.error("Exception ****** " + e);
            e.printStackTrace();

            System.exit(0);
        }
    }

    public ConcurrentHashMap<String, JSONObject> getQueuesInfo() {
        return queuesInfo;
    }

    public Connection getAMQPConnection() {
        return connection;
    }

    /**
     * Called from SportsBookFeed consumer threads. put waits until the chosen queue has room, and
     * an InterruptedException is passed back to the caller. A channel name not listed here drops
     * the message without error, and a null name throws NullPointerException from the string
     * switch.
     */
    public void schedulerInQueue(String channel, JSONObject e) throws InterruptedException {
        switch (channel) {
            case "prematch":
                prematchSchedulerQueue.put(e);
                break;
            case "live":
                liveSchedulerQueue.put(e);
                break;
            case "livescore":
                liveScoreSchedulerQueue.put(e);
                break;
            case "fixture":
                fixtureSchedulerQueue.put(e);
                break;
            case "eventstats":
                eventStatsSchedulerQueue.put(e);
                break;
        }
    }

    /**
     * Returns null for a name that the switch does not list, or if init has not yet created the
     * queue.
     */
    public ArrayBlockingQueue<JSONObject> getScheduler(String channel) {
        ArrayBlockingQueue<JSONObject> j = null;
        switch (channel) {
            case "prematch":
                j = this.prematchSchedulerQueue;
                break;
            case "live":
                j = this.liveSchedulerQueue;
                break;
            case "fixture":
                j = this.fixtureSchedulerQueue;
                break;
            case "livescore":
                j = this.liveScoreSchedulerQueue;
                break;
            case "eventstats":
                j = this.eventStatsSchedulerQueue;
                break;
        }

        return j;
    }

    /**
     * Returns the same map instance that init passed to the channel's ChannelScheduler, or null
     * for an unknown name.
     */
    public ConcurrentHashMap<String, JSONObject> getEventCache(String channel) {
        ConcurrentHashMap<String, JSONObject> j = null;
        switch (channel) {
            case "prematch":
                j = this.prematchCache;
                break;
            case "live":
                j = this.liveCache;
                break;
            case "fixture":
                j = this.fixtureCache;
                break;
            case "livescore":
                j = this.liveScoreCache;
                break;
            case "eventstats":
                j = this.eventStatsCache;
                break;
        }

        return j;
    }

    /**
     * Returns the tag-to-queue map shared with the channel's workers and scheduler, or null for an
     * unknown name.
     */
    public ConcurrentHashMap<String, BlockingQueue<JSONObject>> getConsumerChannels(String channel) {
        ConcurrentHashMap<String, BlockingQueue<JSONObject>> j = null;
        switch (channel) {
            case "prematch":
                j = this.prematchConsumerChannels;
                break;
            case "live":
                j = this.liveConsumerChannels;
                break;
            case "fixture":
                j = this.fixtureConsumerChannels;
                break;
            case "livescore":
                j = this.liveScoreConsumerChannels;
                break;
            case "eventstats":
                j = this.eventStatsConsumerChannels;
                break;
        }

        return j;
    }

    /**
     * This and the next two getters return null until init has built the SDK.
     */
    public UofSdk getUOFeed() {
        return oddsFeed;
    }

    public SportDataProvider getSportsInfoManager() {
        return sportDataProvider;
    }

    public MarketDescriptionManager getMarketDescriptionManager() {
        return marketManager;
    }

    /**
     * Stops new tasks and waits up to 60 s for running ones to finish, then interrupts them. If
     * the wait itself is interrupted, it forces shutdown and restores the thread's interrupt flag
     * so the caller can still see it.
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
     * The same shutdown sequence for a scheduled pool, which also stops later runs of repeating
     * tasks such as Monitor.
     */
    public void awaitTerminationAfterShutdownScheduled(ScheduledExecutorService threadPool) {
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
}
