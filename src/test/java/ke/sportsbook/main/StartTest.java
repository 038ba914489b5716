/*
 * Boots the full Spring application against the real services and checks that the startup logs,
 * every scheduled task and every queue consumer come up. Scheduled tasks are read from the
 * context's ScheduledTaskHolder and compared by runnable class name, and each must run on a
 * one-minute fixed delay. The captured log is then awaited until each listed task has logged.
 */
package ke.sportsbook.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import ke.sportsbook.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/** The whole program against the real services: consumers, Monitor, StartUp and every scheduled task. */
@SpringBootTest(classes = SportsBookApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class StartTest {

    @Autowired
    ScheduledTaskHolder taskHolder;

    @BeforeAll
    static void services() throws Exception {
        // Resets the services once for the class, because unlike the other tests this class does
        // not extend ProgramTest.
        TestSupport.reset();
    }

    @Test
    void startsConsumersAndRunsEveryTask(CapturedOutput output) throws Exception {
        assertTrue(output.getAll().contains("System Dependancies Loaded successfully"));
        assertTrue(output.getAll().contains("STARTUP ** [Time:"));
        Set<String> scheduled = new TreeSet<>();
        for (ScheduledTask task : taskHolder.getScheduledTasks()) {
            // The cast expects each scheduled task to be a fixed-delay task; any other kind fails
            // with a ClassCastException.
            assertEquals(60000, ((FixedDelayTask) task.getTask()).getInterval());
            scheduled.add(((FixedDelayTask) task.getTask()).getRunnable().getClass().getSimpleName());
        }
        assertEquals(new TreeSet<>(Arrays.asList("CacheSportsbook", "CacheSportsbook2", "CacheSportsbookLive", "EventMarkets",
            "EventNameCheck", "EventScore", "EventSettlement", "EventStats", "EventsTransition", "EventsTransition2", "Jackpot",
            "PubSubEventsChanges", "QueueMonitor", "WorldCup")), scheduled);
        // Tasks that log every run; EventMarkets leaves its checkpoint instead.
        String[] tags = {"SPORTS_BOOK_MONITOR ** prematch", "SPORTS_BOOK_CACHE ** [", "CACHE_SPORTS_BOOK_LIVE ** [",
            "EVENT_NAME_CHECK ** [", "EVENTS_SCORES ** [", "EVENTS_TRANSITION ** [Time", "Prematch:0,Live:0,Ended:0",
            "JACK_POTS ** [", "EVENTS_CHANGES ** [", "QUEUES_MONITOR ** [", "WORLD_CUP ** ["};
        // Each tag is matched as a substring of the whole captured output. The wait is up to a
        // minute so that each fixed-delay task can complete a run.
        TestSupport.await(() -> Arrays.stream(tags).allMatch(output.getAll()::contains), 60000);
        // Exactly one MONITOR_LIVE row is expected in b_ticketing after the runs.
        assertEquals("1", TestSupport.value("mdb", "select count(*) from b_ticketing where narration=?", "MONITOR_LIVE"));
        try (com.rabbitmq.client.Connection conn = TestSupport.amqp(); com.rabbitmq.client.Channel channel = conn.createChannel()) {
            for (String queue : TestSupport.QUEUES) {
                // queueDeclarePassive fails for a queue that does not exist and reports its
                // consumer count; every listed queue needs at least one consumer.
                assertTrue(channel.queueDeclarePassive(queue).getConsumerCount() >= 1, queue);
            }
        }
    }
}
