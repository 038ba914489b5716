/*
 * Stand-in for the outside HTTP APIs the sportsbook posts to (JDK only): the SMS gateway (/sms),
 * the betting API (/betting), the queue-stats API (/queuestats) and the cache microservice
 * (/cache, /cache/live). For narration event_stats, /betting stores the match's total bets in
 * mdb.matche_ended.bets_count through the mariadb client. Every request is appended, one JSON
 * line each, to the record file so a user can read what was sent.
 * Run: java stubs/api/ApiStandIn.java [port] [record file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {

    /** RabbitMQ's management API, which holds the real queue figures. */
    static final String MANAGEMENT_API = System.getProperty("rabbitmq.management", "http://127.0.0.1:15672/api/queues/%2f/");

    static final String OK = "{\"status_code\":200,\"message\":\"OK\"}";

    static Path record;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        record = Paths.get(args.length > 1 ? args[1] : "run/api-requests.log");
        Files.createDirectories(record.toAbsolutePath().getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiStandIn::handle);
        server.start();
        System.out.println("API stand-in listening on 127.0.0.1:" + port + ", recording to " + record);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (exchange.getRequestMethod().equals("GET")) {
            // A GET is not recorded: it tells where the record file is.
            answer = "{\"record\":\"" + record.toAbsolutePath() + "\"}";
        } else {
            String line = "{\"path\":\"" + path + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}\n";
            synchronized (ApiStandIn.class) {
                Files.write(record, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer = path.startsWith("/queuestats") ? queueStats(body)
                    : path.startsWith("/betting") ? betting(body) : OK;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * For narration event_stats, stores the sum of bdb.bet_selection.b_count of the match (0 where
     * there are none) in mdb.matche_ended.bets_count, as the betting service does.
     */
    static String betting(String body) {
        Matcher id = Pattern.compile("\"parent_match_id\"\\s*:\\s*\"?(\\d+)\"?\\s*[,}]").matcher(body);
        if (body.matches("(?s).*\"narration\"\\s*:\\s*\"event_stats\".*") && id.find()) {
            String sql = "set @id = " + id.group(1) + "; prepare s from 'update mdb.matche_ended set bets_count = "
                    + "(select ifnull(sum(b_count),0) from bdb.bet_selection where parent_match_id = ?) where parent_match_id = ?';"
                    + " execute s using @id, @id;";
            try {
                Process client = new ProcessBuilder("mariadb", "-h127.0.0.1", "-usportsbook", "-psportsbook", "-e", sql)
                        .redirectErrorStream(true).start();
                String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (client.waitFor() != 0) {
                    System.err.println("betting: " + output);
                    return "{\"status_code\":500}";
                }
            } catch (IOException | InterruptedException e) {
                return "{\"status_code\":503}";
            }
        }
        return OK;
    }

    /** Reads the figures of the queue named at the end of the posted url from the broker. */
    static String queueStats(String body) {
        Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!url.find()) {
            return "{\"status_code\":400}";
        }
        String queue = url.group(1).substring(url.group(1).lastIndexOf('/') + 1);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(MANAGEMENT_API + queue).openConnection();
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)));
            if (conn.getResponseCode() != 200) {
                return "{\"status_code\":" + conn.getResponseCode() + "}";
            }
            String stats;
            try (InputStream in = conn.getInputStream()) {
                stats = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return "{\"status_code\":200,\"data\":{\"queue\":\"" + queue + "\"" + field(stats, "messages") + field(stats, "messages_ready")
                    + field(stats, "messages_unacknowledged") + field(stats, "state") + "}}";
        } catch (IOException e) {
            return "{\"status_code\":503}";
        }
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)").matcher(json);
        return m.find() ? ",\"" + key + "\":" + m.group(1) : "";
    }
}
