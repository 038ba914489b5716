/*
 * Rebuilds a packed summary of a few markets for each match modified since a stored checkpoint and
 * saves it in event_markets. The checkpoint is the time_stamp of the b_ticketing row for this
 * task's narration. Matches with status 1 are read in pages of 100 ordered by modified. For each
 * match the top markets are chosen, one specifier line is picked per market, its outcomes are
 * packed into a string, and the result is upserted. After each page the last modified value is
 * written back to b_ticketing, and paging stops when a page comes back short.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.ResultSet;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMarkets implements Runnable {
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");
    Config config;
    Props props;
    String consumerTag = "EVENT_MARKETS***";

    public EventMarkets(Config cfg, Props p) {
        this.config = cfg;
        this.props = p;
    }

    @Override
    public void run() {
        Connection connMDB = null;
        try {
            connMDB = HikariCP.getConnection("mdb");
            // The built-in default is used only when b_ticketing has no row for this narration
            // yet.
            String checkpoint = "2023-06-16 14:14:53";
            String narrationTask = "MONITOR_LIVE";
            ResultSet ticketData = HikariCP.fetchAll(connMDB, "select time_stamp from b_ticketing where narration = ?", narrationTask);
            if(ticketData.first()){
                checkpoint = ticketData.getString("time_stamp");
            }
            int page = 1;
            int perPage = 100;
            boolean isMore = false;  
            ResultSet eventsData = null;
            do {
                // With 100 rows per page, page 3 starts at offset 200. checkpoint is fixed for the
                // whole run, so the offset is what moves through the rows.
                int offset = (page - 1) * perPage;
                int eventCount = 0;
                // Takes matches with status 1 modified from the checkpoint up to, but not
                // including, the database's now(), oldest first, so lastModified grows as the rows
                // are read.
                String eventsSQl = "select parent_match_id,sport_id,modified from matche where status = 1 and modified < now() and modified >= ? order by modified limit ?,?";
                eventsData = HikariCP.fetchAll(connMDB, eventsSQl, checkpoint,offset,perPage);
                String lastModified = checkpoint;
                while (eventsData.next()) {
                    String matchId = eventsData.getString("parent_match_id");
                    String modified = eventsData.getString("modified");
                    String marketsString = null;
                    // Picks at most five markets by descending odd_type priority. It keeps only
                    // rows with active -1 or 1 and only markets with no more than three distinct
                    // outcomes. The specifiers column is the distinct specifier strings of the
                    // market, joined by commas.
                    ResultSet marketsData = HikariCP.fetchAll(connMDB,"select e.sub_type_id,ifnull(o.short_name,o.name)name,e.active as status,count(distinct e.outcome_id)outcomes,count(*)records,group_concat(distinct e.specifiers order by 1 asc)specifiers,o.priority from prematch_odd e inner join odd_type o on e.sub_type_id = o.sub_type_id where e.active in(-1,1) and e.parent_match_id = ? group by e.sub_type_id having count(distinct e.outcome_id) <= 3 order by o.priority desc limit 5",matchId);
                    while (marketsData.next()) {
                        String marketId = marketsData.getString("sub_type_id");
                        String marketName = marketsData.getString("name");
                        String specifiers = marketsData.getString("specifiers");
                        // Chooses the first specifier line whose "total" values are not whole, .25
                        // or .75. "total=2" counts as .0 and "total=2.25" as .25, so both are
                        // skipped, while "total=2.5" is taken. If every line is skipped, or there
                        // are none, the empty string is used, which matches rows whose specifiers
                        // are null or empty.
                        String[] specifiersArr = specifiers != null ? specifiers.split("\\,") : new String[]{};
                        String specifiersMatch = "";
                        for (String specifiersItem : specifiersArr) {
                            int exempt = 0;
                            // A line may hold several key=value pairs separated by "|"; one
                            // disqualifying total is enough to skip the whole line.
                            String[] specifiersItemArr = specifiersItem != null ? specifiersItem.split("\\|") : new String[]{};
                            for (String specifier : specifiersItemArr) {
                                String[] specifierParts = specifier != null ? specifier.split("\\=") : new String[]{};
                                String itemKey = specifierParts.length != 0 ? specifierParts[0] : null;
                                String itemValue = specifierParts.length > 1 ? specifierParts[1] : null;
                                if (itemKey.equalsIgnoreCase("total") && itemValue != null) {
                                    // The comparison is on text, so "total=2.50" gives ".50",
                                    // which matches none of the three and is taken.
                                    String decimalPt = itemValue.indexOf(".") >= 0 ? itemValue.substring(itemValue.indexOf(".")) : ".0";
                                    if (decimalPt.equalsIgnoreCase(".0") || decimalPt.equalsIgnoreCase(".25") || decimalPt.equalsIgnoreCase(".75")) {
                                        exempt++;
                                    }
                                }
                            }
                            if (exempt != 0) {
                                continue;
                            }
                            specifiersMatch = specifiersItem;
                            break;
                        }
                        // Packs every outcome of the chosen market and specifier into one string.
                        // Within an outcome the fields are separated by "!": id, name, alias,
                        // specifiers, odd, previous odd, status, and a 1/0 player flag. Outcomes
                        // are separated by "%".
                        ResultSet marketOutcomesData = HikariCP.fetchAll(connMDB,"select group_concat(outcome_id,'!',outcome_name,'!',outcome_alias,'!',ifnull(specifiers,''),'!',odd_value,'!',prev_odd_value,'!',status,'!',if(is_player=1,1,0) separator '%')outcomes,active as market_status from prematch_odd where parent_match_id = ? and sub_type_id = ? and ifnull(specifiers,'')=?",matchId,marketId,specifiersMatch);
                        if(marketOutcomesData.first()){
                            String marketOutcomes = marketOutcomesData.getString("outcomes");
                            if(marketOutcomes != null){
                                int marketStatus = Integer.parseInt(marketOutcomesData.getString("market_status"));
                                // A market becomes id$name$status$specifier$outcomes, and markets
                                // are joined with "*" in the order the markets query returned
                                // them.
                                String marketString = marketId + "$" + marketName + "$" + marketStatus +"$"+ specifiersMatch +"$"+marketOutcomes;
                                marketsString = marketsString == null ? marketString : marketsString.concat("*"+marketString);
                            }
                        }                       
                    }
                    String updateSQl = "insert into event_markets (parent_match_id,markets) values(?,?) on duplicate key update markets = ?";
                    // Upserts per match; when no market produced outcomes, marketsString is still
                    // null and that null is what gets stored.
                    HikariCP.execute(connMDB, updateSQl, matchId,marketsString,marketsString);
                    // Tracks the newest modified value seen so far; the matches are read in
                    // ascending modified order.
                    lastModified = modified;
                    eventCount++;
                }
                // A full page of 100 means more may follow; a page of 37 ends the loop after its
                // checkpoint is saved.
                isMore = eventCount >= perPage;
                // The checkpoint is saved after every page with the last modified value seen. An
                // empty page rewrites the unchanged checkpoint.
                HikariCP.execute(connMDB, "insert into b_ticketing (time_stamp,narration,created) values(?,?,now()) on duplicate key update time_stamp=?", lastModified,narrationTask,lastModified);
                page++;
            } while (isMore); 
        } catch (Exception e) {
            this.ELOGGER.error(consumerTag + "Exception ****** " + e);
            e.printStackTrace();
        } finally {
            try {
                if (connMDB != null) {
                    connMDB.close();
                }
            } catch (Exception e) {
                this.ELOGGER.error(consumerTag + "Exception ****** " + e);
                e.printStackTrace();
            }
        }
    }
}
