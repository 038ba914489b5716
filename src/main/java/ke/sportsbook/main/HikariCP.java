/*
 * Keeps one lazily built HikariCP pool per configured database name and offers JDBC helpers that
 * bind positional parameters for updates and queries. Pools are cached in the static dataSource
 * map, which setProps resets. Props calls setProps from its constructor, so pools can be built
 * only after that call and once the Props fields are injected. onProducerState uses getConnection
 * and execute to change the b_status of matche rows, then may send an SMS through sendMessage.
 * Outbound calls go through sendHttpPOST, which wraps the HTTP status and the parsed JSON body
 * into one object that post then unwraps.
 */
package ke.sportsbook.main;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HikariCP Setup */
public class HikariCP {

    /**
     * Loggers are looked up by the names "info" and "error" rather than by class, so their output
     * goes wherever the logging configuration routes those two names.
     */
    static final Logger ILOGGER  = LoggerFactory.getLogger("info");
    static final Logger ELOGGER  = LoggerFactory.getLogger("error");
    /**
     * Pool cache keyed by the database name exactly as passed to getDataSource, with
     * HikariDataSource values stored in a JSONObject used as a map; it is null until setProps
     * runs.
     */
    static JSONObject dataSource;
    /**
     * Configuration source set by setProps; every pool, pool size and API URL in this class is
     * read from it.
     */
    static Props props;

    public HikariCP() {
    }
/**
     * connecting to the database using the database info
     * @param db
     * @return 
     */
    public static DataSource getDataSource(String db) {

        // A name seen before returns its existing pool, so each name gets at most one pool per
        // setProps call; setProps must have run first, since dataSource starts as null.
        DataSource ds = dataSource.has(db) ? (DataSource) dataSource.get(db) : null;

        if (ds == null) {

            // Scans the entries built by Props.getDatabases on every cache miss, matching the
            // requested name ignoring case.
            for (int counter = 0; counter < props.getDatabases().length(); counter++) {
                JSONObject dbObj = props.getDatabases().getJSONObject(counter);
                String prefix = dbObj.getString("db");

                if (prefix.equalsIgnoreCase(db)) {
                    String jdbcUrl = dbObj.getString("url");
                    String jdbcUser = dbObj.getString("user");
                    String jdbcPwd = dbObj.getString("pwd");

                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl(jdbcUrl);
                    config.setUsername(jdbcUser);
                    config.setPassword(jdbcPwd);
                    // The pool size comes from getDbConnections, which matches case-sensitively
                    // and falls back to 10 for any name it does not list.
                    int maxConnections = props.getDbConnections(db);
                    config.setMaximumPoolSize(maxConnections);
                    // Driver properties that turn on prepared-statement caching: up to 250
                    // statements per connection, for SQL text up to 2048 characters.
                    config.addDataSourceProperty("cachePrepStmts", "true");
                    config.addDataSourceProperty("prepStmtCacheSize", "250");
                    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
                    config.setMinimumIdle(1);

                    ds = new HikariDataSource(config);
                    dataSource.put(db, ds);

                    return ds;
                }
            }

            // No configured entry matched, so null comes back; callers such as getConnection need
            // a name that Props lists.
            return ds;
        } else {
            return ds;
        }
    }

    /**
     * Replaces the cache with an empty map and swaps in the new Props, so pools cached before the
     * call are no longer reachable through getDataSource.
     */
    public static void setProps(Props properties) {
        dataSource = new JSONObject();
        props = properties;
    }

    /**
     * Borrows a connection from the named pool; the caller must close it to hand it back, as
     * onProducerState does in its finally block.
     */
    public static Connection getConnection(String db) throws SQLException {
        DataSource ds = getDataSource(db);
        return ds.getConnection();
    }

