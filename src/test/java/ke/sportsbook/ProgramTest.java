package ke.sportsbook;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.Props;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A test through the program's own joins: Config starts its consumers, workers and schedulers
 * against the real services, which are emptied before each test.
 */
@SpringBootTest(classes = {Config.class, Props.class})
public abstract class ProgramTest {

    @Autowired
    protected Config config;
    @Autowired
    protected Props props;

    @BeforeEach
    void emptyServices() throws Exception {
        TestSupport.reset();
    }
}
