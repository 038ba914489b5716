/*
 * Launches the application as a separate JVM that uses the test events directory and Nairobi time,
 * and sends its output to a log file. The test waits for the startup lines in that log, stops the
 * process with a normal termination request, and then reads the requests recorded at the /sms
 * path. The SMS check depends on the process having exited normally, so that its shutdown path ran
 * before the record is read.
 */
package ke.sportsbook.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ke.sportsbook.TestSupport;

import org.junit.jupiter.api.Test;

/** The program started as its own JVM and stopped with SIGTERM: Config's shutdown hook sends its SMS. */
class ShutdownTest {

    @Test
    void stoppingTheProgramSendsTheShutdownSms() throws Exception {
        TestSupport.reset();
        Path log = Paths.get("target/shutdown-test-program.log");
        // The child runs with this JVM's own java binary and this test's class path, with
        // target/classes first, so it runs the compiled program directly; stdout and stderr are
        // merged into the log read below.
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.timezone=Africa/Nairobi", "-Duof.events.dir=" + TestSupport.EVENTS_DIR,
            "-cp", "target/classes" + File.pathSeparator + System.getProperty("java.class.path"), "ke.sportsbook.main.SportsBookApplication")
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            TestSupport.await(() -> Files.readString(log).contains("Started SportsBookApplication"), 90000);
            assertTrue(Files.readString(log).contains("System Dependancies Loaded successfully"));
            // destroy asks the process to terminate normally, unlike destroyForcibly, so the
            // shutdown hook gets to run; waitFor must then report an exit within 90 seconds.
            program.destroy();
            assertTrue(program.waitFor(90, TimeUnit.SECONDS));
        } finally {
            // This runs on every path. After a clean exit it has nothing to do, but after a failed
            // assertion or a timeout it kills the child so that no JVM outlives the test.
            program.destroyForcibly();
        }

        // Keeps only the message text of /sms requests to this msisdn; the assertion expects
        // exactly one, so a missing or duplicate shutdown SMS fails the test.
        List<String> sms = TestSupport.apiRequests("/sms").stream().map(r -> r.getJSONObject("body"))
            .filter(b -> b.getString("msisdn").equals("254700000000")).map(b -> b.getString("message")).collect(Collectors.toList());
        assertEquals(List.of("**SPORTS_BOOK STATS** \n\nSportsBook KENYA is shutting DOWN ..."), sms);
    }
}
