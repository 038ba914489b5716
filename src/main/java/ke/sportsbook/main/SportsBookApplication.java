package ke.sportsbook.main;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/** Starts the sportsbook back end: Config's feed consumers and the scheduled tasks. */
@SpringBootApplication
@EnableScheduling
public class SportsBookApplication {

    public static void main(String[] args) {
        SpringApplication.run(SportsBookApplication.class, args);
    }
}