    /**
     * runs an update and returns the first generated key, or the number of affected rows if none
     * @param conn
     * @param query
     * @param params
     * @return
     * @throws SQLException 
     */
    public static int execute(Connection conn, String query, Object... params) throws SQLException {

        PreparedStatement stmt = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
        // Binds params in order to 1-based placeholders; only non-null String, Integer, Double and
        // Long values are bound, and a value of any other type is passed over by this loop.
        for (int i = 0; i < params.length; i++) {
            int index = i + 1;
            Object param = params[i];

            if (param != null) {
                if (param instanceof String) {

                    stmt.setString(index, (String) param);

                } else if (param instanceof Integer) {

                    stmt.setInt(index, (Integer) param);

                } else if (param instanceof Double) {

                    stmt.setDouble(index, (Double) param);

                } else if (param instanceof Long) {

                    stmt.setLong(index, (Long) param);
                }
            } else {

                // For a null value, the placeholder's SQL type is read from the parameter metadata
                // so that setNull gets a type the driver accepts.
                ParameterMetaData parm = stmt.getParameterMetaData();
                int type = parm.getParameterType(index);
                stmt.setNull(index, type);
            }
        }

        // executeUpdate gives the affected row count, and a generated key replaces it when there
        // is one. Example: an insert creating id 57 returns 57, while an update touching 3 rows
        // with no key returns 3.
        int numRows = stmt.executeUpdate();

        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
            numRows = rs.getInt(1);
        }
        // Closing the statement closes its generated-keys result set too.
        stmt.close();

        return numRows;
    }

    /**
     * Uses the same binding rules as execute. The statement is scroll-insensitive and read-only,
     * so the caller can move the cursor backwards or jump to the last row; the caller owns the
     * returned ResultSet and must close it.
     */
    public static ResultSet fetchAll(Connection conn, String query, Object... params) throws SQLException {

        PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < params.length; i++) {
            int index = i + 1;
            Object param = params[i];

            if (param != null) {
                if (param instanceof String) {

                    stmt.setString(index, (String) param);

                } else if (param instanceof Integer) {

                    stmt.setInt(index, (Integer) param);

                } else if (param instanceof Double) {

                    stmt.setDouble(index, (Double) param);

                } else if (param instanceof Long) {

                    stmt.setLong(index, (Long) param);
                }
            } else {

                ParameterMetaData parm = stmt.getParameterMetaData();
                int type = parm.getParameterType(index);
                stmt.setNull(index, type);
            }
        }

        ResultSet resultSet = stmt.executeQuery();

        return resultSet;
    }
    /**
     * producer state
     * @param json
     * @return
     * @throws SQLException 
     */


    public static int onProducerState(JSONObject json) throws SQLException {

        int ackStatus = -1;

        Connection connMDB = null;
        String consumerTag = "PRODUCER_STATE *** ";

        try {

            connMDB = HikariCP.getConnection("mdb");

            // A missing "producer" defaults to 3 and a missing "status" to 0; only producer 1 maps
            // to live=1, and every other producer counts as prematch.
            int productId = json.has("producer") ? json.getInt("producer") : 3;
            int status = json.has("status") ? json.getInt("status") : 0;
            int live = productId == 1 ? 1 : 0;
            // Sets b_status on each matche row whose status equals the live flag. Example:
            // {"producer":1,"status":0} runs update matche set b_status=0 where status=1 and logs
            // "Suspending ALL ACTIVE LIVE markets".
            String updateSQl = "update matche set b_status=? where status=?";
            String productName = (live == 1) ? "LIVE" : "PREMATCH";

            int numRows = HikariCP.execute(connMDB, updateSQl, status, live);

            // Feedback Message
            String txtResponse = (status == 1) ? "Activating ALL SUSPENDED " + productName + " markets" : "Suspending ALL ACTIVE " + productName + " markets";

            ILOGGER.info(consumerTag + txtResponse);

            // An SMS goes out only when suspending (status 0) and execute returned nonzero;
            // activations are only logged.
            if (numRows != 0 && status == 0) {
                String message = "**SPORTS_BOOK STATS** \n\n" + txtResponse;
                HikariCP.sendMessage("254700000002", message);
            }

            ackStatus = 1;

        } catch (Exception e) {
            ELOGGER.error(consumerTag + "Exception *** " + e);

            e.printStackTrace();
        } finally {
            // Returns the pooled connection even when the update or the SMS failed; an error while
            // closing propagates as SQLException.
            if (connMDB != null) {
                connMDB.close();
            }
        }

        return ackStatus;
    }
