/*
 * Gives Spring's scheduled tasks their own scheduler of five threads, so up to five scheduled jobs
 * can run at once instead of sharing Spring's default single thread.
 */
package ke.sportsbook.main;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/* Scheduling setup */

@Configuration
public class SchedulerConfig implements SchedulingConfigurer{
    /**
     * sets up the thread pool used by scheduled tasks
     * @param taskRegistrar 
     */

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        
       ThreadPoolTaskScheduler  threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(5);
        threadPoolTaskScheduler.setThreadNamePrefix("SPORTS_BETTING-CRON-");
        // initialize creates the underlying executor and must run before the scheduler is
        // registered; the thread-name prefix marks these threads in logs and thread dumps.
        threadPoolTaskScheduler.initialize();

        taskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
    }
}
