package ke.sportsbook;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ke.sportsbook.main.HikariCP;

import org.json.JSONObject;

/**
 * Shared by the tests: the real MariaDB (emptied before each test), the real RabbitMQ, the API
 * stand-in of stubs/api and the event files of the odds-SDK stand-in.
 */
public final class TestSupport {

    public static final String[] QUEUES = {"ODI_SPORTS_BOOK_PREMATCH", "ODI_SPORTS_BOOK_LIVE",
        "ODI_SPORTS_BOOK_LIVESCORE", "ODI_SPORTS_BOOK_FIXTURE", "ODI_SPORTS_BOOK_EVENTSTATS"};
    /** Where the API stand-in records, as it tells when it was started elsewhere. */
    public static Path API_RECORD = Paths.get("run/api-requests.log");
    public static final Path EVENTS_DIR = Paths.get("target/test-events");

    static {
        System.setProperty("uof.events.dir", EVENTS_DIR.toString());
    }

    private TestSupport() {
    }

    /** Empties every table of mdb, bdb, pdb and jp, the recorded API requests and the queues. */
    public static void reset() throws Exception {
        try (java.sql.Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/mdb?useSSL=false&allowPublicKeyRetrieval=true", "sportsbook", "sportsbook");
             Statement stmt = conn.createStatement()) {
            List<String> tables = new ArrayList<>();
            ResultSet rs = stmt.executeQuery("select concat(table_schema,'.',table_name) from information_schema.tables where table_schema in ('mdb','bdb','pdb','jp') and table_type='BASE TABLE'");
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            for (String table : tables) {
                stmt.execute("truncate table " + table);
            }
        }
        startApiStandIn();
        Files.write(API_RECORD, new byte[0]);
        Files.createDirectories(EVENTS_DIR);
        try (Connection conn = amqp(); Channel channel = conn.createChannel()) {
            for (String queue : QUEUES) {
                channel.queuePurge(queue);
            }
        }
    }

    /** Starts stubs/api/ApiStandIn on port 18080 for this JVM unless one already listens there. */
    static void startApiStandIn() throws Exception {
        if (listening()) {
            try (InputStream in = new URL("http://127.0.0.1:18080/").openStream()) {
                API_RECORD = Paths.get(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("record"));
            }
            return;
        }
        Files.createDirectories(API_RECORD.getParent());
        Process standIn = new ProcessBuilder("java", "stubs/api/ApiStandIn.java", "18080", API_RECORD.toString())
                .redirectErrorStream(true).redirectOutput(Paths.get("target/api-stand-in.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        await(TestSupport::listening, 30000);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 18080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Connection amqp() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        return factory.newConnection();
    }

    /** Publishes {"message_type":type,"message":message} to the queue, as the feed does. */
    public static void publish(String queue, String type, JSONObject message) throws Exception {
        publishRaw(queue, new JSONObject().put("message_type", type).put("message", message).toString());
    }

    public static void publishRaw(String queue, String body) throws Exception {
        try (Connection conn = amqp(); Channel channel = conn.createChannel()) {
            channel.basicPublish("ODI_SPORTS_BOOK", queue, null, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs a statement on the program's own pool of that database. */
    public static int sql(String db, String query, Object... params) throws Exception {
        try (java.sql.Connection conn = HikariCP.getConnection(db)) {
            return HikariCP.execute(conn, query, params);
        }
    }

    /** The first column of the first row, as a string, or null where there is no row. */
    public static String value(String db, String query, Object... params) throws Exception {
        try (java.sql.Connection conn = HikariCP.getConnection(db)) {
            ResultSet rs = HikariCP.fetchAll(conn, query, params);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The requests the API stand-in recorded on paths starting with the prefix. */
    public static List<JSONObject> apiRequests(String pathPrefix) throws IOException {
        List<JSONObject> requests = new ArrayList<>();
        for (String line : Files.readAllLines(API_RECORD)) {
            JSONObject request = new JSONObject(line);
            if (request.getString("path").startsWith(pathPrefix)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /** Writes the odds-SDK stand-in's event file of a match. */
    public static void eventFile(String matchId, JSONObject event) throws IOException {
        Files.write(EVENTS_DIR.resolve(matchId + ".json"), event.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ready plus unacknowledged messages of the queue, read live by rabbitmqctl (the management
     * API's figures lag by up to 5 s, so an old 0 could pass for an ack).
     */
    public static int liveMessages(String queue) throws Exception {
        Process p = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "name", "messages").redirectErrorStream(true).start();
        for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 2 && cols[0].equals(queue)) {
                return Integer.parseInt(cols[1]);
            }
        }
        return -1;
    }

    /** A queue the test binds to an exchange, deleted when closed: reads what the program published there. */
    public static final class Tap implements AutoCloseable {
        private final Connection conn;
        private final Channel channel;
        private final String queue;

        public Tap(String exchange) throws Exception {
            conn = amqp();
            channel = conn.createChannel();
            queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchange, "");
        }

        /** The messages that arrived since the last call. */
        public List<JSONObject> messages() throws Exception {
            List<JSONObject> messages = new ArrayList<>();
            for (GetResponse r; (r = channel.basicGet(queue, true)) != null; ) {
                messages.add(new JSONObject(new String(r.getBody(), StandardCharsets.UTF_8)));
            }
            return messages;
        }

        /** Waits until at least count messages have arrived since the last call, and returns them. */
        public List<JSONObject> messages(int count) throws Exception {
            List<JSONObject> messages = new ArrayList<>();
            await(() -> {
                messages.addAll(messages());
                return messages.size() >= count;
            }, 20000);
            return messages;
        }

        @Override
        public void close() throws Exception {
            channel.queueDelete(queue);
            conn.close();
        }
    }

    /** Waits until the condition holds, failing after the timeout. */
    public static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(200);
        }
    }
}
