/*
 * Registers fourteen processor runnables as fixed-delay jobs with Spring's task registrar and runs
 * StartUp a single time when the application reports ready. Every runnable is built once, inside
 * configureTasks, from the same Config and Props, so each scheduled job reuses one instance across
 * all its runs; QueueMonitor also takes the queue list from Config. StartUp is not on the periodic
 * list and gets a fresh instance.
 */
package ke.sportsbook.main;

import ke.sportsbook.processor.CacheSportsbook;
import ke.sportsbook.processor.CacheSportsbook2;
import ke.sportsbook.processor.CacheSportsbookLive;
import ke.sportsbook.processor.EventMarkets;
import ke.sportsbook.processor.EventNameCheck;
import ke.sportsbook.processor.EventScore;
import ke.sportsbook.processor.EventSettlement;
import ke.sportsbook.processor.EventStats;
import ke.sportsbook.processor.EventsTransition;
import ke.sportsbook.processor.EventsTransition2;
import ke.sportsbook.processor.Jackpot;
import ke.sportsbook.processor.PubSubEventsChanges;
import ke.sportsbook.processor.QueueMonitor;
import ke.sportsbook.processor.StartUp;
import ke.sportsbook.processor.WorldCup;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Runs each periodic task one minute after its last run ended, on the pool that SchedulerConfig
 * sets up, and StartUp once when the program has started.
 */
@Component
public class ScheduledTasks implements SchedulingConfigurer {

    /**
     * Injected once and handed to every processor, so all tasks share the same configuration and
     * properties objects.
     */
    private final Config config;
    private final Props props;

    public ScheduledTasks(Config config, Props props) {
        this.config = config;
        this.props = props;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Built here rather than per run: any state a processor keeps in its fields carries over
        // from one run to the next.
        Runnable[] tasks = new Runnable[]{
            new CacheSportsbook(config, props), new CacheSportsbook2(config, props), new CacheSportsbookLive(config, props),
            new EventMarkets(config, props), new EventNameCheck(config, props), new EventScore(config, props),
            new EventSettlement(config, props), new EventStats(config, props), new EventsTransition(config, props),
            new EventsTransition2(config, props), new Jackpot(config, props), new PubSubEventsChanges(config, props),
            new QueueMonitor(config.getQueuesInfo(), config, props), new WorldCup(config, props)};
        for (Runnable task : tasks) {
            // A delay of 60000 ms counts from the end of a run, so a run that takes longer than a
            // minute pushes back its own next start instead of overlapping itself.
            taskRegistrar.addFixedDelayTask(task, 60000);
        }
    }

    /**
     * Fires after the application context has been refreshed and the runners have completed, so
     * StartUp sees fully wired beans.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startUp() {
        new StartUp(config, props).run();
    }
}