/**
 * send system alerts to the numbers
 * @param messages
 * @param messageType
 * @throws IOException 
 */


    public static void sendAlerts(List<String> messages, String messageType) throws IOException {

        String message = null;
        // There are three default recipients; the JACKPOT_STATS type switches to a list of eight,
        // and any other type keeps the default. A null messageType throws NullPointerException at
        // the switch.
        String[] numbers = new String[]{"254700000001", "254700000002", "254700000003"};

        switch (messageType) {
            case "JACKPOT_STATS":
                numbers = new String[]{"254700000001", "254700000002", "254700000004", "254700000005",
                    "254700000006", "254700000007", "254700000008", "254700000003"};
                break;
        }

        // Joins the items into one text, each prefixed with "~" and separated by newlines.
        // Example: ["disk full","queue lag"] becomes "~disk full\n~queue lag".
        for (String item : messages) {
            message = (message != null) ? message.concat("\n~" + item) : "~" + item;
        }

        // An empty list leaves message null, so nothing is sent.
        if (message != null) {

            // Adds a header with the type upper-cased; for example, type "db" gives "**SYSTEM
            // ALERTS[KE]**\n[DB]\n~disk full". Each recipient gets a separate POST, and an
            // IOException on one stops the rest.
            message = "**SYSTEM ALERTS[KE]**\n[" + messageType.toUpperCase() + "]\n" + message;

            for (String msisdn : numbers) {
                sendMessage(msisdn, message);
            }
        }
    }
/**
 * send the messages to the telephone number
 * @param msisdn
 * @param message
 * @return
 * @throws IOException 
 */

    public static JSONObject sendMessage(String msisdn, String message) throws IOException {

        // The channel and narration fields are fixed; only msisdn and message vary between calls.
        JSONObject json = new JSONObject();
        json.put("msisdn", msisdn);
        json.put("message", message);
        json.put("channel", "promotional");
        json.put("narration", "SPORTS_BOOK");

        String url = props.getSmsAPI();
        // Returns the whole wrapper from sendHttpPOST, holding status_code and result, not just
        // the response body.
        JSONObject response = sendHttpPOST(url, json);

        return response;
    }

    public static JSONObject post(String url, JSONObject data) throws ClientProtocolException, IOException {

        JSONObject response = sendHttpPOST(url, data);

        // A missing status_code counts as 0, so the result is passed back only for a 200 response
        // that carried a JSON body; any other status yields null.
        int responseCode = (response != null && response.has("status_code")) ? response.getInt("status_code") : 0;
        JSONObject responseData = (response != null && response.has("result") && responseCode == HttpStatus.SC_OK) ? response.getJSONObject("result") : null;

        return responseData;
    }

    public static JSONObject get(String url) throws IOException {
        String commands[] = new String[]{
            "curl",
            "-X",
            "GET",
            url
        };

        // The command is given as an argument array, so the URL reaches curl as a single argument
        // with no shell parsing; output is then read line by line until curl closes its stdout.
        Process process = Runtime.getRuntime().exec(commands);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        StringBuilder totalOutput = new StringBuilder();
        String output;
   
        while ((output = reader.readLine()) != null) {
            totalOutput.append(output);
      
        }
        reader.close();
        process.destroy();
   
return null;
    }

    /**
     * send the http posts to the required apis
     * @param stringUrl
     * @param postData
     * @return
     * @throws ClientProtocolException
     * @throws IOException 
     */
    public static JSONObject sendHttpPOST(String stringUrl, JSONObject postData) throws ClientProtocolException, IOException {

        JSONObject responseObject = null;

        // A new client is created for each call and closed when the try block ends.
        try (CloseableHttpClient client = HttpClients.createDefault()) {

            HttpPost httpPost = new HttpPost(stringUrl);

            // The request body is the compact JSON text of postData.
            StringEntity entity = new StringEntity(postData.toString());

            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            CloseableHttpResponse response = client.execute(httpPost);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader((response.getEntity().getContent())));

            StringBuilder totalOutput = new StringBuilder();
            String output;
            // Reading line by line drops the line breaks, which JSON parsing does not need.
            while ((output = br.readLine()) != null) {
                totalOutput.append(output);
            }

            int responseCode = response.getStatusLine().getStatusCode();
            // The body is parsed as a JSON object for any nonzero status, error statuses included;
            // a body that is not a JSON object makes the constructor throw JSONException.
            JSONObject result = (responseCode != 0) ? new JSONObject(totalOutput.toString()) : null;

            responseObject = new JSONObject();
            responseObject.put("status_code", responseCode);
            // With org.json, putting a null value removes the key, so a null result leaves
            // "result" absent and post then sees has("result") as false.
            responseObject.put("result", result);
        }

        return responseObject;
    }

}
