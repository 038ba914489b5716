/*
 * Runs one pass that archives finished matches. It repeatedly reads up to 500 rows from
 * matche_ended that have a bets count but no processed flag. For each match it frees the game id
 * when no open match still uses it, then either clears the selections of a match without bets or
 * copies the prematch odds of each bet market into matche_ended_odds. Each match then loses its
 * prematch odds and gets a processed flag, committed on the mdb connection, so the next query no
 * longer returns it. Time and count are logged at the end.
 */
package ke.sportsbook.processor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStats implements Runnable {

	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");

	Config config;
	Props props;

	String consumerTag = "EVENT_STATS *** ";

	public EventStats(Config cfg, Props p) {
		config = cfg;
		props = p;
	}

	@Override
	public void run() {

		// Start processing
		long start = 0;
		// Stays -1 unless the whole pass finishes without an exception; it is reported only in the
		// final timing log.
		int ackStatus = -1;
		int totalCount = 0;

		Connection connMDB = null;
		Connection connBDB = null;
		Statement stmt = null;

		try {
			start = System.currentTimeMillis();

			// Get the database connections
			connMDB = HikariCP.getConnection("mdb");
			stmt = connMDB.createStatement();
			// With auto-commit off, the odds inserts and the per-match batch take effect only at
			// the explicit commits below; statements run on connBDB are not part of these commits.
			connMDB.setAutoCommit(false);
			connBDB = HikariCP.getConnection("bdb");

			// PAGINATE THRU ENDED MATCHES
			int perPage = 500;
			int page = 1;
			boolean isMore = false;

			String stmtSQl = "insert ignore into matche_ended_odds (parent_match_id,sub_type_id,outcome_id,outcome_key,outcome_name,outcome_def,specifiers,odd_value,created) values(?,?,?,?,?,?,?,?,now())";
			// One prepared insert is reused for every outcome; insert ignore lets the database
			// skip duplicate-key rows instead of failing the batch.
			PreparedStatement stmtPrep = connMDB.prepareStatement(stmtSQl);

			// page stays 1, so every pass reads from offset 0: each handled match leaves the
			// processed-is-null filter.
			do {
				// Set offset
				int offset = (page - 1) * perPage;
				int matchCount = 0;

				String matchesSQl = "select parent_match_id,game_id,sport_id,bets_count from matche_ended where processed is null and bets_count is not null limit ?,?";
				ResultSet matchesData = HikariCP.fetchAll(connMDB, matchesSQl, offset, perPage);

				// PROCESS ROW ITEM *************
				while (matchesData.next()) {
					// Get data
					String matchId = matchesData.getString("parent_match_id");
					String gameId = matchesData.getString("game_id");
					int sportId = Integer.parseInt(matchesData.getString("sport_id"));
					int totalBetsCount = matchesData.getString("bets_count") != null ? Integer.parseInt(matchesData.getString("bets_count")) : 0;

					// Check if the game id is still used by an open match
					ResultSet gameIdData = HikariCP.fetchAll(connMDB, "select match_id from matche where status in (0,1) and game_id = ?", gameId);
					// first() is false when no match with status 0 or 1 holds this game id, so the
					// number is set active again in game_ids for sport 1 or game_ids_5 for any
					// other sport.
					if (!gameIdData.first()) {

						// Reactivate the game id
						String tblIds = sportId == 1 ? "game_ids" : "game_ids_5";
						stmt.addBatch("update " + tblIds + " set active=1 where number = " + gameId);

					}

					// A match without bets keeps nothing: its selections are queued on stmt, its
					// temporary winning outcomes are deleted at once on bdb, and no odds are
					// copied.
					if (totalBetsCount == 0) {

						// Remove all match selections
						stmt.addBatch("delete from matche_selection where parent_match_id = " + matchId);
						// Remove all winning outcomes
						HikariCP.execute(connBDB, "delete from winning_outcome_tmp where parent_match_id = ?", matchId);
					} else {

						// PAGINATE THRU BET MARKETS
						int linesPerPage = 500;
						int linesPage = 1;
						boolean isMoreLines = false;

						do {
							// Set offset
							int linesOffset = (linesPage - 1) * linesPerPage;
							int lineCount = 0;

							String linesSQl = "select sub_type_id,specifiers from bet_selection where parent_match_id = ? limit ?,?";
							ResultSet linesData = HikariCP.fetchAll(connBDB, linesSQl, matchId, linesOffset, linesPerPage);

							// PROCESS ROW ITEM *************
							while (linesData.next()) {
								// Get data
								String marketId = linesData.getString("sub_type_id");
								String specifiers = linesData.getString("specifiers");

								// Store all prematch odds of the market
								String outcomesSQl = "select sub_type_id,outcome_id,outcome_name as outcome_key,outcome_alias as outcome_name,outcome_def,specifiers,odd_value from prematch_odd where parent_match_id = ? and sub_type_id = ? and ifnull(specifiers,'') = ?";
								// A null specifier is sent as an empty string to match
								// ifnull(specifiers,'') in the query, so markets without
								// specifiers still find their odds.
								ResultSet outcomesData = HikariCP.fetchAll(connMDB, outcomesSQl, matchId, marketId, specifiers == null ? "" : specifiers);
								// PROCESS ROW ITEM *************
								while (outcomesData.next()) {
									// Get data
									String outcomeId = outcomesData.getString("outcome_id");
									String outcomeKey = outcomesData.getString("outcome_key");
									String outcomeName = outcomesData.getString("outcome_name");
									String outcomeDef = outcomesData.getString("outcome_def");
									String oddValue = outcomesData.getString("odd_value");

									// Set insert parameters
									stmtPrep.setString(1, matchId);
									stmtPrep.setString(2, marketId);
									stmtPrep.setString(3, outcomeId);
									stmtPrep.setString(4, outcomeKey);
									stmtPrep.setString(5, outcomeName);
									stmtPrep.setString(6, outcomeDef);
									stmtPrep.setString(7, specifiers);
									stmtPrep.setString(8, oddValue);

									// Add to batch
									stmtPrep.addBatch();
								}

								// Inserts and commits once per market; a market with no prematch
								// odds runs an empty batch.
								stmtPrep.executeBatch();
								connMDB.commit();

								// Increment line count
								lineCount++;
							}

							// Set the paginator
							isMoreLines = lineCount >= linesPerPage ? true : false;
							linesPage++;

						} while (isMoreLines);

					}

					// Set the processing status
					int processingStatus = totalBetsCount == 0 ? 1 : 3;

					// Prepare batch sql
					stmt.addBatch("delete from prematch_odd where parent_match_id = " + matchId);
					stmt.addBatch("update matche_ended set processed = " + processingStatus + " where parent_match_id = " + matchId);

					// Everything queued on stmt for this match (game id update, selection delete,
					// prematch odds delete, status update) runs and commits together, so the match
					// leaves the unprocessed set only after all of it succeeds.
					stmt.executeBatch();
					connMDB.commit();

					// Increment count
					matchCount++;
					totalCount++;

				} // END WHILE LOOP

				// Set the paginator
				isMore = matchCount >= perPage ? true : false;
				if (matchCount != 0)
					ILOGGER.info(consumerTag + "[Count:" + matchCount + ",Page:" + page + "]");

			} while (isMore);
			stmtPrep.close();

			// Change flag to SUCCESS
			ackStatus = 1;

		} catch (Exception e) {
			// Any failure ends the whole pass; matches committed before it stay processed.
			ELOGGER.error(consumerTag + "Exception ****** " + e);
			e.printStackTrace();

		} finally {

			try {

				// Close them all
				if (stmt != null) stmt.close();
				if (connMDB != null) connMDB.close();
				if (connBDB != null) connBDB.close();

			} catch (SQLException e) {
				ELOGGER.error(consumerTag + "Exception ****** " + e);
				e.printStackTrace();
			}


			// A pass that handled no match writes no log line.
			if (totalCount > 0) {

				// HANDLE END TIME ACKNOWLEDGEMENT

				long end = System.currentTimeMillis();
				long elapsedTime = end - start;
				double seconds = elapsedTime / 1000.0;

				String responseText = consumerTag + "[Time:" + seconds + ",ACK:" + ackStatus + ",Count:" + totalCount + "]";
				// A pass of 1500 ms or more is logged as a warning: for example, 1800 ms gives 1.8
				// seconds.
				if (seconds >= 1.5)
					ILOGGER.warn(responseText);
				else
					ILOGGER.info(responseText);

			}

		} // end try

	}

}
