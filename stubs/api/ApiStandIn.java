/*
 * Stand-in for the outside HTTP APIs the sportsbook posts to (JDK only): the SMS gateway (/sms),
 * the betting API (/betting), the queue-stats API (/queuestats) and the cache microservice
 * (/cache, /cache/live). Every request is appended, one JSON line each, to the record file so a
 * user can read what was sent. Run: java stubs/api/ApiStandIn.java [port] [record file]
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
            answer = path.startsWith("/queuestats") ? queueStats(body) : "{\"status_code\":200,\"message\":\"OK\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
